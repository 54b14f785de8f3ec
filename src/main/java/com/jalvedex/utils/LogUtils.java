/*
 * Formats a message with String.format and logs it under the single tag jalvedex, at debug or
 * warning level.
 */
package com.jalvedex.utils;

import android.util.Log;

public class LogUtils {
  public static final String TAG = "jalvedex";

  public static void d(String format, Object... args) {
    Log.d(TAG, String.format(format, args));
  }

  public static void w(String format, Object... args) {
    Log.w(TAG, String.format(format, args));
  }
}
