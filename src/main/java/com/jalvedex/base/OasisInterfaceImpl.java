/*
 * Receives platform SDK callbacks and routes them into OASISPlatformAnalytics. reloadGame chooses
 * the login or switch-user reply path, and paymentCallback forwards a successful purchase to the
 * script.
 */
package com.jalvedex.base;

import android.util.Log;

import com.oasis.sdk.OASISPlatformInterface;
import com.oasis.sdk.OasisCallback;
import com.oasis.sdk.base.entity.FBPageInfo;
import com.oasis.sdk.base.entity.UserInfo;

public class OasisInterfaceImpl implements OASISPlatformInterface {
	/**
	 * A null user starts a new switch-user flow with no callback. A user with uidOld set is
	 * answered as a switch; any other user is answered as a first login.
	 */
	public void reloadGame(UserInfo userInfo) {
		if (userInfo == null) {
			OASISPlatformAnalytics.switchUser(null);
		}else if (userInfo.uidOld != null) {
			OASISPlatformAnalytics.switchUserReponse(userInfo);
		} else {
			OASISPlatformAnalytics.loginReponse(userInfo);
		}
	}

	public void fbFriendsListCallback(int action, int resultCode, FBPageInfo pageInfo) {

	}

	public void fbRequestCallback(int action, int resultCode, String result) {

	}

	public void getExtendValue(OasisCallback callback) {

		// The extend-value request is always answered with the fixed string "1".
		String extValue = "1";

		callback.success(extValue);

	}

	public void paymentCallback(String paymentWay, int code, String msg) {
		// Only code -1 reaches the script, as paymentResponse(1). Code 11 is only logged and other
		// codes are ignored, so the stored payment callback stays pending for them.
		switch (code) {
		case -1:
			OASISPlatformAnalytics.paymentResponse(1);
			break;
		case 11:
			Log.e("payment", "fail," + msg);
			break;
		default:
			break;
		}
	}
}
