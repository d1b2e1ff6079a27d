/*
 * Abstract base for screens with a title bar that holds a back icon, a search button, a download
 * button and a badge with the number of downloading apks. onCreate creates the ApkInfoDao, sets
 * the subclass layout, wires the title bar, lets the subclass build its main view, and then
 * registers with DownloadManager as a count listener. That listener is removed in onDestroy.
 * Download callbacks read the count from the database and post it to mHandler as an UPDATE_COUNT
 * message. setAnim flies a view from a screen point toward the badge.
 */
package com.renvanex.market.acitvity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.market.R;
import com.renvanex.market.apkcontroll.DownloadCountListener;
import com.renvanex.market.db.ApkInfoDao;
import com.renvanex.market.download.DownloadConfig;
import com.renvanex.market.download.DownloadManager;
import com.renvanex.market.util.Logger;

/**
 * title界面抽象类
 * 
 * 
 */
public abstract class BaseTitleActivity extends AbsListViewBaseActivity implements DownloadCountListener {
	// 标题栏
	public LinearLayout iconLayout;
	public RelativeLayout downloadLayout;
	public RelativeLayout seachLayout;
	public TextView titleText;
	/**
	 * Built around this activity. It receives the UPDATE_COUNT messages posted by both
	 * getDownloadCount overloads.
	 */
	public Handler mHandler = new TitleHandler(this);
	/**
	 * Message "what" code for badge updates. arg1 carries the downloading count.
	 */
	public final static int UPDATE_COUNT = 1000;

	ImageView iconImage;
	Context mContext;
	private ViewGroup anim_mask_layout;

