// Stand-in for the game's script engine, a bytecode VM that is not part of this code. It runs no
// script: each call that the script would receive logs one line through LogUtils, its name and
// arguments (byte[] as UTF-8 text), so that a run or a test sees what reached the engine.
package com.jalvedex.game;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class GameEngine extends View {
  public final Object timers = new Object();
  public boolean shouldPause = false;
  public WeakReference<GLSurfaceView> glview = null;
  public int room = 0;

  public GameEngine(Context context) {
    super(context);
  }

  private static Object readable(Object o) {
    if (o instanceof byte[]) return LangUtils.utf8_decode(o);
    if (o instanceof Object[]) o = Arrays.asList((Object[]) o);
    if (!(o instanceof List)) return o;
    List<Object> list = new ArrayList<Object>();
    for (Object e : (List<?>) o) {
      list.add(readable(e));
    }
    return list;
  }

  private void log(String method, Object... args) {
    LogUtils.d("GameEngine.%s %s", method, readable(args));
  }

  public void initialize(int orientation, byte[] script, int width, int height, int base) {
    log("initialize", orientation, script, width, height, base);
  }

  public void call(String name, Object[] args) {
    log("call", name, args);
  }

  public void callfunc(ObjNative f, Object[] args) {
    log("callfunc", f, args);
  }

  public void tick() {
  }

  /** No script timers run here, so the deadline given is the next one. */
  public long next_timer(long deadline) {
    return deadline;
  }

  public void run_timer(long now) {
  }

  public void cleanup() {
    log("cleanup");
  }

  public void pauseSound() {
    log("pauseSound");
  }

  public void resumeSound() {
    log("resumeSound");
  }

  public void clearNotification() {
    log("clearNotification");
  }

  public void touchobj(Object o) {
    log("touchobj", o);
  }

  public void handleGameScript(Vector data) {
    log("handleGameScript", data);
  }

  public void toggleDebugPC(int pc, boolean on) {
    log("toggleDebugPC", pc, on);
  }
}
