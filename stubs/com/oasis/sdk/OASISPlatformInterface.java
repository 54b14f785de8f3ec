// Stand-in for the OASIS platform SDK (sign-in, billing, tracking): what the game implements.
package com.oasis.sdk;

import com.oasis.sdk.base.entity.FBPageInfo;
import com.oasis.sdk.base.entity.UserInfo;

public interface OASISPlatformInterface {
  void reloadGame(UserInfo userInfo);

  void fbFriendsListCallback(int action, int resultCode, FBPageInfo pageInfo);

  void fbRequestCallback(int action, int resultCode, String result);

  void getExtendValue(OasisCallback callback);

  void paymentCallback(String paymentWay, int code, String msg);
}
