/*
 * Shows an editorial review page for one app in a WebView, with a progress button that drives
 * download, install and open for that app, plus sharing to WeChat Moments or a WeChat chat through
 * ShareSDK. onCreate fills mInfo, mUrl and mTitle from one of three intent sources before calling
 * super.onCreate, and initMainView then reads them to load the page and set the button. For the
 * "pic" source, mInfo arrives later through onRequest. DownloadManager callbacks copy fresh state
 * into the shared mInfo and repaint through handleDataState. The two share flags block a repeat
 * share until a ShareSDK callback clears them.
 */
package com.renvanex.market.lucky;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.renvanex.market.R;
import com.renvanex.market.acitvity.BaseTitleActivity;
import com.renvanex.market.acitvity.BfMarketMainActivity;
import com.renvanex.market.apkcontroll.ActionDialog;
import com.renvanex.market.apkcontroll.DownloadProgressListener;
import com.renvanex.market.comm.ApkInfoManager;
import com.renvanex.market.comm.AppUtils;
import com.renvanex.market.comm.NetworkUtil;
import com.renvanex.market.comm.StringUtils2;
import com.renvanex.market.comm.ToastUtil;
import com.renvanex.market.comm.net.RequestListener;
import com.renvanex.market.comm.net.RequestTask;
import com.renvanex.market.download.DownloadConfig;
import com.renvanex.market.download.DownloadManager;
import com.renvanex.market.download.button.ProgressButton;
import com.renvanex.market.download.button.ProgressButtonListener;
import com.renvanex.market.model.ApkInfo;
import com.renvanex.market.stats.MobileStats;
import com.renvanex.market.ui.SharePop;
import com.renvanex.market.ui.ShareListener;
import com.renvanex.market.util.Logger;
import com.renvanex.market.util.ThreadPool;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, share-result, download-progress and network-result listener, so every
 * callback works on the same mInfo and view fields.
 */
