/*
 * Connects the game script engine to the platform SDK. Script-facing static methods take UTF-8
 * byte arrays, decode them to strings and pass them to OASISPlatform calls bound to
 * StartActivity.oas_inst. Before login, user info, switch user and payment requests, the script's
 * callback name is stored in the shared callback map under a fixed key. When the SDK answers, the
 * matching reply method packs the result, and response() removes that name and schedules
 * engine.call on it. A stored callback therefore fires at most once per registration.
 */
package com.jalvedex.base;

import android.util.Log;

import com.oasis.sdk.OASISPlatform;
import com.oasis.sdk.base.entity.UserInfo;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.game.external.StartActivity;
import com.jalvedex.utils.LangUtils;

import java.util.HashMap;
import java.util.Map;

public class OASISPlatformAnalytics {
	static final String LOGIN_CALLBACK = "login_callback";
	static final String GET_USER_INFO_CALLBACK = "get_user_info_callback";
	static final String SWITCH_USER_CALLBACK = "switch_user_callback";
	static final String PAYMENT_CALLBACK = "payment_callback";

	/**
	 * Maps a request key to a decoded script callback name. A new put for the same key replaces a
	 * callback that has not yet been answered, and response() removes the entry when it replies.
	 */
	public static Map<String, String> callback = new HashMap<String, String>();

	public static void onResume() {
		OASISPlatform.trackOnResume(StartActivity.oas_inst);
	}

	public static void onStart() {
		OASISPlatform.trackOnStart(StartActivity.oas_inst);
	}

	public static void onPause() {
		OASISPlatform.trackOnPause(StartActivity.oas_inst);
	}

	public static void onStop() {
		OASISPlatform.trackOnStop(StartActivity.oas_inst);
	}

	public static void onDestroy() {
		OASISPlatform.trackOnDestroy(StartActivity.oas_inst);
		OASISPlatform.destroyForMMWFTR(StartActivity.oas_inst);
	}

	/**
	 * The callback is registered before login starts so that loginReponse can find it. The result
	 * arrives later through OasisInterfaceImpl.reloadGame.
	 */
	public static void login(byte[] loginCallback) {

		callback.put(LOGIN_CALLBACK, LangUtils.utf8_decode(loginCallback));
		OASISPlatform.login(StartActivity.oas_inst, -1);
	}

	public static void initSDK() {
	}

	/**
	 * Replies to the stored login callback with {type, uid, previous uid, token}, each string
	 * UTF-8 encoded. userInfo must be non-null because its fields are read directly.
	 */
	public static void loginReponse(UserInfo userInfo) {

		String old_user_id = userInfo.uidOld;
		String user_id = userInfo.uid;
		int login_type = userInfo.type;
		String token = userInfo.token;
		response(LOGIN_CALLBACK,
				new Object[] { login_type, LangUtils.utf8_encode(user_id),
						LangUtils.utf8_encode(old_user_id),
						LangUtils.utf8_encode(token) });
	}

	/**
	 * Unlike login, this answers synchronously: it reads the current user from the SDK and replies
	 * at once through response().
	 */
	public static void getUserInfo(byte[] inputCallback) {
		callback.put(GET_USER_INFO_CALLBACK, LangUtils.utf8_decode(inputCallback));
		UserInfo userInfo = OASISPlatform.getUserInfo();
		
		// With no current user, every field is sent as -1 (the strings as "-1"), so the script
		// always receives the same four-element shape.
		String old_user_id = "-1";
		String user_id = "-1";
		int login_type = -1;
		String token = "-1";
		
		if(userInfo != null) {
			old_user_id = userInfo.uidOld;
			user_id = userInfo.uid;
			login_type = userInfo.type;
			token = userInfo.token;
		}
		response(GET_USER_INFO_CALLBACK,
					new Object[] { login_type, LangUtils.utf8_encode(user_id),
							LangUtils.utf8_encode(old_user_id),
							LangUtils.utf8_encode(token) });
	}

	/**
	 * Records a named event with at most one key/value pair. The decoded key and value strings are
	 * used whole, not split.
	 */
	public static void trackEvent(byte[] eventName, byte[] keys, byte[] values) {
		String _eventName = LangUtils.utf8_decode(eventName);
		String _keys = LangUtils.utf8_decode(keys);
		String _values = LangUtils.utf8_decode(values);

		HashMap<String, String> map_value = new HashMap<String, String>();
		// If either the key or the value decodes to an empty string, null is sent instead of an
		// empty map.
		if (_keys.equals("") || _values.equals("")) {
			map_value = null;
		} else {
			map_value.put(_keys, _values);
		}
		Log.e("trackEvent", "name:" + _eventName + "k, v" + _keys + _values);
		OASISPlatform.trackEvent(StartActivity.oas_inst,
				1, _eventName, map_value, null);
	}

