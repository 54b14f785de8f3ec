/*
 * Exercises the offline-notification path on Robolectric: broadcasts start DaemonService, which
 * reads pending entries from its PPYGameDatabase and shows a due one as a notification whose tap
 * starts ResumeGameService. store writes a list of entry keys under DaemonService.KEY, each entry
 * as [title, description, delay, finished], plus an optional tick under TICK_KEY, and then runs
 * the service once. Assertions read the application's NotificationManager through its shadow.
 */
package com.jalvedex.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.jalvedex.game.database.PPYGameDatabase;
import com.jalvedex.game.database.PPYGameDatabaseManager;
import com.jalvedex.game.external.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.Vector;

/** The offline notification: receivers, DaemonService and its database, ResumeGameService. */
@RunWith(RobolectricTestRunner.class)
public class OfflineNotificationTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowNotificationManager notifications = shadowOf(
      (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

  private static PPYGameDatabase open(Context context) {
    // The database needs a context set first, and open sets it on every call, so open(null) leaves
    // it null and gets null back.
    PPYGameDatabase.setContext(context);
    return PPYGameDatabaseManager.getInstance().openDatabase(DaemonService.DB_NAME, 1);
  }

  /**
   * Stores one entry under the key "n1" and the tick, age seconds ago (none for null), starts
   * DaemonService and opens the database again.
   */
  private PPYGameDatabase store(int delay, int finished, Integer age) {
    PPYGameDatabase db = open(app);
    db.kvSaveObject(DaemonService.KEY, new Vector<Object>(Arrays.asList("n1".getBytes())));
    db.kvSaveObject("n1", new Vector<Object>(
        Arrays.asList("Title".getBytes(), "Come back".getBytes(), delay, finished)));
    db.kvSaveObject(DaemonService.TICK_KEY,
        age == null ? null : SystemClock.elapsedRealtime() / 1000 - age);
    // Runs one pass of the service; the database is then reopened so the test reads what the
    // service wrote.
    Robolectric.buildService(DaemonService.class).create().startCommand(0, 1);
    return open(app);
  }

  @Test
  public void alarmReceiverStartsTheDaemonForItsActionOnly() {
    // The alarm action sent as a broadcast starts DaemonService, while the receiver called
    // directly with another action starts nothing.
    app.sendBroadcast(new Intent("ppy.alarm.action"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(DaemonService.class.getName(),
        shadowOf(app).getNextStartedService().getComponent().getClassName());
    new AlarmReceiver().onReceive(app, new Intent("other.action"));
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void connectionReceiverRunsTheDaemonEvery10Seconds() {
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    // Two connectivity broadcasts still leave a single repeating alarm, so repeated changes do not
    // stack alarms.
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    assertEquals(1, alarms.getScheduledAlarms().size());
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
    assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
    // The first trigger is not in the future, and the alarm repeats every 10 seconds on the
    // elapsed-realtime clock, waking the device.
    assertTrue(alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime());
    assertEquals(10 * 1000, alarm.getIntervalMs());
    assertEquals(DaemonService.class.getName(),
        shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
  }

  @Test
  public void dueNotificationIsShownAndItsTapResumesTheGame() {
    // Delay 600, not finished, tick 700 seconds ago: since 700 is at least 600 the entry is due,
    // so it is shown and removed from the database.
    PPYGameDatabase db = store(600, 0, 700);
    assertNull(db.kvGet("n1"));
    assertEquals(1, notifications.size());
    Notification n = notifications.getNotification(DaemonService.NOTIFICATION_ID);
    assertNotEquals(0, n.icon);
    // The icon is the application's own, and it is checked as non-zero so the equality cannot pass
    // with two missing icons.
    assertEquals(app.getApplicationInfo().icon, n.icon);
    String pkg = app.getPackageName();
    // The content uses the ppy_notification_type3 layout, with the title and description filled
    // into af_title and af_desc.
    assertEquals(app.getResources().getIdentifier("ppy_notification_type3", "layout", pkg),
        n.contentView.getLayoutId());
    View view = n.contentView.apply(app, null);
    assertEquals("Title", ((TextView) view.findViewById(
        app.getResources().getIdentifier("af_title", "id", pkg))).getText().toString());
    assertEquals("Come back", ((TextView) view.findViewById(
        app.getResources().getIdentifier("af_desc", "id", pkg))).getText().toString());
    // The sound points to raw/notification, and the second check confirms that this resource
    // exists.
    assertEquals(Uri.parse("android.resource://" + pkg + "/raw/notification"), n.sound);
    assertNotEquals(0, app.getResources().getIdentifier("notification", "raw", pkg));

    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(ResumeGameService.class.getName(), tap.getComponent().getClassName());
    // Starting ResumeGameService with the tap intent cancels the notification, starts
    // StartActivity in a new task and stops the service.
    ServiceController<ResumeGameService> resume =
        Robolectric.buildService(ResumeGameService.class, tap).create().startCommand(0, 1);
    assertEquals(0, notifications.size());
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(StartActivity.class.getName(), started.getComponent().getClassName());
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    assertTrue(shadowOf(resume.get()).isStoppedBySelf());

    // After a reboot the clock restarts below the stored tick; the time since boot counts.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(700));
    // The stored tick is 5000 seconds ahead of the clock, yet after the test advances 700 seconds
    // an entry with delay 600 is still shown and removed.
    assertNull(store(600, 0, -5000).kvGet("n1"));
    assertEquals(1, notifications.size());
  }

  @Test
  public void onlyDueUnfinishedEntriesShowWhileTheGameIsClosed() {
    // Delay 800 against 700 seconds is not yet due, so the entry stays; a finished entry is
    // removed without a notification; with no tick stored the entry stays.
    assertNotNull(store(800, 0, 700).kvGet("n1"));
    assertNull(store(600, 1, 700).kvGet("n1"));
    assertNotNull(store(600, 0, null).kvGet("n1"));
    assertEquals(0, notifications.size());

    CanvasActivity game = CanvasActivityTest.openGame().get();
    try {
      // With a game screen open, a due entry is removed but no notification is shown.
      assertNull(store(600, 0, 700).kvGet("n1"));
      assertEquals(0, notifications.size());
    } finally {
      // finish is in finally, so the game quits even when an assertion fails and later tests do
      // not meet an open game.
      game.finish();
    }
  }

  @Test
  public void databaseKeepsValuesAcrossOpens() {
    // Values survive reopening: the Vector comes back with its byte[], and 5 and 7L keep their
    // Integer and Long types.
    open(app).kvSaveObject("k", new Vector<Object>(Arrays.asList("v".getBytes(), 5, 7L)));
    Vector<?> back = (Vector<?>) open(app).kvGet("k");
    assertArrayEquals("v".getBytes(), (byte[]) back.get(0));
    assertEquals(Arrays.asList(5, 7L), back.subList(1, 3));
    // Saving null deletes the key, so a later get gives null.
    open(app).kvSaveObject("k", null);
    assertNull(open(app).kvGet("k"));
    // With no context set, the manager returns null instead of a database.
    assertNull(open(null));
  }
}