	/**
	 * A single listener for the three title views, dispatched on view id: the icon finishes the
	 * screen, and the other two open search and the download manager.
	 */
	private View.OnClickListener mClickLisenter = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iconLayout:
				finish();
				break;
			case R.id.search_btn_layout:// 搜索
				startActivity(new Intent(mContext, SearchActivity.class));
				break;
			case R.id.download_btn_layout: // 下载
				startActivity(new Intent(mContext, DownloadManagerActivity.class));
				break;
			default:
				break;
			}
		}
	};

	public TextView mDownTipsText;
	private ApkInfoDao mDownloadDao;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDownloadDao = new ApkInfoDao(getApplicationContext());
		// The layout must be set before initTitleLayout, because the title views are found in it.
		// A layout without titleText or the three button views throws NullPointerException on
		// setText or setOnClickListener.
		setContentView(getLayoutId());
		initTitleLayout();
		initMainView();
		// Assigned only after initMainView returns, so anything run from initMainView sees
		// mContext as null.
		mContext = this;
		DownloadManager.getInstance(this).addListener(this);
	}

	private void initTitleLayout() {

		iconLayout = (LinearLayout) findViewById(R.id.iconLayout);
		mDownTipsText = (TextView) findViewById(R.id.tipsText);
		seachLayout = (RelativeLayout) findViewById(R.id.search_btn_layout);
		downloadLayout = (RelativeLayout) findViewById(R.id.download_btn_layout);
		titleText = (TextView) findViewById(R.id.titleText);
		// The title text comes from the subclass through setTitel().
		titleText.setText(setTitel());

		iconLayout.setOnClickListener(mClickLisenter);
		seachLayout.setOnClickListener(mClickLisenter);
		downloadLayout.setOnClickListener(mClickLisenter);
	}

	protected abstract void initMainView();

	/**
	 * 设置标题
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		// Guarded so the title can be set before initTitleLayout has found titleText.
		if (titleText != null) {
			titleText.setText(title);
		}
	}

	@Override
	public void getDownloadCount() {
		int downloadCount = mDownloadDao.getDownloadingCount();
		mHandler.sendMessage(mHandler.obtainMessage(UPDATE_COUNT, downloadCount, 0));
	}

	/**
	 * Adds a full-size transparent LinearLayout on top of the window's decor view as an overlay
	 * for the flying view. Each call adds a new overlay.
	 */
	private ViewGroup createAnimLayout() {
		ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
		LinearLayout animLayout = new LinearLayout(this);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		animLayout.setLayoutParams(lp);
		animLayout.setId(Integer.MAX_VALUE);
		animLayout.setBackgroundResource(android.R.color.transparent);
		rootView.addView(animLayout);
		return animLayout;
	}

	/**
	 * Places the view at the screen point in location by using it as the left and top margins, and
	 * returns the same view.
	 */
	private View addViewToAnimLayout(final ViewGroup vg, final View view, int[] location) {

		int x = location[0];
		int y = location[1];

		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.leftMargin = x;
		lp.topMargin = y;
		view.setLayoutParams(lp);
		return view;
	}

	/**
	 * Worked example: a start of (100, 800) with the badge at (600, 50) gives endX = 600 - 100 -
	 * 40 = 460 and endY = 50 - 800 + 40 = -710. X moves linearly while Y accelerates, so together
	 * the view follows a curve.
	 */
	final void setAnim(final View v, int[] startLocation, int count) {
		anim_mask_layout = null;
		anim_mask_layout = createAnimLayout();
		anim_mask_layout.addView(v);// 把动画小球添加到动画层
		final View view = addViewToAnimLayout(anim_mask_layout, v, startLocation);

		int[] endLocation = new int[2];
		mDownTipsText.getLocationOnScreen(endLocation);// 获取终点的坐标
		int endX = endLocation[0] - startLocation[0] - 40;// 动画位移的X坐标
		int endY = endLocation[1] - startLocation[1] + 40;// 动画位移的y坐标
		TranslateAnimation translateAnimationX = new TranslateAnimation(0, endX, 0, 0);
		translateAnimationX.setInterpolator(new LinearInterpolator());
		translateAnimationX.setRepeatCount(0);// 动画重复执行的次数
		translateAnimationX.setFillAfter(true);
		TranslateAnimation translateAnimationY = new TranslateAnimation(0, 0, 0, endY);
		translateAnimationY.setInterpolator(new AccelerateInterpolator());
		translateAnimationY.setRepeatCount(0);// 动画重复执行的次数
		translateAnimationX.setFillAfter(true);
		// Passing false lets each child keep its own interpolator. The duration set on the set is
		// pushed down to both children.
		AnimationSet set = new AnimationSet(false);
		set.setFillAfter(false);
		set.addAnimation(translateAnimationY);
		set.addAnimation(translateAnimationX);

		set.setDuration(500);// 动画的执行时间
		view.startAnimation(set);
		// 动画的监听
		set.setAnimationListener(new AnimationEndListener(this, v, count));
	}

	@Override
	public void onResume() {
		super.onResume();
		// The badge is hidden when the count is 0. Otherwise it shows the count capped at
		// DownloadConfig.MAX_COUNT, so any count above the cap shows the cap.
		int downloadCount = mDownloadDao.getDownloadingCount();
		if (downloadCount != 0) {
			mDownTipsText.setVisibility(View.VISIBLE);
			if (downloadCount <= DownloadConfig.MAX_COUNT) {
				mDownTipsText.setText(String.valueOf(downloadCount));
			} else {
				mDownTipsText.setText(String.valueOf(DownloadConfig.MAX_COUNT));
			}
		} else {
			mDownTipsText.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DownloadManager.getInstance(BaseTitleActivity.this).removeListener(this);
	}

	protected abstract int getLayoutId();

	protected abstract String setTitel();

	@Override
	public void getDownloadCount(String url, int location_x, int location_y,String tag) {
		int downloadCount = mDownloadDao.getDownloadingCount();
		Message message = mHandler.obtainMessage(UPDATE_COUNT, downloadCount, 0);
		Logger.debug("getDownloadCount  location :" + location_x + ",y:," + location_y);
		Bundle data=new Bundle();
		data.putInt("PointX", location_x);
		data.putInt("PointY", location_y);
		data.putString("url", url);
		data.putString("tag", mTag);
		message.setData(data);
		mHandler.sendMessage(message);
	}

}