public class EvaluationActivity extends BaseTitleActivity implements
		View.OnClickListener, PlatformActionListener, DownloadProgressListener, RequestListener {
	private WebView mWebView;

	private RelativeLayout mBottomLayout;

	private Button mShareButton;

	private SharePop sharepop;

	private ProgressButton mDownDownloadBtn;

	/**
	 * Package-private so JavaScriptInterface can read the package name and id; it stays null until
	 * a source supplies it.
	 */
	ApkInfo mInfo;

	private RequestTask mNetWorkAsyn;

	private String mFrom;
	private String mId;
	
	private String mTitle;

	private String mApp;
	
	private String mUrl;
	
	/**
	 * Set to true when a share through the Wechat platform starts, and set back to false by
	 * setShareFlag in whichever ShareSDK callback arrives.
	 */
	private boolean isSharePY;

	private boolean isShareWX;
	
	private boolean hasLoad;
	
	ActionDialog itemActionListener;
	
	@Override
	protected void onCreate(Bundle icicle) {
		// ShareSDK is initialised here, before share can look up any platform.
		ShareSDK.initSDK(this);
		Intent received = getIntent();
		mTag = "编辑评测详情";
		mFrom = received.getStringExtra("from");
		// The "from" extra picks where the app data comes from: a serialized ApkInfo, a JSON
		// string plus url and title, or only an id that must be fetched.
		if (mFrom.equals("detail")) {
			mInfo = (ApkInfo) received.getSerializableExtra("apkinfo");
			mUrl = mInfo.getReview_url();
			mTitle = mInfo.getReview_title();
		} else if (mFrom.equals("list")) {
			mApp = received.getStringExtra("info");
			mUrl = received.getStringExtra("url");
			mTitle = received.getStringExtra("title");
			Logger.d("oncreate title:" + mTitle);
			try {
				mInfo = ApkInfo.getApkFromJson(new JSONObject(mApp));
				mInfo = ApkInfoManager.getInstance(this).updateApkInfo(mInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if (mFrom.equals("pic")){
			mTitle = received.getStringExtra("title");
			mId = received.getStringExtra("id");
			Logger.d("Ulink id:"+mId);
			// No url is set on this path; the page is loaded in onRequest once the app record
			// arrives.
			loadData();
		}
		sendLog();
		Logger.d("EvaluationActivity mInfo: " + mInfo);
		Logger.d("EvaluationActivity mtag:" + mTag);
		itemActionListener = new ActionDialog(this);
		// Registers for download events for as long as the activity lives; onDestroy removes this
		// listener.
		DownloadManager.getInstance(this).addListener(this);
		super.onCreate(icicle);
	}
	
	/**
	 * Reports a "click" notice on a background thread, but only when the intent carries
	 * from_check_msg=true and a non-empty id.
	 */
	private void sendLog() {
		try {
			new Thread(new Runnable() {

				@Override
				public void run() {
					boolean mCheckMsg = getIntent().getBooleanExtra("from_check_msg", false);
					String id = getIntent().getStringExtra("id");
					if (mCheckMsg && !TextUtils.isEmpty(id)) {
						MobileStats.sendNotice(getApplicationContext(), id, "click");
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void loadData() {
		// With no network, nothing is requested, and the page and button stay empty for the "pic"
		// source.
		if (NetworkUtil.isNetworkAvailable()) {
			mNetWorkAsyn = new RequestTask(this);
			mNetWorkAsyn.setAction("App-getApp");
			mNetWorkAsyn.setRequestListener(this);
			// On versions before Honeycomb, plain execute is used; on later versions, the task
			// runs on the shared ThreadPool executor.
			if (AppUtils.isBelowHoneycomb()) {
				mNetWorkAsyn.execute(new String[] {mId});
			} else {
				mNetWorkAsyn.executeOnExecutor(ThreadPool.getExecutor(), mId);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobileStats.sendActivityPath(this, mTitle, 0L, "start", "");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DownloadManager.getInstance(this).removeListener(this);
	}

	@Override
	protected void initMainView() {
		mWebView = (WebView) findViewById(R.id.evl_new_webview);
		mDownDownloadBtn = (ProgressButton) findViewById(R.id.bt_evaluation_down);
		mShareButton = (Button) findViewById(R.id.bt_top_share);
		mShareButton.setOnClickListener(this);
		// JavaScript must be on for the page to call the "bfcweb" bridge added below.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebChromeClient(new WebChromeClient());
		// mUrl is still null for the "pic" source, so no page loads until onRequest.
		if (!StringUtils2.isEmpty(mUrl)) {
			mWebView.loadUrl(mUrl);
		}
		mWebView.addJavascriptInterface(new JavaScriptInterface(this), "bfcweb");
		// Each button state maps to an ActionDialog call on mInfo; both update and download start
		// a download with the same arguments and mTag.
		mDownDownloadBtn.setButtonClickListener(new ProgressButtonListener() {
			
			@Override
			public void onUpdateClick(ProgressButton pb, int status) {
				Logger.d("mTag:"+mTag);
				itemActionListener.download(mInfo, 0, 0,mTag);
			}

			@Override
			public void onStopClick(ProgressButton pb, int status) {
				itemActionListener.stop(mInfo);
			}

			@Override
			public void onOpenClick(ProgressButton pb, int status) {
				DownloadConfig.openApp(EvaluationActivity.this, mInfo.getApp_pname());
			}

			@Override
			public void onInstallClick(ProgressButton pb, int status) {
				itemActionListener.install(mInfo);
			}

			@Override
			public void onDownloadClick(ProgressButton pb, int status) {
				Logger.d("mTag:"+mTag);
				itemActionListener.download(mInfo, 0, 0,mTag);
			}
		});
		mBottomLayout = (RelativeLayout) findViewById(R.id.rl_evaluation_bottom);
		sharepop = new SharePop(this, mBottomLayout, new ShareListener() {

			@Override
			public void shareWXPY() {
				share("wxpy");
			}

			@Override
			public void shareSina() {
				share("sina");
			}
		});
		
		if (mInfo != null) {
			handleDataState();
		}
	}
	
	/**
	 * The button's total is the patch size when it is positive, otherwise the full app size. For
	 * example, a patch of 2,000,000 bytes on a 30,000,000-byte app shows progress against
	 * 2,000,000.
	 */
	private void handleDataState() {
		if (mInfo.getPatch_size() > 0) {
			mDownDownloadBtn.setState(mInfo.getStatus(), mInfo.getDownSize(), mInfo.getPatch_size());
		}else{
			mDownDownloadBtn.setState(mInfo.getStatus(), mInfo.getDownSize(), mInfo.getApp_size());
		}
		// A non-empty review title replaces mTitle, which share and the onResume stats use.
		if (!StringUtils2.isEmpty(mInfo.getReview_title())) {
			mTitle = mInfo.getReview_title();
			setTitel();
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_evaluation;
	}

	@Override
	protected String setTitel() {
		// The title is the app name followed by the review suffix, or only the suffix while mInfo
		// is null.
		return mInfo != null ? mInfo.getApp_name() + "评测" : "评测";
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_top_share: {
			sharepop.show();
		}
			break;

		default:
			break;
		}

	}
	
	@Override
	public void onDownloadStateChanged(String packageName, int state) {
		// Events for other packages are ignored; a null mInfo also makes the second check a no-op.
		if (mInfo != null && !packageName.equals(mInfo.getApp_pname()))
			return;
		if (mInfo != null) {
			mInfo.setStatus(state);
			handleDataState();
		}
	}
	
	@Override
	public void onDownloadProgressed(ApkInfo newApk) {
		// Only events for the same package are applied; the four copied fields are exactly the
		// ones handleDataState reads.
		if(mInfo == null || newApk == null || !newApk.getApp_pname().equals(mInfo.getApp_pname())) return;
		mInfo.setDownSize(newApk.getDownSize());
		mInfo.setApp_size(newApk.getApp_size());
		mInfo.setStatus(newApk.getStatus());
		mInfo.setPatch_size(newApk.getPatch_size());
		handleDataState();
	}
	
	@Override
	public void onRequest(String action, int resultType, String response) {
		// A resultType of 0 is handled as success. The "data" object becomes mInfo, gets tagged,
		// and loads its review url; any exception here ends in a failure toast.
		if(action == "App-getApp" && resultType == 0){
			try {
				JSONObject responses = new JSONObject(response);
				mInfo = ApkInfo.getApkFromJson(responses.optJSONObject("data"));
				mInfo = ApkInfoManager.getInstance(this).updateApkInfo(mInfo);
				mInfo.setTag(mTag);
				mWebView.loadUrl(mInfo.getReview_url());
				handleDataState();
			} catch (Exception e) {
				e.printStackTrace();
				ToastUtil.show("数据加载失败");
			}
		}
	}
	
	/**
	 * "wxpy" shares to WechatMoments; any other value, including the "sina" sent by the popup,
	 * shares through the Wechat platform.
	 */
	protected void share(String from) {
		Logger.d("share:" + mTitle );
		if (NetworkUtil.isNetworkAvailable()) {
			String str1 = "小伙伴们，我在应用贝发现了一款不错的原创应用评测“"+mTitle+"”，速来围观！ ";
			try {
				if (from.equals("wxpy")) {
					Platform wechat = ShareSDK.getPlatform(this, WechatMoments.NAME);
					// isValid is false when the client is missing or too old, and then only a
					// toast is shown.
					if(wechat.isValid()){
						if(!isShareWX){
							WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
							sp.shareType = Platform.SHARE_WEBPAGE;
							sp.text = str1;
							sp.title = "好东西就是要分享，我在应用贝发现了一款不错的原创应用评测“"+mTitle+"”，快来试试！";
							sp.url = "http://m.market.example/";
							wechat.setPlatformActionListener(this);
							wechat.share(sp);
							isShareWX = true;
						}
					}else{
						ToastUtil.show("您还没有安装微信或者微信版本太低");
					}
				}else{
					Platform wechat = ShareSDK.getPlatform(this, Wechat.NAME);
					if(wechat.isValid()){
						if(!isSharePY){
							Wechat.ShareParams sp = new Wechat.ShareParams();
							sp.shareType = Platform.SHARE_WEBPAGE;
							sp.text = str1;
							sp.title = "应用贝";
							sp.url = "http://m.market.example/";
							wechat.setPlatformActionListener(this);
							wechat.share(sp);
							isSharePY = true;
						}
					}else{
						ToastUtil.show("您还没有安装微信或者微信版本太低");
					}
				}
			} catch (Exception e) {
				// Any exception thrown while building or sending the share is reported as a
				// permission toast.
				ToastUtil.show("权限被拒，无法分享");
			}
		} else {
			ToastUtil.show("网络连接失败");
		}
	}

	@Override
	public void onCancel(Platform platform, int action) {
		ToastUtil.show("您取消了分享~");
		setShareFlag(platform);
		if (sharepop != null) {
			sharepop.dismiss();
		}

	}

	/**
	 * Clears only the flag for the platform named in the callback, so the other share type is
	 * unaffected.
	 */
	private void setShareFlag(Platform platform) {
		String from = platform.getName();
		if(from.equals(WechatMoments.NAME)){
			isShareWX = false;
		}else if(from.equals(Wechat.NAME)){
			isSharePY = false;
		}
	}

	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
		ToastUtil.show("分享成功了~");
		setShareFlag(platform);
		if (sharepop != null) {
			sharepop.dismiss();
		}
	}

	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
		// Unlike cancel and complete, an error leaves the share popup open.
		throwable.printStackTrace();
		setShareFlag(platform);
		ToastUtil.show("分享失败了~");
	}

	@Override
	public void onBackPressed() {
		// Back first closes the share popup, then steps back through WebView history, and only
		// then leaves the screen.
		if (sharepop != null && sharepop.isShowing()) {
			sharepop.dismiss();
		}else if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
		}else{
			// 任务栈中只剩当前页面时，先回到主界面
			List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager)this.getSystemService("activity")).getRunningTasks(1);
			if(tasks != null){
				// If this is the only activity in its task, the main activity is started first, so
				// finishing does not leave the app.
				if(tasks.get(0).numActivities == 1){
					Intent intent = new Intent();
				 	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				 	intent.setClass(this, BfMarketMainActivity.class);
				 	startActivity(intent);
				}
			}
			finish();
		}
	}
}