	/**
	 * Uses the same single-pair rule as trackEvent. The amount is parsed with Double.valueOf, so a
	 * non-numeric amount throws NumberFormatException before the SDK is called.
	 */
	public static void trackRevenue(byte[] amountInCents, byte[] eventToken,
			byte[] keys, byte[] values) {
		String _amountInCents = LangUtils.utf8_decode(amountInCents);
		String _eventToken = LangUtils.utf8_decode(eventToken);
		String _keys = LangUtils.utf8_decode(keys);
		String _values = LangUtils.utf8_decode(values);

		HashMap<String, String> map_value = new HashMap<String, String>();
		if (_keys.equals("") || _values.equals(""))
			map_value = null;
		else
			map_value.put(_keys, _values);
		OASISPlatform.trackRevenue(StartActivity.oas_inst, "", Double
				.valueOf(_amountInCents), _eventToken, map_value);
	}

	/**
	 * Accepts a null callback, as reloadGame passes. In that case any earlier switch-user callback
	 * stays registered.
	 */
	public static void switchUser(byte[] inputCallback) {
		
		if(inputCallback != null) {
			callback
			.put(SWITCH_USER_CALLBACK, LangUtils.utf8_decode(inputCallback));
		}
		OASISPlatform.switchUser(StartActivity.oas_inst);
	}

	/**
	 * Sends the same four-element reply as loginReponse, but to the switch-user callback. It is
	 * chosen when the SDK reports a user with a previous uid.
	 */
	public static void switchUserReponse(UserInfo userInfo) {

		String old_user_id = userInfo.uidOld;
		String user_id = userInfo.uid;
		int login_type = userInfo.type;
		String token = userInfo.token;
		response(SWITCH_USER_CALLBACK,
				new Object[] { login_type, LangUtils.utf8_encode(user_id),
						LangUtils.utf8_encode(old_user_id),
						LangUtils.utf8_encode(token) });
	}

	public static void setUserInfo(byte[] username, byte[] roleid,
			byte[] serverType, byte[] serverID, byte[] serverName) {
		String _serverID = LangUtils.utf8_decode(serverID);
		String _serverName = LangUtils.utf8_decode(serverName);
		String _serverType = LangUtils.utf8_decode(serverType);
		String _username = LangUtils.utf8_decode(username);
		String _roleid = LangUtils.utf8_decode(roleid);

		// The SDK takes the arguments in a different order from this method: server ID, server
		// name, server type, user name, role ID.
		OASISPlatform.setUserInfo(_serverID, _serverName, _serverType,
				_username, _roleid);
	}

	public static void showMenu(byte[] flag) {
		String _flag = LangUtils.utf8_decode(flag);
		// Only the exact string "1" counts as running. Any other value, including an empty one,
		// passes false.
		boolean gameIsRunning = _flag.equals("1");
		OASISPlatform.showMenu(CanvasActivity.instance, 2,
				gameIsRunning);
	}

	public static void cleanGameInfo() {
		OASISPlatform.cleanGameInfo(StartActivity.oas_inst);
	}

	public static void toGoogleBillPayPage(byte[] productID, byte[] revenue,
			byte[] ext, byte[] inputCallback) {
		// The payment callback is stored before the purchase page opens, and paymentResponse later
		// delivers the outcome. revenue must parse as a double, or the call throws before the SDK
		// is reached.
		callback.put(PAYMENT_CALLBACK, LangUtils.utf8_decode(inputCallback));
		
		String _productID = LangUtils.utf8_decode(productID);

		String _revenue = LangUtils.utf8_decode(revenue);

		String _ext = LangUtils.utf8_decode(ext);
		
		OASISPlatform.toGoogleBillPayPage(StartActivity.oas_inst, 100001, _productID, Double.valueOf(_revenue), _ext);
	}
	
	public static void paymentResponse(int succss) {
		
		// Replies with a one-element array that holds the status code.
		response(PAYMENT_CALLBACK, new Object[] {succss});
	}

	public static void response(final String inputCallback,
			final Object[] result) {
		// Removing the entry makes a second reply for the same key a no-op until a new callback is
		// stored.
		final String back = callback.remove(inputCallback);
		if (back != null) {
			// The engine is not called directly from the SDK callback. The call is handed to
			// EngineManager.postDelayed with zero delay, and it is skipped if the canvas activity
			// is gone by the time it runs.
			EngineManager.postDelayed(new Runnable() {
				public void run() {
					if (CanvasActivity.instance != null) {
						CanvasActivity.instance.engine.call(LangUtils
								.utf8_decode(back), result);
					}
				}
			}, 0);
		}
	}
}
