/*
 * Shows an app review page in a WebView, with a download progress button, a collect toggle stored
 * through EvaluationDao and a WeChat share popup. onCreate fills the review fields from the
 * launching intent according to its "from" extra. For "pic" it fetches the app by id through
 * NetWorkAsyn instead, and the reply arrives in onRequest. DownloadManager callbacks update the
 * shared mInfo and redraw the button through handleDataState, and the page's script can open the
 * app's detail screen through the "bfcweb" interface. The isShareWX and isSharePY flags block
 * repeat shares until a ShareSDK callback or onResume clears them.
 */
package com.renvanex.firemarket.lucky;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.renvanex.firemarket.acitvity.ApkDetailsActivity;
import com.renvanex.firemarket.acitvity.BaseTitleActivity;
import com.renvanex.firemarket.acitvity.BfMarketMainActivity;
import com.renvanex.firemarket.apkcontroll.ActionListener;
import com.renvanex.firemarket.apkcontroll.DownloadObserver;
import com.renvanex.firemarket.comm.ApkUtils;
import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.StringUtils;
import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.dao.EvaluationDao;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.download.button.ProgressButton;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.stats.MobileStats;
import com.renvanex.firemarket.ui.SharePop;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EvaluationActivity extends BaseTitleActivity implements View.OnClickListener,OnRequestResult,DownloadObserver,PlatformActionListener{
	private WebView mWebView;
	private ProgressButton mDownDownloadBtn;
	private ActionListener itemActionListener;
	private Button mShareButton,mCollectButton;
	private RelativeLayout mBottomLayout;
	private SharePop sharepop;
	/**
	 * The app under review; stays null while a "pic" fetch is pending, or if the app JSON in list
	 * mode fails to parse.
	 */
	private ApkInfo mInfo;
	private String mApp,mId;
	private String mFrom,mUrl,mTitle,picUrl,mContent;
	private NetWorkAsyn mNetWorkAsyn;
	/**
	 * Set once a share request is handed to ShareSDK, so repeated taps do not send a second share
	 * before a callback clears them.
	 */
	private boolean isShareWX,isSharePY;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		// Paired with ShareSDK.stopSDK in onDestroy.
		ShareSDK.initSDK(this);
		Intent intent=getIntent();
		mTag="编辑评测详情";
		mFrom=intent.getStringExtra("from");
		mDao=new EvaluationDao(this);
		// Each mode reads its own extras; "detail" and "more" receive a serialized ApkInfo, "list"
		// a JSON string, and "pic" only an id.
		if(mFrom.equals("detail")){
			mInfo=(ApkInfo)intent.getSerializableExtra("apkinfo");
			mUrl=mInfo.getReview_url();
			mTitle=mInfo.getReview_title();
			picUrl=mInfo.getCover_url();
			mContent=mInfo.getContent();
		}else if(mFrom.equals("list")){
			mApp=intent.getStringExtra("info");
			LogManager.d("apkinfo:"+mApp);
			mUrl=intent.getStringExtra("url");
			mTitle=intent.getStringExtra("title");
			picUrl=intent.getStringExtra("conver_url");
			mContent=intent.getStringExtra("content");
			LogManager.d("oncreate title:"+mTitle);
			try {
				// On JSONException mInfo stays null, so the collect state, button refresh and JS
				// detail link all skip this app.
				mInfo=ApkInfo.getApkFromJson(new JSONObject(mApp));
				mInfo=ApkUtils.getInstance(this).Compare(mInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(mFrom.equals("more")){
			mUrl=intent.getStringExtra("url");
			mTitle=intent.getStringExtra("title");
			picUrl=intent.getStringExtra("conver_url");
			mContent=intent.getStringExtra("content");
			LogManager.d("oncreate title:"+mTitle);
			mInfo = (ApkInfo)intent.getSerializableExtra("apkinfo");
			mInfo=ApkUtils.getInstance(this).Compare(mInfo);
		}else if(mFrom.equals("pic")){
			mTitle=intent.getStringExtra("title");
			mId=intent.getStringExtra("id");
			LogManager.d("Ulink id:"+mId);
			// The review URL is not known yet; onRequest loads it into the WebView when the reply
			// comes.
			loadData();
		}
		// Without an app the collect state keeps its default of false.
		if(mInfo!=null){
			mCollectState=mDao.isCollect(mInfo.getAppid());
		}
		sendLog();
		
		itemActionListener = new ActionListener(this);
		// Registered before any download can start here and unregistered in onDestroy, so progress
		// callbacks stop with the activity.
		DownloadManager.getInstance(this).registerObserver(this);
		// Called last, after every field above has been set.
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Runs on a separate thread and reports a "click" for a notice only when the intent carries
	 * from_check_msg true and a non-empty id.
	 */
	private void sendLog(){
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean isFromMsg = getIntent().getBooleanExtra("from_check_msg", false);
					String id = getIntent().getStringExtra("id");
					if (isFromMsg && !TextUtils.isEmpty(id)) {
						MobileStats.onOldNotice(getApplicationContext(), id, "click");
					}
				}
			}).start();					
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void loadData() {
		// With no network nothing is requested, mInfo stays null and the page stays empty.
		if(NetUtils.isAvailable()){

			mNetWorkAsyn = new NetWorkAsyn(EvaluationActivity.this);
			mNetWorkAsyn.setMethod("App-getApp");
			mNetWorkAsyn.setmResult(EvaluationActivity.this);
			// Cleared again in onRequest and in onDestroy.
			Constants.NET_REQ_DOWNLOADING=true;
			// Utils.isChangeMethod picks between the task's default execute and the shared
			// executor from ExecutorServiceUtil.
			if(Utils.isChangeMethod()){
				mNetWorkAsyn.execute(mId);
			}else{
				mNetWorkAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(), mId);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		MobileStats.sendPathLog(this, mTitle, 0, "start", "");
		// Clears the share flags on return, so a share that never reported back cannot block the
		// next one.
		isShareWX=false;
		isSharePY=false;
	}


	protected void onDestroy() {
		super.onDestroy();
		Constants.NET_REQ_DOWNLOADING=false;
		DownloadManager.getInstance(this).unRegisterObserver(this);
		ShareSDK.stopSDK();
		if(mWebView!=null){
			mWebView.destroy();
		}
	}
	
	@Override
	protected void initMainView() {
		mWebView=(WebView) findViewById(R.id.my_webview);
		mDownDownloadBtn=(ProgressButton) findViewById(R.id.apk_download_btn);
		mShareButton=(Button) findViewById(R.id.share_button);
		mShareButton.setOnClickListener(this);
		mCollectButton=(Button) findViewById(R.id.collect_button);
		mCollectButton.setOnClickListener(this);
		// Shows the collect state that onCreate read from the DAO.
		if(mCollectState){
			mCollectButton.setBackgroundResource(R.drawable.collect_bg_p);
		}else{
			mCollectButton.setBackgroundResource(R.drawable.collect_bg_n);
		}
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebChromeClient(new WebChromeClient());
		// Blank in "pic" mode at this point; onRequest loads the URL later.
		if(!StringUtils.isBlank(mUrl)){
			mWebView.loadUrl(mUrl);
		}
		mWebView.addJavascriptInterface(new JavaScriptInterface(), "bfcweb");
		// Update and download clicks both start a download tagged with mTag.
		mDownDownloadBtn.setButtonClickListener(new ProgressButton.ButtonStateListener() {
			@Override
			public void onUpdateClick(ProgressButton actionButton, int clickType) {
				LogManager.d("mTag:"+mTag);
				itemActionListener.onStartDownload(mInfo, 0, 0,mTag);
				
			}
			@Override
			public void onStopClick(ProgressButton actionButton, int clickType) {
				itemActionListener.onPauseDownload(mInfo);
			}
			@Override
			public void onOpenClick(ProgressButton actionButton, int clickType) {
				Constants.openApp(mContext, mInfo, itemActionListener);
			}
			@Override
			public void onInstallClick(ProgressButton actionButton, int clickType) {
				itemActionListener.onStartInstall(mInfo);
			}
			@Override
			public void onDownloadClick(ProgressButton actionButton, int clickType) {
				LogManager.d("mTag:"+mTag);
				itemActionListener.onStartDownload(mInfo, 0, 0,mTag);
			}
		});
		mBottomLayout=(RelativeLayout) findViewById(R.id.bottom_layout);
		sharepop=new SharePop(this, mBottomLayout, new SharePop.Callback() {
			
			@Override
			public void shareWXPY() {
				share("wxpy");
			}
			
			@Override
			public void shareSina() {
				share("sina");
			}
		});
		// In "pic" mode the button is set up later, by onRequest.
		if(mInfo != null){
			handleDataState();
		}
	}
	
	private void handleDataState() {		
		// A positive patch size means progress is measured against the patch; for example a 2 MB
		// patch with 1 MB downloaded shows half, whatever the full app size.
		if(mInfo.getPatch_size()>0){
			mDownDownloadBtn.reSet(mInfo.getStatus(), mInfo.getDownSize(), mInfo.getPatch_size());
		}else{
			mDownDownloadBtn.reSet(mInfo.getStatus(), mInfo.getDownSize(), mInfo.getApp_size());
		}
		// A non-blank review title replaces mTitle, and the title bar is redrawn from setTitel.
		if(!StringUtils.isBlank(mInfo.getReview_title())){
			mTitle=mInfo.getReview_title();
			setTitle(setTitel());
		}
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_evaluation_layout;
	}

	
	
	@Override
	protected String setTitel() {
		// App name plus the review suffix, or the suffix alone while no app is known.
		return mInfo!=null?(mInfo.getApp_name()+"评测"):"评测";
	}

	@Override
	public void onClick(View v) {
		int btnId = v.getId();
		switch (btnId) {
			case R.id.collect_button:
				if(mInfo==null){
					break;
				}
				// Writes the DAO first, then flips the flag, so the icon below matches what was
				// stored.
				if(mCollectState){
					addOrDeleteCollectApp(false);
					mCollectState=false;
				}else{
					addOrDeleteCollectApp(true);
					mCollectState=true;
				}
				if(mCollectState){
					mCollectButton.setBackgroundResource(R.drawable.collect_bg_p);
				}else{
					mCollectButton.setBackgroundResource(R.drawable.collect_bg_n);
				}
				break;
			case R.id.share_button:	
				sharepop.show();
				break;
			case R.id.apk_icon_layout:
				this.onBackPressed();
				break;
			default:
				break;
		}
		// The base class still sees every click, including the three handled above.
		super.onClick(v);
	}
	
	public void addOrDeleteCollectApp(boolean state) {
		// true stores a JSON summary of five app fields together with the cover, review URL,
		// content and title; false deletes by app id as a string.
		if (state) {
			JSONObject json = new JSONObject();
			try {
			json.put("appid", mInfo.getAppid());
			json.put("app_name", mInfo.getApp_name());
			json.put("down_url", mInfo.getDown_url());
			json.put("app_size", mInfo.getApp_size());
			json.put("app_pname", mInfo.getApp_pname());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// If building the JSON throws, the record is still inserted with the fields added
			// before the failure.
			mDao.insertinsertEvaluation(mInfo.getAppid(),json.toString(),picUrl,mUrl,mContent,mTitle);
			ToastUtil.show("评测收藏成功！");
		} else {
			mDao.deleteCollect(mInfo.getAppid()+"");
			ToastUtil.show("取消收藏成功！");
		}
	}

	@Override
	public void onDownloadStateChanged(String apkName, int state) {
		// Events are matched by package name; events for other apps are ignored.
		if (mInfo != null && apkName.equals(mInfo.getApp_pname())) {
			mInfo.setStatus(state);
			handleDataState();					
		}
	}
	
	@Override
	public void onDownloadProgressed(ApkInfo info) {
		// Copies size, progress, status and patch size from the download entry, then redraws the
		// button.
		if (mInfo != null && info != null && info.getApp_pname().equals(mInfo.getApp_pname())) {
			mInfo.setDownSize(info.getDownSize());
			mInfo.setApp_size(info.getApp_size());
			mInfo.setStatus(info.getStatus());
			mInfo.setPatch_size(info.getPatch_size());
			handleDataState();					
		}
	}

	@Override
	public void onRequest(String method, int code, String json) {
		// Cleared for every reply code, including failures.
		Constants.NET_REQ_DOWNLOADING=false;
		try {
			switch (code) {
			// Only code 0 is handled. Other codes leave the current state unchanged; a reply that
			// fails to parse says so.
			case 0:
				if(method== "App-getApp"){
					// The app sits under the reply's "data" object; a missing object or a parse
					// error falls to the catch below and shows the load-failure toast.
					mInfo=ApkInfo.getApkFromJson(new JSONObject(json).optJSONObject("data"));
					mInfo=ApkUtils.getInstance(this).Compare(mInfo);
					mInfo.setTag(this.mTag);
					mUrl=mInfo.getReview_url();
					mTitle=mInfo.getReview_title();
					picUrl=mInfo.getCover_url();
					mContent=mInfo.getContent();
					mWebView.loadUrl(mInfo.getReview_url());
					if(mInfo!=null){
						mCollectState=mDao.isCollect(mInfo.getAppid());
					}
					// The view may not exist yet if the reply comes before initMainView.
					if(mCollectButton!=null){
						if(mCollectState){
							mCollectButton.setBackgroundResource(R.drawable.collect_bg_p);
						}else{
							mCollectButton.setBackgroundResource(R.drawable.collect_bg_n);
						}
					}
					handleDataState();
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtil.show("数据加载失败");
		}
	}
	
	 /**
	  * Methods here are called by the WebView on a background thread, so mInfo is read once into a
	  * local before the null check and use.
	  */
	 final class JavaScriptInterface {
		@JavascriptInterface
		public void toAppDetailsView(){
			ApkInfo info=mInfo;
			if(info==null){
				return;
			}
			Intent intent=new Intent(EvaluationActivity.this, ApkDetailsActivity.class);
			intent.putExtra("apkpkg",info.getApp_pname());
			intent.putExtra("apkid", info.getAppid());
			startActivity(intent);
		}
	}

	/**
	 * Any value other than "wxpy", including "sina", takes the Wechat branch. Without a network
	 * connection only a toast is shown.
	 */
	protected void share(String share_who) {
		LogManager.d("share:"+mTitle);
		if(NetUtils.isAvailable()){
			String contentStr="小伙伴们，我在星帆手游助手发现了一款不错的原创游戏评测“"+mTitle+"”，速来围观！ ";
			try{
				if(share_who.equals("wxpy")){
					Platform plat = ShareSDK.getPlatform(this, WechatMoments.NAME);
			        // isValid false leads to a toast saying WeChat is missing or too old.
			        if(plat.isValid()){
			        	if(!isShareWX){
			        		WechatMoments.ShareParams wsp = new WechatMoments.ShareParams();
					        wsp.shareType = 4;
					        wsp.text=contentStr;
					        wsp.title="好东西就是要分享，我在星帆手游助手发现了一款不错的原创应用评测“"+mTitle+"”，快来试试！";
					        wsp.url="http://m.market.example/";
					        plat.setPlatformActionListener(this);
					        plat.share(wsp);
					        // Set after share is called; onCancel, onComplete or onError clears it
					        // through setShareFlag.
					        isShareWX=true;
			        	}
		        	}else{
		        		ToastUtil.show("您还没有安装微信或者微信版本太低");
		        	}
				}else{
					Platform plat = ShareSDK.getPlatform(this, Wechat.NAME);
			        if(plat.isValid()){
			        	if(!isSharePY){
			        		Wechat.ShareParams wsp = new Wechat.ShareParams();
				        	wsp.shareType = 4;
				        	wsp.text=contentStr;
				        	wsp.title="星帆手游助手";
				        	wsp.url="http://m.market.example/";
					        plat.setPlatformActionListener(this);
					        plat.share(wsp);
					        isSharePY=true;
			        	}
		        	}else{
		        		ToastUtil.show("您还没有安装微信或者微信版本太低");
		        	}
				}
			}catch (Exception ex) {
				ToastUtil.show("权限被拒，无法分享");
			}
		}else{
			ToastUtil.show("网络连接失败");
		}
	}

	@Override
	public void onCancel(Platform platform, int activity) {
		ToastUtil.show("您取消了分享~");
		// Clears the flag for the platform that answered, then closes the popup.
		setShareFlag(platform);
		if(sharepop!=null){
			sharepop.dismiss();
		}
	}

	@Override
	public void onComplete(Platform platform, int activity,
			HashMap<String, Object> arg2) {
		ToastUtil.show("分享成功了~");
		setShareFlag(platform);
		if(sharepop!=null){
			sharepop.dismiss();
		}
	}

	@Override
	public void onError(Platform platform, int activity, Throwable throwable) {
		throwable.printStackTrace();
		// Unlike cancel and complete, errors leave the popup open.
		setShareFlag(platform);
		ToastUtil.show("分享失败了~");
	}

	private void setShareFlag(Platform platform) {
		// Maps the platform back to its flag by name; other platforms change nothing.
		String name =platform.getName();
		if(name.equals(WechatMoments.NAME)){
			isShareWX=false;
		}else if(name.equals(Wechat.NAME)){
			isSharePY=false;
		}
		
	}
	
	@Override
	public void onBackPressed() {
		// Back closes the popup first, then walks the WebView history, and finishes only when
		// neither applies.
		if(sharepop!=null&&sharepop.isShowing()){
			sharepop.dismiss();
		}else{
			if (mWebView != null && mWebView.canGoBack()) {
				mWebView.goBack();
			} else {
				ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				// Asks for at most one task, the current one.
				List<ActivityManager.RunningTaskInfo> tasksInfo = mActivityManager.getRunningTasks(1);

				if (tasksInfo != null) {
					ActivityManager.RunningTaskInfo i = tasksInfo.get(0);
					// Last activity in the task: return to the main screen instead of leaving the app
					if (i.numActivities == 1) {
						Intent intent = new Intent();
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.setClass(this, BfMarketMainActivity.class);
						this.startActivity(intent);
						
					}
				}

				// Finishes whether or not the main screen was started.
				finish();
			}
		
		}
		
	}
	/**
	 * Created in onCreate before any collect lookup.
	 */
	EvaluationDao mDao;
	/**
	 * mCollectState mirrors whether this app's review is stored in the DAO.
	 */
	private boolean mCollectState,hasLoad;
}
