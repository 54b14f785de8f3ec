/*
 * Reads the whole game.script asset into memory when constructed. quitGame nulls the bytes, and
 * EngineManager.isInitialized then reads this as the game having quit.
 */
package com.jalvedex.base;

import android.content.Context;

import com.jalvedex.utils.IOUtils;

import java.io.IOException;

/**
 * Holds the game's script, read from the game.script asset. quitGame drops it.
 */
public class GameCache {
  private byte[] scriptData;

  GameCache(Context context) throws IOException {
    scriptData = IOUtils.dataFromStream(context.getAssets().open("game.script"));
  }

  public byte[] getScriptData() {
    return scriptData;
  }

  public void quitGame() {
    scriptData = null;
  }
}
