/*
 * Shows one of three lazily inflated panels (loading, list content, empty) and, inside the content
 * panel, runs a collapsing header over a ListView. onCreateView inflates nothing but the loading
 * stub and calls initData. A later showView(SHOW_INFO) triggers initInfoView, which wires the
 * search, scan, download and avatar controls, reads the download count and computes header sizes.
 * addTabFoot must follow, since it uses those views and adds the placeholder row that makes room
 * under the header. While scrolling, the header slides up to a minimum offset, the search box
 * morphs into the title bar, and mProgress picks light or dark icons; paging goes through the
 * empty loadMoreData and loadData hooks, gated by the footer's state.
 */
package com.renvanex.firemarket.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import com.renvanex.firemarket.MarketApplication;
import com.renvanex.firemarket.acitvity.DownloadManagerActivity;
import com.renvanex.firemarket.acitvity.SearchHintActivity;
import com.renvanex.firemarket.acitvity.userinfo.FhLoginActivity;
import com.renvanex.firemarket.acitvity.userinfo.FhUserInfoActivity;
import com.renvanex.firemarket.dao.DownloadDao;
import com.renvanex.firemarket.model.FeiHuoPlayer;
import com.renvanex.firemarket.model.Picture;
import com.renvanex.firemarket.ui.LayersLayout;
import com.renvanex.firemarket.util.LoadDataMessage;
import com.renvanex.firemarket.view.FhFootView;
import com.renvanex.firemarket.view.RecommandHeadView;
import com.renvanex.firemarket.zxing.CaptureActivity;
import com.renvanex.market.R;
import com.nineoldandroids.view.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

/**
 * Base for list screens: subclasses fill in loadData, loadMoreData and freshGift, and the refresh
 * path reaches loadData through freshData.
 */
@SuppressLint("NewApi")
public class RecommandBaseAbListViewFragment extends BaseFragment implements LoadDataMessage {
	protected ViewStub mLoadingStub;
	protected ViewStub mEmptyStub;
	protected ViewStub mInfoStub;
	/**
	 * These three values are the only indexes showView acts on; any other int leaves every panel
	 * as it is.
	 */
	protected final int SHOW_LOADING = 0;
	protected final int SHOW_INFO = 1;
	protected final int SHOW_EMPTY = 2;
	// 下拉ListView
	protected ListView mListView;
	// 下拉ListView底部
	protected FhFootView mFootView;
	// 下拉ListView所需变量
	protected int mPage = 2;
	protected int mTotalSize = 40;
	/** 总页数 */
	protected int mPages;
	/** 用户头像是否已加载 */
	private boolean mIsLoadIcon;
	/** 正在加载 */
	private View mLoadingView;
	/** 信息界面 */
	private View mInfoView;
	/** 空白界面 */
	private View mEmptyView;

