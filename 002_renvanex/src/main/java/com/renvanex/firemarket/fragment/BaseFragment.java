/*
 * Base fragment for the market's pages. It provides analytics page reporting, a pair of loading
 * and init flags, and the shared top bar: avatar, search box, QR scan button and a download badge.
 * A subclass passes its inflated view to initTopViews, which binds the bar and calls
 * freshDownCount, refreshHeadView and freshSearchKey; before that, the refresh methods that check
 * for null views do nothing. freshDownCount registers this fragment as a download count observer,
 * and onDestroy unregisters it. Observer callbacks read the count from DownloadDao and post it to
 * mHandler, which updates the badge.
 */
package com.renvanex.firemarket.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvanex.firemarket.MarketApplication;
import com.renvanex.firemarket.acitvity.DownloadManagerActivity;
import com.renvanex.firemarket.acitvity.SearchHintActivity;
import com.renvanex.firemarket.acitvity.userinfo.FhLoginActivity;
import com.renvanex.firemarket.acitvity.userinfo.FhUserInfoActivity;
import com.renvanex.firemarket.apkcontroll.CountContentObserver;
import com.renvanex.firemarket.comm.BFMobclickAgent;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.dao.DownloadDao;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.model.FeiHuoPlayer;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.zxing.CaptureActivity;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

