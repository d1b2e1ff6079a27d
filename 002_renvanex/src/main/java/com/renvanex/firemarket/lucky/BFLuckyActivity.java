/*
 * Hosts a campaign web page in a WebView and lets the page drive the market app through a
 * JavaScript object registered as "bfcweb". onCreate reads the page address from the "link" extra
 * and finishes at once if it is blank; otherwise it sets a custom user agent, loads the page, and
 * listens for download-count callbacks and "update_web_state" broadcasts. Page calls such as
 * addAndriodApp send an "App-getApp" request, and the reply reaches onRequest, which starts the
 * download. Later state broadcasts are mapped by SwitchAppState and pushed back into the page
 * through webUpdateButtonStyle. Sharing goes through a popup whose callbacks post WeChat shares.
 */
package com.renvanex.firemarket.lucky;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.renvanex.firemarket.acitvity.ApkDetailsActivity;
import com.renvanex.firemarket.acitvity.BaseActivity;
import com.renvanex.firemarket.acitvity.BfMarketMainActivity;
import com.renvanex.firemarket.acitvity.ClassyActivity;
import com.renvanex.firemarket.acitvity.DownloadManagerActivity;
import com.renvanex.firemarket.apkcontroll.CountContentObserver;
import com.renvanex.firemarket.comm.ApkUtils;
import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.PackageUtils;
import com.renvanex.firemarket.comm.StringUtils;
import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.dao.DownloadDao;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.stats.MobileStats;
import com.renvanex.firemarket.ui.SharePop;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.view.mWebView;
import com.renvanex.market.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 幸运活动页面
 */
