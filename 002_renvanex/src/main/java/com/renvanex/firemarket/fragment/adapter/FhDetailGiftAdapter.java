/*
 * Shows a list of gifts as rows with the gift name, intro, app icon and a button whose label,
 * enabled state and background follow the gift's status. Tapping a status 0 button starts a
 * "Gift-getCode" request through NetWorkAsyn with the gift's appid and gid while a spinner dialog
 * is up, and tapping a status 1 button opens FhGiftUseDialog. The reply comes back to onRequest,
 * which closes the spinner. It then either marks the gift status 1 and shows
 * FhGiftSuccessfullDialog, or toasts the server's message and marks status 2 on code 2000. The
 * list is held by reference, so these status changes are made on the caller's own gift objects.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.model.FhGiftVO;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.FhAsyncImageLoader;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.view.FhGiftSuccessfullDialog;
import com.renvanex.firemarket.view.FhGiftUseDialog;
import com.renvanex.market.R;

import java.util.List;

import org.json.JSONObject;

public class FhDetailGiftAdapter extends BaseAdapter implements OnRequestResult{
	private Activity mContext;
	private List<FhGiftVO> mList;
	private LayoutInflater mLayoutInflater;
	private FhAsyncImageLoader mAsyncImageLoader;
	private NetWorkAsyn mNetAsyn;
	/**
	 * Gift of the claim whose reply is being handled. Each request sets it before onRequest runs,
	 * so every reply is applied to the gift it was requested for.
	 */
	private FhGiftVO mGetFhGiftVO;
	private ProgressDialog mProgressDialog;
	private FhGiftUseDialog mDialog;
	private boolean isMyGift;
	private FhDetailGiftAdapter mFhEmailInfoAdapter;
	private FhGiftSuccessfullDialog  mFhGiftSuccessfullDialog;
	
	/**
	 * The spinner dialog is built once here and reused for every claim. Touching outside it does
	 * not close it, so it stays up until onRequest dismisses it.
	 */
	public FhDetailGiftAdapter(Activity context,List<FhGiftVO> list) {
		mContext = context;
		mList = list;
		mLayoutInflater = LayoutInflater.from(mContext);
		mAsyncImageLoader = FhAsyncImageLoader.getInstance();
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage("正在领取...");
		mProgressDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public int getCount() {
		// A null list is shown as an empty list rather than failing.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(mList == null){
			return null;
		}
		
		HoldView mHoldView;
		// Only fresh rows inflate the layout and look up their views. The holder is kept in the
		// view's tag, so a recycled row skips the findViewById calls and reads the holder back
		// below.
		if (convertView == null) {
			mHoldView = new HoldView();
			convertView = mLayoutInflater.inflate(R.layout.fh_gift_detail_item_view, null);
			mHoldView.nameTextView = (TextView)convertView.findViewById(R.id.fh_recommand_gift_app_name);
			mHoldView.contentTextView = (TextView)convertView.findViewById(R.id.fh_recommand_gift_content_text);
			mHoldView.iconImageView= (ImageView)convertView.findViewById(R.id.fh_recommand_gift_app_imageview);
			mHoldView.mGetButton= (Button)convertView.findViewById(R.id.fh_recommand_gift_get_button);
			convertView.setTag(mHoldView);
		}
		
		mHoldView = (HoldView)convertView.getTag();
		final FhGiftVO fhGiftVO = mList.get(position);
		if(fhGiftVO == null){
			return null;
		}	
		
		mHoldView.nameTextView.setText(fhGiftVO.getGift_name());
		mHoldView.contentTextView.setText(fhGiftVO.getGift_intro());
		// Status 0 gives an enabled claim button, 1 an enabled use button, and 2 a disabled button
		// with the none background. Any other value leaves the button as the recycled row last had
		// it.
		if(fhGiftVO.getStatus() == 0){
			mHoldView.mGetButton.setText("领取");
			mHoldView.mGetButton. setEnabled(true);
			mHoldView.mGetButton. setBackgroundResource(R.drawable.fh_gift_btn_detail_get_bg);
		}else if(fhGiftVO.getStatus() == 1){
			mHoldView.mGetButton.setText("使用");
			mHoldView.mGetButton. setEnabled(true);
			mHoldView.mGetButton. setBackgroundResource(R.drawable.fh_gift_btn_detail_get_bg);
		}else if(fhGiftVO.getStatus() == 2){
			mHoldView.mGetButton.setText("已领完");
			mHoldView.mGetButton.setEnabled(false);
			mHoldView.mGetButton. setBackgroundResource(R.drawable.fh_gift_btn_detail_none_bg);
		}
		
		final ApkInfo app = fhGiftVO.getApkInfo();
		if(app != null){	
			String iconUrl = app.getIcon_url();	
			// If the URL is null or empty, the default icon is shown.
			if(iconUrl != null && iconUrl.length() > 0){
				// A non-null drawable returned at once is set straight away. On null the default
				// icon is shown, and the callback replaces it when it delivers a non-null image.
				Drawable drawable = mAsyncImageLoader.loadDrawable(iconUrl, mHoldView.iconImageView, new FhAsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable, ImageView imageView, String imageUrl) {
						if(imageDrawable != null){
							imageView.setImageDrawable(imageDrawable);
						}
					}
				});	
				if(drawable != null){
					mHoldView.iconImageView.setImageDrawable(drawable);
				}else{
					mHoldView.iconImageView.setImageResource(R.drawable.fh_gift_app_default_icon);
				}
			}else{
				mHoldView.iconImageView.setImageResource(R.drawable.fh_gift_app_default_icon);
			}
		}else{
			mHoldView.iconImageView.setImageResource(R.drawable.fh_gift_app_default_icon);		
		}
		
		// The listener is set again on each bind because the row may be recycled for another gift.
		// It captures this position's gift and reads its status at tap time, so a gift that became
		// status 1 after binding opens the use dialog.
		mHoldView.mGetButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
							
				if(fhGiftVO.getStatus() == 0){
					getGift(fhGiftVO);
				}else if(fhGiftVO.getStatus() == 1 ){
					showDialog(fhGiftVO);
				}			
			}
		});
		
		return convertView;
	}

	public class HoldView{
		TextView nameTextView;
		TextView contentTextView;
		ImageView iconImageView;
		Button mGetButton;
	}
	
	/**
	 * Without a network connection only a toast is shown and nothing is sent. Otherwise the gift
	 * is stored and the spinner shown before the request starts, so onRequest has a dialog to
	 * dismiss.
	 */
	protected void getGift(final FhGiftVO fhGiftVO) {
		if(Utils.isNetWorkAvaiable(mContext)){
			mGetFhGiftVO = fhGiftVO;
			mNetAsyn = new NetWorkAsyn(mContext);
			mNetAsyn.setMethod("Gift-getCode");
			mNetAsyn.setmResult(new OnRequestResult() {
				@Override
				public void onRequest(String method, int code, String json) {
					mGetFhGiftVO = fhGiftVO;
					FhDetailGiftAdapter.this.onRequest(method, code, json);
				}
			});
			
			if(mProgressDialog != null &&!mProgressDialog.isShowing()){
				mProgressDialog.show();
			}
			
			// Utils.isChangeMethod decides between the task's default execute and running it on
			// the shared executor from ExecutorServiceUtil. Both pass appid first, then gid.
			if (Utils.isChangeMethod()) {
				mNetAsyn.execute(fhGiftVO.getAppid(),fhGiftVO.getGid());
			}else {
				mNetAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(),fhGiftVO.getAppid(),fhGiftVO.getGid());
			}
		}else{
			Toast.makeText(mContext, mContext.getString(R.string.fh_net_work_connect_fail_text), Toast.LENGTH_SHORT).show();
		}
	}
	

	/**
	 * 更新adapter
	 */
	public void update() {	
		notifyDataSetChanged();
	}

	public void setList(List<FhGiftVO> mData) {
		mList = mData;				
	}

	/**
	 * When a second adapter has been linked through setFhEmailInfoAdapter, only that one is
	 * refreshed; otherwise this adapter refreshes itself.
	 */
	public void updateView() {
		if (mFhEmailInfoAdapter != null) {
			mFhEmailInfoAdapter.notifyDataSetChanged();
		}else {
			notifyDataSetChanged();
		} 
		
	}

	/**
	 * Sets the state flag of each gift to false, and a null or empty list returns at once. No
	 * refresh is triggered here, so callers call update to redraw.
	 */
	public void changeSetting() {	
		if (mList == null || mList.size() <= 0) {
			return;
		}
		int size = mList.size();
		for (int i = 0; i < size; i++) {
			mList.get(i).setState(false);
		}
		
	}

	@Override
	public void onRequest(String method, int code, String json) {
		LogManager.e("method:" + method + ",code:" + code + ",json:" + json);
		if (method.equals("Gift-getCode")) {
			if(mProgressDialog != null){
				mProgressDialog.dismiss();
			}
			// Code 0 is success: the gift becomes status 1, and update redraws the row with the
			// use button before the success dialog opens.
			if (code == 0) {
				mGetFhGiftVO.setStatus(1);
				update();											
				showSuccessfullDialog(mGetFhGiftVO);					
				
			} else {
				String msg = null;
				try {
						JSONObject jObject = new JSONObject(json);
						// optString gives an empty string when "data" is missing; the fallback
						// text below covers that and a reply that is not valid JSON.
						msg = jObject.optString("data");
				} catch (Exception e) {
						e.printStackTrace();
				}
				
				if(msg == null || msg.length() == 0){
					msg = "领取失败,请稍后再试";
				}
				
				// Code 2000 also sets status 2, so the row redraws with the disabled button, and
				// the message is still toasted. For example, a reply with code 2000 and data "x"
				// disables the row and toasts "x".
				if(code == 2000){
					mGetFhGiftVO.setStatus(2);
					update();										
				}
				
				Toast.makeText(mContext,msg, Toast.LENGTH_SHORT).show();  				
			}
		}
	}
	
	public void setMyGiftState(boolean isok) {
		this.isMyGift = isok;
		
	}

	public void setFhEmailInfoAdapter(FhDetailGiftAdapter mFhEmailInfoAdapter) {
		this.mFhEmailInfoAdapter = mFhEmailInfoAdapter;
	}

	public void showDialog(FhGiftVO fhGiftVO){

		mDialog = new FhGiftUseDialog(mContext,R.style.dialog,fhGiftVO);
		mDialog.show();
	}
	
	public void showSuccessfullDialog(FhGiftVO fhGiftVO){	
		mFhGiftSuccessfullDialog = new FhGiftSuccessfullDialog(mContext,R.style.giftdialog,fhGiftVO);
		mFhGiftSuccessfullDialog.show();
	}
}
