/*
 * Drives CanvasActivity through Robolectric and checks what reaches the engine by reading log
 * lines prefixed GameEngine. The static helpers openGame, calls and engineCalls are shared with
 * the other test classes. openGame builds StartActivity, takes the intent it started and sets up
 * CanvasActivity from it, so the screen gets the same launch as on a device. The engine, game
 * cache and connection hub are static, so a screen opened here can meet state left by earlier
 * tests, such as connection delegates that are still registered.
 */
package com.jalvedex.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;

import com.jalvedex.base.EngineManager;
import com.jalvedex.game.external.StartActivity;
import com.jalvedex.potp.PapayaThreadManager;
import com.jalvedex.utils.IOUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/** The game screen's jobs, with the screen opened as StartActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class CanvasActivityTest {
  private ActivityController<CanvasActivity> controller;
  private CanvasActivity activity;

  /** Opens the game screen as StartActivity opens it. */
  public static ActivityController<CanvasActivity> openGame() {
    // setup runs StartActivity's onCreate, which initializes the engine and records CanvasActivity
    // as the next started activity.
    StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
    return Robolectric.buildActivity(CanvasActivity.class, shadowOf(start).getNextStartedActivity())
        .setup();
  }

  /** Opens the game screen; gives what reached the engine meanwhile. */
  private List<String> launch() {
    controller = openGame();
    activity = controller.get();
    // Read right after setup, so the result holds the launch's engine calls and clears them.
    return engineCalls();
  }

  @After
  public void finishGame() {
    activity.finish();
  }

  /** The log lines that start with prefix, without it; the log is cleared. */
  public static List<String> calls(String prefix) {
    List<String> calls = new ArrayList<String>();
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      // The prefix is cut off, so GameEngine.call [onpause, null] becomes call [onpause, null].
      if (item.msg.startsWith(prefix)) calls.add(item.msg.substring(prefix.length()));
    }
    ShadowLog.clear();
    return calls;
  }

  /** What reached the engine since the log was last cleared. */
  public static List<String> engineCalls() {
    return calls("GameEngine.");
  }

  private Thread tickThread() throws Exception {
    // tickThread is private, so reflection reads it to check that the screen stops its thread.
    java.lang.reflect.Field tick = CanvasActivity.class.getDeclaredField("tickThread");
    tick.setAccessible(true);
    return (Thread) tick.get(activity);
  }

  private static Vector<Object> frame(Object... items) {
    // Builds a frame the way the connection delivers it: element 0 is the command, followed by its
    // data.
    return new Vector<Object>(Arrays.asList(items));
  }

  @Test
  public void lifecycleReachesTheEngine() throws Exception {
    launch();
    controller.pause();
    // Pausing sets engine.shouldPause and sends onpause before pausing sound.
    assertTrue(activity.engine.shouldPause);
    assertEquals(Arrays.asList("call [onpause, null]", "pauseSound []"), engineCalls());

    NotificationManager nm =
        (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    // A posted notification checks that resuming clears notifications, through clearNotification,
    // before onresume is sent.
    nm.notify(1, new Notification());
    controller.resume();
    assertFalse(activity.engine.shouldPause);
    assertEquals(Arrays.asList("clearNotification []", "call [onresume, null]", "resumeSound []"),
        engineCalls());
    assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

    // Focus changes reach the script as 1 for gained and 0 for lost.
    controller.windowFocusChanged(true);
    controller.windowFocusChanged(false);
    assertEquals(Arrays.asList("call [onfocuschanged, [1]]", "call [onfocuschanged, [0]]"),
        engineCalls());

    // Destroyed without finish, as when the system reclaims the screen: the game stays loaded.
    controller.pause().stop().destroy();
    assertFalse(tickThread().isAlive());
    // cleanup is sent on any destroy, even when the screen was not finished.
    assertTrue(engineCalls().contains("cleanup []"));
    assertTrue(EngineManager.isInitialized());
  }

  @Test
  public void finishStopsTheGameAndQuitsIt() throws Exception {
    launch();
    PPYMenu menu = new PPYMenu("m", 0, new ObjNative("f"));
    // A registered menu shows that finishing drops every menu action.
    activity.addMenu(menu);
    activity.finish();

    assertFalse(tickThread().isAlive());
    assertEquals(Arrays.asList("cleanup []"), engineCalls());
    assertNull(menu.getAction());
    assertFalse(EngineManager.isInitialized());
    // After quitting, a frame for the current room on a handled command reaches nothing, so the
    // screen has dropped its handlers.
    activity.engine.room = 5;
    EngineManager.papaya().frameReceived(frame(22, 5));
    assertEquals(Arrays.asList(), engineCalls());
  }

  @Test
  public void backKeyIsConsumed() {
    launch();
    // The back key press is consumed, and the release does not finish the screen.
    assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertFalse(activity.isFinishing());
  }

  @Test
  public void optionsMenuShowsTheScriptsMenus() {
    launch();
    PPYMenu single = new PPYMenu("one", 0, new ObjNative("oneAction"));
    // An entry with a child shows as a submenu, whatever its own action.
    PPYMenu group = new PPYMenu("group", 0, null);
    PPYMenu inner = new PPYMenu("inner", 0, new ObjNative("innerAction"));
    group.getSubs().add(inner);
    activity.addMenu(single);
    activity.addMenu(group);

    activity.openOptionsMenu();
    Menu menu = shadowOf(activity).getOptionsMenu();
    assertEquals(2, menu.size());
    assertEquals("one", menu.getItem(0).getTitle());
    assertFalse(menu.getItem(0).hasSubMenu());
    Menu sub = menu.getItem(1).getSubMenu();
    assertEquals("inner", sub.getItem(0).getTitle());
    // The test expects id 0 for the first item of both the top menu and the submenu; each click
    // calls its action with no arguments.
    menu.performIdentifierAction(0, 0);
    sub.performIdentifierAction(0, 0);
    assertEquals(Arrays.asList("callfunc [oneAction, []]", "callfunc [innerAction, []]"),
        engineCalls());

    // Removing a menu also drops its action, and the next opening shows one item.
    activity.removeMenu(single);
    assertNull(single.getAction());
    activity.openOptionsMenu();
    assertEquals(1, menu.size());
    // cleanMenu reaches children too, and with no menus left onPreparePanel returns false, so no
    // options panel opens.
    activity.cleanMenu();
    assertNull(inner.getAction());
    assertFalse(activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu));
  }

  @Test
  public void serverFramesAndConnectionReachTheEngine() throws Exception {
    PapayaThreadManager papaya = EngineManager.papaya();
    // The connection is up and logged in before launch, so the new screen calls onPotpLogin while
    // it starts.
    papaya.setConnected(true);
    CanvasActivity.potpLogined = true;
    assertTrue(launch().contains("call [onPotpLogin, []]"));

    // Only the frame for command 22 and the screen's room 5 reaches handleGameScript; frames for
    // another room or another command are dropped.
    activity.engine.room = 5;
    papaya.frameReceived(frame(22, 5, "move".getBytes()));
    papaya.frameReceived(frame(22, 6, "other room".getBytes()));
    papaya.frameReceived(frame(23, 5, "other command".getBytes()));
    assertEquals(Arrays.asList("handleGameScript [[22, 5, move]]"), engineCalls());

    // Losing the connection off the main thread clears potpLogined at once, but onPotpLost is
    // posted and reaches the engine only after the main looper is idled.
    Thread connection = new Thread(() -> papaya.setConnected(false));
    connection.start();
    connection.join();
    assertFalse(CanvasActivity.potpLogined);
    assertTrue(engineCalls().isEmpty());
    shadowOf(Looper.getMainLooper()).idle();
    // Screens from earlier tests may still be listening, so the count of lost calls is kept for
    // the comparison below.
    List<String> lost = engineCalls();
    assertTrue(lost.contains("call [onPotpLost, []]"));

    // A destroyed screen hears the connection no more; other tests' screens may still.
    controller.pause().stop().destroy();
    // Discards the calls from the destroy itself before the second loss.
    engineCalls();
    papaya.setConnected(false);
    shadowOf(Looper.getMainLooper()).idle();
    // One fewer onPotpLost than before shows that exactly this screen stopped listening.
    assertEquals(Collections.frequency(lost, "call [onPotpLost, []]") - 1,
        Collections.frequency(engineCalls(), "call [onPotpLost, []]"));
  }

  @Test
  public void scriptHelpersReachTheEngine() throws Exception {
    launch();
    PPYMenu group = new PPYMenu("group", 0, new ObjNative("groupAction"));
    group.getSubs().add(new PPYMenu("inner", 0, new ObjNative("innerAction")));
    activity.addMenu(group);
    // touchCallbacks touches the action of every menu entry, each parent before its children.
    activity.touchCallbacks();
    assertEquals(Arrays.asList("touchobj [groupAction]", "touchobj [innerAction]"), engineCalls());

    // Each pc is toggled on in the order given, and clearing toggles it off.
    activity.setDebugPCs(new int[] { 3, 4 });
    activity.clearDebugPCs(new int[] { 3 });
    assertEquals(Arrays.asList("toggleDebugPC [3, true]", "toggleDebugPC [4, true]",
        "toggleDebugPC [3, false]"), engineCalls());

    // A callfunc from a non-main thread is posted, so the engine sees it only after idling.
    Thread script = new Thread(() -> activity.callfunc(new ObjNative("f"), new Object[] { 1 }));
    script.start();
    script.join();
    assertTrue(engineCalls().isEmpty());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Arrays.asList("callfunc [f, [1]]"), engineCalls());

    // Bundle data is the raw bytes of the named asset, and a missing asset gives null rather than
    // an exception.
    assertArrayEquals(IOUtils.dataFromStream(activity.getAssets().open("game.config")),
        activity.getBundleScriptData("game.config"));
    assertNull(activity.getBundleScriptData("missing"));
  }
}
