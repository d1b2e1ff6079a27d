/*
 * Builds the home page header: a banner of focus pictures with a dot indicator, plus a
 * recommendation row shown either as two fixed images or as a two-column grid. The constructor
 * inflates home_header_layout and wires every child view, so initFlow, initRecInfo1 and
 * initRecInfo2 can be called at any later time, and again to refresh. Both initRecInfo methods
 * store their list in mRecList2, which the grid's click handler also reads. Each shows its own row
 * and hides the other, so the last call with more than one picture decides which row is visible.
 */
package com.renvanex.firemarket.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvanex.firemarket.apkcontroll.TopicOnClickListener;
import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.fragment.adapter.GameFlowAdapter;
import com.renvanex.firemarket.fragment.adapter.RecAdapter;
import com.renvanex.firemarket.model.Picture;
import com.renvanex.firemarket.ui.LayersLayout;
import com.renvanex.firemarket.ui.slide.CircleFlowIndicator;
import com.renvanex.firemarket.ui.slide.ViewFlow;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 首页轮播图
 * 
 */
public class HeadView extends LinearLayout {
	/* ---------------- 基本变量 ---------------- */
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private ImageLoader mImageLoader;
	private LayersLayout myLayout;
	/**
	 * mRecList2 is written by both initRecInfo1 and initRecInfo2; grid clicks index into whichever
	 * list was stored last.
	 */
	private List<Picture> mRecList1, mRecList2, mFocusList;

	DisplayImageOptions options;

	private View mHeadView;
	private CircleFlowIndicator mIndic;
	private ViewFlow mFlow;
	private int mFlowTotal;
	private myGridView mGridView;
	private LinearLayout mRecLayout1, mRecLayout2;
	private FrameLayout mFlowLayout;

	private RecAdapter mRecAdapter;

	public HeadView(Context context, ImageLoader imageLoader) {
		super(context);
		mContext = context;
		mImageLoader = imageLoader;
		initLayout();

		// Built after initLayout; only initRecInfo1 uses these options, so they only need to exist
		// before that call. An empty URI or a failed load shows banner_bg.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.banner_bg)
				.showImageOnFail(R.drawable.banner_bg).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.build();

	}

	/**
	 * Hands the banner ViewFlow to the given LayersLayout; a null layout is stored but nothing is
	 * registered.
	 */
	public void setLayout(LayersLayout layout) {
		myLayout = layout;
		if (myLayout != null) {
			myLayout.setView(mFlow);
		}
	}

