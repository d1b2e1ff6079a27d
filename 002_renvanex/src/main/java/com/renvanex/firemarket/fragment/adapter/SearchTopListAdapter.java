/*
 * Backs a ranked list of hot search keywords, each row showing its rank, the word, how many people
 * searched it and one linked app with a download status button. getView binds each HotKey and its
 * ApkInfo into a recycled SearchTopHolder. One shared clickButtonListener maps button presses back
 * to list entries through the position stored on each button. Download callbacks update the
 * matching ApkInfo in mInfoList, then either reset the one visible row's button or post a full
 * notifyDataSetChanged through mHandler. setPullListView must be called for row taps to open app
 * details and for single-row updates; without it every update redraws the whole list.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.ApkDetailsActivity;
import com.renvanex.firemarket.acitvity.SearchResultActivity;
import com.renvanex.firemarket.apkcontroll.DownloadObserver;
import com.renvanex.firemarket.apkcontroll.ItemActionListener;
import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.button.AbsStatusButton;
import com.renvanex.firemarket.download.button.ClickButton;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.model.HotKey;
import com.renvanex.firemarket.ui.listview.PullToRefreshListView;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class SearchTopListAdapter extends BaseAdapter implements DownloadObserver, AdapterView.OnItemClickListener{
    private Context context;
    private List<HotKey> mInfoList;
    private Handler mHandler;
    private ImageLoader imageLoader;
    private String mTag;
    private String mKey;
    /**
     * Reused as a lookup key in onDownloadStateChanged, with only its package name set.
     */
    private ApkInfo mTempApkInfo;
    private ApkInfo mApkInfo;
    private ItemActionListener mItemActionlistener;
    private PullToRefreshListView mListView;
    /**
     * Registers this adapter as the list's item click handler and keeps the list so updateView can
     * find an on-screen row.
     */
    public void setPullListView(PullToRefreshListView pullListView) {
    	mListView = pullListView;
    	mListView.setOnItemClickListener(this);
    }
    
	DisplayImageOptions options;
	
	public SearchTopListAdapter(Context context,ItemActionListener listener,
			List<HotKey> mInfoList,ImageLoader imageLoader) {
		this.context = context;
		this.imageLoader = imageLoader;
		this.mInfoList = mInfoList;
		// Every icon request shows logo_bg while loading, for an empty URI and on failure, and is
		// cached in memory and on disc as RGB_565 bitmaps.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.logo_bg)
				.showImageForEmptyUri(R.drawable.logo_bg)
				.showImageOnFail(R.drawable.logo_bg)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		// Bound to the main looper so the posted runnableUi calls notifyDataSetChanged on the UI
		// thread, whichever thread posts it.
		mHandler = new Handler(context.getMainLooper()); 
		mItemActionlistener = listener;
	}

	@Override
	public int getCount() {
		return mInfoList == null ? 0:mInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return mInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		SearchTopHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.search_top_list_item, null);
			holder = new SearchTopHolder();
			holder.numTxt = (TextView) convertView.findViewById(R.id.num_text);
			holder.keyText = (TextView) convertView.findViewById(R.id.seach_key_text);
			holder.searchNumTxt = (TextView) convertView.findViewById(R.id.seach_num_text);
			holder.appNameText = (TextView) convertView.findViewById(R.id.top_list_name_textview);
			holder.appIconImgView = (ImageView) convertView.findViewById(R.id.top_rank_icon_imageView);
			holder.appInfoText = (TextView) convertView.findViewById(R.id.top_app_info_textView);
			holder.moreTxt = (RelativeLayout) convertView.findViewById(R.id.title_layout);
			holder.mButton = (ClickButton)convertView.findViewById(R.id.top_down_btn);
			// One listener serves every row and finds its item through the position set with
			// setExtraInt below, so the button must be re-tagged on each bind.
			holder.mButton.setButtonClickListener(clickButtonListener);
			convertView.setTag(holder);
		} else {
			holder = (SearchTopHolder) convertView.getTag();
		}
		final HotKey key = mInfoList.get(position);
		ApkInfo info = key.getApp();
			// A recycled row still carries the previous item's button state, so it is reset from
			// this item's status and percent.
			holder.mButton.resetButtonState(info.getStatus(), info.getPersent());
			holder.mButton.setExtraInt(position);
			// Positions 0 to 2 (ranks one to three) get one text colour and all lower ranks
			// another; the shown rank is position + 1, so position 0 reads 1.
			if (position > 2) {
				holder.numTxt.setTextColor(0xffa3a3a3);
			} else {
				holder.numTxt.setTextColor(0xffff0030);
			}

			holder.numTxt.setText(position + 1 + "");
			String keyWord = key.getWord();
			// Words longer than five characters are cut to their first four plus an ellipsis: a
			// seven-character word shows four characters and "...", while a five-character word
			// stays whole.
			if(keyWord.length() > 5) {
				keyWord = keyWord.substring(0,4) + "...";
			}
			holder.keyText.setText(keyWord);
			holder.appNameText.setText(info.getApp_name());
			
			holder.appInfoText.setText(info.get_search_count_str() + "       " + info.getApp_size_str());
			// The search count sits inside a font tag, so Html.fromHtml renders it in its own
			// colour within the surrounding sentence.
			Spanned numText = Html.fromHtml("共有<font color=\"#f54264\">" 
					+ key.getSearch_count() + "</font>人搜索过");
			holder.searchNumTxt.setText(numText);
			// The icon loads on Wi-Fi, or on any network while the setting_showpic preference is
			// on (default true); otherwise the empty URI makes the loader show the logo_bg
			// placeholder.
			if (NetUtils.isWifi() || (PreferenceUtil.getInstance(context).getBoolean("setting_showpic", true))) {
				imageLoader.displayImage(info.getIcon_url(), holder.appIconImgView, options);
			} else {
				imageLoader.displayImage("", holder.appIconImgView, options);
			}
		
		// A new listener is set on each bind, so the title area opens search results for the word
		// of the row's current item and not one left from before recycling.
		holder.moreTxt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SearchResultActivity.class);
				intent.putExtra("key", key.getWord());
				context.startActivity(intent);
			}
		});

		return convertView;
	}
	/**
	 * Returns null for a negative position, a null list or a position past the end, which lets the
	 * button handlers skip stale positions.
	 */
	public ApkInfo getApkInfoFromData(List<HotKey> data, int position) {
		if(position < 0 || data == null || data.size() <= position) {
			return null;
		}
		return data.get(position).getApp();
	}
	 /**
	  * Each handler reads the row position from the button's extra int, tags the ApkInfo with mTag
	  * and forwards it to mItemActionlistener.
	  */
	 private AbsStatusButton.ButtonStateListener clickButtonListener = new AbsStatusButton.ButtonStateListener() {
	 	

		@Override
		public void onDownloadClick(AbsStatusButton actionButton, int clickType) {
			
			if(mItemActionlistener != null) {
				int position = actionButton.getExtraInt();
				ApkInfo apkInfo = getApkInfoFromData(mInfoList, position);
				apkInfo.setTag(mTag);
				int[] start_location = new int[2];//一个整型数组，用来存储按钮的位置
				actionButton.getLocationInWindow(start_location);
				// The button's window coordinates are handed on with x moved 500 pixels left;
				// onUpdateClick below does the same.
				mItemActionlistener.onStartDownload(apkInfo, start_location[0] - 500,start_location[1], mTag);
			}
			

		}

		@Override
		public void onUpdateClick(AbsStatusButton actionButton, int clickType) {
			if(mItemActionlistener != null) {
				int position = actionButton.getExtraInt();
				ApkInfo apkInfo = getApkInfoFromData(mInfoList, position);
				if(apkInfo != null){
					apkInfo.setTag(mTag);
					int[] start_location = new int[2];//一个整型数组，用来存储按钮的位置
					actionButton.getLocationInWindow(start_location);
					mItemActionlistener.onStartUpdate(apkInfo, start_location[0] - 500,start_location[1], mTag);
				}
			}

		}

		@Override
		public void onInstallClick(AbsStatusButton actionButton, int clickType) {
			if(mItemActionlistener != null) {
				int position = actionButton.getExtraInt();
				ApkInfo apkInfo = getApkInfoFromData(mInfoList, position);
				if(apkInfo != null) {
					apkInfo.setTag(mTag);
					mItemActionlistener.onStartInstall(apkInfo);
				}
			}

		}

		@Override
		public void onStopClick(AbsStatusButton actionButton, int clickType) {
			if(mItemActionlistener != null) {
				int position = actionButton.getExtraInt();
				ApkInfo apkInfo = getApkInfoFromData(mInfoList, position);
				if(apkInfo != null) {
					apkInfo.setTag(mTag);
					mItemActionlistener.onPauseDownload(apkInfo);
				}
			}
			

		}

		@Override
		public void onOpenClick(AbsStatusButton actionButton, int clickType) {
			int position = actionButton.getExtraInt();
			ApkInfo apkInfo = getApkInfoFromData(mInfoList, position);
			if(apkInfo != null) {
				// Opening the installed app goes through Constants.openApp with the context and
				// the listener.
				Constants.openApp(context, apkInfo, mItemActionlistener);
			}
		}
		
	};
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tapped position is shifted down by one and clamped at zero, so list rows 0 and 1
		// both open entry 0, and row 3 opens entry 2.
		int pos = position - 1 > 0 ? position - 1 : 0;
		ApkInfo info = mInfoList.get(pos).getApp();
		if(info != null) {
			Intent intent=new Intent(context,ApkDetailsActivity.class); 
			// The details screen receives the app's package name and app id.
			intent.putExtra("apkpkg", info.getApp_pname());
			intent.putExtra("apkid", info.getAppid());
			context.startActivity(intent);
		}
		
	}
	@Override
	public void onDownloadProgressed(ApkInfo info) {
		// getPositionOfKey gives the index of the entry matching info, or -1 when none matches, in
		// which case the update is dropped.
		int posInall = Utils.getPositionOfKey(mInfoList, info);
		if (posInall != -1){
			ApkInfo curInfo = mInfoList.get(posInall).getApp();
			// Only download size, status and patch size are copied onto the list's own ApkInfo,
			// which getView reads on the next bind.
			curInfo.setDownSize(info.getDownSize());
			curInfo.setStatus(info.getStatus());
			curInfo.setPatch_size(info.getPatch_size());
			updateView(posInall);
			}
	}
	private void updateView (int posInall) {
		if (mListView == null){
			mHandler.post(runnableUi);
			return;
		}
		// The child index is the entry's offset from the first visible position plus one: for
		// entry 5 with position 3 first visible, child 3 is read.
		int firstpos = mListView.getRefreshableView().getFirstVisiblePosition();
		int idx = posInall - firstpos;
		View childView = mListView.getRefreshableView().getChildAt(idx + 1);
		// An off-screen entry has no child view, so a full refresh is posted; a visible row only
		// gets its button reset.
		if(childView == null) {
			mHandler.post(runnableUi);
		} else {
			ApkInfo info = mInfoList.get(posInall).getApp();
			SearchTopHolder mHolder = (SearchTopHolder) 
					childView.getTag();
			if (mHolder!= null){
				mHolder.mButton.resetButtonState(info.getStatus(), info.getPersent());				
			}
		}
	}
	@Override
	public void onDownloadStateChanged(String apkName, int state) {
		// The lookup matches by package name alone; the new status is stored and the whole list is
		// refreshed on the main thread.
		mTempApkInfo = new ApkInfo();
		mTempApkInfo.setApp_pname(apkName);
		int posInall =Utils.getPositionOfKey(mInfoList, mTempApkInfo);
		if (posInall != -1){
			ApkInfo curInfo = mInfoList.get(posInall).getApp();
			curInfo.setStatus(state);
			mHandler.post(runnableUi);
		}
	}
	Runnable runnableUi=new Runnable(){  
        @Override  
        public void run() {  
            //更新界面  
            updateCurView();  
        }  
           
    };  
	public void updateCurView() {
		notifyDataSetChanged();
	}

	/**
	 * mTag is set on every ApkInfo handed to the listener and is passed along with download and
	 * update requests.
	 */
	public void setTagKey(String tag, String key) {
		mTag = tag;
		mKey = key;
	}
    
}
