// Stand-in for the OASIS platform SDK (sign-in, billing, tracking), which no registry serves.
// Sign-in makes a new guest user and hands it to the game; billing answers unpaid unless a
// test's own call to setBillingPays has set it to pay; tracking and the menu log one line a call.
package com.oasis.sdk;

import android.app.Activity;

import com.jalvedex.utils.LogUtils;
import com.oasis.sdk.base.entity.UserInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

public class OASISPlatform {
  private static OASISPlatformInterface game;
  private static UserInfo user;
  private static boolean billingPays = false;

  private static void log(String call, Object... args) {
    LogUtils.d("OASISPlatform.%s %s", call, Arrays.toString(args));
  }

  public static void init(Activity activity, OASISPlatformInterface platformInterface) {
    game = platformInterface;
    user = null;
  }

  private static void signIn(int type, String uidOld) {
    UserInfo u = new UserInfo();
    u.uid = UUID.randomUUID().toString();
    u.token = UUID.randomUUID().toString();
    u.uidOld = uidOld;
    u.type = type;
    user = u;
    game.reloadGame(u);
  }

  /** Signs in a new guest of the given type. */
  public static void login(Activity activity, int type) {
    signIn(type, null);
  }

  public static UserInfo getUserInfo() {
    return user;
  }

  /** Signs in a new guest in place of the current user. */
  public static void switchUser(Activity activity) {
    signIn(user == null ? -1 : user.type, user == null ? null : user.uid);
  }

  public static void setUserInfo(String serverID, String serverName, String serverType,
      String username, String roleid) {
    log("setUserInfo", serverID, serverName, serverType, username, roleid);
  }

  public static void cleanGameInfo(Activity activity) {
    log("cleanGameInfo");
  }

  /** For tests only: makes billing pay (true) or answer unpaid (false, the default). */
  public static void setBillingPays(boolean pays) {
    billingPays = pays;
  }

  public static void toGoogleBillPayPage(Activity activity, int requestCode, String productId,
      double revenue, String ext) {
    log("toGoogleBillPayPage", productId, revenue, ext);
    if (billingPays) {
      game.paymentCallback("google", -1, productId);
    } else {
      game.paymentCallback("google", 11, "unpaid " + productId);
    }
  }

  public static void trackOnResume(Activity activity) {
    log("trackOnResume");
  }

  public static void trackOnStart(Activity activity) {
    log("trackOnStart");
  }

  public static void trackOnPause(Activity activity) {
    log("trackOnPause");
  }

  public static void trackOnStop(Activity activity) {
    log("trackOnStop");
  }

  public static void trackOnDestroy(Activity activity) {
    log("trackOnDestroy");
  }

  public static void destroyForMMWFTR(Activity activity) {
    log("destroyForMMWFTR");
  }

  public static void trackEvent(Activity activity, int type, String eventName,
      HashMap<String, String> values, Object extra) {
    log("trackEvent", type, eventName, values, extra);
  }

  public static void trackRevenue(Activity activity, String currency, double revenue,
      String eventToken, HashMap<String, String> values) {
    log("trackRevenue", currency, revenue, eventToken, values);
  }

  public static void showMenu(Activity activity, int position, boolean gameIsRunning) {
    log("showMenu", position, gameIsRunning);
  }
}