	/*****************************************************
	 * 初始化函数
	 ****************************************************/
	public void initLayout() {
		mLayoutInflater = LayoutInflater.from(mContext);
		mHeadView = mLayoutInflater.inflate(R.layout.home_header_layout, null);
		initView(mHeadView);// 初始化控件
		addView(mHeadView, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
	}

	/*****************************************************
	 * 初始化homefragment过渡效果上部控件
	 ****************************************************/
	public void initView(View v) {
		// home banner
		mFlowLayout = (FrameLayout) v.findViewById(R.id.flow_framelayout);// 获取焦点图所在的布局
		// rec
		mRecLayout1 = (LinearLayout) mHeadView.findViewById(R.id.rec1_layout);
		mRecLayout2 = (LinearLayout) mHeadView.findViewById(R.id.rec2_layout);
		// flow
		mFlow = (ViewFlow) v.findViewById(R.id.game_flow);// 获取viewflow控件
		// The banner height is 3/8 of the window width; on a 1080 px wide screen that is 1080 * 3
		// / 8 = 405 px.
		FrameLayout.LayoutParams flowParams1 = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, DisplayUtil.Winwidth * 3 / 8);
		mFlow.setLayoutParams(flowParams1);

		mIndic = (CircleFlowIndicator) mHeadView
				.findViewById(R.id.game_flow_circle);
		// The top margin is the banner height minus 20 dp, so the dots sit 20 dp above the
		// banner's bottom edge (405 px minus dip2px(20) in the example above).
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mIndic
				.getLayoutParams();
		layoutParams.topMargin = DisplayUtil.Winwidth * 3 / 8
				- DisplayUtil.dip2px(20);
		mIndic.setLayoutParams(layoutParams);
		mFlow.setFlowIndicator(mIndic);// 设置图片控制器

		mGridView = new myGridView(mContext);
		mGridView.setNumColumns(2);
		// mRecList2 is still null when the adapter is built; real data arrives later through
		// setList in initRecInfo2.
		mRecAdapter = new RecAdapter(mContext, mRecList2, mImageLoader);
		mGridView.setAdapter(mRecAdapter);
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mRecLayout2.addView(mGridView);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Before any initRecInfo call the list is null, and this check turns clicks into
				// no-ops.
				if (mRecList2 != null) {
					Picture pictureVO = mRecList2.get(position);
					new TopicOnClickListener(mContext, pictureVO).onClick(view);
				}
			}

		});

	}

	/*****************************************************
	 * 初始化Flow各部件 再次调用可刷新flow
	 ****************************************************/
	public void initFlow(List<Picture> list) {
		// 当传进来的数据为null，则直接返回
		if (list != null) {
			mFocusList = list;
			// An empty list hides the whole banner frame; a null list leaves the banner exactly as
			// it was.
			mFlowTotal = mFocusList.size();
			if (mFlowTotal == 0) {
				mFlowLayout.setVisibility(View.GONE);
			} else {
				mFlowLayout.setVisibility(View.VISIBLE);
				// Auto-flipping every 8 seconds and the dot indicator are used only with two or
				// more pictures. A single picture gets no side buffer, a stopped timer and hidden
				// dots.
				if (mFlowTotal > 1) {
					mFlow.setmSideBuffer(mFlowTotal);
					mFlow.setTimeSpan(8 * 1000L);
					mFlow.startAutoFlowTimer();
					mIndic.setVisibility(View.VISIBLE);
				} else {
					mFlow.setmSideBuffer(0);
					mFlow.stopAutoFlowTimer();
					mIndic.setVisibility(View.GONE);

				}

				if (mFlow != null) {
					mFlow.setVisibility(View.VISIBLE);
					mFlow.setAdapter(new GameFlowAdapter(mContext, mFocusList,
							mImageLoader));// 数据适配器
					// Starts at position mFlowTotal * 1000, a multiple of the list size far from
					// position 0; with 3 pictures that is position 3000.
					mFlow.setSelection(mFlowTotal * 1000);

				}
			}
		}

	}

	/*****************************************************
	 * 刷新推荐2各部件
	 ****************************************************/
	public void initRecInfo2(List<Picture> mList) {
		// 当传进来的数据为null，则直接返回
		if (mList != null) {
			mRecList2 = mList;
			// Lists of zero or one picture are stored but change nothing on screen: the adapter is
			// not updated and neither row changes visibility.
			if (mRecList2.size() > 1) {
				if (mRecAdapter != null) {
					mRecAdapter.setList(mRecList2);
					mRecAdapter.notifyDataSetChanged();
				}

				// The grid row replaces the two-image row that initRecInfo1 may have shown.
				mRecLayout2.setVisibility(View.VISIBLE);
				mRecLayout1.setVisibility(View.GONE);
			}
		}

	}

	/*****************************************************
	 * 刷新推荐1各部件
	 ****************************************************/
	public void initRecInfo1(List<Picture> mList) {
		// 当传进来的数据为null，则直接返回
		if (mList != null) {
			mRecList2 = mList;
			int size = mRecList2.size();

			// Only lists with at least two pictures are drawn, and only the first two are used, so
			// size is forced to 2 whatever the list length.
			if (mRecList2.size() > 1) {

				// 只显示前两张
				size = 2;
				mRecLayout1.removeAllViews();
				// Each image takes half the window width minus 12 dp. With 1080 px and dip2px(24)
				// = 72 that gives 540 - 36 = 504 px wide and 504 * 54 / 171 = 159 px high (integer
				// division).
				final int width = (DisplayUtil.Winwidth / 2 - DisplayUtil
						.dip2px(24) / 2);
				final int height = width * 54 / 171;
				for (int i = 0; i < size; i++) {
					final Picture pictureVO = mRecList2.get(i);

					final ImageView img = new ImageView(mContext);
					LinearLayout.LayoutParams imgparams = new LinearLayout.LayoutParams(
							width, height);

					// Weight 1 on both images shares any leftover width. Only the second image
					// gets the 8 dp left gap between the pair.
					imgparams.weight = 1;
					if (i == 1) {
						imgparams.leftMargin = DisplayUtil.dip2px(8);
					}
					img.setScaleType(ImageView.ScaleType.FIT_XY);
					int bgcolor = mContext.getResources().getColor(
							R.color.gray_dd);
					img.setBackgroundColor(bgcolor);

					mImageLoader.displayImage(pictureVO.getUrl(), img,
							options);

					mRecLayout1.addView(img, imgparams);
					img.setOnClickListener(new TopicOnClickListener(mContext, pictureVO));

					// Fades the image to half opacity on touch down and back to full on up or
					// cancel; setFillAfter keeps the last alpha after each animation ends.
					img.setOnTouchListener(new OnTouchListener() {

						@Override
						public boolean onTouch(View arg0, MotionEvent event) {
							LogManager.e("event.getAction():"
									+ event.getAction());
							Animation alphaAnimation = null;
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								alphaAnimation = new AlphaAnimation(1, 0.5f);
								alphaAnimation.setFillAfter(true);
								img.startAnimation(alphaAnimation);
								break;
							case MotionEvent.ACTION_CANCEL:
								alphaAnimation = new AlphaAnimation(0.5f, 1);
								alphaAnimation.setFillAfter(true);
								img.startAnimation(alphaAnimation);
								break;
							case MotionEvent.ACTION_UP:
								alphaAnimation = new AlphaAnimation(0.5f, 1);
								alphaAnimation.setFillAfter(true);
								img.startAnimation(alphaAnimation);
								// Because the listener returns true for every event, the normal
								// click handling never runs. ACTION_UP therefore calls
								// performClick to fire the TopicOnClickListener set above.
								img.performClick();
								break;
							}

							return true;
						}
					});
				}
				mRecLayout1.setVisibility(View.VISIBLE);
				mRecLayout2.setVisibility(View.GONE);
			}
		}

	}

	public ViewFlow getViewFlow() {
		return mFlow;
	}

}