public class BaseFragment extends Fragment implements OnRequestResult,
		CountContentObserver {
	/**
	 * Set in onCreate and used as the Context for every Intent, for DownloadDao and for
	 * DownloadManager.
	 */
	protected FragmentActivity mActivity;
	/**
	 * Page name reported by MobclickAgent in onResume and onPause.
	 */
	protected String mTag;
	/** 页面名称，用于友盟统计 **/
	protected String mChineseTag;
	/**
	 * True from initData until onRequest receives a response.
	 */
	protected boolean mIsLoading;
	/**
	 * Set by initData and never cleared in this class, so it records that a first load was
	 * started.
	 */
	protected boolean mIsInit;
	private MarketApplication mApplication;
	protected ImageLoader mImageLoader;
	private EditText mSearchEdit;
	private String mSearchKey;
	private EditText mSearchEditView;
	private View mSearchIconImageView;
	private View mTwodimensionalIconImageView;
	private TextView mDownloadTipsText;
	/**
	 * Created lazily in freshDownCount, which registers the observer only afterward, so callbacks
	 * that follow that registration find it set.
	 */
	private DownloadDao mDownloadDao;
	private ImageView mHeadImageView;
	private DisplayImageOptions mHeadoptions;
	private ImageView iconImage;
	private ViewGroup anim_mask_layout;// 动画层
	private boolean mIsShowAnim;
	private FeiHuoPlayer mFeiHuoPlayer;
	/**
	 * Message code for badge updates; the count travels in arg1.
	 */
	private final int UPDATE_COUNT = 1000;
	/**
	 * Built when the fragment is constructed, so the handler is tied to that thread's looper; the
	 * observer callbacks post here so the badge changes on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			if (msg.what == UPDATE_COUNT) {

				// A count of 0 hides the badge; a count up to Constants.SHOW_DOWN_COUNT is shown
				// as is; a larger count is shown as the cap itself.
				if (msg.arg1 != 0) {
					mDownloadTipsText.setVisibility(View.VISIBLE);
					if (msg.arg1 <= Constants.SHOW_DOWN_COUNT) {
						mDownloadTipsText.setText(msg.arg1 + "");
					} else {
						mDownloadTipsText.setText(Constants.SHOW_DOWN_COUNT
								+ "");
					}

				} else {
					mDownloadTipsText.setVisibility(View.GONE);
				}
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		// The cast requires the app's Application to be a MarketApplication.
		mApplication = (MarketApplication) mActivity.getApplication();
		mFeiHuoPlayer = mApplication.getFeiHuoPlayer();
		MobclickAgent.onError(mActivity);
		mImageLoader = ImageLoader.getInstance();
		// Avatar options: an empty URI or a failed load falls back to the default icon, and
		// RGB_565 uses two bytes per pixel instead of four.
		mHeadoptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.fh_user_default_icon)//
				.showImageOnFail(R.drawable.fh_user_default_icon)//
				.cacheInMemory(true)//
				.cacheOnDisk(true)//
				.considerExifParams(true)//
				.bitmapConfig(Bitmap.Config.RGB_565)//
				.considerExifParams(true)//
				.build();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	/**
	 * Marks a load as started; onRequest clears mIsLoading, while mIsInit stays true.
	 */
	public void initData() {
		mIsLoading = true;
		mIsInit = true;
	}
	
	public boolean isLoading() {
		return mIsLoading;
	}
	
	public boolean isInit() {
		return mIsInit;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		LogManager.d("basefragment",mChineseTag + "setUserVisibleHint:"+isVisibleToUser);
		super.setUserVisibleHint(isVisibleToUser);
		// getView() is null before onCreateView, so the visibility change is skipped then.
		if (getView() != null) {
			getView().setVisibility(isVisibleToUser ? View.VISIBLE : View.GONE);
		}

		// A page start is reported only when the fragment becomes visible while attached; hiding
		// reports nothing here.
		if (getActivity() != null && isVisibleToUser) {
			BFMobclickAgent.onPageStart(getActivity(), mChineseTag, "");
		}
	}

	/** 数据请求返回后，结束loading状态 **/
	@Override
	public void onRequest(String method, int req_code, String json) {
		// Runs for any method or request code, so a subclass overriding it needs to call super to
		// end loading.
		mIsLoading = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd(mTag) in onPause.
		MobclickAgent.onPageStart(mTag);
		// Both refreshes are no-ops until initTopViews has bound the top views.
		freshSearchKey();
		refreshHeadView();
	}

	@Override
	public void onPause() {
		super.onPause();
		LogManager.d("basefragment", "onPause:"+getUserVisibleHint());
		MobclickAgent.onPageEnd(mTag);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LogManager.d("baseclass",mTag+":onActivityCreated");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registerCountObserver call in freshDownCount.
		DownloadManager dm = DownloadManager.getInstance(mActivity);
		dm.unRegisterCountObserver(this);

	}

	/** 初始化Top区域 **/
	protected void initTopViews(View v) {
		// None of these lookups is null-checked, so v must contain every top-bar ID.
		mHeadImageView = (ImageView) v.findViewById(R.id.fh_user_imageview);
		mSearchEdit = (EditText) v.findViewById(R.id.comm_search_edit);
		// TYPE_NULL keeps the soft keyboard closed; the field only acts as a button that opens the
		// search screen.
		mSearchEdit.setInputType(InputType.TYPE_NULL);
		mSearchIconImageView = v
				.findViewById(R.id.fh_search_icon_imageview);
		mSearchEditView = (EditText) v
				.findViewById(R.id.fh_search_icon_edittext);
		mTwodimensionalIconImageView = v
				.findViewById(R.id.fh_twodimensional_icon_imageview);
		/** 下载管理 **/
		v.findViewById(R.id.download_layout).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mActivity,
								DownloadManagerActivity.class);
						// This flag keeps the current activity's onUserLeaveHint from firing.
						intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
						startActivity(intent);
					}
				});
		mDownloadTipsText = (TextView) v.findViewById(R.id.download_manage_text);
		mDownloadTipsText.setVisibility(View.GONE);
		mHeadImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-read on each click because the login state may have changed since onCreate.
				mFeiHuoPlayer = mApplication.getFeiHuoPlayer();
				if (mFeiHuoPlayer == null) {
					startActivity(new Intent(mActivity, FhLoginActivity.class));
				} else {
					startActivity(new Intent(mActivity,
							FhUserInfoActivity.class));
				}
			}
		});
		mSearchEditView.setInputType(InputType.TYPE_NULL);
		mSearchEditView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent = new Intent(mActivity, SearchHintActivity.class);
				// Passes the keyword shown as the hint, which may be null.
				intent.putExtra("key", mSearchKey);
				startActivity(intent);

			}
		});
		mSearchEdit.setOnClickListener(new OnClickListener() {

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
				// Started from the activity, so the result for request code 100 is delivered to
				// the activity's onActivityResult, not to this fragment.
				mActivity.startActivityForResult(intent, 100);
			}
		});
		// Depends on mDownloadTipsText being bound above.
		freshDownCount();
		refreshHeadView();
		// 刷新搜索关键字
		freshSearchKey();

	}
	/**
	 * Shows the current count at once, without the SHOW_DOWN_COUNT cap the handler applies, then
	 * registers for later changes.
	 */
	public void freshDownCount(){
		if (mDownloadDao == null) {
			mDownloadDao = new DownloadDao(mActivity);
		}
		int count = mDownloadDao.getDownloadingCount();
		if (count != 0) {
			mDownloadTipsText.setVisibility(View.VISIBLE);
			mDownloadTipsText.setText(String.valueOf(count));
			
		} else {
			mDownloadTipsText.setVisibility(View.GONE);
		}
		DownloadManager downloadManager = DownloadManager
				.getInstance(mActivity);
		downloadManager.registerCountObserver(this);

	}

	public void refreshHeadView() {

		// 获取用户菲火信息
		mFeiHuoPlayer = mApplication.getFeiHuoPlayer();
		// Logged in: loads the avatar URL, falling back to the default icon as configured. Logged
		// out: shows the default icon. With no top view bound, nothing happens.
		if (mHeadImageView != null && mFeiHuoPlayer != null) {
			// 为空显示默认头像
			mImageLoader.displayImage(mFeiHuoPlayer.getAvatar(), mHeadImageView,
					mHeadoptions);
		} else if (mHeadImageView != null && mFeiHuoPlayer == null) {
			// 没有登录显示默认头像
			mHeadImageView.setImageResource(R.drawable.fh_user_default_icon);
		}
	}

	/**
	 * 刷新搜索关键字
	 */
	public void freshSearchKey() {
		// The key loads only once: after mSearchKey is set, later calls do nothing. The hint goes
		// on mSearchEditView, not on mSearchEdit.
		if (mSearchKey == null && mSearchEdit != null) {
			if (mSearchKey == null || mSearchKey.length() == 0) {
				mSearchKey = mApplication.getSearchKey();
			}
			mSearchEditView.setHint(mSearchKey);
		}
	}

	@Override
	public void getDownloadCount(String url, int x, int y, String tag) {
		// The location, tag and URL are only logged; both overloads post the same update.
		LogManager.d("getDownloadCount  location :" + x + ",y:," + y
				+ ",tag:" + tag + ",url:" + url);
		int count = mDownloadDao.getDownloadingCount();
		mHandler.sendMessage(mHandler.obtainMessage(UPDATE_COUNT, count, 0));

	}
	@Override
	public void getDownloadCount() {
		int count = mDownloadDao.getDownloadingCount();
		mHandler.sendMessage(mHandler.obtainMessage(UPDATE_COUNT, count, 0));
	}
}
