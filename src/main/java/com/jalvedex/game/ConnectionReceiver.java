/*
 * On every broadcast it receives, schedules a repeating wakeup alarm that starts DaemonService at
 * once and then every ten seconds.
 */
package com.jalvedex.game;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class ConnectionReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent _intent = new Intent(context, DaemonService.class);
		// Request code 0 with an equal intent yields the same PendingIntent, so a repeated
		// broadcast replaces the existing alarm instead of adding another.
		PendingIntent sender = PendingIntent.getService(context, 0, _intent, 0);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime(), 10*1000, sender);
	}
}
