// Stand-in for the analytics service, which is not part of this code: each call logs one line.
package com.jalvedex.analytics;

import android.content.Context;

import com.jalvedex.utils.LogUtils;

import java.util.Arrays;

public class AnalyticsManager {
  public static void initialize(Context context, String app, int[] events) {
    LogUtils.d("AnalyticsManager.initialize %s %s", app, Arrays.toString(events));
  }

  public static void reportEvent(String type, int[] detail) {
    LogUtils.d("AnalyticsManager.reportEvent %s %s", type, Arrays.toString(detail));
  }
}
