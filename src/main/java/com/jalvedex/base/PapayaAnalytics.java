/*
 * Turns comma-separated integer lists sent by the script into int arrays for AnalyticsManager,
 * both at setup and for each reported event.
 */
package com.jalvedex.base;

import com.jalvedex.analytics.AnalyticsManager;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.utils.LangUtils;

public class PapayaAnalytics {
  public static void initialize(byte[] eventDetail) {
    String detail = LangUtils.utf8_decode(eventDetail);
    // Each piece must be a plain integer: "3,7" becomes {3, 7}. An empty string or a space around
    // a number makes parseInt throw NumberFormatException.
    String[] sevent = detail.split(",");
    int[] event = new int[sevent.length];
    for (int i = 0; i < sevent.length; i++) {
      event[i] = Integer.parseInt(sevent[i]);
    }
    AnalyticsManager.initialize(CanvasActivity.instance, "magewinslots", event);
  }

  public static void reportEvent(byte[] eventType, byte[] eventDetail) {
    String detail = LangUtils.utf8_decode(eventDetail);
    String[] sevent = detail.split(",");
    int[] event = new int[sevent.length];
    for (int i = 0; i < sevent.length; i++) {
      event[i] = Integer.parseInt(sevent[i]);
    }
    // The event type is decoded separately and passed as a string alongside the parsed list.
    AnalyticsManager.reportEvent(LangUtils.utf8_decode(eventType), event);
  }
}
