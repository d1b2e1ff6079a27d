/*
 * Stand-in for the ShareSDK class cn.sharesdk.framework.Platform: a sharing target whose client
 * is not installed. isValid() is false, and share() reports onError to the listener, as the SDK
 * does when the share cannot be made.
 */
package cn.sharesdk.framework;

public class Platform {
	public static final int SHARE_WEBPAGE = 4;
	private static final int ACTION_SHARE = 9;

	private final String name;
	private PlatformActionListener listener;

	Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isValid() {
		return false;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void share(ShareParams params) {
		if (listener != null) {
			listener.onError(this, ACTION_SHARE, new IllegalStateException(name + " client is not installed"));
		}
	}

	/** What to share; the WeChat platforms' ShareParams extend it. */
	public static class ShareParams {
		public String title;
		public String text;
		public String url;
		public android.graphics.Bitmap imageData;
		public int shareType;
	}
}
