/*
 * Binds a flat list of NecApkInfo entries to list rows and keeps each row's download button in
 * step with download events. A row shows its section title only when its entry's getPosition() is
 * 0, so consecutive entries form titled groups. Button clicks find their entry through the row
 * position stored on the button and are forwarded to the ItemActionListener, tagged with the tag
 * and key from setTagKey. Observer callbacks update the matching entry and then redraw one row or
 * post a full refresh on the main looper. setPullListView must be called before row redraws and
 * item clicks work, since it supplies the ListView and registers the click listener.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.ApkDetailsActivity;
import com.renvanex.firemarket.apkcontroll.DownloadObserver;
import com.renvanex.firemarket.apkcontroll.ItemActionListener;
import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.StringUtils;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.button.AbsStatusButton;
import com.renvanex.firemarket.download.button.AbsStatusButton.ButtonStateListener;
import com.renvanex.firemarket.download.button.ClickButton;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.model.NecApkInfo;
import com.renvanex.firemarket.ui.MyRatingBar;
import com.renvanex.firemarket.ui.listview.PullToRefreshListView;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class NecessAdapter extends BaseAdapter implements DownloadObserver,SectionIndexer,OnItemClickListener{
	private Context mContext;
	private ImageLoader imageLoader;
	DisplayImageOptions options;
	/**
	 * Probe object rebuilt on every state change and holding only a package name, so that indexOf
	 * can find the matching entry; while it is still null, onDownloadProgressed skips its search.
	 */
	private ApkInfo mTempApkInfo;
	private LayoutInflater mLayoutInflater;
	private ItemActionListener mItemActionlistener;
	/**
	 * Bound to the context's main looper, so refreshes posted through it run on the UI thread
	 * whichever thread posted them.
	 */
	private Handler mHandler;
	private List<NecApkInfo> mArray;
	private String mTag;
	private String mKey;
	/**
	 * Offset between adapter positions and ListView positions, used by updateView and onItemClick;
	 * with the default of 1, adapter row 0 is ListView position 1.
	 */
	private int posStart=1;
	
	public NecessAdapter(Context context,List<NecApkInfo> array,ImageLoader imageLoader,ItemActionListener item){
		mContext = context;
		mArray = array;
		mItemActionlistener = item;
		mHandler = new Handler(mContext.getMainLooper());
		this.imageLoader = imageLoader;
		options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.logo_bg)
			.showImageForEmptyUri(R.drawable.logo_bg)
			.showImageOnFail(R.drawable.logo_bg).cacheInMemory(true)
			.cacheOnDisc(true).considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565).build();
		mLayoutInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return mArray!= null ? mArray.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position rather than the entry; code that needs the data reads mArray
		// directly.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.adapter_necessy_layout, null);
			
			mHolder.mTitleText= (TextView) convertView.findViewById(R.id.necess_name);
			FrameLayout apkInfoLayout = (FrameLayout) convertView.findViewById(R.id.apk_info_layout); 
			mHolder.mIconImage = (ImageView) apkInfoLayout.findViewById(R.id.apk_icon);
			mHolder.mNameText = (TextView) apkInfoLayout.findViewById(R.id.apk_name_text);
			mHolder.mCountText = (TextView) apkInfoLayout.findViewById(R.id.apk_download_count);
			mHolder.mDescText = (TextView) apkInfoLayout.findViewById(R.id.apk_desc_text);
			mHolder.mRatingBar = (MyRatingBar) apkInfoLayout.findViewById(R.id.apk_rating_bar);
			mHolder.mSizeText = (TextView) apkInfoLayout.findViewById(R.id.apk_size_text);
			mHolder.descLayout = (RelativeLayout) apkInfoLayout.findViewById(R.id.apk_desc_layout);
			mHolder.mDownloadBtn = (ClickButton) apkInfoLayout.findViewById(R.id.apk_download_up_btn);
			// The listener is shared by every row and attached only when a view is inflated; it
			// tells rows apart by the extra int that is set again on every bind below.
			mHolder.mDownloadBtn.setButtonClickListener(clickButtonListener);
			mHolder.mMark = (ImageView) apkInfoLayout.findViewById(R.id.app_mark_img);
			mHolder.mClassText = (TextView) apkInfoLayout.findViewById(R.id.apk_classify_text);
			
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		
		NecApkInfo info = mArray.get(position);
		mHolder.mTitleText.setText(info.getTitle());
		// Only the first entry of a group (getPosition() == 0) shows the title, which makes it act
		// as a section header; the GONE branch matters because recycled views may come from header
		// rows.
		if(info.getPosition()==0)  mHolder.mTitleText.setVisibility(View.VISIBLE);
		else mHolder.mTitleText.setVisibility(View.GONE);
		mHolder.mNameText.setText(info.getApp_name());
		mHolder.mRatingBar.setRating(info.getApp_vote_show());
		mHolder.mCountText.setText(info.getDown_count_str());
		// State and progress are reset on every bind so that a recycled view never keeps the
		// button state of the row it showed before.
		mHolder.mDownloadBtn.resetButtonState(info.getStatus(),info.getPersent());
		mHolder.mDownloadBtn.setExtraInt(position);
		// When not on Wi-Fi and the "setting_showpic" preference is off, an empty URI is passed,
		// so the options fall back to the logo_bg placeholder and no icon is fetched.
		if(!NetUtils.isWifi() && !PreferenceUtil.getInstance(mContext).getBoolean("setting_showpic", true))
			imageLoader.displayImage("", mHolder.mIconImage, options);
		else
			imageLoader.displayImage(info.getIcon_url(), mHolder.mIconImage, options);
		mHolder.mSizeText.setText(info.getApp_size_str());
		mHolder.mDescText.setText(info.getApp_rec_intro());
		String markStr=info.getMarking();
		// Blank or unknown markings clear the badge with resource 0, which also removes a badge
		// left over from a recycled row.
		if(StringUtils.isBlank(markStr))
			mHolder.mMark.setImageResource(0);
		else if(markStr.equals("gift"))
			mHolder.mMark.setImageResource(R.drawable.mark_gift);
		else if(markStr.equals("golden"))
			mHolder.mMark.setImageResource(R.drawable.mark_golden);
		else if(markStr.equals("first"))
			mHolder.mMark.setImageResource(R.drawable.mark_first);
		else if(markStr.equals("promotion"))
			mHolder.mMark.setImageResource(R.drawable.mark_promotion);
		else mHolder.mMark.setImageResource(0);
		mHolder.descLayout.setVisibility(View.VISIBLE);
		mHolder.mClassText.setVisibility(View.GONE);
		return convertView;
	}

	
	private class ViewHolder {
		RelativeLayout descLayout;
		ImageView mIconImage;
		TextView mNameText;
		TextView mCountText;
		TextView mDescText;
		MyRatingBar mRatingBar;
		TextView mSizeText;
		TextView mTitleText;
		ClickButton mDownloadBtn;
		ImageView mMark;
		TextView mClassText; 
	}

	@Override
	public void onDownloadProgressed(ApkInfo apkInfo) {
		int pos = -1;
		// The search runs only after onDownloadStateChanged has set mTempApkInfo at least once;
		// until then pos stays -1 and progress updates are dropped.
		if (mArray != null && mTempApkInfo != null) {
			pos = mArray.indexOf(apkInfo);
		}

		if (pos != -1) {
			mArray.get(pos).setDownSize(apkInfo.getDownSize());
			mArray.get(pos).setApp_size(apkInfo.getApp_size());
			mArray.get(pos).setStatus(apkInfo.getStatus());
			mArray.get(pos).setPatch_size(apkInfo.getPatch_size());
			updateView(pos);
		}
	}

	
	/**
	 * Redraws only the download button of one visible row instead of rebinding the whole list;
	 * rows that are scrolled off screen give a null child and are skipped.
	 */
	private void updateView(int pos){
		try{
			if(myListView!=null){
				int start = myListView.getFirstVisiblePosition();
				// Adapter position plus posStart gives the ListView position, and subtracting the
				// first visible one gives the child index: pos 5, posStart 1, first visible 3
				// gives child 3.
				View view = myListView.getChildAt(pos - start+posStart);
				if (view != null) {
					ApkInfo itemInfo = mArray.get(pos);
					ViewHolder holder = (ViewHolder) view.getTag();
					if (null != holder) {
						holder.mDownloadBtn.resetButtonState(itemInfo.getStatus(),itemInfo.getPersent());
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			// On any failure this falls back to a full notifyDataSetChanged posted to the main
			// looper.
			mHandler.post(runnableUi);
		}
	}
	
	ListView myListView;
	private PullToRefreshListView pullListView;
	public void setPullListView(PullToRefreshListView view){
		pullListView = view;
		// Rows are looked up in the inner refreshable ListView, while clicks are registered on the
		// wrapper, whose positions are corrected by posStart in onItemClick.
		myListView = pullListView.getRefreshableView();
		pullListView.setOnItemClickListener(this);
	}
	@Override
	public void onDownloadStateChanged(String pkName, int stateCode) {
		mTempApkInfo = new ApkInfo();
		mTempApkInfo.setApp_pname(pkName);
		int pos = -1;
		if (mArray != null && mTempApkInfo != null) {
			// Finds the entry for the package through the probe object; a package that is not
			// listed leaves pos at -1 and nothing changes.
			pos = mArray.indexOf(mTempApkInfo);
		}

		if (pos != -1) {
			if (stateCode == Constants.DOWNLOAD_INIT) {
				// A download that starts again has its downloaded size reset to 0, so old progress
				// is not shown.
				mArray.get(pos).setDownSize(0);
			}
			mArray.get(pos).setStatus(stateCode);
			// State changes refresh the whole list through the handler, unlike progress events,
			// which redraw a single row.
			mHandler.post(runnableUi);
		}

	}

	public void updateCurView(){
		notifyDataSetChanged();
	}
	
	Runnable runnableUi = new Runnable() {

		@Override
		public void run() {
			updateCurView();
		}
	};
	
	private ButtonStateListener clickButtonListener = new ButtonStateListener() {

		@Override
		public void onDownloadClick(AbsStatusButton btn, int Status) {
			if (mItemActionlistener != null) {
				// The extra int is the adapter position written in getView, which indexes mArray
				// directly with no posStart offset.
				int position = (Integer) btn.getExtraInt();
				ApkInfo apkInfo = (ApkInfo) mArray.get(position);
				apkInfo.setTag(mTag);
				apkInfo.setKey(mKey);
				int[] start_location = new int[2];
				btn.getLocationOnScreen(start_location);
				// Only the y coordinate comes from the button's screen location; x is replaced by
				// a fixed 35dp converted to pixels.
				start_location[0] = DisplayUtil.dip2px(35f);
				mItemActionlistener.onStartDownload(apkInfo,
						start_location[0], start_location[1], mTag);
			}
		}

		@Override
		public void onUpdateClick(AbsStatusButton btn, int Stutus) {
			if (mItemActionlistener != null) {
				int flag = (Integer) btn.getExtraInt();
				ApkInfo info = (ApkInfo) mArray.get(flag);
				info.setTag(mTag);
				info.setKey(mKey);
				if (info != null) {
					int[] start_location = new int[2];
					btn.getLocationOnScreen(start_location);
					start_location[0] = DisplayUtil.dip2px(35f);
					mItemActionlistener.onStartUpdate(info,
							start_location[0], start_location[1], mTag);
				}
			}
		}

		@Override
		public void onInstallClick(AbsStatusButton btn, int Status) {
			if (mItemActionlistener != null) {
				int flag = (Integer) btn.getExtraInt();
				ApkInfo info = (ApkInfo) mArray.get(flag);
				if (info != null) {
					mItemActionlistener.onStartInstall(info);
				}
			}
		}

		@Override
		public void onStopClick(AbsStatusButton btn, int Status) {
			if (mItemActionlistener != null) {
				int flag = (Integer) btn.getExtraInt();
				ApkInfo info = (ApkInfo) mArray.get(flag);
				info.setTag(mTag);
				info.setKey(mKey);
				if (info != null) {
					mItemActionlistener.onPauseDownload(info);
				}
			}

		}

		@Override
		public void onOpenClick(AbsStatusButton btn, int Status) {
			int flag = (Integer) btn.getExtraInt();
			ApkInfo info = (ApkInfo) mArray.get(flag);
			if (info != null)
				Constants.openApp(mContext, info, mItemActionlistener);
		}
	};
	
	public void setTagKey(String tag,String key) {
		this.mTag = tag;
		this.mKey = key;
	}
	
	@Override
	public Object[] getSections() {
		// There are no section objects; fast scrolling relies on getPositionForSection alone.
		return null;
	}
	@Override
	public int getPositionForSection(int position) {
		// The argument is read as a list position: the result is the index of the first entry
		// whose title equals that entry's title, which is the start of its group.
		int index=-1;
		for(int i=0;i<mArray.size();i++){
			String title = mArray.get(i).getTitle();
			if(title.equals(mArray.get(position).getTitle())){
				index = i;break;
			}
		}
		return index;
	}
	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Subtracting posStart turns a ListView position into an adapter position; clicks on
		// header or footer positions outside mArray are ignored.
		if(position-posStart<mArray.size() && position>=posStart){
			ApkInfo apkInfo = mArray.get(position-posStart);
			Intent intent = new Intent(mContext,ApkDetailsActivity.class);
			intent.putExtra("apkpkg", apkInfo.getApp_pname());
			intent.putExtra("apkid", apkInfo.getAppid());
			mContext.startActivity(intent);
		}
	}
	public void setPosStart(int start){
		this.posStart = start;
	}
	
}
