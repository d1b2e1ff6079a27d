/*
 * Base for screens with a shared title bar: the back icon finishes the activity, the search and
 * download areas open their own activities, and a badge shows how many downloads are in progress.
 * onCreate builds the content from the subclass layout and wires the bar, then lets the subclass
 * build its main view. It then registers with DownloadManager as a count observer until onDestroy.
 * Each observer callback reads the count from DownloadDao and sends UPDATE_COUNT to mHandler. The
 * handler either sets the badge directly or, when the message carries a start point and icon url
 * and mIsShowAnim is set, flies the icon to the badge and sets the badge when the flight ends.
 */
package com.renvanex.firemarket.acitvity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.firemarket.apkcontroll.CountContentObserver;
import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.dao.DownloadDao;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

public abstract class BaseTitleActivity extends AbsListViewBaseActivity
		implements CountContentObserver, View.OnClickListener {
	/**
	 * Assigned only after initMainView returns, so it is still null while a subclass builds its
	 * main view.
	 */
	protected Context mContext;
	public RelativeLayout downloadLayout, seachLayout;
	public LinearLayout iconLayout;
	public TextView mDownTipsText;
	public TextView titleText;
	private ImageView iconImage;
	// 动画层
	private ViewGroup anim_mask_layout;
	public static final int UPDATE_COUNT = 1000;
	private DownloadDao mDownloadDao;
	/**
	 * arg1 carries the downloading count. Zero hides the badge; any other value is capped at
	 * Constants.SHOW_DOWN_COUNT before it is shown.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATE_COUNT:
				if (msg.arg1 != 0) {
					
					// peekData is null for messages from the no-argument getDownloadCount, which
					// attach no Bundle, so those take the direct badge update.
					Bundle b = msg.peekData();
					if (b != null&&mIsShowAnim) {
						int start_location[] = new int[2];
						start_location[0] = b.getInt("PointX");
						start_location[1] = b.getInt("PointY");
						String url = b.getString("url");
						LogManager.d("UPDATE_COUNT x:"+start_location[0]+",y:"+start_location[1]+",url:"+url);
						// A fresh 25 dp icon is made per message and loaded by url through the
						// inherited imageLoader.
						iconImage = new ImageView(mContext);
						iconImage.setLayoutParams(new LinearLayout.LayoutParams(DisplayUtil.dip2px(25), DisplayUtil.dip2px(25)));
						iconImage.setScaleType(ImageView.ScaleType.FIT_XY);
						imageLoader.displayImage(url,  iconImage);
						setAnim(iconImage, start_location, msg.arg1);
					}else {
						
						// A count above the cap shows the cap value instead of the count.
						if (msg.arg1 <= Constants.SHOW_DOWN_COUNT) {
							mDownTipsText.setText(msg.arg1 + "");

						} else {
							mDownTipsText.setText(Constants.SHOW_DOWN_COUNT
									+ "");
						}
						mDownTipsText.setVisibility(View.VISIBLE);
					}
				} else {
					mDownTipsText.setVisibility(View.GONE);
				}
				break;

			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: the layout must be set before initTitleLayout looks up the bar views.
		// setTitel is called inside initTitleLayout, so subclasses must have their title ready
		// before calling super.onCreate.
		super.onCreate(savedInstanceState);
		mDownloadDao = new DownloadDao(getApplicationContext());
		int layout = getLayoutId();
		setContentView(layout);
		initTitleLayout();
		initMainView();
		mContext = this;
		// Lets DownloadManager call either getDownloadCount variant; onDestroy removes the
		// registration.
		DownloadManager.getInstance(this).registerCountObserver(this);
	}

	private void initTitleLayout() {

		iconLayout = (LinearLayout) findViewById(R.id.apk_icon_layout);
		mDownTipsText = (TextView) findViewById(R.id.details_tips_text);
		seachLayout = (RelativeLayout) findViewById(R.id.search_layout);
		downloadLayout = (RelativeLayout) findViewById(R.id.download_layout);
		titleText = (TextView) findViewById(R.id.apk_name_text_up);
		titleText.setText(setTitel());
		iconLayout.setOnClickListener(this);
		seachLayout.setOnClickListener(this);
		downloadLayout.setOnClickListener(this);
	}

	public void setTitle(String title) {
		// Covers calls made before initTitleLayout has found the title view.
		if (titleText != null) {
			titleText.setText(title);
		}
	}

	protected abstract String setTitel();

	protected abstract void initMainView();

	protected abstract int getLayoutId();

	@Override
	public void getDownloadCount() {
		// The DAO is queried on the calling thread; only the view update is handed to mHandler.
		int count = mDownloadDao.getDownloadingCount();
		mHandler.sendMessage(mHandler.obtainMessage(UPDATE_COUNT, count, 0));
	}
	
	/**
	 * @Description: 创建动画层
	 * @return ViewGroup
	 */
	private ViewGroup createAnimLayout() {
		// The overlay goes straight onto the decor view so the icon can move across the whole
		// window, title bar included.
		ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
		LinearLayout animLayout = new LinearLayout(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		animLayout.setLayoutParams(lp);
		animLayout.setId(Integer.MAX_VALUE);
		animLayout.setBackgroundResource(android.R.color.transparent);
		rootView.addView(animLayout);
		return animLayout;
		
	}
	
	/**
	 * @Description: 设置View在动画层中的起始位置
	 * @param vg
	 * @param view
	 * @param location
	 * @return View
	 */
	private View addViewToAnimLayout(ViewGroup vg, View view, int[] location){
		int x = location[0];
		int y = location[1];
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The start point becomes the left and top margins, which place the icon at that offset
		// inside the overlay.
		lp.leftMargin = x;
		lp.topMargin = y;
		view.setLayoutParams(lp);
		return view;
	}
	
	private void setAnim(final View v, int[] start_location,final int count){
		anim_mask_layout = null;
		anim_mask_layout = createAnimLayout();
		anim_mask_layout.addView(v);//把动画图标添加到动画层
		final ViewGroup maskLayout = anim_mask_layout;
		final View view = addViewToAnimLayout(anim_mask_layout, v, start_location); 
		int[] end_location = new int[2];//这是用来存储动画结束位置的X、Y坐标
		// The target is the badge's on-screen position, so the displacement is the difference of
		// the two screen points.
		mDownTipsText.getLocationOnScreen(end_location);//动画终点为下载数提示的位置
		// Fixed 40-pixel offsets shift the landing point left and down. For example, a start of
		// (100, 800) and a badge at (600, 60) give endX 460 and endY -700.
		int endX = end_location[0] - start_location[0] - 40;//动画位移的X坐标
		int endY = end_location[1] - start_location[1] + 40;//动画位移的y坐标
		TranslateAnimation translateAnimationX = new TranslateAnimation(0, endX, 0, 0);
		translateAnimationX.setInterpolator(new LinearInterpolator());
		translateAnimationX.setRepeatCount(0);//动画重复执行的次数
		translateAnimationX.setFillAfter(true);
	
		// The vertical move accelerates while the horizontal one is linear, so the icon follows a
		// curved path.
		TranslateAnimation translateAnimationY = new TranslateAnimation(0, 0, 0, endY);
		translateAnimationY.setInterpolator(new AccelerateInterpolator());
		translateAnimationY.setRepeatCount(0);//动画重复执行的次数
		translateAnimationX.setFillAfter(true);
	
		// false lets each child keep its own interpolator; the 500 ms duration set on the set
		// applies to both.
		AnimationSet set = new AnimationSet(false);
		set.setFillAfter(false);
		set.addAnimation(translateAnimationY);
		set.addAnimation(translateAnimationX);
		set.setDuration(500);//动画的执行时间
		view.startAnimation(set);
		//动画监听事件
		set.setAnimationListener(new Animation.AnimationListener() {
			//动画的开始
			@Override
			public void onAnimationStart(Animation animation) {
				
				v.setVisibility(View.VISIBLE);
			}
			//动画的结束
			@Override
			public void onAnimationEnd(Animation animation) {
				
				v.setVisibility(View.GONE);
				// Removal is posted, not done inside onAnimationEnd, so the decor view is not
				// changed during the animation callback. maskLayout is this animation's overlay,
				// which a later animation cannot replace.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						((ViewGroup) getWindow().getDecorView()).removeView(maskLayout);
					}
				});
				// The badge changes only once the icon lands, using the count captured when the
				// message arrived.
				if (count <= Constants.SHOW_DOWN_COUNT) {
					mDownTipsText.setText(count + "");

				} else {
					mDownTipsText.setText(Constants.SHOW_DOWN_COUNT
							+ "");
				}
				mDownTipsText.setVisibility(View.VISIBLE);
 
		 } 
			@Override
			public void onAnimationRepeat(Animation animation) {
	 } 
	}); 
	
	
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the badge on every resume with the same zero-hides and cap rules as the
		// handler, without animation.
		int count = mDownloadDao.getDownloadingCount();
		if (count != 0) {
			mDownTipsText.setVisibility(View.VISIBLE);
			if (count <= Constants.SHOW_DOWN_COUNT) {

				mDownTipsText.setText(String.valueOf(count));
			} else {
				mDownTipsText.setText(String.valueOf(Constants.SHOW_DOWN_COUNT));
			}
		} else {
			mDownTipsText.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DownloadManager.getInstance(this).unRegisterCountObserver(this);
	}

	
	
	
	@Override
	public void onClick(View view) {
		// Clicks on any other view id are ignored.
		int btnId = view.getId();
		switch (btnId) {
		case R.id.apk_icon_layout:
			finish();
			break;

		case R.id.download_layout:
			startActivity(new Intent(mContext, DownloadManagerActivity.class));
			break;

		case R.id.search_layout:
			startActivity(new Intent(mContext, SearchHintActivity.class));
			break;
		}
	}

	@Override
	public void getDownloadCount(String url, int x, int y,String tag) {
		int count = mDownloadDao.getDownloadingCount();
		// Same count message as the no-argument variant, plus a Bundle with the touch point and
		// icon url, which makes the handler animate when mIsShowAnim is set.
		android.os.Message msg = mHandler.obtainMessage(UPDATE_COUNT, count, 0);
		LogManager.d("getDownloadCount  location :" + x+",y:,"+y);

		Bundle b = new Bundle();
		b.putInt("PointX", x);
		b.putInt("PointY", y);
		b.putString("url", url);
		b.putString("tag", mTag);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}


}
