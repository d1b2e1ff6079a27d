/*
 * Shows one app's first gift as a card with the app icon, a background picture, the gift name and
 * intro, and a button whose label follows the gift's status. Callers set the app with
 * setGiftApkInfo, then call freshData, which picks the gift that the click handlers and onRequest
 * work on. Tapping the button needs a logged-in player: status 0 sends a "Gift-getCode" request,
 * and status 1 opens the use dialog. onRequest stores the returned code or the failure state, and
 * freshState redraws the button. Status 0 means claimable, 1 claimed, and 2 none left.
 */
package com.renvanex.firemarket.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvanex.firemarket.MarketApplication;
import com.renvanex.firemarket.acitvity.ApkDetailsActivity;
import com.renvanex.firemarket.acitvity.userinfo.FhGiftDetailActivity;
import com.renvanex.firemarket.acitvity.userinfo.FhLoginActivity;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.model.FhGiftVO;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONObject;

public class GiftModuleView extends LinearLayout implements OnRequestResult{

	private Context mContext;
	private LayoutInflater mInflater;
	private View mView;
	
	/**
	 * APP图标
	 */
	private ImageView mIconImageView;
	/**
	 * 礼包背景
	 */
	private ImageView mBackgroundImageView;
	/**
	 * 礼包标记
	 */
	private ImageView mMarkImageView;
	/**
	 * 礼包名称
	 */
	private TextView mNameTextView;
	/**
	 * 礼包内容
	 */
	private TextView mContentTextView;
	/**
	 * 领取
	 */
	private Button mGetButton;
	
	private ImageLoader mImageLoader;
	
	/**
	 * 礼包领取Dialog
	 */
	private ProgressDialog mProgressDialog;
	
	private NetWorkAsyn mNetAsyn;
	
	private List<FhGiftVO> mGiftList;
	
	private FhGiftVO mFhGiftVO;
	
	private ApkInfo mApkInfo;
	
	private FhGiftUseDialog mDialog;
	
	private FhGiftSuccessfullDialog mFhGiftSuccessfullDialog;
	
	private MarketApplication mMarketApplication;
	
	DisplayImageOptions options;
	
	DisplayImageOptions iconOptions;
	
