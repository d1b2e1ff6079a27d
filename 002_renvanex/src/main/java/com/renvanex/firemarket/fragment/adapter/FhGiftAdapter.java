/*
 * Lists gifts as rows with a name, intro, end-time line, app icon and a claim or use button, and
 * handles claiming them. In my-gift mode, set by setMyGiftState, every row is forced to status 1
 * and a tap opens FhGiftUseDialog directly. Otherwise a tap first checks MarketApplication for a
 * logged-in player and sends the user to FhLoginActivity when there is none. With a player, a
 * status 0 gift is claimed through a "Gift-getCode" NetWorkAsyn request and a status 1 gift opens
 * the use dialog. The reply reaches onRequest, which either stores the returned code on the gift,
 * marks it status 1 and shows FhGiftSuccessfullDialog, or toasts the server's message.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvanex.firemarket.MarketApplication;
import com.renvanex.firemarket.acitvity.userinfo.FhLoginActivity;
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

/**
 * 礼包适配器
 */
public class FhGiftAdapter extends BaseAdapter implements OnRequestResult{
	private Activity mContext;
	private List<FhGiftVO> mList;
	private LayoutInflater mLayoutInflater;
	private FhAsyncImageLoader mAsyncImageLoader;
	private NetWorkAsyn mNetAsyn;
	/**
	 * Gift of the claim whose reply is being handled. Each request's callback sets it to that
	 * request's gift before onRequest runs.
	 */
	private FhGiftVO mGetFhGiftVO;
	private ProgressDialog mProgressDialog;
	private FhGiftUseDialog mDialog;
	private boolean isMyGift;
	private FhGiftAdapter mFhEmailInfoAdapter;
	private FhGiftSuccessfullDialog  mFhGiftSuccessfullDialog;
	private MarketApplication mMarketApplication;
	
	/**
	 * The spinner dialog is built once and reused for every claim. It cannot be closed by touching
	 * outside, so it stays until onRequest dismisses it.
	 */
	public FhGiftAdapter(Activity context,List<FhGiftVO> list) {
		mContext = context;
		mList = list;
		mLayoutInflater = LayoutInflater.from(mContext);
		// The application object is kept so that a tap can check for a logged-in player through
		// getFeiHuoPlayer.
		mMarketApplication = (MarketApplication)mContext.getApplication();
		mAsyncImageLoader = FhAsyncImageLoader.getInstance();
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setMessage("正在领取...");
		mProgressDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public int getCount() {
		// A null list is shown as zero rows.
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
		// Fresh rows inflate the layout and cache their views in a holder stored in the tag, and
		// recycled rows read that holder back just below.
		if (convertView == null) {
			mHoldView = new HoldView();
			convertView = mLayoutInflater.inflate(R.layout.fh_gift_info_item_layout, null);
			mHoldView.nameTextView = (TextView)convertView.findViewById(R.id.fh_gift_title_button);
			mHoldView.contentTextView = (TextView)convertView.findViewById(R.id.fh_gift_content_textview);
			mHoldView.iconImageView= (ImageView)convertView.findViewById(R.id.fh_gift_icon);
			mHoldView.timeTextView= (TextView)convertView.findViewById(R.id.fh_gift_date_textview);
			mHoldView.mGetButton= (Button)convertView.findViewById(R.id.fh_gift_get_button);
			convertView.setTag(mHoldView);
		}
		
		mHoldView = (HoldView)convertView.getTag();
		final FhGiftVO fhGiftVO = mList.get(position);
		if(fhGiftVO == null){
			return null;
		}	
		mHoldView.nameTextView.setText(fhGiftVO.getGift_name());
		mHoldView.contentTextView.setText(fhGiftVO.getGift_intro());
		
		// The end time is appended to a fixed label and passed through Html.fromHtml, so any
		// markup in it is rendered rather than shown as text.
		mHoldView.timeTextView.setText(Html.fromHtml("有效期至: "+fhGiftVO.getEndTime()));
		
		// In my-gift mode the model itself is set to status 1, not just the button, so the gift
		// object the caller holds changes as well.
		if(isMyGift){
			fhGiftVO.setStatus(1);
			mHoldView.mGetButton.setText("使用");
			mHoldView.mGetButton.setEnabled(true);
			mHoldView.mGetButton. setBackgroundResource(R.drawable.fh_gift_btn_use_bg);
		}else {
			// Status 0 enables a claim button, 1 enables a use button, and 2 disables the button
			// with the none background. Other values leave the button as the recycled row had it.
			if(fhGiftVO.getStatus() == 0){
				mHoldView.mGetButton.setText("领取");
				mHoldView.mGetButton. setEnabled(true);
				mHoldView.mGetButton. setBackgroundResource(R.drawable.fh_gift_btn_get_bg);
			}else if(fhGiftVO.getStatus() == 1){
				mHoldView.mGetButton.setText("使用");
				mHoldView.mGetButton. setEnabled(true);
				mHoldView.mGetButton. setBackgroundResource(R.drawable.fh_gift_btn_use_bg);
			}else if(fhGiftVO.getStatus() == 2){
				mHoldView.mGetButton.setText("已领完");
				mHoldView.mGetButton.setEnabled(false);
				mHoldView.mGetButton. setBackgroundResource(R.drawable.fh_gift_btn_none_bg);
			}
		}
		final ApkInfo app = fhGiftVO.getApkInfo();
		if(app != null){	
			String iconUrl = app.getIcon_url();	
			// If the URL is null or empty, the icon is reset to the default image.
			if(iconUrl != null && iconUrl.length() > 0){
				// A drawable returned at once is set directly. On null the default icon is shown
				// until the callback supplies a non-null image for the same view.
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
		
		// The listener is rebound on each bind because rows are recycled, and it reads the
		// captured gift's status at tap time rather than at bind time.
		mHoldView.mGetButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				
				// My-gift taps skip the login check and open the use dialog.
				if (isMyGift) {
					showDialog(fhGiftVO);	
				}else {	
					// With no application object the tap does nothing.
					if(mMarketApplication != null){
						// With no logged-in player, the login screen opens with extra flag 1 and a
						// toast is shown. No request is sent and the gift keeps its status.
						if(mMarketApplication.getFeiHuoPlayer() == null){
							Intent mIntent = new Intent(mContext,FhLoginActivity.class);
							mIntent.putExtra("flag", 1);
							mContext.startActivity(mIntent);
							Toast.makeText(mContext, mContext.getString(R.string.fh_get_gift_no_login_text), Toast.LENGTH_SHORT).show();
						}else{
							if(fhGiftVO.getStatus() == 0){
								getGift(fhGiftVO);
							}else if(fhGiftVO.getStatus() == 1 ){
								showDialog(fhGiftVO);
							}
						}
					}
				}
			}
		});
		return convertView;
	}

