/*
 * Binds app rows and hangs a related-apps panel below the row whose download button was last
 * pressed. Button clicks go to the ItemActionListener, and a download click also sends a
 * Home-getRelateApps request whose response, via onRequest, fills and opens that panel.
 * DownloadObserver callbacks copy progress into the list's own ApkInfo objects and refresh the
 * matching visible row. setListView must be called first, since item clicks, row updates and panel
 * changes all go through mListView. mApkInfo marks the row awaiting related apps, mLastApkInfo
 * marks the row with the open panel, and mHiddleShowGuessLike forces panels closed on rebind.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.ApkDetailsActivity;
import com.renvanex.firemarket.acitvity.ClassyActivity;
import com.renvanex.firemarket.apkcontroll.DownloadObserver;
import com.renvanex.firemarket.apkcontroll.ItemActionListener;
import com.renvanex.firemarket.comm.ApkUtils;
import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.comm.JSONUtil;
import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.button.CommClickButton;
import com.renvanex.firemarket.download.button.NewStatusButton;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.view.ChoiceModuleView;
import com.renvanex.firemarket.view.FhProgressBarView;
import com.renvanex.firemarket.view.GuessLikeView;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChoiceModuleAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, DownloadObserver, OnRequestResult{
	private Context mContext;
	private List<ApkInfo> mArray;
	private LayoutInflater mLayoutInflater;
	private ItemActionListener mItemActionlistener;
	private String mTag;
	private String mKey;
	private Handler mHandler;
	private ChoiceModuleView.LoadMoreData mLoadMoreData;
	private ImageLoader imageLoader;
	DisplayImageOptions options;
	
	ListView mListView;
	private List<String> mUrlList;

	public ChoiceModuleAdapter(Context context,
			List<ApkInfo> array, ImageLoader imageLoader,ItemActionListener item,ChoiceModuleView.LoadMoreData loadMoreData) {
		mContext = context;
		mArray = array;
		// Default tag stamped onto items by the download, update and stop handlers until setTagKey
		// replaces it; mKey stays null until then.
		mTag = "推荐";
		mItemActionlistener = item;
		mLoadMoreData = loadMoreData;
		// Bound to the main looper so that runnableUi, posted from updateView's error path, runs
		// notifyDataSetChanged on the UI thread.
		mHandler = new Handler(context.getMainLooper());
		mUrlList = new ArrayList<String>();
		this.imageLoader = imageLoader;
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.logo_bg)
		.showImageForEmptyUri(R.drawable.logo_bg)
		.showImageOnFail(R.drawable.logo_bg)				
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		mLayoutInflater = LayoutInflater.from(context);
	}
	
	/**
	 * Registers this adapter as the item click handler. Until this is called, updateView and
	 * showOrHiddleGuessLike find no list and do nothing.
	 */
	public void setListView(ListView pullListView){
		this.mListView = pullListView;
		mListView.setOnItemClickListener(this);
	}

	public int getCount() {
		return mArray.size();
	}

	public Object getItem(int index) {
		return index;
	}

	public long getItemId(int index) {
		return index;
	}

	public View getView(int index, View view, ViewGroup arg2) {
		ViewHolder mHolder;
		final ApkInfo info = mArray.get(index);
		if (null == view) {
			mHolder = new ViewHolder();
			view = mLayoutInflater.inflate(R.layout.fh_choice_item_view, null);
			mHolder.mGuessLikeView = (GuessLikeView)view.findViewById(R.id.fh_app_guesslikeview);
			mHolder.mDownloadBtn = (CommClickButton) view
					.findViewById(R.id.fh_appinfo_get_button);
			mHolder.mIconImage = (ImageView) view
					.findViewById(R.id.fh_appinfo_app_imageview);
			mHolder.mNameText = (TextView) view
					.findViewById(R.id.fh_appinfo_app_name);
			mHolder.mDescText = (TextView) view
					.findViewById(R.id.fh_appinfo_describe_text);
			mHolder.mCountText = (TextView) view
					.findViewById(R.id.fh_appinfo_downloadcount_text);
			mHolder.mTypeText = (TextView) view
					.findViewById(R.id.fh_appinfo_type_btn);
			mHolder.mSizeText = (TextView) view
					.findViewById(R.id.fh_appinfo_size_text);
			mHolder.mLineView = view.findViewById(R.id.fh_app_baseline_more_view);
			
			
			mHolder.mLayout = (LinearLayout) view.findViewById(R.id.fh_appinfo_downcountandsize_layout);
			mHolder.mFhProgressBarView = (FhProgressBarView)view.findViewById(R.id.apk_download_progressview);
		
			view.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) view.getTag();
		}
		
		// While the flag is set, or for any row other than the one with the open panel, the bound
		// row has its panel collapsed and released. This keeps a recycled view from carrying
		// another row's panel.
		if(mHiddleShowGuessLike || info != mLastApkInfo){
			mHolder.mGuessLikeView.setVisibility(View.GONE);
			mHolder.mLineView.setVisibility(View.GONE);
			mHolder.mGuessLikeView.destoryView();
		}
		
		mHolder.mDownloadBtn.setButtonClickListener(clickButtonListener);
		
		mHolder.mNameText.setText(info.getApp_name());
		mHolder.mDownloadBtn.resetButtonState(info.getStatus());
		// The shared clickButtonListener maps a click back to mArray through this extra, so it is
		// reset on every bind of a recycled view.
		mHolder.mDownloadBtn.setExtraInt(index);

		mHolder.mCountText.setText(info.getDown_count_str());
		mHolder.mTypeText.setText(info.getApp_cate());
		mHolder.mSizeText.setText(info.getApp_size_str());
		
		mHolder.mFhProgressBarView.modifyState(info,mHolder.mLayout);

		// When not on Wi-Fi and the setting_showpic preference is off (it defaults to on), an
		// empty URI is passed, so the loader shows the logo_bg placeholder from options instead of
		// fetching.
		if(!NetUtils.isWifi() && !PreferenceUtil.getInstance(mContext).getBoolean("setting_showpic", true)){
			imageLoader.displayImage("", mHolder.mIconImage,options);
		}else{
			imageLoader.displayImage(info.getIcon_url(), mHolder.mIconImage,options);
			// Records the URI the loader has tied to this icon view; the contains check keeps each
			// URI only once.
			String url = imageLoader.getLoadingUriForView(mHolder.mIconImage);
			if(!mUrlList.contains(url)){
				mUrlList.add(url);
			}
		}
		
		
		// Opens ClassyActivity for the app's own category, using it as both id and sid, with from
		// 1 and no position extra.
		mHolder.mTypeText.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, ClassyActivity.class);
				intent.putExtra("id", info.getApp_category());
				intent.putExtra("sid", info.getApp_category());
				intent.putExtra("title", info.getApp_cate());
				intent.putExtra("ctitle", info.getApp_cate());
				intent.putExtra("from", 1);

				mContext.startActivity(intent);
			}
		});
		mHolder.mDescText.setText(info.getApp_rec_intro());
		return view;
	}
	
	/**
	 * Every handler finds its ApkInfo from the row index the button carries. For a download, x is
	 * replaced by a fixed 35 dip converted to pixels, while y keeps the button's screen position,
	 * and the same item is then sent to getGuesslike. With no ItemActionListener, download,
	 * update, install and stop clicks do nothing, while open still calls Constants.openApp.
	 */
	private NewStatusButton.ButtonStateListener clickButtonListener = new NewStatusButton.ButtonStateListener() {

		public void onDownloadClick(NewStatusButton but, int clickType) {
			if (mItemActionlistener != null) {
				int index = but.getExtraInt();
				final ApkInfo aInfo = mArray.get(index);
				aInfo.setTag(mTag);
				aInfo.setKey(mKey);
				int[] location = new int[2];
				but.getLocationOnScreen(location);
				location[0] = DisplayUtil.dip2px(35);
				mItemActionlistener.onStartDownload(aInfo, location[0],
						location[1], mTag);
				getGuesslike(aInfo);
			} else {
				return;
			}
		}

		// Stamps tag and key like a download and passes the same coordinates, but asks for no
		// related apps.
		public void onUpdateClick(NewStatusButton but, int clickType) {
			if (mItemActionlistener != null) {
				int index = but.getExtraInt();
				final ApkInfo aInfo = mArray.get(index);
				aInfo.setTag(mTag);
				aInfo.setKey(mKey);
				if (aInfo != null) {
					int[] location = new int[2];
					but.getLocationOnScreen(location);
					location[0] = DisplayUtil.dip2px(35);
					mItemActionlistener.onStartUpdate(aInfo, location[0],
							location[1],mTag);
				}

			}
		}

		public void onInstallClick(NewStatusButton but, int clickType) {
			if (mItemActionlistener != null) {
				int index = but.getExtraInt();
				ApkInfo aInfo = mArray.get(index);
				if (aInfo != null) {
					mItemActionlistener.onStartInstall(aInfo);
				}

			}
		}

		public void onStopClick(NewStatusButton but, int clickType) {
			if (mItemActionlistener != null) {
				int index = but.getExtraInt();
				ApkInfo aInfo = mArray.get(index);
				aInfo.setTag(mTag);
				aInfo.setKey(mKey);
				if (aInfo != null) {
					mItemActionlistener.onPauseDownload(aInfo);
				}

			}

		}

		public void onOpenClick(NewStatusButton but, int clickType) {
			int index = but.getExtraInt();
			ApkInfo info = mArray.get(index);
			if (null == info)
				return;
			Constants.openApp(mContext, info, mItemActionlistener);
		}
	};
	
	/**
	 * Starts true so that no panel shows, and only a successful onRequest clears it.
	 * hiddleGuessLike sets it again and forgets both tracked items, so each row collapses its
	 * panel the next time it is bound.
	 */
	private boolean mHiddleShowGuessLike = true;
	private ApkInfo mLastApkInfo;
	public void hiddleGuessLike(){
		mHiddleShowGuessLike = true;
		mLastApkInfo = null;
		mApkInfo = null;
	}
	
	public boolean getHiddleGuessLikeState() {
		return mHiddleShowGuessLike;
	}

	private class ViewHolder {
		ImageView mIconImage;
		TextView mNameText;
		TextView mDescText;
		TextView mTypeText;
		TextView mSizeText;
		TextView mCountText;
		CommClickButton mDownloadBtn;
		FhProgressBarView mFhProgressBarView;
		LinearLayout mLayout;
		View mLineView;
		GuessLikeView mGuessLikeView;
	}

	public void setmArray(List<ApkInfo> mArray){
		this.mArray = mArray;
	}
	
	/**
	 * Positions past the data are ignored: with 10 items, position 10 gives 11 > 10 and returns.
	 * Otherwise the details screen gets the package name and app id.
	 */
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		if (arg2 + 1 > mArray.size())
			return;
		ApkInfo info = mArray.get(arg2);
		Intent intent = new Intent(mContext, ApkDetailsActivity.class);
		intent.putExtra("apkpkg", info.getApp_pname());
		intent.putExtra("apkid", info.getAppid());
		mContext.startActivity(intent);
	}

	private ApkInfo mTempApkInfo;
	/**
	 * Copies the download fields into the adapter's own object rather than replacing it, so
	 * identity checks against mLastApkInfo in getView still match the same item.
	 */
	public void onDownloadProgressed(ApkInfo info) {
		int index = Utils.getPosition(mArray, info);
		if (-1 != index) {
			mArray.get(index).setDownSize(info.getDownSize());
			mArray.get(index).setApp_size(info.getApp_size());
			mArray.get(index).setStatus(info.getStatus());
			mArray.get(index).setPatch_size(info.getPatch_size());
			mArray.get(index).setSpeed(info.getSpeed());
			updateView(index);
		}

	}
	/**
	 * A throwaway ApkInfo carrying only the package name serves as the lookup key for
	 * Utils.getPosition. A DOWNLOAD_INIT state also zeroes the downloaded size before the status
	 * is stored.
	 */
	public void onDownloadStateChanged(String id, int state) {
		mTempApkInfo = new ApkInfo();
		mTempApkInfo.setApp_pname(id);
		int index = Utils.getPosition(mArray, mTempApkInfo);
		if (-1 != index) {
			if (state == Constants.DOWNLOAD_INIT) {
				mArray.get(index).setDownSize(0);
			}
			mArray.get(index).setStatus(state);
			updateView(index);
		}
	}
	
	/**
	 * Maps the data index to a ListView child by subtracting the first visible position: with
	 * position 5 at the top, item 7 is child 2. Off-screen rows give null and are skipped, and
	 * they pick up the new state in getView. Any exception falls back to a full
	 * notifyDataSetChanged posted to the main thread.
	 */
	private void updateView(int index){
		try {
			if(mListView != null){
				int pos = mListView.getFirstVisiblePosition();
				
				View listView = mListView.getChildAt(index - pos);
				if(listView != null){
					ApkInfo info = mArray.get(index);
					ViewHolder holder = (ViewHolder) listView.getTag();
					if(holder != null){
						holder.mFhProgressBarView.modifyState(info,holder.mLayout);
						holder.mDownloadBtn.resetButtonState(info.getStatus());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.post(runnableUi);
		}
	}
	
	int index = 0;	
	Runnable runnableUi = new Runnable() {
	    @Override
	    public void run() {
	        //  here  update ui
	    	updateCurView();      
	    }
	       
	};
	
	public void updateCurView(){
		this.notifyDataSetChanged();
	}

	public void setTagKey(String tag,String key){
		this.mTag = tag;
		this.mKey = key;
	}
	
	private ApkInfo mApkInfo;
	/**
	 * Acts only on a Home-getRelateApps reply with ret 0. Each parsed app is passed through
	 * ApkUtils Compare, and the previously open panel is closed with its list cleared. The new
	 * list is then attached to mApkInfo, the flag is cleared and that row's panel is opened. Parse
	 * errors are only logged.
	 */
	public void onRequest(String method, int ret, String json) {
		LogManager.e("method:"+method+"\t json:"+json);
		if ("Home-getRelateApps".equals(method)) {
			if(0 == ret){
				try {
					JSONObject obj = new JSONObject(json);
					JSONArray data = obj.getJSONArray("data");
					if(null != data){
						List<ApkInfo> tempList = JSONUtil.parseJSONArray(data, ApkInfo.class);
						for(int i = 0; i < tempList.size(); i++){
							ApkInfo info = tempList.get(i);
							ApkUtils.getInstance(mContext).Compare(info);
						}
						if(mLastApkInfo != null){
							showOrHiddleGuessLike(mLastApkInfo,false);
						}
						mApkInfo.setGuessList(tempList);
						mHiddleShowGuessLike = false;
						showOrHiddleGuessLike(mApkInfo, true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Works only on a row that is currently visible; if the row is scrolled away nothing changes
	 * and mLastApkInfo is not updated. Showing binds the item's guess list and records the item as
	 * mLastApkInfo, while hiding collapses and destroys the panel and drops the item's list.
	 */
	public void showOrHiddleGuessLike(ApkInfo apkInfo,boolean isShowGuessLike){
		if(apkInfo == null) return;
		
		int index = Utils.getPosition(mArray, apkInfo);
		if (-1 != index) {
			try {
				if(mListView != null){
					int pos = mListView.getFirstVisiblePosition();
					
					View listView = mListView.getChildAt(index - pos);
					if(listView != null){
						ApkInfo info = mArray.get(index);
						ViewHolder holder = (ViewHolder) listView.getTag();
						if(holder != null){
							if(isShowGuessLike){
								holder.mLineView.setVisibility(View.VISIBLE);
								holder.mGuessLikeView.setVisibility(View.VISIBLE);
								holder.mGuessLikeView.setLoadMoreDataListen(mLoadMoreData);
								holder.mGuessLikeView.setList(info.getGuessList(),imageLoader);
								holder.mGuessLikeView.freshListView();
								mLastApkInfo = apkInfo;
							}else{
								holder.mLineView.setVisibility(View.GONE);
								holder.mGuessLikeView.setVisibility(View.GONE);
								holder.mGuessLikeView.destoryView();
								info.setGuessList(null);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
	}

	private NetWorkAsyn mNetWorkAsyn;
	/**
	 * mApkInfo is set before the network check, so it names the latest pressed item even when no
	 * request is sent. The wrapper compares replies against it by identity and drops replies for
	 * earlier clicks. Utils.isChangeMethod picks plain execute or the shared executor from
	 * ExecutorServiceUtil.
	 */
	protected void getGuesslike(ApkInfo apkInfo) {
		mApkInfo = apkInfo;
		if(Utils.isNetWorkAvaiable(mContext)){
			mNetWorkAsyn = new NetWorkAsyn(mContext);
			mNetWorkAsyn.setMethod("Home-getRelateApps");
			final ApkInfo requested = apkInfo;
			mNetWorkAsyn.setmResult(new OnRequestResult() {
				public void onRequest(String method, int ret, String json) {
					// Only the response for the latest requested item is attached.
					if (requested == mApkInfo) {
						ChoiceModuleAdapter.this.onRequest(method, ret, json);
					}
				}
			});
			if(Utils.isChangeMethod()){
				mNetWorkAsyn.execute(apkInfo.getAppid() + "");
			}else{
				mNetWorkAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(), apkInfo.getAppid() + "");
			}
		}
		
	}

}
