/*
 * Shows a share screen whose two entries both share one fixed message, image and link through
 * ShareSDK's WeChat platforms, Moments or chat. share checks the network and that the platform is
 * valid, then sends once per in-flight request. The isShareWX and isSharePY flags block repeat
 * taps until a PlatformActionListener callback or onResume clears them.
 */
package com.renvanex.firemarket.acitvity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.market.R;

import java.util.HashMap;

public class BFShareManagerActivity extends BaseActivity implements View.OnClickListener, PlatformActionListener{
	
	private View mShareSinaView;
	private View mShareWeixinView;
	private View mBackView;
	
	/**
	 * Set once a share request is sent and cleared by setShareFlag or onResume; isSharePY guards
	 * the Wechat chat path and isShareWX the Moments path.
	 */
	private boolean isSharePY = false;
	private boolean isShareWX = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_manager);
		// ShareSDK is initialised before initView wires the clicks that reach ShareSDK.getPlatform
		// in share.
		ShareSDK.initSDK(this);
		mTag = "分享应用贝";
		initView();
	}

	public void initView() {
		mBackView = findViewById(R.id.connect_back_view);
		mBackView.setOnClickListener(this);

		mShareSinaView = findViewById(R.id.share_sina_layout);
		mShareWeixinView = findViewById(R.id.share_wxpy_layout);
		
		mShareSinaView.setOnClickListener(this);
		mShareWeixinView.setOnClickListener(this);
	}
	
	protected void share(String shareTo) {
		if (NetUtils.isAvailable()) {
			String contentStr = "好东西就是要分享，应用贝，你值得拥有，伙伴们赶快试试";
			try {
				// Only "wxpy" selects WechatMoments; any other value, including "sina" from
				// onClick, goes to the Wechat chat platform.
				if (shareTo.equals("wxpy")) {
					Platform plat = ShareSDK.getPlatform(this, WechatMoments.NAME);
					if (plat.isValid()) {
						// If a Moments share is still pending, a tap does nothing and shows no
						// toast.
						if (!isShareWX) {
							WechatMoments.ShareParams wsp = new WechatMoments.ShareParams();
							wsp.shareType = 4;
							wsp.title = contentStr;
							wsp.imageData = BitmapFactory.decodeResource(this.getResources(),R.drawable.share_erweima_bg);
							wsp.url = "http://m.share-site.example/";
							
							plat.setPlatformActionListener(this);
							plat.share(wsp);
							isShareWX = true;
						}
					} else {
						ToastUtil.show("您还没有安装微信或者微信版本太低");
					}
				} else {
					
					
					Platform plat = ShareSDK.getPlatform(this, Wechat.NAME);
					if (plat.isValid()) {
						if (!isSharePY) {
							Wechat.ShareParams wsp = new Wechat.ShareParams();
							wsp.shareType = 4;
							wsp.title = contentStr;
							
							wsp.url = "http://m.share-site.example/";
							wsp.imageData = BitmapFactory.decodeResource(this.getResources(), R.drawable.share_erweima_bg);
							plat.setPlatformActionListener(this);
							plat.share(wsp);
							isSharePY = true;
						}
					} else {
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
		case R.id.connect_back_view:
			finish();
			break;
		case R.id.share_sina_layout:
			share("sina");
			break;
		case R.id.share_wxpy_layout:
			share("wxpy");
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both flags are reset here, so returning from WeChat without a callback still allows
		// sharing again.
		isShareWX = false;
		isSharePY = false;
	}

	@Override
	public void onCancel(Platform platform, int arg1) {
		ToastUtil.show("您取消了分享~");
		setShareFlag(platform);
	}

	@Override
	public void onComplete(Platform platform, int arg1,
			HashMap<String, Object> result) {
		ToastUtil.show("分享成功了~");
		setShareFlag(platform);
		
	}

	@Override
	public void onError(Platform platform, int arg1, Throwable t) {
		t.printStackTrace();
		setShareFlag(platform);
		ToastUtil.show("分享失败了~");
	}
	
	/**
	 * Clears the flag that matches the platform's name; any other platform name leaves both flags
	 * unchanged.
	 */
	private void setShareFlag(Platform platform){
		String name = platform.getName();
		if(name.equals(WechatMoments.NAME)){
			isShareWX = false;
		}else if(name.equals(Wechat.NAME)){
			isSharePY = false;
		}
	}
}
