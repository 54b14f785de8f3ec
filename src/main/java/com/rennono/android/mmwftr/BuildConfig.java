package com.rennono.android.mmwftr;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
