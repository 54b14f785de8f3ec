/*
 * Starts DaemonService when a broadcast arrives with the expected alarm action. Broadcasts with
 * any other action are logged and otherwise ignored.
 */
package com.jalvedex.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
    public void onReceive(Context context, Intent intent) {
		Log.v("=========", "***** AlarmReceiver *****: onReceive");
		if (intent.getAction().equals("ppy.alarm.action")) {
			Intent i = new Intent();
			i.setClass(context, DaemonService.class);
			context.startService(i);
		}
	}
}
