/*
 * Robolectric tests of the launch path, run through real activity lifecycles. The first follows
 * the intent StartActivity starts into CanvasActivity and checks that the engine view is on screen
 * and was initialized with the display size. The second launches CanvasActivity with no earlier
 * start and expects it to close with no engine. Both rely on static state: oas_inst, instance and
 * EngineManager.
 */
package com.jalvedex.game.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.jalvedex.base.EngineConfig;
import com.jalvedex.base.EngineManager;
import com.jalvedex.game.CanvasActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The program's start: StartActivity into CanvasActivity, which hands the engine the game. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
  @Test
  public void startRunsTheGameScreen() {
    // setup() runs create, start and resume, so StartActivity's launch work is done by the time
    // get() returns.
    StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
    assertSame(start, StartActivity.oas_inst);
    assertTrue(EngineManager.isInitialized());
    // Robolectric records the intent given to startActivity instead of launching it, and this call
    // takes that intent.
    Intent next = shadowOf(start).getNextStartedActivity();
    assertEquals(CanvasActivity.class.getName(), next.getComponent().getClassName());

    ActivityController<CanvasActivity> canvas =
        Robolectric.buildActivity(CanvasActivity.class, next).setup();
    CanvasActivity activity = canvas.get();
    assertFalse(activity.isFinishing());
    assertSame(activity, CanvasActivity.instance);
    ViewGroup content = activity.findViewById(android.R.id.content);
    assertSame(activity.engine, content.getChildAt(0));
    DisplayMetrics metrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    // GameEngine.initialize logs its arguments as a list, with the script bytes decoded as UTF-8.
    // For example, a 480x800 display and a GAMEID of 7 give [1, placeholder game script, 480, 800,
    // 700].
    String expected = String.format("GameEngine.initialize [1, %s, %d, %d, %d]",
        "placeholder game script", metrics.widthPixels, metrics.heightPixels, EngineConfig.GAMEID * 100);
    assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals(expected)));
    activity.finish();
  }

  @Test
  public void gameScreenClosesAtOnceBeforeAnyStart() {
    // EngineManager is static, so a game left by the other test may still be present. Quitting it
    // gives this launch the state it would have before any start, whatever order the tests run in.
    if (EngineManager.isInitialized()) EngineManager.getGameCache().quitGame();
    CanvasActivity activity = Robolectric.buildActivity(CanvasActivity.class).setup().get();
    assertTrue(activity.isFinishing());
    assertNull(activity.engine);
  }
}
