/*
 * Compile-time constants: the screen orientation is fixed to portrait, and GAMEID is 1.
 */
package com.jalvedex.base;

import android.content.pm.ActivityInfo;

public class EngineConfig {
  public static final int ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
  public static final int GAMEID = 1;
}
