/*
 * Static holder of the engine's process-wide state. initialize builds the game cache from a
 * context, and isInitialized checks both the cache and its script bytes. papaya is one connection
 * hub created with the class and shared by every caller. The main-thread helpers post through a
 * Handler bound to the main looper, so code running on any thread can reach UI code.
 */
package com.jalvedex.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jalvedex.potp.PapayaThreadManager;
import com.jalvedex.utils.LogUtils;

import java.io.IOException;

/**
 * The engine is initialized while the game cache holds a script: from initialize until the game
 * quits.
 */
public class EngineManager {
  private static GameCache gameCache;
  private static final PapayaThreadManager papaya = new PapayaThreadManager();

  public static void initialize(Context context) {
    try {
      gameCache = new GameCache(context);
    } catch (IOException e) {
      // A missing or unreadable script leaves gameCache as it was, so after a failed first load
      // isInitialized stays false.
      LogUtils.w("failed to load the game script: %s", e);
    }
  }

  public static boolean isInitialized() {
    return gameCache != null && gameCache.getScriptData() != null;
  }

  public static GameCache getGameCache() {
    return gameCache;
  }

  public static PapayaThreadManager papaya() {
    return papaya;
  }

  public static void postDelayed(Runnable r, long delayMillis) {
    new Handler(Looper.getMainLooper()).postDelayed(r, delayMillis);
  }

  /** Runs r at once on the main thread, and posts it from any other. */
  public static void runOnUIThread(Runnable r) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      r.run();
    } else {
      // A zero delay still queues r behind messages already posted, so r runs later and not during
      // this call.
      postDelayed(r, 0);
    }
  }
}
