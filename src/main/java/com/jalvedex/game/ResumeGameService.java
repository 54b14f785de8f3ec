/*
 * When started, cancels the notification whose id comes in the notification_id extra, launches
 * StartActivity in a new task, then stops itself. The service therefore does its work once per
 * start.
 */
package com.jalvedex.game;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.jalvedex.game.external.StartActivity;

/**
 * Started by a tap on the offline notification: cancels it and brings the game back.
 */
public class ResumeGameService extends Service {
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * An intent without the notification_id extra cancels notification id 0.
   */
  @Override
  public void onStart(Intent intent, int startId) {
    ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(
        intent.getIntExtra("notification_id", 0));
    Intent i = new Intent(this, StartActivity.class);
    // A Service has no task of its own, so starting an activity from it needs
    // FLAG_ACTIVITY_NEW_TASK.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(i);
    stopSelf();
  }
}
