/*
 * Stand-in for the ShareSDK class cn.sharesdk.wechat.moments.WechatMoments: the name of the WeChat
 * moments platform and its share parameters.
 */
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

public class WechatMoments {
	public static final String NAME = "WechatMoments";

	public static class ShareParams extends Platform.ShareParams {
	}
}
