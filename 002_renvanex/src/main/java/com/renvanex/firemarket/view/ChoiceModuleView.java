/*
 * Shows one recommended module as a list of apps, with the ListView sized to fit all of its rows
 * so it can sit inside the fragment's scrolling list. freshData takes a ReCommandVO, builds or
 * refills the ChoiceModuleAdapter and sets the list height to the row count times the row height.
 * The adapter can make the list taller through LoadMoreData. The fragment reports visible
 * positions, and once this module scrolls away the guess-like part is hidden and the height is
 * reset. The adapter is registered with DownloadManager when it is created and on attach, and
 * unregistered on detach.
 */
package com.renvanex.firemarket.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import com.renvanex.firemarket.acitvity.CommListActivity;
import com.renvanex.firemarket.apkcontroll.ActionListener;
import com.renvanex.firemarket.apkcontroll.ItemActionListener;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.fragment.RecommadFragment;
import com.renvanex.firemarket.fragment.RecommandBaseAbListViewFragment;
import com.renvanex.firemarket.fragment.adapter.ChoiceModuleAdapter;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.model.ReCommandVO;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ChoiceModuleView extends BaseModuleView{
	
	private LayoutInflater mInflater;
	private View mView;
	private ListView mListView;
	private ChoiceModuleAdapter mAdapter;
	private List<ApkInfo> mList;
	private LoadMoreData mLoadMoreData;
	private ItemActionListener mItemActionListener;
	private ApkInfo mApkInfo;
	private ImageButton mDownButton;
	private boolean mIsShow;
	private int mPosition;
	private ImageLoader mImageLoader;
    DisplayImageOptions options;
    private RecommadFragment mRecommadFragment;
    private View mBaseLineView;
    private View mDownView;
    /**
     * Height of all rows without extra content. freshData sets it, and every later resize uses it
     * as the base.
     */
    private int curTotalHeight;
	/**
	 * 主页面精彩应用。
	 * @param context
	 */
	public ChoiceModuleView(Context context,ImageLoader imageLoader,RecommadFragment recommadFragment,int curPostion) {
		super(context);
		mContext=context;
		mImageLoader=imageLoader;
		mRecommadFragment=recommadFragment;
		mPosition=curPostion;
	    options = new DisplayImageOptions.Builder()
        .showImageForEmptyUri(R.drawable.logo_bg)
        .showImageOnFail(R.drawable.logo_bg)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .considerExifParams(true)
        .build();
	    if(mRecommadFragment!=null){
	    	mRecommadFragment.setListViewListen(new RecommandBaseAbListViewFragment.ListViewShowItemListen() {
				
				@Override
				public void showPosition(int position) {
					// Hides once the reported position is at least one before this module's
					// position or at least two after it. With mPosition 3, position 2 or 5 hides
					// it, while 3 and 4 keep it.
					if((mPosition-position)>=1 ||(position-mPosition)>=2 ){
				      	// The state check stops repeated scroll reports from resetting the height
				      	// and redrawing every time.
				      	if(mAdapter!=null && mAdapter.getHiddleGuessLikeState()==false){
				      		mAdapter.hiddleGuessLike();
				      		ViewGroup.LayoutParams params=mListView.getLayoutParams();
				      		params.height=curTotalHeight;
				      		mListView.setLayoutParams(params);
					    	mAdapter.notifyDataSetChanged();
				      	}
					}		
				}
			});
	    }
		iniView();
	}
	
	public void iniView(){
		mInflater=LayoutInflater.from(mContext);
		mView=mInflater.inflate(R.layout.fh_choice_view,this);
		mListView=(ListView) mView.findViewById(R.id.listview);
		mLoadMoreData=new LoadMoreData() {
			
			@Override
			public void showMoerData(int moreheght) {
				ViewGroup.LayoutParams params=mListView.getLayoutParams();
				// The extra height is added to the base, not to the current height, so repeated
				// calls don't add up.
				params.height=curTotalHeight+moreheght;
				mListView.setLayoutParams(params);
			}
		};
		initModuleTopView(mView);
	}
	
	public void freshData(final ReCommandVO reCommandVO){
		mCommandVO=reCommandVO;
		if(mItemActionListener==null){
			mItemActionListener=new ActionListener(mContext);
		}
		
		if(mCommandVO!=null){
			fresModuleView(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The more link opens the full topic list in CommListActivity instead of the
					// base class's default topic listener.
					Intent intent=new Intent(mContext,CommListActivity.class);	
					intent.putExtra("id",mCommandVO.getId());
					intent.putExtra("title",mCommandVO.getTitle());
					intent.putExtra("method", "Topic20-getTopic");
					intent.putExtra("show",true);
					mContext.startActivity(intent);
				}
			});
			mList=mCommandVO.getApkInfoList();
			if(mList!=null){
				// The adapter is built once; later refreshes only swap its data.
				if(mAdapter==null){  
					mAdapter=new ChoiceModuleAdapter(mContext, mList, mImageLoader, mItemActionListener,mLoadMoreData);
					mListView.setAdapter(mAdapter);
					mAdapter.setListView(mListView);
					DownloadManager.getInstance(mContext).registerObserver(mAdapter);
				}else{
					mAdapter.setmArray(mList);
				}
				mAdapter.notifyDataSetChanged();
				ViewGroup.LayoutParams params=mListView.getLayoutParams();
				 int itemHeight=mContext.getResources().getDimensionPixelSize(R.dimen.fh_choice_item_height);
				 // For example, 5 apps with a row height of 120 px give a list 600 px tall.
				 curTotalHeight=mList.size()*itemHeight;
				 params.height=curTotalHeight;
				mListView.setLayoutParams(params);
				if(mAdapter!=null){
					// Each refresh starts with the guess-like part hidden, which matches the base
					// height just set.
					mAdapter.hiddleGuessLike();
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	
	public void showHotImageView(){
		if(mImageView!=null){
			mImageView.setImageResource(R.drawable.fh_hot_icon);
			mImageView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The adapter calls this with the extra pixels it needs beyond the base height.
	 */
	public interface LoadMoreData{
		public void showMoerData(int moreheght);
	}
	

	/** The adapter hears of download changes only while this view is on screen. */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mAdapter != null) {
			DownloadManager.getInstance(mContext).registerObserver(mAdapter);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mAdapter != null) {
			DownloadManager.getInstance(mContext).unRegisterObserver(mAdapter);
		}
	}
}
