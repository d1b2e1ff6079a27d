/*
 * Shows a single row of up to four apps in a GridView inside a HorizontalScrollView, using
 * NewGameAdapter. The first setAppList creates the adapter and registers it with DownloadManager
 * as an observer of download state. Later calls only swap the adapter's data. onDetachedFromWindow
 * unregisters and drops the adapter, so the next setAppList builds and registers a fresh one.
 */
package com.renvanex.firemarket.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.renvanex.firemarket.apkcontroll.ActionListener;
import com.renvanex.firemarket.apkcontroll.ItemActionListener;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.fragment.adapter.NewGameAdapter;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class HorizontalAppView extends LinearLayout {
	private Context mContext;
	private NewGameAdapter mRecAdapter;
	private ItemActionListener mItemActionListener;

	public final int  SPACING=5;
	private int width=320;
	private int height=480;
	private HorizontalScrollView hsv=null;
	private GridView gridView;
	private int cellWidth=110;

	private List<ApkInfo> mList=new ArrayList<ApkInfo>();

	public HorizontalAppView(Context context) {
		super(context);
		initialize(context);
	}

	public HorizontalAppView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public HorizontalAppView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	private boolean mState;

	/*****************************************************
	 * 绘制视图
	 ****************************************************/
	private void initialize(Context context) {
		// Reads the screen size once at construction; cellWidth is a third of the screen width.
		mContext = context;
		setOrientation(LinearLayout.VERTICAL);
		width = getResources().getDisplayMetrics().widthPixels;
		height = getResources().getDisplayMetrics().heightPixels;
		cellWidth = width / 3;

		View view = LayoutInflater.from(mContext).inflate(
				R.layout.fh_horizontal_app_view, null);
		gridView = (GridView) view.findViewById(R.id.fh_newgame_gridview);
		
		// Only logs scroll positions; no paging or loading is tied to scrolling.
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
				
				LogManager.e("firstVisibleItem:" + firstVisibleItem + "\t"
								+ " visibleItemCount:" + visibleItemCount + "\t"
								+ " totalItemCount:" + totalItemCount);
			}
		});
		
		hsv = (HorizontalScrollView) view
				.findViewById(R.id.fh_newgame_layout);
		addView(view);

	}

	/*****************************************************
	 * 设置应用列表（最多显示4个）
	 ****************************************************/
	public void setAppList(List<ApkInfo> list, ImageLoader imageloader) {
		// The list must not be null, since its size is read below. Lists of four or more are cut
		// to a subList view of their first four entries, which shares storage with the caller's
		// list.
		mList = list;
		if(mList!=null&&mList.size()>=4)
			mList = mList.subList(0, 4);

		int hight = mContext.getResources().getDimensionPixelSize(
				R.dimen.fh_topic_item_height);
		LinearLayout.LayoutParams     param = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels, hight);
		gridView.setLayoutParams(param);

		// One row with one column per app, each a quarter of the screen wide and left unstretched.
		// Four apps on a 1080 px screen give 270 px columns that together fill exactly one screen
		// width; fewer apps leave the right side empty.
		gridView.setColumnWidth(getResources().getDisplayMetrics().widthPixels / 4); 
		gridView.setNumColumns(mList.size()); 

		gridView.setStretchMode(GridView.NO_STRETCH); 
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		if (mItemActionListener == null)
			mItemActionListener = new ActionListener(mContext);
		// The adapter is created and registered only once per attachment. Later calls pass the new
		// list through setmArray, and notifyDataSetChanged below redraws it.
		if (mRecAdapter == null) {
			mRecAdapter = new NewGameAdapter(mContext, mList, imageloader,mItemActionListener);
			gridView.setAdapter(mRecAdapter);
			//将listview本身级联到adapter 
			mRecAdapter.setListView(gridView);
			//注册为下载状态的观察者
			DownloadManager.getInstance(mContext).registerObserver(mRecAdapter);
		} else{
			mRecAdapter.setmArray(mList);
		}
		
		if(mList.size()>4&&!mState){
			Handler h=new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					mState=true;
					hsv.scrollTo(gridView.getChildAt(1).getLeft()-100, 0);
				}
			},5);
		}
		
		notifyDataSetChanged();

	}

	@Override
	protected void onDetachedFromWindow() {
		// Unregistering here pairs with the registration in setAppList; without it,
		// DownloadManager would keep notifying a detached adapter.
		super.onDetachedFromWindow();
		//解除注册
		if(mRecAdapter!=null)
		DownloadManager.getInstance(mContext).unRegisterObserver(mRecAdapter);
		// 解除adpater和数据列表的联系
		mRecAdapter = null;
		// Only the reference is dropped: mList is the caller's list (or a subList view of it), which
		// keeps its apps for the next setAppList.
		if (mList != null)
			mList = null;
		mRecAdapter = null;

	}
	/**
	 * mState gates the delayed scroll in setAppList: true suppresses it, and the scroll itself
	 * sets it to true.
	 */
	public void setState(boolean rs){
		mState=rs;
	}
	// 刷新
	public void notifyDataSetChanged() {
		// Does nothing before the first setAppList or after detaching, while the adapter is null.
		if (mRecAdapter != null) {
			mRecAdapter.notifyDataSetChanged();
		}
	}

}