	public GiftModuleView(Context context, MarketApplication marketApplication, ImageLoader imageLoader ) {
		super(context);
		mContext = context;
		mImageLoader = imageLoader;
		// Used for the background picture, falling back to fh_gift_default_bg.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.fh_gift_default_bg)   //设置图片URI为空的默认图
		.showImageOnFail(R.drawable.fh_gift_default_bg)        //设置加载失败的图片
		.cacheInMemory(true)                                         //下载后的图片是否需要缓存到内存
		.cacheOnDisk(true)                                           //是否需要把图片缓存到SD卡
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)                         //图片解码配置
		.considerExifParams(true)
		.build();
		// Used for the app icon, falling back to logo_bg.
		iconOptions = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.logo_bg)   //设置图片URI为空的默认图
		.showImageOnFail(R.drawable.logo_bg)        //设置加载失败的图片
		.cacheInMemory(true)                                         //下载后的图片是否需要缓存到内存
		.cacheOnDisk(true)                                           //是否需要把图片缓存到SD卡
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)                         //图片解码配置
		.considerExifParams(true)
		.build();
		// Spinner shown while a claim request runs. onRequest dismisses it, and touching outside
		// does not close it.
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage("正在领取...");
		mProgressDialog.setCanceledOnTouchOutside(false);
		mMarketApplication = marketApplication;
		iniView();
	}
	/**
	 * 初始化
	 */
	public void iniView(){
		mInflater = LayoutInflater.from(mContext);
		// Inflated with this view as root, so the layout's children attach directly here.
		mView = mInflater.inflate(R.layout.fh_recommand_gift_view, this);
		mIconImageView = (ImageView)mView.findViewById(R.id.fh_recommand_gift_app_imageview);
		mBackgroundImageView = (ImageView)mView.findViewById(R.id.fh_recommand_gift_image_layout);
		mMarkImageView = (ImageView)mView.findViewById(R.id.fh_recommand_gift_mark_imageview);
		mNameTextView = (TextView)mView.findViewById(R.id.fh_recommand_gift_app_name);
		mContentTextView = (TextView)mView.findViewById(R.id.fh_recommand_gift_content_text);
		mGetButton = (Button)mView.findViewById(R.id.fh_recommand_gift_get_button);
		mGetButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mMarketApplication != null){
					// With no logged-in player, the login screen opens with flag 1 and a toast is
					// shown; no request is sent.
					if(mMarketApplication.getFeiHuoPlayer() == null){
						Intent intent = new Intent(mContext, FhLoginActivity.class);
						intent.putExtra("flag", 1);
						mContext.startActivity(intent);
						Toast.makeText(mContext, mContext.getString(R.string.fh_get_gift_no_login_text), 0).show();
					}else{
						// Status 2 falls through with no action, and freshState has already
						// disabled the button for it.
						if(mFhGiftVO.getStatus() == 0){
							getGift(mFhGiftVO);
						}else if(mFhGiftVO.getStatus() == 1){
							showDialog();
						}
					}
				}
				
			}
		});
		mBackgroundImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the app's detail screen with its package name and id, and does nothing
				// until setGiftApkInfo has been called.
				if(mApkInfo != null)
				{
					Intent intent = new Intent(mContext,ApkDetailsActivity.class);
					intent.putExtra("apkpkg",mApkInfo.getApp_pname());
					intent.putExtra("apkid", mApkInfo.getAppid());
					mContext.startActivity(intent);
				}
			}
		});
		// A tap elsewhere on the card opens the gift detail screen. It only acts after freshData
		// has picked a gift.
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, FhGiftDetailActivity.class);
				if(mFhGiftVO != null){
					intent.putExtra("gift", mFhGiftVO);
					intent.putExtra("appinfo", mApkInfo);
					mContext.startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * 设置赋值对象
	 * @param apkInfo
	 */
	public void setGiftApkInfo(ApkInfo apkInfo)
	{
		mApkInfo = apkInfo;
	}
	
	/**
	 * 刷新数据
	 */
	public void freshData(){
		// Requires mApkInfo from setGiftApkInfo. The background picture is loaded only when the
		// app has one.
		mImageLoader.displayImage(mApkInfo.getIcon_url(), mIconImageView, iconOptions);
		if(mApkInfo.getPicture()!=null){
			mImageLoader.displayImage(mApkInfo.getPicture().getUrl(), mBackgroundImageView, options);
		}
		mGiftList = mApkInfo.getGiftList();
		// A null or empty gift list leaves the previous gift, texts and button state unchanged.
		if(mGiftList != null && mGiftList.size() >= 1){
			mFhGiftVO = mGiftList.get(0);
			// Links the gift back to its app so the dialogs and the detail screen can reach it.
			mFhGiftVO.setApkInfo(mApkInfo);
			mNameTextView.setText(mFhGiftVO.getGift_name());
			mContentTextView.setText(mFhGiftVO.getGift_intro());
			freshState();
		}
	}
	
	public void showDialog(){
		mDialog = new FhGiftUseDialog(mContext, R.style.dialog, mFhGiftVO);
		mDialog.show();
	}
	
	public void showSuccessfullDialog(){
		mFhGiftSuccessfullDialog = new FhGiftSuccessfullDialog(mContext, R.style.giftdialog, mFhGiftVO);
		mFhGiftSuccessfullDialog.show();
	}
	
	@Override
	public void onRequest(String method, int netEvent, String result) {
		// Only this method's responses are handled, since getGift is the only request this view
		// sends.
		if(method.equals("Gift-getCode")){
			if(mProgressDialog != null){
				mProgressDialog.dismiss();
			}
			// netEvent 0 is success. The code is read from data.code; even if parsing fails, the
			// gift is still marked claimed and the success dialog opens.
			if(netEvent == 0){
				try {
					JSONObject jsonObject = new JSONObject(result).getJSONObject("data");
					if(!jsonObject.isNull("code")){
						mFhGiftVO.setCode(jsonObject.getString("code"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				mFhGiftVO.setStatus(1);
				showSuccessfullDialog();
			}else{
				// The failure message comes from the "data" field and falls back to a default text
				// when it is missing or empty.
				String errorMsg = null;
				try {
					errorMsg = new JSONObject(result).optString("data");
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(errorMsg == null || errorMsg.length() == 0){
					errorMsg = "领取失败,请稍后再试";
				}
				// Event 2000 marks the gift as none left; other failures keep the status, so the
				// user can try again.
				if(netEvent == 2000){
					mFhGiftVO.setStatus(2);
				}
				Toast.makeText(mContext, errorMsg, 0).show();
			}
			// Redraws the button after either outcome.
			freshState();
		}
	}
	/**
	 * 根据礼包状态，改变按钮
	 */
	public void freshState(){
		// A status other than 0, 1 or 2 leaves the button as it was.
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
	
	//异步获取礼包
	protected void getGift(FhGiftVO fhGiftVO) {
		// Without a network only a toast is shown; no dialog opens and no request is made.
		if(Utils.isNetWorkAvaiable(mContext)){
			mNetAsyn = new NetWorkAsyn(mContext);
			mNetAsyn.setMethod("Gift-getCode");
			mNetAsyn.setmResult(this);
			// Shown only if it is not already visible, so repeated taps do not stack show calls.
			if(mProgressDialog != null && !mProgressDialog.isShowing()){
				mProgressDialog.show();
			}
			// Utils.isChangeMethod picks plain execute or the shared executor from
			// ExecutorServiceUtil; both pass the app id and the gift id.
			if(Utils.isChangeMethod()){
				mNetAsyn.execute(fhGiftVO.getAppid(), fhGiftVO.getGid());
			}else{
				mNetAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(), fhGiftVO.getAppid(), fhGiftVO.getGid());
			}
		}else{
			Toast.makeText(mContext, mContext.getString(R.string.fh_net_work_connect_fail_text), 0).show();
		}
	}
	
}
