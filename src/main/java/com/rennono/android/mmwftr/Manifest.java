/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package com.rennono.android.mmwftr;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.rennono.android.mmwftr.permission.C2D_MESSAGE";
  }
}
