// Stand-in for the OASIS platform SDK: a signed-in user.
package com.oasis.sdk.base.entity;

public class UserInfo {
  public String uid;
  public String uidOld;
  public String token;
  public int type;
}
