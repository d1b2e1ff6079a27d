/*
 * Shows one gift package taken from the launching intent, lets the user claim a code for it, and
 * offers a download/install button for the game it belongs to. onCreate reads the "gift" extra and
 * an optional "appinfo" extra. initView wires the views and registers the activity as a download
 * observer, which onDestroy undoes, and paddingData then fills the views from the gift. Claiming
 * runs through getGift, which sends a "Gift-getCode" request; the reply arrives in onRequest,
 * which updates the gift's status, and freshState redraws the claim button from that status.
 * Download callbacks update the shared mApkInfo and redraw the progress button through
 * handleDataState.
 */
package com.renvanex.firemarket.acitvity.userinfo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvanex.firemarket.MarketApplication;
import com.renvanex.firemarket.apkcontroll.ActionListener;
import com.renvanex.firemarket.apkcontroll.DownloadObserver;
import com.renvanex.firemarket.comm.ApkUtils;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.download.button.ProgressButton;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.model.FhGiftVO;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.view.FhGameGiftDetailView;
import com.renvanex.firemarket.view.FhGiftSuccessfullDialog;
import com.renvanex.firemarket.view.FhGiftUseDialog;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

public class FhGiftDetailActivity extends FhBaseActivity implements DownloadObserver {
	private ImageView mIconImageView;
	private TextView mNameTextView,mContentTextView,mDateTextView,mUseTextView,mCountTextView;
	private ImageLoader mImageLoader;
	/**
	 * Gift being shown; its status (0, 1 or 2) decides the claim button's look and action, and
	 * onRequest changes it after a claim.
	 */
	private FhGiftVO mFhGiftVO;
	private NetWorkAsyn mNetAsyn;
	private ProgressDialog mProgressDialog;
	private Button mGetButton;
	private FhGiftUseDialog mDialog;
	private MarketApplication mMarketApplication;
	private FhGiftSuccessfullDialog mFhGiftSuccessfullDialog;
	private ProgressButton mDownloadButton;
	/**
	 * App tied to the gift, taken from the intent or else from the gift; null hides the whole
	 * download section, and download callbacks keep it up to date.
	 */
	private ApkInfo mApkInfo;
	private ActionListener itemActionListener;
	private FhGameGiftDetailView mListView;
	private View mListViewLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fh_userinfo_gift_detail_layout);
		mFhGiftVO = (FhGiftVO)getIntent().getSerializableExtra("gift");
		// This extra may be absent; paddingData then falls back to the gift's own ApkInfo.
		mApkInfo = (ApkInfo)getIntent().getSerializableExtra("appinfo");
		mImageLoader = ImageLoader.getInstance();
		mMarketApplication = (MarketApplication)getApplication();
		initTopView();
		// initView must run before paddingData, because paddingData writes into the views that
		// initView looks up.
		initView();
		paddingData();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	}

	@Override
	protected void onDestroy() {
		DownloadManager.getInstance(getApplicationContext()).unRegisterObserver(this);
		super.onDestroy();
	}

	private void initView(){
		mListView = (FhGameGiftDetailView)findViewById(R.id.fh_gift_list);
		mListView.startLoad(this, mFhGiftVO.getAppid(), new FhGameGiftDetailView.ResultListen() {
			@Override
			public void showListView() {
				mListViewLayout.setVisibility(View.VISIBLE);
				
			}
		}, mFhGiftVO);
		setTopTitle(getString(R.string.fh_gift_detail_str));
		showDownloadView();
		mNameTextView = (TextView)findViewById(R.id.fh_gift_title_button);
		mContentTextView = (TextView)findViewById(R.id.fh_gift_content_textview);
		mIconImageView = (ImageView)findViewById(R.id.fh_gift_icon);
		mDateTextView = (TextView)findViewById(R.id.fh_gift_date_textview);
		mUseTextView = (TextView)findViewById(R.id.fh_gift_use_textview);
		mGetButton = (Button)findViewById(R.id.fh_gift_get_button);
		mCountTextView = (TextView)findViewById(R.id.fh_gift_count);
		mListViewLayout = findViewById(R.id.fh_detail_list_layout);
		mDownloadButton = (ProgressButton)findViewById(R.id.fh_detail_download_btn);
		itemActionListener = new ActionListener(this);
		mDownloadButton.setButtonClickListener(new ProgressButton.ButtonStateListener() {
			@Override
			public void onUpdateClick(ProgressButton actionButton, int clickType) {
				// The icon's position in the window is passed as the download's start coordinates;
				// update clicks and download clicks take this same path.
				int[] start_location = new int[2];
				mIconImageView.getLocationInWindow(start_location);
				itemActionListener.onStartDownload(mApkInfo,
						start_location[0], start_location[1], null);
			}
			
			@Override
			public void onStopClick(ProgressButton actionButton, int clickType) {
				itemActionListener.onPauseDownload(mApkInfo);
				
			}
			
			@Override
			public void onOpenClick(ProgressButton actionButton, int clickType) {
				Constants.openApp(FhGiftDetailActivity.this,
						mApkInfo, itemActionListener);
			}
			
			@Override
			public void onInstallClick(ProgressButton actionButton,
					int clickType) {
				itemActionListener.onStartInstall(mApkInfo);
			}
			
			@Override
			public void onDownloadClick(ProgressButton actionButton,
					int clickType) {
				int[] start_location = new int[2];
				mIconImageView.getLocationInWindow(start_location);
				itemActionListener.onStartDownload(mApkInfo,
						start_location[0], start_location[1], null);
			}
		});
		// The activity itself handles the click, and onClick dispatches on the view id.
		mGetButton.setOnClickListener(this);
		// Registering makes onDownloadStateChanged and onDownloadProgressed fire for this screen;
		// it is paired with unRegisterObserver in onDestroy.
		DownloadManager.getInstance(getApplicationContext()).registerObserver(this);
	}
	
	@Override
	public void freshUserInfo() {
		super.freshUserInfo();
	}

	public void paddingData(){
		mNameTextView.setText(mFhGiftVO.getGift_name());
		mContentTextView.setText(mFhGiftVO.getGift_intro());
		mDateTextView.setText(mFhGiftVO.getEndTime());
		mUseTextView.setText(mFhGiftVO.getGift_usage());
		freshState();
		// A parse failure leaves whatever was already set: total "50" with used "12" shows 38,
		// total "50" with an unparsable used shows 50, and an unparsable total shows 0.
		int totao = 0;
		int used = 0;
		try {
			totao = Integer.parseInt(mFhGiftVO.getCode_total());
			used = Integer.parseInt(mFhGiftVO.getCode_used());
		} catch (Exception e) {
		}
		mCountTextView.setText((totao-used)+"");
		// An ApkInfo from the intent wins and is copied into the gift; otherwise the gift's own
		// one is used.
		if(mApkInfo == null){
			mApkInfo = mFhGiftVO.getApkInfo();
		}else{
			mFhGiftVO.setApkInfo(mApkInfo);
		}
		if(mApkInfo != null){
			mImageLoader.displayImage(mApkInfo.getIcon_url(), mIconImageView);
			// Compare returns an ApkInfo that replaces the current one, and the download button is
			// drawn from that result.
			mApkInfo = ApkUtils.getInstance(this).Compare(mApkInfo);
			handleDataState();
		}else{
			// With no app, the download section is hidden, so handleDataState is never reached
			// with a null mApkInfo.
			findViewById(R.id.fh_detail_download_layout).setVisibility(View.GONE);
		}
	}
	public void showDialog(){
		mDialog = new FhGiftUseDialog(this, R.style.dialog,mFhGiftVO);
		mDialog.show();
	}
	
	public void showSuccessfullDialog(){
		mFhGiftSuccessfullDialog  = new FhGiftSuccessfullDialog(this, R.style.giftdialog,mFhGiftVO);
		mFhGiftSuccessfullDialog.show();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.fh_gift_get_button:
				getGift();
				break;
			case R.id.fh_top_back:
				finish();
				break;
		}
	}
	
	public void getGift(){
		// With no logged-in player, the login screen opens with flag 1 and a toast is shown; the
		// claim itself is not retried from here.
		if(mMarketApplication.getFeiHuoPlayer() == null){
			Intent intent = new Intent(this, FhLoginActivity.class);
			intent.putExtra("flag", 1);
			startActivity(intent);
			Toast.makeText(this,getString(R.string.fh_get_gift_no_login_text), Toast.LENGTH_SHORT).show();
		}else{
			// Status 0 claims a code over the network and status 1 shows the code dialog; any
			// other status does nothing here.
			if(mFhGiftVO.getStatus() == 0){
				getGift(mFhGiftVO);
			}else if(mFhGiftVO.getStatus() == 1){
				showDialog();
			}
		}
	}
	
	/**
	 * Maps the gift status to the button's label, enabled state and background; a status outside 0
	 * to 2 leaves the button as it was.
	 */
	public void freshState(){
		if(mFhGiftVO.getStatus() == 0){
			mGetButton.setText("领取");
			mGetButton.setEnabled(true);
			mGetButton.setBackgroundResource(R.drawable.fh_gift_btn_get_bg);
		}else if(mFhGiftVO.getStatus() == 1){
			mGetButton.setText("使用");
			mGetButton.setEnabled(true);
			mGetButton.setBackgroundResource(R.drawable.fh_gift_btn_use_bg);
		}else if(mFhGiftVO.getStatus() == 2){
			mGetButton.setText("已领完");
			mGetButton.setEnabled(false);
			mGetButton.setBackgroundResource(R.drawable.fh_gift_btn_none_bg);
		}
	}
	
	protected void getGift(FhGiftVO fhGiftVO){
		if(Utils.isNetWorkAvaiable(getApplicationContext())){
			mNetAsyn = new NetWorkAsyn(getApplicationContext());
			mNetAsyn.setMethod("Gift-getCode");
			mNetAsyn.setmResult(this);
			// The button stays disabled while the request runs; freshState in onRequest enables it
			// again for status 0 or 1 and leaves it disabled for status 2.
			mGetButton.setEnabled(false);
			if(mProgressDialog != null && !mProgressDialog.isShowing()){
				mProgressDialog.show();
			}
			// Utils.isChangeMethod chooses between the task's default execute and the shared
			// executor; both paths pass the app id first and the gift id second.
			if (Utils.isChangeMethod()) {
				mNetAsyn.execute(new String[] { fhGiftVO.getAppid(),fhGiftVO.getGid()});
			}else{				
				mNetAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(),new String[] {  fhGiftVO.getAppid(),fhGiftVO.getGid()});
			}
		}else{
			Toast.makeText(getApplicationContext(), getString(R.string.fh_net_work_connect_fail_text), Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onRequest(String method, int code, String json) {
		LogManager.e("method:"+method+",code:"+code+",json:"+json);
		// Only replies to the gift-code request are handled; other methods are ignored.
		if(method.equals("Gift-getCode")){
			if(mProgressDialog != null){
				mProgressDialog.dismiss();
			}
			// Code 0 counts as success: the code is stored if the "data" object carries one, and
			// the status becomes 1 even when parsing fails, so the button switches to its use
			// state.
			if(code == 0){
				try {
					JSONObject jsonObject = new JSONObject(json).getJSONObject("data");
					if(!jsonObject.isNull("code")){
						mFhGiftVO.setCode(jsonObject.getString("code"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				mFhGiftVO.setStatus(1);
				showSuccessfullDialog();
			}else{
				// On failure, the message comes from the "data" field and falls back to fixed text
				// when that field is missing, empty or unparsable.
				String desc = null;
				try {
					desc = new JSONObject(json).optString("data");
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(desc == null || desc.length() == 0){
					desc = "领取失败,请稍后再试";
				}
				// Code 2000 marks the gift as exhausted (status 2), so freshState then disables
				// the button.
				if(code == 2000){
					mFhGiftVO.setStatus(2);
				}
				Toast.makeText(getApplicationContext(), desc, Toast.LENGTH_SHORT).show();
			}
			// Runs for both outcomes, so the button disabled in getGift is redrawn from the new
			// status.
			freshState();
		}
	}

	// A patch download shows progress against the patch size instead of the full app size
	public void handleDataState() {
		// For example, with patch_size 3000 and app_size 20000, a downSize of 1500 is drawn as
		// half of 3000.
		if (mApkInfo.getPatch_size() > 0) {
			mDownloadButton.reSet(mApkInfo.getStatus(),
					mApkInfo.getDownSize(), mApkInfo.getPatch_size());
		} else {
			mDownloadButton.reSet(mApkInfo.getStatus(),
					mApkInfo.getDownSize(), mApkInfo.getApp_size());
		}
	}
	
	@Override
	public void onDownloadStateChanged(String apkName, int state) {
		// Matches by package name, so events for other apps are ignored, as are all events when no
		// app is attached.
		if (mApkInfo != null && apkName.equals(mApkInfo.getApp_pname())) {
			mApkInfo.setStatus(state);
			handleDataState();
		}
	}

	@Override
	public void onDownloadProgressed(ApkInfo info) {
		if (mApkInfo != null && info != null
				&& info.getApp_pname().equals(mApkInfo.getApp_pname())) {
			// Copies the downloaded size, full size, status and patch size, so handleDataState's
			// choice between patch size and full size reflects the latest values.
			mApkInfo.setDownSize(info.getDownSize());
			mApkInfo.setApp_size(info.getApp_size());
			mApkInfo.setStatus(info.getStatus());
			mApkInfo.setPatch_size(info.getPatch_size());
			handleDataState();
		}
	}
}