	public class HoldView{
		TextView nameTextView;
		TextView contentTextView;
		TextView timeTextView;
		ImageView iconImageView;
		Button mGetButton;
	}
	
	protected void getGift(FhGiftVO fhGiftVO) {
		// Without a network connection only a toast appears and nothing is sent.
		if(Utils.isNetWorkAvaiable(mContext)){
			mGetFhGiftVO = fhGiftVO;
			mNetAsyn = new NetWorkAsyn(mContext);
			mNetAsyn.setMethod("Gift-getCode");
			// This final copy lets the callback put this request's gift back into mGetFhGiftVO
			// before onRequest reads it.
			final FhGiftVO requestGift = fhGiftVO;
			mNetAsyn.setmResult(new OnRequestResult() {
				@Override
				public void onRequest(String method, int code, String json) {
					mGetFhGiftVO = requestGift;
					FhGiftAdapter.this.onRequest(method, code, json);
				}
			});
			
			if(mProgressDialog != null &&!mProgressDialog.isShowing()){
				mProgressDialog.show();
			}
			
			// Utils.isChangeMethod picks the task's default execute or the shared executor from
			// ExecutorServiceUtil. Both pass appid, then gid.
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

	public void updateView() {
		// A linked adapter from setFhEmailInfoAdapter is refreshed instead of this one when
		// present.
		if (mFhEmailInfoAdapter != null) {
			mFhEmailInfoAdapter.notifyDataSetChanged();
		}else {
			notifyDataSetChanged();
		} 
		
	}

	public void changeSetting() {	
		// Each gift's state flag is cleared with no redraw, and a null or empty list returns at
		// once.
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
		// Replies for other method names are ignored. The spinner is dismissed on success and
		// failure alike.
		if (method.equals("Gift-getCode")) {
			if(mProgressDialog != null){
				mProgressDialog.dismiss();
			}
			if (code == 0) {
				
				try {
					// On success the claimed code is read from data.code and stored on the gift,
					// so {"data":{"code":"A1"}} stores "A1". A JSON null code is skipped, and a
					// missing data object or non-JSON reply is caught. In every case the gift
					// still becomes status 1 and the success dialog opens.
					JSONObject jObject = new JSONObject(json).getJSONObject("data");
					if(!jObject.isNull("code"))
						mGetFhGiftVO.setCode(jObject.getString("code"));	
				} catch (Exception e) {
					e.printStackTrace();
				}	
				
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
				
				// Code 2000 also sets status 2, so the row redraws with the disabled button while
				// the message is still toasted.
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

	public void setFhEmailInfoAdapter(FhGiftAdapter mFhEmailInfoAdapter) {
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