public class BFLuckyActivity extends BaseActivity 
	implements CountContentObserver,OnRequestResult,PlatformActionListener {
	private mWebView contentWebView = null;
	private TextView msgView = null;
	private TextView mDownloadTipsText;
	/**
	 * Message code for the download-count badge; arg1 of each such message carries the current
	 * downloading count.
	 */
	private final int UPDATE_COUNT = 1000;
	private SharePop sharepop;
	DownloadDao dao;
	private NetWorkAsyn 	mNetWorkAsyn;

	/**
	 * Set when a Moments share is posted and cleared by setShareFlag on any result callback, so a
	 * second tap is ignored while one share is pending; isSharePY does the same for the friend
	 * share.
	 */
	private boolean isShareWX;
	private boolean isSharePY;
	/**
	 * Set only after the receiver is registered, so when onCreate returns early for a blank link,
	 * onDestroy skips unregisterReceiver.
	 */
	private boolean isReceiverRegistered;

	@SuppressLint("JavascriptInterface")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShareSDK.initSDK(this);
		setContentView(R.layout.lucky_activity_layout);
		mTag = "活动";
		IntentFilter filter = new IntentFilter();
		String link = getIntent().getStringExtra("link");
		// Returns before the receiver, the count observer and the WebView are set up.
		if(StringUtils.isBlank(link)){
			finish();
			ToastUtil.show("活动地址错误！");
			return;
		}
		String title = getIntent().getStringExtra("adesc");
		// Without a title the header shows "返回" and mTag keeps "活动"; mTag is later stored on every
		// download that onRequest starts.
		if(StringUtils.isBlank(title)){
			title = "返回";
		}else{
			mTag = title;
		}
		TextView text = (TextView) findViewById(R.id.tvTitle);
		text.setText(title);
		dao = new DownloadDao(this);
		filter.addAction("com.renvanex.firemarket.update_web_state");
		// From API 33 a runtime receiver must declare its export state; RECEIVER_NOT_EXPORTED
		// keeps broadcasts from other apps out.
		if (android.os.Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mReceiver, filter, RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter);
		}
		isReceiverRegistered = true;
		
		contentWebView = (mWebView) findViewById(R.id.xieyi_webview);
		contentWebView.getSettings().setJavaScriptEnabled(true);
		contentWebView.setWebViewClient(new MyWebViewClient());
		contentWebView.addJavascriptInterface(new JavaScriptInterface(), "bfcweb");
		// Constants.UUID is shared static state, filled lazily here and again in getClientID, so
		// both see the same value.
		if(StringUtils.isBlank(Constants.UUID)){
			Constants.UUID = Utils.getUUID(this).toString();
		}
		// Pipe-separated fields: "Market", app version, device model, "Android OS", SDK level,
		// country, channel, and the same MD5 of the UUID that getClientID returns, so the page can
		// match the two.
		String agent = "Market|" + Utils.getVersion(this) + "|" + android.os.Build.MODEL + "|Android OS|" + android.os.Build.VERSION.SDK_INT+"|" 
				+ Locale.getDefault().getCountry() + "|" + Constants.UMENG_CHANNEL+"|"+Utils.MD5Encode(Constants.UUID.toString(),"");
		contentWebView.getSettings().setUserAgentString(agent); 
		contentWebView.setWebChromeClient(new WebChromeClient());
		contentWebView.loadUrl(link);
		findViewById(R.id.xieyi_back_view).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mDownloadTipsText = (TextView)findViewById(R.id.download_manage_text);
		mDownloadTipsText.setVisibility(View.GONE);
		// Sets the initial badge state from the database; later updates arrive through mHandler.
		// Unlike the handler, this path does not apply the SHOW_DOWN_COUNT cap.
		int count = dao.getDownloadingCount();
		if(count!=0){
			mDownloadTipsText.setVisibility(View.VISIBLE);
			mDownloadTipsText.setText(String.valueOf(count));
		}else{
			mDownloadTipsText.setVisibility(View.GONE);
		}
		findViewById(R.id.download_layout).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				startActivity(new Intent(BFLuckyActivity.this,DownloadManagerActivity.class));
			}
		});
		// Paired with unRegisterCountObserver in onDestroy; the getDownloadCount callbacks below
		// come from this registration.
		DownloadManager.getInstance(this).registerCountObserver(this);
		// The popup passes a key to share: "wxpy" selects Moments, and any other key, including
		// "sina", takes the Wechat branch.
		sharepop = new SharePop(this, contentWebView,new SharePop.Callback() {
			
			@Override
			public void shareWXPY() {
				share("wxpy");
			}
			
			@Override
			public void shareSina() {
				share("sina");
			}
		});
		sendLog();
	}

	protected void share(String shareTo) {
		if(NetUtils.isAvailable()){
			String contentStr = "小伙伴们，我在应用贝发现了一款不错的应用“”，真是太有意思了，赶快来试试吧，我在这里等你哦~ ";
			try {
				if(shareTo.equals("wxpy")){
					Platform plat = ShareSDK.getPlatform(this, WechatMoments.NAME);
					// isValid false shows the not-installed toast; when valid but the flag is
					// already set, the call does nothing.
					if(plat.isValid()){
						if(!isShareWX){
							WechatMoments.ShareParams wsp = new WechatMoments.ShareParams();
							wsp.shareType = Platform.SHARE_WEBPAGE;
							wsp.text = contentStr;
							wsp.title = "好东西就是要分享，我在应用贝发现了一款不错的应用“”，快来试试！";
							wsp.url = "http://m.market-share.example/";
							plat.setPlatformActionListener(this);
							plat.share(wsp);
							isShareWX = true;
						}
					}else{
						ToastUtil.show("您还没有安装微信或者微信版本太低");
					}
				}else{
					Platform plat = ShareSDK.getPlatform(this, Wechat.NAME);
					if(plat.isValid()){
						if(!isSharePY){
							Wechat.ShareParams wsp = new Wechat.ShareParams();
							wsp.shareType = Platform.SHARE_WEBPAGE;
							wsp.text = contentStr;
							wsp.title = "应用贝";
							wsp.url = "http://m.market-share.example/";
							plat.setPlatformActionListener(this);
							plat.share(wsp);
							isSharePY = true;
						}
					}else{
						ToastUtil.show("您还没有安装微信或者微信版本太低");
					}
				}
			} catch (Exception e) {
				// Any exception from getting or posting the share ends here with the permission
				// toast.
				ToastUtil.show("权限被拒，无法分享");
			}
		}else{
			ToastUtil.show("网络连接失败");
		}
	}
	
	/**
	 * Reads the launch extras on a worker thread and reports a click only when "from_check_msg" is
	 * true and "id" is non-empty.
	 */
	private void sendLog() {
		try {
			new Thread(new Runnable() {

				@Override
				public void run() {
					boolean isFromMsg = getIntent().getBooleanExtra("from_check_msg", false);
					String id = getIntent().getStringExtra("id");
					if(isFromMsg && !TextUtils.isEmpty(id)){
						MobileStats.onOldNotice(getApplicationContext(), id, "click");
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// 将应用的下载/安装状态转换为网页使用的状态值
	public int SwitchAppState(int state){
		// States not listed keep 0. For example, DOWNLOAD_PAUSE gives 7, while the raw states 7
		// and 8 give 8, the same as DOWNLOAD_FAIL.
		int result=0;
		switch (state) {
		case Constants.DOWNLOAD_INIT:
			result = 0;
			break;
		case Constants.DOWNLOADING:
			result = 6;
			break;
		case Constants.DOWNLOAD_PAUSE:
			result = 7;
			break;
		case Constants.DOWNLOAD_INSTALLED:
			result = 3;
			break;
		case Constants.DOWNLOAD_INSTALL:
			result = 9;
			break;
		case Constants.DOWNLOAD_UPDATE:
			result = 2;
			break;
		case Constants.DOWNLOAD_FAIL:
			result = 8;
			break;
		case 7:
			result = 8;
			break;	
		case 8:
			result = 8;
			break;	
		case Constants.DOWNLOAD_WATING:
			result = 5;
			break;	
		case Constants.DOWNLOAD_INSTALLING:
			result = 10;
			break;	
		}
		return result;
	
	}
	
	public int SwitchAppState(String pkgName){
		// ApkUtils compares the package against local records to get the raw state, which the int
		// overload then maps; the page reaches this through getAppState and getInstallState.
		int state = ApkUtils.getInstance(this).Compare(pkgName);
		LogManager.d("SwitchAppState pkgName:"+pkgName+",state:"+state);
	    return SwitchAppState(state);
	
	}
	

	/**
	 * Its annotated public methods are callable from page script as bfcweb.name(...). They run on
	 * a WebView thread rather than the UI thread, which is why share posts its work with
	 * runOnUiThread.
	 */
	final class JavaScriptInterface {

		JavaScriptInterface() {
		}
		/**
		 * 获取客户端的身份标识
		 * @return
		 */
		@JavascriptInterface
		public String getClientID() {
			if(StringUtils.isBlank(Constants.UUID)){
				Constants.UUID = Utils.getUUID(BFLuckyActivity.this).toString();
			}
			return Utils.MD5Encode(Constants.UUID.toString(),"");
		}
		/**
		 * 获取客户端的版本信息
		 * @return
		 */
		@JavascriptInterface
		public String getClientVersion(){
			return Utils.getVersion(BFLuckyActivity.this);
		}
		/**
		 * 返回应用状态
		 * @param pkgName
		 * @return
		 */
		@JavascriptInterface
		public int getAppState(String pkgName){
		    return SwitchAppState(pkgName);
		}
		
		/**
		 * 获取OEMID的信息
		 * @return
		 */
		@JavascriptInterface
		public String getOemID(){
			// The page always receives null here.
			return null;
		}
		
		
		//入口类 目标 分类类
		@JavascriptInterface
		public void toClassyView(String cid, String cname){
			// The one category id fills both "id" and "sid", and the one name fills both "title"
			// and "ctitle".
			Intent intent = new Intent();
    		intent.setClass(BFLuckyActivity.this, ClassyActivity.class);
    		intent.putExtra("id", cid);
    		intent.putExtra("sid", cid);
    		intent.putExtra("title", cname);
    		intent.putExtra("ctitle", cname);
    		intent.putExtra("from", 1);
    		startActivity(intent);
		}
		
		//入口类 目标 应用详情
		@JavascriptInterface
		public void toApkDetail(String apkPkg){
			LogManager.d("toApkDetail apkPkg:"+apkPkg);
    		Intent intent = new Intent(BFLuckyActivity.this,ApkDetailsActivity.class);
    		intent.putExtra("apkpkg", apkPkg);
    		startActivity(intent);
		}
		
		@JavascriptInterface
		public void addAndriodApp(String AppID){
			// Forwards type 0, the only type the two-argument version acts on.
			addAndriodApp(AppID,0);
		}
				
		@JavascriptInterface
		public int getInstallState(String packName){
			// Same result as getAppState; the page may call either name.
			return getAppState(packName);
		}

		/*
		 * 说明: 按应用ID请求应用信息，请求结果在onRequest中开始下载
		 */
		@JavascriptInterface
		public void addAndriodApp(String appid, int type)
		{
			// A non-zero type, or no network, returns silently without a toast.
			if(type != 0)
			{return;}
			//网络未连接
			if(!NetUtils.isAvailable()){
				return;
			}
			// A fresh task is created on each call and replaces the field. Its reply comes back
			// through onRequest under the method name "App-getApp". Utils.isChangeMethod chooses
			// between plain execute and the shared executor.
			mNetWorkAsyn = new NetWorkAsyn(BFLuckyActivity.this);
			mNetWorkAsyn.setMethod("App-getApp");
			mNetWorkAsyn.setmResult(BFLuckyActivity.this);
			if(Utils.isChangeMethod()){
				mNetWorkAsyn.execute(appid);
			}else{
				mNetWorkAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(), appid);
			}		
		       
		}

		@JavascriptInterface
		public void installApp(String pname){
			// Installs the downloaded file only when a database row exists and its file is
			// present. Otherwise it falls back to addAndriodApp, passing the package name as the
			// app id.
			boolean isExist=true;
			ApkInfo info = dao.getApkInfo(pname);
			if(info != null){
				String path = Constants.getAppPath(info.getDown_url());
				File file = new File(path);
				if(file.exists() && file.isFile()){
					PackageUtils.install(BFLuckyActivity.this, path, info);
				}else{
					isExist=false;
				}
			}else{
				isExist=false;
			}
			if(!isExist){
				addAndriodApp(pname);
			}
		}
		
		@JavascriptInterface
		public void openApp(String apkPkg){
			LogManager.d("openApp apkPkg:"+apkPkg);
			Constants.openApp(BFLuckyActivity.this, apkPkg);
		}
		
		@JavascriptInterface
		public void share(){
			// The popup must be shown on the UI thread, but bridge calls arrive on a WebView
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					sharepop.show();
				}
			});
		}
	}

	class MyWebViewClient extends WebViewClient {

		/** Only pages of the campaign's own site get the page's bridge; other sites open in the browser. */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Hosts are compared case-insensitively with the host of the launch "link". A URL with
			// no host goes to the external intent, and a failure to start that intent is only
			// logged.
			String host = Uri.parse(url).getHost();
			if (host != null && host.equalsIgnoreCase(Uri.parse(getIntent().getStringExtra("link")).getHost())) {
				view.loadUrl(url);
				return true;
			}
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}

	}
	

	/**
	 * Expects "pname" and "state" extras. The raw state goes through the int overload of
	 * SwitchAppState before it reaches the page. Dynamically registered receivers run on the main
	 * thread, so updatePage can touch the WebView here.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.renvanex.firemarket.update_web_state")) {
				String pname = intent.getExtras().getString("pname");
				int state = intent.getExtras().getInt("state");
				state = SwitchAppState(state);
				updatePage(pname, state);
			} 
		}
	};
	@Override
	protected void onDestroy() {
		// Both unregistrations pair with the registrations in onCreate, so this activity is not
		// called back after it is destroyed.
		if(mReceiver != null && isReceiverRegistered){
			unregisterReceiver(mReceiver);
			isReceiverRegistered = false;
		}
		DownloadManager.getInstance(this).unRegisterCountObserver(this);
		super.onDestroy();
	}
	@Override
	public void onRequest(String method, int code, String json) {
		// Only code 0 is handled. The "data" object becomes an ApkInfo, Compare merges the local
		// state into it, and it is tagged with mTag before the download starts. Parse failures are
		// dropped without notice.
		if (method == "App-getApp") { // 更新单个应用
			if (code == 0) { // request okay
				try {
					JSONObject result = new JSONObject(json);
					ApkInfo info = ApkInfo.getApkFromJson(result.optJSONObject("data"));
					info = ApkUtils.getInstance(this).Compare(info);
					info.setTag(mTag);
					DownloadManager.startDownload(info, this);
				} catch (Exception e) {
				}
			}
		}
	}
	/**
	 * 说明 (pname)包名 ,(state)该App的状态 功能:通知JS调用方法,更新页面上对应应用的显示
	 * 
	 * @param pname 包名
	 * @param state 更新状态
	 */
	public void updatePage(String pname, int state) {
		// JSONObject.quote wraps the package in quotes and escapes it, so com.a.b becomes
		// "com.a.b" and a quote inside the name cannot end the script string; state is inserted as
		// a bare number.
		contentWebView.loadUrl("javascript:webUpdateButtonStyle("+JSONObject.quote(pname)+","+state+")");
	}

	@Override
	public void onBackPressed() {
		// Looks at the top task. When this activity is the only one in it, the main activity is
		// started with CLEAR_TOP before finishing, so back leads into the market instead of out of
		// the app.
		ActivityManager mActivityManager=(ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasksInfo = mActivityManager.getRunningTasks(1);
		if(tasksInfo!=null){
			ActivityManager.RunningTaskInfo runningTask = tasksInfo.get(0);
			if(runningTask.numActivities==1){
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(this, BfMarketMainActivity.class);
				startActivity(intent);
			}
		}
		super.onBackPressed();
	}

	@Override
	public void getDownloadCount(String url, int x,int y,String tag) {
		LogManager.d("getDownloadCount  location :"+x+",y:,"+y+",tag:"+tag+",url:"+url);
		// Every branch sends the current count. Only tags starting with "精选", or equal to "游戏排行榜"
		// or "软件排行榜", also attach the start point and url in a Bundle.
		if(tag==null){
			int count = dao.getDownloadingCount();
			mHandler.sendMessage(mHandler.obtainMessage(UPDATE_COUNT, count, 0));
		}else{
			if(tag.startsWith("精选")||tag.equals("游戏排行榜")||tag.equals("软件排行榜")){
				int count = dao.getDownloadingCount();
				Message msg = mHandler.obtainMessage(UPDATE_COUNT,count, 0);
				
				Bundle bundle  = new Bundle();
				bundle.putInt("PointX", x);
				bundle.putInt("PointY", y);
				bundle.putString("url", url);
				msg.setData(bundle);
				
				mHandler.sendMessage(msg);
				 
			}else{
				int count = dao.getDownloadingCount();
				mHandler.sendMessage(mHandler.obtainMessage(UPDATE_COUNT, count, 0));
			}
		}
		
		
		
	}

	@Override
	public void getDownloadCount() {
		int count = dao.getDownloadingCount();
		mHandler.sendMessage(mHandler.obtainMessage(UPDATE_COUNT, count, 0));
	}
	
	/**
	 * arg1 of 0 hides the badge. Otherwise the badge shows the count capped at
	 * Constants.SHOW_DOWN_COUNT, so with a cap of N a count of N+5 shows N.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if(msg.what==UPDATE_COUNT){
				if(msg.arg1!=0){
					mDownloadTipsText.setVisibility(View.VISIBLE);
					int[] start_location = new int[2];
					Bundle bundle = msg.getData();
					if(bundle!=null){
						start_location[0] =  bundle.getInt("PointX");
						start_location[1] =  bundle.getInt("PointY");
						String url  =   bundle.getString("url");
					if((start_location[0] !=0 && start_location[1] != 0)&&!StringUtils.isBlank(url)){
						}
					}
					if(msg.arg1<=Constants.SHOW_DOWN_COUNT){
						mDownloadTipsText.setText(msg.arg1+"");
					}else{
						mDownloadTipsText.setText(Constants.SHOW_DOWN_COUNT+"");
					}
				}else{
					mDownloadTipsText.setVisibility(View.GONE);
				}
			}
		};
	};	
	/**
	 * Clears the platform's pending flag so the next share can be posted, then closes the popup.
	 */
	@Override
	public void onCancel(Platform platform, int action) {
		ToastUtil.show("您取消了分享~");
		setShareFlag(platform);
		if(sharepop!=null){
			sharepop.dismiss();
		}
	}
	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> data) {
		ToastUtil.show("分享成功了~");
		setShareFlag(platform);
		if(sharepop!=null){
			sharepop.dismiss();
		}
	}
	@Override
	public void onError(Platform platform, int action, Throwable t) {
		t.printStackTrace();
		setShareFlag(platform);
		ToastUtil.show("分享失败了~");
	}

	/**
	 * Platforms other than the two WeChat ones leave both flags unchanged.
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
