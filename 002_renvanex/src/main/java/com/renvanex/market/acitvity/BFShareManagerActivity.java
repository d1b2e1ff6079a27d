/*
 * Shares the market to WeChat Moments or WeChat chat through ShareSDK, after checking the network
 * and whether the platform is valid. onClick routes button ids to shareTo: the "wxpy" type takes
 * the Moments branch and any other type takes the chat branch. Each platform has a flag that is
 * set when a share starts, so repeated taps are ignored until a listener callback or onResume
 * clears it.
 */
package com.renvanex.market.acitvity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.HashMap;

import com.renvanex.market.R;
import com.renvanex.market.comm.NetworkUtil;
import com.renvanex.market.comm.ToastUtil;

public class BFShareManagerActivity extends BaseActivity implements View.OnClickListener, PlatformActionListener{
	private View backButton;
	private View wechatMomentsButton;
	private View sinaButton;
	/**
	 * True while a Moments share is in flight. It is cleared by resetShareFlag or onResume.
	 */
	private boolean isMomentsSharing;
	private boolean isWechatSharing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share);
		// Must run before shareTo calls ShareSDK.getPlatform.
		ShareSDK.initSDK(this);
		mTag = "分享应用贝";
		initViews();
	}

	public void initViews() {
		backButton = findViewById(R.id.back_button);
		backButton.setOnClickListener(this);
		sinaButton = findViewById(R.id.sina_button);
		wechatMomentsButton = findViewById(R.id.wxpy_button);

		sinaButton.setOnClickListener(this);
		wechatMomentsButton.setOnClickListener(this);
	}

	/** 网络判断 */
	protected void shareTo(String type) {
		// With no connection, only a toast is shown and both flags stay unchanged.
		if (NetworkUtil.isConnected()) {
			try {
				if (type.equals("wxpy")) {
					Platform weChatFriends = ShareSDK.getPlatform(this, WechatMoments.NAME);
					if (weChatFriends.isValid()) {
						if(isMomentsSharing == false){
							WechatMoments.ShareParams shareParams = new WechatMoments.ShareParams();
							shareParams.shareType = 4;
							shareParams.title = "好东西就是要分享，应用贝，你值得拥有，伙伴们赶快试试";
							shareParams.imageData = 
									BitmapFactory.decodeResource(this.getResources(),R.drawable.ic_launcher);
							shareParams.url = "http://m.market.example/";
							// The listener is attached before share so that onComplete, onCancel
							// or onError can reset this platform's flag.
							weChatFriends.setPlatformActionListener(this);
							weChatFriends.share(shareParams);
							// The flag is set only after share returns. If share throws, the flag
							// stays false and another tap can retry.
							isMomentsSharing = true;
						}
					}else {
						ToastUtil.show("您还没有安装微信或者微信版本太低");
					}
				} else {
					Platform weChatFriends = ShareSDK.getPlatform(this, Wechat.NAME);
					if (weChatFriends.isValid()) {
						if(isWechatSharing == false){
							Wechat.ShareParams shareParams = new Wechat.ShareParams();
							shareParams.shareType = 4;
							shareParams.title = "好东西就是要分享，应用贝，你值得拥有，伙伴们赶快试试";
							shareParams.url = "http://m.market.example/";
							shareParams.imageData = 
									BitmapFactory.decodeResource(this.getResources(),R.drawable.ic_launcher);
							weChatFriends.setPlatformActionListener(this);
							weChatFriends.share(shareParams);
							isWechatSharing = true;
						}
					}else {
						ToastUtil.show("您还没有安装微信或者微信版本太低");
					}
				}
			} catch (Exception e) {
				ToastUtil.show("权限被拒，无法分享");
			}
		} else {
			ToastUtil.show("网络连接失败");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.sina_button:
			shareTo("sina");
			break;
		case R.id.wxpy_button:
			shareTo("wxpy");
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Returning to the screen re-enables both shares even if no callback arrived.
		isMomentsSharing = false;
		isWechatSharing = false;
	}
	
	@Override
	public void onCancel(Platform platform, int action) {
		ToastUtil.show("您取消了分享~");
		resetShareFlag(platform);
	}

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> result) {
		ToastUtil.show("分享成功了~");
		resetShareFlag(platform);
	}

	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
		throwable.printStackTrace();
		resetShareFlag(platform);
		ToastUtil.show("分享失败了~");
	}
	
	/**
	 * Matches the callback's platform by name. Any other platform name changes neither flag.
	 */
	private void resetShareFlag(Platform platform){
		String name = platform.getName();
		if(name.equals(WechatMoments.NAME)){
			isMomentsSharing = false;
		}else if (name.equals(Wechat.NAME)) {
			isWechatSharing = false;
		}
	}
}
