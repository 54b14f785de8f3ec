/*
 * Checks the static entry points the script calls, such as Facebook, OASISPlatformAnalytics and
 * PapayaAnalytics, by reading what they log. CanvasActivityTest.calls turns log lines with a given
 * prefix into strings and clears the log, so each assertion sees only what happened since the
 * previous read. Each test first opens the game screen as the launcher does, then clears the log
 * so launch output stays out of the assertions. Answers to the script are posted to the main
 * looper, so tests idle the looper before reading them.
 */
package com.jalvedex.base;

import static com.jalvedex.game.CanvasActivityTest.calls;
import static com.jalvedex.game.CanvasActivityTest.engineCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;

import com.dorvaren.facebook.Facebook;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.game.CanvasActivityTest;
import com.oasis.sdk.OASISPlatform;
import com.oasis.sdk.base.entity.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/** The static calls of the game's script, with the game screen opened as StartActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class ScriptBridgesTest {
  private CanvasActivity activity;

  @Before
  public void openGame() {
    activity = CanvasActivityTest.openGame().get();
    ShadowLog.clear();
  }

  @After
  public void finishGame() {
    activity.finish();
  }

  /** Runs what was posted to the main looper; gives what reached the engine. */
  private static List<String> answers() {
    // Tasks posted to the main looper wait until it is idled, so answers appear only after this
    // call.
    shadowOf(Looper.getMainLooper()).idle();
    return engineCalls();
  }

  private static byte[] b(String s) {
    // Uses the platform default charset; every string here is ASCII, so the bytes match UTF-8.
    return s.getBytes();
  }

  @Test
  public void facebookAnswersEachCallbackOnce() {
    Facebook.loginRequest(b("onLogin"));
    Facebook.loginResponse(1, "user1");
    // The login answer is posted rather than run inline, so nothing has reached the engine before
    // idling.
    assertTrue(engineCalls().isEmpty());
    assertEquals(Arrays.asList("call [onLogin, [1, user1]]"), answers());
    // A second response finds no stored callback, so the engine hears nothing: each callback
    // answers only once.
    Facebook.loginResponse(1, "user1");
    assertTrue(answers().isEmpty());

    Facebook.fetchFriendsRequest(b("onOld"));
    Facebook.fetchFriendsRequest2(b("onNew"));
    // The responses arrive in the order given, and each is matched to its own request's callback:
    // onNew is answered first, even though its request came second.
    Facebook.fetchFriendsResponse2(1, "b");
    Facebook.fetchFriendsResponse(0, "a");
    assertEquals(Arrays.asList("call [onNew, [1, b]]", "call [onOld, [0, a]]"), answers());

    Facebook.hasTokenRequest(b("onHasToken"));
    Facebook.getToken(b("onToken"));
    // These two requests only record their callback names under fixed keys, and the test reads the
    // names back from Facebook.callback.
    assertEquals("onHasToken", Facebook.callback.get("has_token_callback"));
    assertEquals("onToken", Facebook.callback.get("get_token_callback"));
  }

  @Test
  public void facebookReadsTheAppIdAndShowsHashes() throws Exception {
    assertEquals("000000000000000", Facebook.getAPPID());

    PackageManager pm = activity.getPackageManager();
    PackageInfo info = pm.getPackageInfo(activity.getPackageName(), 0);
    // Gives the package one known signature so the expected toast can be computed here: hashKey:
    // followed by the Base64 of the SHA digest of those bytes and a newline.
    info.signatures = new Signature[] { new Signature(new byte[] { 1, 2 }) };
    shadowOf(pm).installPackage(info);
    Facebook.printHashKey(activity.getPackageName());
    byte[] sha = MessageDigest.getInstance("SHA").digest(new byte[] { 1, 2 });
    assertEquals("hashKey:" + Base64.getEncoder().encodeToString(sha) + "\n",
        ShadowToast.getTextOfLatestToast());
    // An unknown package produces a NameNotFound toast instead of a hash.
    Facebook.printHashKey("no.such.package");
    assertEquals("NameNotFound:", ShadowToast.getTextOfLatestToast());
    Facebook.share(b("t"), b("d"), b("u"), b("i"), b("onShare"));
    assertEquals("share:", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void oasisSignInAnswersTheScript() {
    OASISPlatformAnalytics.getUserInfo(b("onInfo"));
    // Before login, the user info answers with -1 in all four places.
    assertEquals(Arrays.asList("call [onInfo, [-1, -1, -1, -1]]"), answers());

    OASISPlatformAnalytics.login(b("onLogin"));
    UserInfo user = OASISPlatform.getUserInfo();
    // After login the answer is -1, the uid, null for the old uid, and then the token.
    String signedIn = "[-1, " + user.uid + ", null, " + user.token + "]";
    assertEquals(Arrays.asList("call [onLogin, " + signedIn + "]"), answers());
    OASISPlatformAnalytics.getUserInfo(b("onInfo"));
    assertEquals(Arrays.asList("call [onInfo, " + signedIn + "]"), answers());

    OASISPlatformAnalytics.switchUser(b("onSwitch"));
    UserInfo next = OASISPlatform.getUserInfo();
    // A switch puts the new uid second and the previous uid third, so the script can tell which
    // account it left.
    assertEquals(Arrays.asList(
        "call [onSwitch, [-1, " + next.uid + ", " + user.uid + ", " + next.token + "]]"),
        answers());

    // reloadGame with null is expected to keep the last uid as uidOld.
    new OasisInterfaceImpl().reloadGame(null);
    assertEquals(next.uid, OASISPlatform.getUserInfo().uidOld);
  }

  @Test
  public void paymentAnswersOnlyWhenPaid() {
    OASISPlatformAnalytics.toGoogleBillPayPage(b("gems"), b("0.99"), b("ext"), b("onPay"));
    // Without billingPays the payment logs a line starting with fail, and the script gets no
    // answer.
    assertTrue(ShadowLog.getLogsForTag("payment").get(0).msg.startsWith("fail,"));
    assertTrue(answers().isEmpty());

    // setBillingPays is reset in finally, so a failed assertion cannot leave payments succeeding
    // for later tests.
    OASISPlatform.setBillingPays(true);
    try {
      OASISPlatformAnalytics.toGoogleBillPayPage(b("gems"), b("0.99"), b("ext"), b("onPay"));
      assertEquals(Arrays.asList("call [onPay, [1]]"), answers());
    } finally {
      OASISPlatform.setBillingPays(false);
    }

    try {
      // A price that is not a number throws NumberFormatException, and nothing reaches
      // OASISPlatform.
      OASISPlatformAnalytics.toGoogleBillPayPage(b("gems"), b("free"), b("ext"), b("onPay"));
      fail();
    } catch (NumberFormatException expected) {
    }
    assertTrue(calls("OASISPlatform.").isEmpty());
  }

  @Test
  public void trackingReachesTheSdk() {
    OASISPlatformAnalytics.trackEvent(b("level"), b("k"), b("v"));
    // An empty key drops the parameter map: the second event logs null where the first logs {k=v}.
    OASISPlatformAnalytics.trackEvent(b("level"), b(""), b("v"));
    OASISPlatformAnalytics.trackRevenue(b("1.5"), b("token"), b("k"), b("v"));
    OASISPlatformAnalytics.setUserInfo(b("name"), b("role"), b("type"), b("s1"), b("server"));
    // Both "1" and "running" show the menu at 2; only "1" gives true.
    OASISPlatformAnalytics.showMenu(b("1"));
    OASISPlatformAnalytics.showMenu(b("running"));
    OASISPlatformAnalytics.cleanGameInfo();
    OASISPlatformAnalytics.onResume();
    OASISPlatformAnalytics.onStart();
    OASISPlatformAnalytics.onPause();
    OASISPlatformAnalytics.onStop();
    OASISPlatformAnalytics.onDestroy();
    // Twelve calls give thirteen lines, because onDestroy logs both trackOnDestroy and
    // destroyForMMWFTR. setUserInfo's arguments also reach the SDK reordered, with s1 and server
    // first and name and role last.
    assertEquals(Arrays.asList("trackEvent [1, level, {k=v}, null]",
        "trackEvent [1, level, null, null]", "trackRevenue [, 1.5, token, {k=v}]",
        "setUserInfo [s1, server, type, name, role]", "showMenu [2, true]",
        "showMenu [2, false]", "cleanGameInfo []", "trackOnResume []", "trackOnStart []",
        "trackOnPause []", "trackOnStop []", "trackOnDestroy []", "destroyForMMWFTR []"),
        calls("OASISPlatform."));

    // A one-slot array lets the lambda hand out the value it receives.
    String[] extend = new String[1];
    new OasisInterfaceImpl().getExtendValue(value -> extend[0] = value);
    assertEquals("1", extend[0]);
  }

  @Test
  public void analyticsGetsTheParsedNumbers() {
    // Comma-separated text is parsed into numbers, so 3,7,12 gives [3, 7, 12].
    PapayaAnalytics.initialize(b("3,7,12"));
    PapayaAnalytics.reportEvent(b("spin"), b("1,2"));
    assertEquals(Arrays.asList("initialize magewinslots [3, 7, 12]", "reportEvent spin [1, 2]"),
        calls("AnalyticsManager."));
    try {
      // A single non-numeric item, here x, makes the whole report throw.
      PapayaAnalytics.reportEvent(b("spin"), b("1,x"));
      fail();
    } catch (NumberFormatException expected) {
    }
  }
}
