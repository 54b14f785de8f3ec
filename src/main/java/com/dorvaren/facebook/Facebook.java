/*
 * Bridges the game engine to login, friend, share and invite requests through a static table of
 * pending callbacks. A request method stores the decoded name of an engine callback under a fixed
 * key and starts the action. A response method later removes that name and posts an engine call
 * with the result, so a response with no earlier request is dropped. It also reads the app id from
 * a config asset and can show the app's signing-key hashes.
 */
package com.dorvaren.facebook;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.jalvedex.base.EngineManager;
import com.jalvedex.game.CanvasActivity;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class Facebook {
	static final int IS_POKER_LOGIN=0;

	public static void initLogInstance(Context context, String appId) {
		if (appId != null && LangUtils.isEmpty(appId)) {
		}
	}

	public static void appLogin() {
	}

	static void login() {
	}

	static void revertLogin() {
		logout();
	}

	static void fetchUserInfo(){
	}
	static void fetchUserDetail() {
	}
	static void fetchPhoto() {
	}

	public static void buyCoins(byte[] mmid) {
	}
	public static void buyCurrency(byte[] mmid, byte[] itemId) {
	}
	public static void buyItem(byte[] mmid, byte[] itemId, byte[] itemName, byte[] amount) {
		Bundle params = new Bundle();
	}

	private enum PendingAction {NONE, POST_STATUS_UPDATE}

	public static String       invite_to      = "";
	public static String       invite_title   = "";
	public static String       invite_message = "";
	protected static PendingAction pendingAction = PendingAction.NONE;
	static void fetchFriends_old() {
	}
	static void fetchFriends() {

	}

	static void logout() {
	}

	static void post() {
	}

	static void doInvite() {
	}

	public static void invite(byte[] to, byte[] title, byte[] message, byte[] callback) {
	}

	public static void share(byte[] title, byte[] description, final byte[] url, final byte[] image, final byte[] callback) {
		Toast.makeText(CanvasActivity.instance,"share:",Toast.LENGTH_SHORT).show();
	}

	private static String APPID=null;

	/**
	 * Loads the id lazily from the facebook_id entry of the game.config asset and caches it. If
	 * reading fails or the entry is absent, null is returned and the asset is read again on the
	 * next call.
	 */
	public static String getAPPID(){
		if(APPID==null){
			try {
				Map map= IOUtils.mapFromStream(CanvasActivity.instance.getAssets().open("game.config"),null);
				APPID=(String)map.get("facebook_id");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return APPID;
	}

	public static void shareSilence(byte[] title, byte[] description, byte[] url, byte[] image, byte[] callback) {
	}
	/**
	 * 登录的回调
	 */
	static final String LOGIN_CALLBACK = "login_callback";
	/**
	 * 是否有token的回调
	 */
	static final String HAS_TOKEN_CALLBACK = "has_token_callback";

	static final String GET_TOKEN_CALLBACK = "get_token_callback";
	/**
	 * 获得朋友列表的回调 旧的
	 */
	static final String FETCHFRIENDS_CALLBACK_OLD = "fetch_friends_callback_old";
	/**
	 * 获得朋友列表的回调  新的
	 */
	static final String FETCHFRIENDS_CALLBACK = "fetch_friends_callback";
	/**
	 * 分享回调
	 */
	static final String SHARE_CALLBACK = "share_callback";
	/**
	 * 分享 静默回调
	 */
	static final String SHARE_CALLBACK_SILENCE = "share_callback_silence";
	/**
	 * 邀请回调
	 */
	static final String INVITE_CALLBACK = "invite_callback";
	/**
	 * Maps each callback key constant to the engine callback name registered for it. A second
	 * request with the same key, made before its response, replaces the first name.
	 */
	public static Map<String, String> callback = new HashMap<String, String>();
	static SessionStatusCallback statusCallback = new SessionStatusCallback();
	public static void loginRequest(final byte[] callback_inner) {
		callback.put(LOGIN_CALLBACK, LangUtils.utf8_decode(callback_inner));
		login();
	}
	/**
	 * The success flag is boxed and the user id is turned back into UTF-8 bytes, and both go to
	 * the callback stored by loginRequest.
	 */
	public static void loginResponse(final int succss, String userId) {
		response(LOGIN_CALLBACK, new Object[] {Integer.valueOf(succss), LangUtils.utf8_encode(userId)});
	}

	public static void logoutRequest() {
		logout();
	}
	/**
	 * The callback fires only when response is later called with HAS_TOKEN_CALLBACK.
	 */
	public static void hasTokenRequest(final byte[] callback_inner) {
		callback.put(HAS_TOKEN_CALLBACK, LangUtils.utf8_decode(callback_inner));
	}
	public static void getToken(byte[] callback_inner) {
		callback.put(GET_TOKEN_CALLBACK, LangUtils.utf8_decode(callback_inner));
	}

	public static void fetchFriendsRequest(final byte[] callback_inner) {
		callback.put(FETCHFRIENDS_CALLBACK_OLD, LangUtils.utf8_decode(callback_inner));
		fetchFriends_old();
	}
	/**
	 * Uses a key separate from fetchFriendsRequest, so the old and new friend requests can be
	 * pending together and each reaches its own callback.
	 */
	public static void fetchFriendsRequest2(final byte[] callback_inner) {
		callback.put(FETCHFRIENDS_CALLBACK, LangUtils.utf8_decode(callback_inner));
		fetchFriends();
	}

	public static void fetchFriendsResponse(final int succss, String userId) {
		response(FETCHFRIENDS_CALLBACK_OLD, new Object[] {Integer.valueOf(succss), LangUtils.utf8_encode(userId)});
	}
	public static void fetchFriendsResponse2(final int succss, String userId) {
		response(FETCHFRIENDS_CALLBACK, new Object[] {Integer.valueOf(succss), LangUtils.utf8_encode(userId)});
	}
	/**
	 * Removing the name makes each registered callback fire at most once. The call is posted with
	 * zero delay, so it runs later through EngineManager rather than inside the caller, and the
	 * activity is checked when it runs. For example, loginRequest naming onLogin followed by
	 * loginResponse(1, "42") calls onLogin with 1 and the bytes of "42".
	 */
	public static void response(String callback_key, final Object[] callback_value) {
		final String back = callback.remove(callback_key);
		if (back != null)
			EngineManager.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (CanvasActivity.instance != null)
						CanvasActivity.instance.engine.call(LangUtils.utf8_decode(back), callback_value);
				}
			}, 0);
	}
	/**
	 * Hashes each signing certificate of the named package with SHA-1 and Base64-encodes the
	 * 20-byte digest. Each hash is logged, and all of them are shown joined in one toast;
	 * Base64.DEFAULT ends each hash with a newline, so the toast shows one per line.
	 */
	public static void printHashKey(String packName){
		try {
			PackageInfo info = CanvasActivity.instance.getPackageManager().getPackageInfo(packName,
					PackageManager.GET_SIGNATURES);
			String hashKeys="";
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String hashKey=Base64.encodeToString(md.digest(), Base64.DEFAULT);
				Log.w("KeyHash:", hashKey);
				hashKeys+=hashKey;
			}
			Toast.makeText(CanvasActivity.instance,"hashKey:"+hashKeys,Toast.LENGTH_LONG).show();
		} catch (PackageManager.NameNotFoundException e) {
			Toast.makeText(CanvasActivity.instance,"NameNotFound:",Toast.LENGTH_LONG).show();
		} catch (NoSuchAlgorithmException e) {
			Toast.makeText(CanvasActivity.instance,"NoSuchAlgorithm:",Toast.LENGTH_LONG).show();
		}
	}
}
