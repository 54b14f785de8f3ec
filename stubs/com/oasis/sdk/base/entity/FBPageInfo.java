// Stand-in for the OASIS platform SDK: a page of Facebook friends.
package com.oasis.sdk.base.entity;

public class FBPageInfo {
}