	/** 无数据界面文字 */
	protected String mEmptyString;
	/** 空白界面刷新按钮 */
	private Button mRefreshBtn;
	private ImageView mEmptyImageView;
	private TextView mEmptyTextView;
	private View mHeader;
	private View mSearchView;
	private View mSearchIconImageView;
	private EditText mSearchEditView;
	private View mTwodimensionalIconImageView;
	private ImageView mHeadImageView;
	private ImageView mDownloadImageView;
	private TextView mDownloadTipsText;
	private DownloadDao mDownloadDao;
	private View mTitleView;
	private View mTitleBackGroundView;
	protected LayersLayout myLayout;
	protected EditText mTransEditText;
	/**
	 * Pixel height of the full header, also used as the placeholder row height when there are flow
	 * pictures.
	 */
	private int mHeaderHeight;
	private int mTabHeight;
	/**
	 * 0 while the header is fully shown and 1 once it is fully collapsed; 0.5 is the switch point
	 * between white and dark icons.
	 */
	private float mProgress;
	private AccelerateDecelerateInterpolator mSmoothInterpolator;
	/**
	 * Negative: for a 200 px header and 50 px title this is -150, the furthest the header may
	 * slide up.
	 */
	private int mMinHeaderTranslation;
	protected RecommandHeadView mFlowHeadView;
	private Drawable mTwoDemDrawable;
	private Drawable mOtherTwoDemDrawable;
	/**
	 * Only addTabFoot sets this, true when flow pictures exist, so without pictures the header
	 * never moves.
	 */
	private boolean mTranslationSwitch;
	private View mPlaceHolderView;
	private MarketApplication mApplication;
	private FeiHuoPlayer mFeiHuoPlayer;
	/**
	 * Stays false until the list is first touched, so scroll callbacks fired during layout do not
	 * move the header.
	 */
	private boolean mState;
	private String mSearchKey;
	DisplayImageOptions options;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		if (mActivity != null) {
			mApplication = (MarketApplication) mActivity.getApplication();
			mFeiHuoPlayer = mApplication.getFeiHuoPlayer();
		}
		// Empty or failed avatar URIs fall back to the default user icon; RGB_565 halves bitmap
		// memory compared with ARGB_8888.
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.fh_user_default_icon)
				.showImageOnFail(R.drawable.fh_user_default_icon).cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).build();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The panel references are cleared so that a recreated view hierarchy inflates its own new
		// stubs rather than showing views from the old one.
		View view = inflater.inflate(R.layout.fh_recommand_fragment_layout, container, false);
		mLoadingStub = (ViewStub) view.findViewById(R.id.viewstub_loading_layout);
		mEmptyStub = (ViewStub) view.findViewById(R.id.viewstub_empty_layout);
		mInfoStub = (ViewStub) view.findViewById(R.id.viewstub_pulllist);
		mLoadingView = null;
		mInfoView = null;
		mEmptyView = null;
		showView(SHOW_LOADING);
		initData();
		return view;
	}

	/**
	 * Each stub is inflated at most once and the other two panels are hidden. The content panel is
	 * set up only on its first inflation, while the empty panel is set up on every display so a
	 * changed mEmptyString is picked up.
	 */
	public void showView(int index) {
		switch (index) {
		case SHOW_LOADING:
			if (mLoadingStub != null) {
				if (mLoadingView == null) {
					mLoadingView = mLoadingStub.inflate();
				}
				mLoadingView.setVisibility(View.VISIBLE);
				if (mInfoView != null) {
					mInfoView.setVisibility(View.GONE);
				}
				if (mEmptyView != null) {
					mEmptyView.setVisibility(View.GONE);
				}
			}
			break;
		case SHOW_INFO:
			if (mInfoStub != null) {
				if (mInfoView == null) {
					mInfoView = mInfoStub.inflate();
					// Runs once, right after inflation, because it attaches listeners and header
					// placeholders that must not be added twice.
					initInfoView(mInfoView);
				}
				mInfoView.setVisibility(View.VISIBLE);
				if (mLoadingView != null) {
					mLoadingView.setVisibility(View.GONE);
				}
				if (mEmptyView != null) {
					mEmptyView.setVisibility(View.GONE);
				}
			}
			break;
		case SHOW_EMPTY:
			if (mEmptyStub != null) {
				if (mEmptyView == null) {
					mEmptyView = mEmptyStub.inflate();
				}
				mEmptyView.setVisibility(View.VISIBLE);
				if (mLoadingView != null) {
					mLoadingView.setVisibility(View.GONE);
				}
				if (mInfoView != null) {
					mInfoView.setVisibility(View.GONE);
				}
				initEmptyView(mEmptyView);
			}
			break;
		}
	}

	public void initInfoView(View view) {
		mListView = (ListView) view.findViewById(R.id.listview);
		mHeader = view.findViewById(R.id.fh_header_view);
		mSearchView = view.findViewById(R.id.fh_search_editview);
		mSearchIconImageView = view.findViewById(R.id.fh_search_icon_imageview);
		mSearchEditView = (EditText) view.findViewById(R.id.fh_search_icon_edittext);
		mTwodimensionalIconImageView = view.findViewById(R.id.fh_twodimensional_icon_imageview);
		// The title bar and its background are looked up inside the header so that they move with
		// it.
		mTitleView = mHeader.findViewById(R.id.fh_head_tab_view);
		mTitleBackGroundView = mHeader.findViewById(R.id.fh_head_tab_backgrounview);
		myLayout = (LayersLayout) view.findViewById(R.id.touch_layout);
		mTransEditText = (EditText) view.findViewById(R.id.edit_text);
		mFlowHeadView = (RecommandHeadView) view.findViewById(R.id.head_background_view);
		mHeadImageView = (ImageView) view.findViewById(R.id.fh_user_imageview);
		mDownloadImageView = (ImageView) view.findViewById(R.id.download_manage_image);
		view.findViewById(R.id.fh_download_layout).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, DownloadManagerActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				startActivity(intent);
			}
		});

		mHeadImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mFeiHuoPlayer = mApplication.getFeiHuoPlayer();
				if (mFeiHuoPlayer == null) {
					startActivity(new Intent(mActivity, FhLoginActivity.class));
				} else {
					startActivity(new Intent(mActivity, FhUserInfoActivity.class));
				}

			}
			
		});

		loadUserInfoImage();
		mDownloadTipsText = (TextView) view.findViewById(R.id.download_manage_text);
		if (mDownloadDao == null) {
			mDownloadDao = new DownloadDao(mActivity);
		}
		// The badge shows the number of active downloads and is hidden at zero; setDownloadCount
		// applies the same rule later.
		int count = mDownloadDao.getDownloadingCount();
		if (count != 0) {
			mDownloadTipsText.setVisibility(View.VISIBLE);
			mDownloadTipsText.setText(String.valueOf(count));
		} else {
			mDownloadTipsText.setVisibility(View.GONE);
		}
		// Must run before any scroll callback, since onScroll reads the interpolator and
		// mMinHeaderTranslation set here.
		initTransData();
		mListView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 滚动停止时通知当前位置，滚到底部时加载更多
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					int position = view.getFirstVisiblePosition();
					if (mViewShowItemListen != null) {
						mViewShowItemListen.showPosition(position);
					}
					// Load more fires only when scrolling stops with the last row, footer
					// included, on screen and both footer flags false. Setting the state to true
					// before calling loadMoreData blocks repeat triggers until setComplete clears
					// it.
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						if (mFootView != null) {
							if (!mFootView.getState() && !mFootView.getLastState()) {
								mFootView.setState(true);
								loadMoreData();
							}
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Example with a minimum of -150: scrollY 60 gives a header offset of -60, and the
				// title is pushed back by +60 so it stays pinned. mProgress is then 0.4, so white
				// icons are used. At scrollY 200 the offset clamps to -150, mProgress becomes 1,
				// the flow view is hidden and the title background turns opaque.
				if (mTranslationSwitch && mState) {
					int scrollY = getScrollY();
					float newTranslationY = Math.max(-scrollY, mMinHeaderTranslation);
					mHeader.setTranslationY(newTranslationY);
					mTitleView.setTranslationY(-newTranslationY);
					float ratio = clamp(mHeader.getTranslationY() / mMinHeaderTranslation, 0.0f, 1.0f);
					interpolate(mSearchView, mTransEditText, mSmoothInterpolator.getInterpolation(ratio));
					mProgress = newTranslationY / mMinHeaderTranslation;
					setDefaultImageIcon();
					if (mProgress == 1) {
						mFlowHeadView.setVisibility(View.GONE);
					} else {
						mFlowHeadView.setVisibility(View.VISIBLE);
					}
					ViewHelper.setAlpha(mTitleBackGroundView, mProgress);
				}
			}
		});

		mListView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the list still handle the touch as a scroll.
				mState = true;
				return false;
			}
		});
		mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		// The application's key is used only when no hint has been set yet.
		if (mSearchKey == null && mApplication != null) {
			mSearchKey = mApplication.getSearchKey();
		}
		setSearchHint(mSearchKey);

		setTopListen();

	}

	/**
	 * Null or empty strings are ignored. A key set before the views exist is kept and applied when
	 * initInfoView calls this again.
	 */
	public void setSearchHint(String str) {
		if (str != null && str.length() > 0) {
			mSearchKey = str;
			if (mSearchEditView != null) {
				mSearchEditView.setHint(mSearchKey);
				mTransEditText.setHint(mSearchKey);
			}
		}
	}

	public void setDownloadCount(int count) {
		if (mDownloadTipsText != null) {
			if (count != 0) {
				mDownloadTipsText.setVisibility(View.VISIBLE);
				mDownloadTipsText.setText(String.valueOf(count));
			} else {
				mDownloadTipsText.setVisibility(View.GONE);
			}
		}
	}

	public void scrollToFirst() {
		if (mListView != null) {
			mListView.setSelectionAfterHeaderView();
			mListView.smoothScrollToPosition(0);
		}
	}

	public void setTopListen() {
		// Index 2 of the compound drawables is the right-hand drawable, which serves as the scan
		// icon.
		mTwoDemDrawable = mTransEditText.getCompoundDrawables()[2];
		// TYPE_NULL keeps the soft keyboard from opening, so these fields act as buttons.
		mTransEditText.setInputType(InputType.TYPE_NULL);
		mTransEditText.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					Intent intent = new Intent();
					// A release to the right of the drawable's left edge opens the scanner. For
					// example, with width 600, right padding 20 and a 40 px drawable, any x above
					// 540 scans and anything else opens search.
					if (motionEvent.getX() > mTransEditText.getWidth() - mTransEditText.getPaddingRight()
							- mTwoDemDrawable.getIntrinsicWidth()) {
						intent.setClass(mActivity, CaptureActivity.class);
						// Started from the activity, so result code 100 is delivered to the
						// activity, not to this fragment.
						mActivity.startActivityForResult(intent, 100);
					} else {
						Intent search = new Intent(mActivity, SearchHintActivity.class);
						search.putExtra("key", mSearchKey);
						startActivity(search);
					}
				}
				return false;
			}
		});

		mSearchEditView.setInputType(InputType.TYPE_NULL);
		mSearchEditView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent search = new Intent();
				search = new Intent(mActivity, SearchHintActivity.class);
				search.putExtra("key", mSearchKey);
				startActivity(search);
			}
		});

		mSearchView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent = new Intent(mActivity, SearchHintActivity.class);
				intent.putExtra("key", mSearchKey);
				startActivity(intent);

			}
		});
	
		mTwodimensionalIconImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mActivity, CaptureActivity.class);
				mActivity.startActivityForResult(intent, 100);
			}
		});
	}

	public void loadMoreData() {

	}

	// ===========Translation=======>
	public static float clamp(float value, float min, float max) {
		// Returns min when value is below it and max when value is above it; for example,
		// clamp(1.3, 0, 1) is 1.
		return Math.max(min, Math.min(value, max));
	}

	public void initTransData() {
		mSmoothInterpolator = new AccelerateDecelerateInterpolator();
		mHeaderHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.fh_header_height);
		mTabHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.fh_title_height );
		// Header height minus title height, negated: the header can slide until only the title's
		// height stays visible.
		mMinHeaderTranslation = -mHeaderHeight + mActivity.getResources().getDimensionPixelSize(R.dimen.fh_title_height);
	}

	public void initFlow(List<Picture> flowList) {
		if (mFlowHeadView != null) {
			mFlowHeadView.initFlow(flowList, mImageLoader);
		}
	}

	/**
	 * With pictures, the placeholder row is as tall as the header, which overlays it. Without
	 * pictures, only the tab height is reserved and the screen is fixed in its collapsed look:
	 * progress 1, opaque title bar and dark icons. Each call adds another placeholder header.
	 */
	public void addTabFoot(List<Picture> flowList) {
		mPlaceHolderView = new Space(getActivity());
		if (flowList == null || flowList.size() == 0) {
			mTranslationSwitch = false;
			mProgress = 1;
			mPlaceHolderView.setLayoutParams(new AbsListView.LayoutParams(0, mTabHeight));
			mTransEditText.setVisibility(View.VISIBLE);
			mFlowHeadView.setVisibility(View.GONE);
			mSearchView.setVisibility(View.GONE);
			mDownloadImageView.setImageResource(R.drawable.fh_tab_downloa_bg);
			mHeadImageView.setImageResource(R.drawable.fh_user_default_icon);
			ViewHelper.setAlpha(mTitleBackGroundView, 1);
		} else {
			mTransEditText.setVisibility(View.INVISIBLE);
			mFlowHeadView.setVisibility(View.VISIBLE);
			mSearchView.setVisibility(View.VISIBLE);
			ViewHelper.setAlpha(mTitleBackGroundView, 0);
			mTranslationSwitch = true;
			mPlaceHolderView.setLayoutParams(new AbsListView.LayoutParams(0, mHeaderHeight));
		}
		mListView.addHeaderView(mPlaceHolderView);
	}

	/**
	 * Moves view1 toward view2's centre and scales it toward view2's size in proportion to
	 * interpolation. Example: widths 400 and 300 at 0.5 give scaleX 0.875, and d = 400 × 0.125 / 2
	 * = 25. The two icons then move 25 px inward so they stay on the shrunken box's edges. The
	 * header's current translation is subtracted from each vertical offset.
	 */
	private void interpolate(View view1, View view2, float interpolation) {
		getOnScreenRect(mRect1, view1);
		getOnScreenRect(mRect2, view2);

		float scaleX = 1.0F + interpolation * ((mRect2.width() / mRect1.width()) - 1.0F);
		float scaleY = 1.0F + interpolation * ((mRect2.height() / mRect1.height()) - 1.0F);
		float translationX = 0.5F * (interpolation * (mRect2.left + mRect2.right - mRect1.left - mRect1.right));
		float translationY = 0.5F * (interpolation * (mRect2.top + mRect2.bottom - mRect1.top - mRect1.bottom));

		view1.setTranslationX(translationX);
		view1.setTranslationY(translationY - mHeader.getTranslationY());
		view1.setScaleX(scaleX);
		view1.setScaleY(scaleY);

		float d = mRect1.width() * (1 - scaleX) / 2;

		mSearchIconImageView.setTranslationX(d);
		mSearchIconImageView.setTranslationY(translationY - mHeader.getTranslationY());

		mTwodimensionalIconImageView.setTranslationX(-d);
		mTwodimensionalIconImageView.setTranslationY(translationY - mHeader.getTranslationY());
	}

	private RectF mRect1 = new RectF();
	private RectF mRect2 = new RectF();

	/**
	 * Fills the rect from layout bounds relative to the parent, which ignore translation and
	 * scale, so repeated calls during scrolling measure the same untransformed boxes.
	 */
	private RectF getOnScreenRect(RectF rect, View view) {
		rect.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
		return rect;
	}

	/**
	 * Estimates scroll distance by assuming every row is as tall as the first visible child.
	 * Example: position 3, child height 100, top -30 and a 300 px placeholder give 30 + 300 + 300
	 * = 630. While the placeholder itself is first, only -top counts.
	 */
	public int getScrollY() {
		View c = mListView.getChildAt(0);
		if (c == null) {
			return 0;
		}

		int firstVisiblePosition = mListView.getFirstVisiblePosition();
		int top = c.getTop();

		int headerHeight = 0;
		if (firstVisiblePosition >= 1) {
			headerHeight = mPlaceHolderView.getHeight();
		}

		return -top + firstVisiblePosition * c.getHeight() + headerHeight;
	}

	// ===========Translation=======<
	public void initEmptyView(View view) {
		mRefreshBtn = (Button) view.findViewById(R.id.refresh_btn);
		mRefreshBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				freshData();

			}
		});
		mEmptyImageView = (ImageView) view.findViewById(R.id.no_data_image);
		mEmptyTextView = (TextView) view.findViewById(R.id.tvContent);
		// Without a custom message, the layout's own text stays.
		if (mEmptyString != null && mEmptyString.length() > 0) {
			mEmptyTextView.setText(mEmptyString);
		}

	}

	public int getHeadViewCount() {
		if (mListView != null) {
			return mListView.getHeaderViewsCount();
		}
		return 0;
	}

	/**
	 * The footer is created once and added only if the list has no footer yet, so repeated calls
	 * do not stack footers.
	 */
	public void addFootView() {
		initFootView();
		if (mListView != null) {
			if (mListView.getFooterViewsCount() < 1) {
				mListView.addFooterView(mFootView);
			}
		}
	}

	/**
	 * An error switches the footer to its error look and leaves the loading flag alone, so only
	 * the footer click (which checks only that flag) can retry, not scrolling.
	 */
	public void setComplete(boolean isError) {
		if (mFootView != null) {
			if (isError) {
				mFootView.setLoadError();
			} else {
				mFootView.setState(false);
			}
		}
	}

	/**
	 * A click reloads only when no load is in progress; unlike the scroll path, it does not check
	 * getLastState.
	 */
	public void initFootView() {
		if (mFootView == null) {
			mFootView = new FhFootView(mActivity);
			mFootView.setOnClickListen(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!mFootView.getState()) {
						mFootView.setState(true);
						loadMoreData();
					}
				}
			});
		}
	}

	public void showOnlyEmptyTextview() {
		if (mEmptyImageView != null) {
			mEmptyImageView.setVisibility(View.GONE);
		}
		if (mRefreshBtn != null) {
			mRefreshBtn.setVisibility(View.GONE);
		}

		if (mEmptyTextView != null) {
			mEmptyTextView.setTextSize(18);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	public void freshGift() {

	}

	/**
	 * 加载用户头像
	 */
	public void loadUserInfoImage() {
		mFeiHuoPlayer = mApplication.getFeiHuoPlayer();
		if (mHeadImageView != null && mFeiHuoPlayer != null) {
			mImageLoader.displayImage(mFeiHuoPlayer.getAvatar(), mHeadImageView, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					// mIsLoadIcon is still false here, so the default icon matching the current
					// scroll progress is shown until the bitmap arrives.
					setDefaultImageIcon();
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					setDefaultImageIcon();
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					mIsLoadIcon = true;
					mHeadImageView.setImageBitmap(loadedImage);
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					setDefaultImageIcon();
				}
			});
		} else {
			mIsLoadIcon = false;
			setDefaultImageIcon();
			freshGift();
		}

	}

	/**
	 * The avatar is replaced only while no real avatar has loaded, but the download icon always
	 * follows progress: dark at 0.5 or more, white below it.
	 */
	public void setDefaultImageIcon() {
		if (!mIsLoadIcon) {
			if (mHeadImageView != null) {
				if (mProgress >= 0.5) {
					mHeadImageView.setImageResource(R.drawable.fh_user_default_icon);
				} else {
					mHeadImageView.setImageResource(R.drawable.fh_user_write_default_icon);
				}
			}
		}
		if (mDownloadImageView != null) {
			if (mProgress >= 0.5) {
				mDownloadImageView.setImageResource(R.drawable.fh_tab_downloa_bg);
			} else {
				mDownloadImageView.setImageResource(R.drawable.fh_tab_white_downloa_bg);
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		loadUserInfoImage();
	}

	/**
	 * Told the first visible position each time scrolling stops.
	 */
	public interface ListViewShowItemListen {
		public void showPosition(int index);
	}

	private ListViewShowItemListen mViewShowItemListen;

	public void setListViewListen(ListViewShowItemListen limitShowItemListen) {
		mViewShowItemListen = limitShowItemListen;
	}

	@Override
	public void freshData() {
		mPage = 2;
		loadData();

	}

	protected void loadData() {

	}

}
