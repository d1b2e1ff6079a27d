/*
 * Stand-in for the ShareSDK class cn.sharesdk.wechat.friends.Wechat: the name of the WeChat friends
 * platform and its share parameters.
 */
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat {
	public static final String NAME = "Wechat";

	public static class ShareParams extends Platform.ShareParams {
	}
}
