/*
 * Hosts the script game engine in a full-screen activity. onCreate builds a GameEngine view from
 * the cached script, starts a background tick thread, and registers with EngineManager.papaya()
 * for command 22 and connection events. The tick thread runs engine ticks and timers until the
 * volatile finished flag is set; finish and onDestroy set that flag and join the thread before
 * cleaning up the engine. The static instance field gives other classes the live activity and its
 * engine. Lifecycle changes, menu picks, connection loss and server game commands become engine
 * calls.
 */
package com.jalvedex.game;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.jalvedex.base.EngineConfig;
import com.jalvedex.base.EngineManager;
import com.jalvedex.potp.PapayaThreadManager;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;

public class CanvasActivity extends Activity implements PapayaThreadManager.PotpConnectionDelegate,
  PapayaThreadManager.CmdHandler {
  public GameEngine engine;
  public static CanvasActivity instance;
  public Handler handler;
  /**
   * Static, so it outlives one activity. onCreate fires onPotpLogin only when this flag is true
   * and the connection is up; finish and onConnectionLost reset it.
   */
  public static boolean potpLogined = false;

  Vector<PPYMenu> menuVector = new Vector<PPYMenu>();
  boolean menuvisible = false;
  /**
   * Volatile because the UI thread sets it while the tick thread polls it as its loop condition.
   */
  volatile boolean finished = false;
  private Object fbCallbackP;
  private ObjNative fbCallback = null;
  private static int roomid;
  private static final int INTERVAL = 1000 * 2;

  public void addResultReceiver(Method m) {
    activityResultReceivers.add(m);
  }
  private Set<Method> activityResultReceivers = new HashSet<Method>();

  public boolean canPersistent(){ return true;}
  public boolean offlineGame(){ return true;}
  
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Focus is passed to the script as 1 or 0.
    if (engine != null) engine.call("onfocuschanged",
        new Object[] { hasFocus ? 1 : 0 });
  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    LogUtils.d("canvas activity: %b", EngineManager.isInitialized());
    // Without an initialized EngineManager the activity closes at once. finish() then skips engine
    // cleanup because instance is still null.
    if (!EngineManager.isInitialized()) {
      finish();
    } else {
      this.handler = new Handler();
      this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
          WindowManager.LayoutParams.FLAG_FULLSCREEN);

      engine = new GameEngine(this);
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

      this.setContentView(engine, new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
      Intent intent = getIntent();
      byte[] script = EngineManager.getGameCache().getScriptData();
      intent.getStringArrayExtra("playernames");
      intent.getStringArrayExtra("playerids");
      int orientation = intent.getIntExtra("orientation",
          ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

      // The orientation read from the intent goes to the engine, while the window's requested
      // orientation comes from EngineConfig.
      setRequestedOrientation(EngineConfig.ORIENTATION);
      // 22: game notify command
      EngineManager.papaya().registerCmds(this, 22);
      DisplayMetrics metrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(metrics);
      int lw = metrics.widthPixels;
      int lh = metrics.heightPixels;

      // The last argument is the game ID times 100, e.g. a GAMEID of 7 gives 700.
      engine.initialize(orientation, script, lw, lh, EngineConfig.GAMEID * 100);

      // instance is set before the tick thread starts and before onPotpLogin runs, so code reached
      // from either can use CanvasActivity.instance.
      instance = this;
      // A Java Thread can be started only once. After finish or onDestroy stops this one, this
      // activity object cannot tick again.
      tickThread.start();

      if (EngineManager.papaya().isConnected() && potpLogined) {
        engine.call("onPotpLogin", new Object[] {});
      }
      EngineManager.papaya().addConnectionDelegate(this); // register delegate
    }
  }

  /**
   * Reads a whole asset into memory. It returns null if opening or reading the asset fails.
   */
  public byte[] getBundleScriptData(String sname) {
    byte[] script = null;
    try {
      script = IOUtils.dataFromStream(this.getAssets().open(sname));
    } catch (IOException e) {
      e.printStackTrace();
      LogUtils.w("failed to get sgstest");
    }
    return script;
  }

  @Override
  public void finish() {
    // Setting finished first ends the tick loop. join then waits for the current pass so cleanup
    // does not overlap engine.tick or run_timer; an interrupt during the wait is swallowed and
    // shutdown continues.
    finished = true;
    try {
      tickThread.join();
    } catch (InterruptedException e) {
    }
    super.finish();
    // instance is set only by a completed onCreate, so this check skips engine cleanup and menu
    // clearing on the early-finish path.
    if (instance != null) {
      engine.cleanup();
      instance = null;
      this.cleanMenu();
    }
    potpLogined = false;
    if (EngineManager.isInitialized()) {
      EngineManager.papaya().unregisterCmd(this, 22);
      EngineManager.getGameCache().quitGame();
    }
  }

  /**
   * Runs the engine loop off the UI thread. Each pass ticks, sleeps until the engine's next timer
   * deadline, then fires the timers that are due.
   */
  private Thread tickThread = new Thread() {
    public void run() {
      long lastt = System.currentTimeMillis();
      int run_cnt = 0;
      while (!finished && engine != null) {
        engine.tick();
        Thread.yield();
        long defaultDeadline = lastt + 50;
        long deadline = engine.next_timer(defaultDeadline);
        // A deadline other than the default counts toward a streak. After 20 such passes in a row
        // a warning is logged and the count resets; any pass that returns the default clears it.
        if (deadline == defaultDeadline) {
          run_cnt = 0;
        } else if (++run_cnt >= 20) {
          run_cnt = 0;
          LogUtils.w("Warning: Timer thread is blocking.");
        }
        long t = System.currentTimeMillis();
        long sleepMillis = deadline - t;
        try {
          // Sleeps at least 1 ms even when the deadline has passed. For example, a deadline of
          // 1000 checked at 1010 gives -10, and the thread sleeps 1 ms.
          Thread.sleep(Math.max(1, sleepMillis));
        } catch (InterruptedException e) {
        }
        lastt = System.currentTimeMillis();
        // Timers run with the wakeup time just measured, which is also the base for the next 50 ms
        // default deadline.
        engine.run_timer(lastt);
      }
    }
  };

  @Override
  public void onDestroy() {
    EngineManager.papaya().unregisterCmd(this, 22);
    EngineManager.papaya().removeConnectionDelegate(this);
    // Destroyed without finish, e.g. to reclaim memory: the tick stops and the engine is cleaned up,
    // while the game stays loaded for a new screen.
    if (!finished) {
      finished = true;
      try {
        tickThread.join();
      } catch (InterruptedException e) {
      }
      engine.cleanup();
    }
    // Cleared on both paths, including after finish() has already nulled it.
    instance = null;
    super.onDestroy();
  }

  @Override
  public void onPause() {
    if (engine != null) {
      engine.call("onpause", null);
      // Written while holding engine.timers, the same lock onResume takes to clear the flag.
      synchronized (engine.timers) {
        engine.shouldPause = true;
      }
      if (engine.glview != null) {
        // glview is a weak reference; if the view has been collected, pausing it is skipped.
        GLSurfaceView v = engine.glview.get();
        if (v != null) v.onPause();
      }
      if (engine != null) engine.pauseSound();
    }
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // On every resume this activity takes back the static instance, which finish and onDestroy set
    // to null.
    if (instance == null || instance != this) instance = this;
    if (engine != null) {
      synchronized (engine.timers) {
        engine.shouldPause = false;
      }
      if (engine.glview != null) {
        GLSurfaceView v = engine.glview.get();
        if (v != null) v.onResume();
      }
      engine.clearNotification();
      engine.call("onresume", null);
    }
    // After sound resumes, every notification this app has posted is cancelled.
    if (engine != null) engine.resumeSound();
    ((NotificationManager) this
        .getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
  }

  private String[] toStringArray(Vector objs) {
    String[] ss;
    if (objs == null) {
      ss = null;
    } else {
      ss = new String[objs.size()];
      for (int i = 0; i < objs.size(); i++) {
        ss[i] = LangUtils.utf8_decode(objs.get(i));
      }
    }
    return ss;
  }

  private void authorize(String[] neededPermissions) {
  }

  public class LoginListener {
    /**
     * Called when a Login is successful.
     */
    public void onComplete(Bundle values) {
    }

    /**
     * Called when the Login is cancelled by the user.
     */
    public void onCancel() {
      if (fbCallback != null) {
        engine.callfunc(fbCallback, new Object[] { -1,
            LangUtils.utf8_encode("Cancelled"), fbCallbackP });
      }
    }
  }

  /**
   * Each outcome reaches the stored callback as {status, UTF-8 text, stored extra}, where 1
   * carries the response and -1 carries the exception message.
   */
  public class ARequestListener {

    public void onComplete(String response, Object state) {
      if (fbCallback != null) {
        engine.callfunc(fbCallback, new Object[] { 1,
              LangUtils.utf8_encode(response), fbCallbackP });
      }
    }

    public void onIOException(IOException e, Object state) {
      if (fbCallback != null) {
        engine.callfunc(fbCallback, new Object[] { -1,
              LangUtils.utf8_encode(e.getMessage()), fbCallbackP });
      }
    }

    public void onFileNotFoundException(FileNotFoundException e, Object state) {
      if (fbCallback != null) {
        engine.callfunc(fbCallback, new Object[] { -1,
              LangUtils.utf8_encode(e.getMessage()), fbCallbackP });
      }
    }

    public void onMalformedURLException(MalformedURLException e, Object state) {
      if (fbCallback != null) {
        engine.callfunc(fbCallback, new Object[] { -1,
              LangUtils.utf8_encode(e.getMessage()), fbCallbackP });
      }
    }
  }

  public class StatusListener {
    /**
     * Called when a feed post operation has completed.
     *
     * @param values
     *          Bundle response parameters include:
     *            - String post_id - id of post
     */
    public void onComplete(Bundle values) {
      // A missing post_id is reported to the script as a failed post.
      String pid = values.getString("post_id");
      if (pid != null) {
        if (fbCallback != null) {
          engine.callfunc(fbCallback, new Object[] { 1,
                LangUtils.utf8_encode(pid), fbCallbackP });
        }
      } else {
        if (fbCallback != null) {
          engine.callfunc(fbCallback, new Object[] { -1,
                LangUtils.utf8_encode("Post Failed"), fbCallbackP });
        }
      }
    }

    /**
     * Called when a feed post operation was cancelled by the user.
     */
    public void onCancel() {
      if (fbCallback != null) {
        engine.callfunc(fbCallback, new Object[] { -1,
            LangUtils.utf8_encode("Cancelled"), fbCallbackP });
      }
    }
  }

  public void facebookHandle(int operation, Map params, ObjNative callback,
      Object calbackp, Vector permissions) {
  }

  public void twitterHandle(int operation, Map params, ObjNative callback,
      Object callbackp) {
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // Returning true consumes the back key, so the default back handling does not run.
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  public void addMenu(PPYMenu m) {
    menuVector.add(m);
  }

  public void removeMenu(PPYMenu m) {
    menuVector.remove(m);
    // A removed menu is cleaned at once; cleanMenu does the same for every entry.
    m.clean();
  }

  public void cleanMenu() {
    while (menuVector.size() > 0) {
      menuVector.remove(0).clean();
    }
  }

  /**
   * Rebuilt on each menu preparation to map Android menu items back to PPYMenu entries.
   */
  WeakHashMap<MenuItem, PPYMenu> menuhash = new WeakHashMap<MenuItem, PPYMenu>();

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    menuvisible = true;
    // With no menus registered, returning false stops the options menu from showing.
    if (menuVector == null || menuVector.size() <= 0) return false;
    menuhash.clear();
    menu.clear();
    for (int i = 0; i < menuVector.size(); i++) {
      PPYMenu pm = menuVector.get(i);
      if (pm.isSubMenu()) {
        // The index i is the group id. A child item uses group i and its own index as id, so the
        // third child of menu 1 gets group 1, id 2.
        SubMenu sm = menu.addSubMenu(i, -1, Menu.NONE, pm.getTitle()).setIcon(
            pm.getIcon());
        menuhash.put(sm.getItem(), pm);
        for (int j = 0; j < pm.getSubs().size(); j++) {
          MenuItem mi = sm.add(i, j, Menu.NONE, pm.getSubs().get(j).getTitle());
          menuhash.put(mi, pm.getSubs().get(j));
        }
      } else {
        MenuItem mi = menu.add(i, i, Menu.NONE, pm.getTitle()).setIcon(
            pm.getIcon());
        menuhash.put(mi, pm);
      }
    }
    return true;
  }

  @Override
  public void onOptionsMenuClosed(Menu menu) {
    menuvisible = false;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    menuvisible = false;
    // Looks up the tapped item from the last prepared menu. Items with no entry or no action do
    // nothing, and false is returned in every case.
    PPYMenu pm = menuhash.get(item);
    if (pm != null) {
      if (pm.getAction() != null) {
        engine.callfunc(pm.getAction(), new Object[] {});
      }
    }
    return false;
  }

  protected boolean isRouteDisplayed() {
    return false;
  }

  /**
   * Walks a menu and all its submenus depth first, passing each action to engine.touchobj.
   */
  private void touchMenu(PPYMenu m) {
    ObjNative f = m.getAction();
    if (f != null) engine.touchobj(f);
    for (PPYMenu sm : m.getSubs()) {
      touchMenu(sm);
    }
  }

  public void touchCallbacks() {
    // Vector's own methods lock this same object, so addMenu and removeMenu wait until the walk
    // ends.
    synchronized (menuVector) {
      for (PPYMenu m : menuVector) {
        touchMenu(m);
      }
    }
    if (fbCallback != null) engine.touchobj(fbCallback);
    if (fbCallbackP != null) engine.touchobj(fbCallbackP);
  }

  /* Execute the func in UI thread */
  public void callfunc(final ObjNative func, final Object[] args) {
    // The engine field is checked when the posted task runs, not when callfunc is called.
    EngineManager.runOnUIThread(new Runnable() {
      @Override
      public void run() {
        if (engine != null) {
          engine.callfunc(func, args);
        }
      }
    });
  }

  @Override
  public void onConnectionLost() {
    EngineManager.runOnUIThread(new Runnable() {
      @Override
      public void run() {
        if (engine != null) {
          engine.call("onPotpLost", new Object[] {});
        }
      }
    });
    // The flag is cleared at once, while the script's onPotpLost runs later on the UI thread.
    potpLogined = false;
  }

  @Override
  public void onConnectionEstablished() {
    // nothing to do
  }

  @Override
  public void handleServerResponse(Vector<Object> data) {
    // Only command 22, the one registered in onCreate, is handled. It goes to the engine only when
    // the room id in the second element matches the engine's current room, and the whole vector is
    // passed on.
    if (LangUtils.intValue(data.get(0)) == 22) {
      int rid = LangUtils.intValue(data.get(1));
      if (instance.engine.room == rid) {
        instance.engine.handleGameScript(data);
      }
    }
  }

  public void clearDebugPCs(int[] pcs) {
    for (int pc : pcs) {
      engine.toggleDebugPC(pc, false);
    }
  }

  public void setDebugPCs(int[] pcs) {
    for (int pc : pcs) {
      engine.toggleDebugPC(pc, true);
    }
  }

  public void setFacebookAppid(String appid) {
  }

  public int facebookValid() {
    return 0;
  }

  public void facebookLogout() {
  }
}
