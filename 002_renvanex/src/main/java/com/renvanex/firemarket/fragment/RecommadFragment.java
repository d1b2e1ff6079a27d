/*
 * Builds the home recommendation list. It first replays a JSON response cached in preferences,
 * then always requests "Home-get". Each response is cached and then parsed on a background task
 * into ReCommandVO rows keyed by module type. A leading focus module is pulled out as header
 * pictures. Scrolling requests "Home-getRelateRec" page by page and appends one row per app.
 * mCommandVOList is the single list the adapter shows, and mPage/mPages decide whether the footer
 * offers more data.
 */
package com.renvanex.firemarket.fragment;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.renvanex.firemarket.comm.ApkUtils;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.dao.PictureDao;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.fragment.adapter.NewCommListAdapter;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.model.ApkItem;
import com.renvanex.firemarket.model.FhGiftVO;
import com.renvanex.firemarket.model.Picture;
import com.renvanex.firemarket.model.ReCommandVO;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.GetSQLdateAsyn;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页 --推荐fragment
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class RecommadFragment extends RecommandBaseAbListViewFragment implements
		OnRequestResult {

	/**
	 * Used only for the first-page "Home-get" request; mMoreAsyn below is recreated for each
	 * "Home-getRelateRec" page.
	 */
	private NetWorkAsyn mListAsyn;
	private NetWorkAsyn mMoreAsyn;
	/**
	 * The adapter's backing list. dealData replaces its contents in place and paging appends to
	 * it, so the reference must stay the same object.
	 */
	private List<ReCommandVO> mCommandVOList;
	private NewCommListAdapter mNewCommListAdapter;

	/**
	 * Pictures of the focus module when it is the first parsed module. It stays null if there is
	 * no such module.
	 */
	private List<Picture> mFocusList;


	/**
	 * Set once a cached response exists. It stops the first-page progress view and later failures
	 * from covering the cached content.
	 */
	private boolean mIsGetData;
	private List<ApkInfo> mApkGroup;
	private PictureDao mPictureDao;
	private GetSQLdateAsyn mGetSQLdateAsyn;
	/**
	 * Each dealData call overwrites this with a new task, so it only refers to the latest parse.
	 */
	private AsyncTask<String, Void, List<ReCommandVO>> mDataAsyncTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initData() {
		// The DAO and list must exist before readSQLdata, because its parse task later clears and
		// refills mCommandVOList.
		mPictureDao = new PictureDao(mActivity);
		mCommandVOList = new ArrayList<ReCommandVO>();
		readSQLdata();
	}

	/**
	 * Footer rule: page 1, or any page not beyond mPages, keeps the loading footer. With mPage=3
	 * and mPages=2 the footer shows the no-more-data text instead.
	 */
	public void freshViewData() {
		if (mPage == 1 || mPages >= mPage) {
			addFootView();
		} else if (mPages < mPage && mPage > 1 && mFootView != null) {
			mFootView.setLastPage(getString(R.string.fh_recommand_no_more_data_text));
		}
		freshHeadViewPicture();// 刷新焦点图片
		// The adapter is created and registered with DownloadManager only once. Later refreshes
		// pass the same list again and reattach the adapter only if the list view has lost it.
		if (mNewCommListAdapter == null) {
			mNewCommListAdapter = new NewCommListAdapter(mActivity,
					mCommandVOList, mImageLoader);
			mNewCommListAdapter.setLayout(myLayout, mListView);
			mListView.setAdapter(mNewCommListAdapter);
			mNewCommListAdapter.setRecommadFragment(this);
			DownloadManager
					.getInstance(mActivity)
					.registerObserver(mNewCommListAdapter);
		} else {
			mNewCommListAdapter.setmArray(mCommandVOList);
			if (mListView.getAdapter() == null) {
				mNewCommListAdapter.setLayout(myLayout, mListView);
				mListView.setAdapter(mNewCommListAdapter);
			}
		}

		mNewCommListAdapter.notifyDataSetChanged();
	}

	/**
	 * 拉取更多数据
	 */
	@Override
	public void loadMoreData() {
		if (Utils.isNetWorkAvaiable(mActivity)) {
			// The flag is raised before the task starts; onRequest lowers it whatever the outcome.
			Constants.NET_REQ_DOWNLOADING = true;
			mMoreAsyn = new NetWorkAsyn(mActivity);
			mMoreAsyn.setmResult(this);
			mMoreAsyn.setMethod("Home-getRelateRec");
			// Both branches send the same arguments: the current page as a string and the fixed
			// value "9". Only the way the task is run differs.
			if (Utils.isChangeMethod()) {
				mMoreAsyn.execute(mPage + "", "9");
			} else {
				mMoreAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(), mPage + "", "9");
			}
			
		} else {
			// Without a network, loading ends the same way as a failed paging response.
			setComplete(true);
		}
	}

	/**
	 * 读取本地缓存数据
	 */
	public void readSQLdata() {

		// "recommandstr" is written by dealData, so the last parsed response is shown first while
		// fresh data loads.
		String resultData = PreferenceUtil.getInstance(getActivity()).getString(
				"recommandstr", null);
		if (resultData != null) {
			mIsGetData = true;
			dealData(resultData);
		}
		// The network request runs even when the cache was used; its result replaces the cached
		// rows.
		loadData();

	}

	/**
	 * 拉取网络数据
	 */
	@Override
	protected void loadData() {
		super.loadData();

		if (mActivity == null) {
			return;
		}
		// The progress view shows only for the first page with nothing cached.
		if (1 == mPage && !mIsGetData) {// 如果没有取到数据，则显示进度框
			showView(0);
		}

		if (Utils.isNetWorkAvaiable(mActivity)) {
			Constants.NET_REQ_DOWNLOADING = true;
			mListAsyn = new NetWorkAsyn(mActivity);
			mListAsyn.setmResult(this);
			mListAsyn.setMethod("Home-get");
			if (Utils.isChangeMethod()) {
				mListAsyn.execute();
			} else {
				mListAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance());
			} 
		} else {
			// The failure view is used only when no cached data is on screen.
			if (!mIsGetData) {
				showView(2);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void freshGift() {
		// The probe carries only mod type 3, which resolveData assigns to gift modules. indexOf
		// finds the gift row through ReCommandVO.equals. Every gift's status in that module is
		// reset to 0 before the list is redrawn.
		ReCommandVO reCommandVO = new ReCommandVO();
		reCommandVO.setModType(3);
		if (mCommandVOList != null) {
			int index = mCommandVOList.indexOf(reCommandVO);
			if (index != -1) {
				List<ApkInfo> apkInfoList = mCommandVOList.get(index)
						.getApkInfoList();
				if (apkInfoList != null) {
					int size = apkInfoList.size();
					for (int i = 0; i < size; i++) {
						ApkInfo apkInfo = apkInfoList.get(i);
						if (apkInfo != null && apkInfo.getGiftList() != null) {
							List<FhGiftVO> lst = apkInfo.getGiftList();
							if (lst != null && lst.size() > 0) {
								int ss = lst.size();
								for (int j = 0; j < ss; j++) {
									if (lst.get(j) != null) {
										lst.get(j).setStatus(0);
									}
								}
							}
						}

					}
				}
			}
		}
		if (mNewCommListAdapter != null) {
			mNewCommListAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onRequest(String method, int code, String json) {
		LogManager.e("method:" + method + "\t  json:" + json);
		if (method.equals("Home-get")) {
			// Cleared before any parsing, so a failed or malformed response still releases the
			// flag.
			Constants.NET_REQ_DOWNLOADING = false;

			if (code == 0) {

				try {
					// Parsing here first means invalid JSON throws and goes to the failure view
					// without reaching dealData. The cache therefore keeps the previous valid
					// response.
					JSONObject Json = new JSONObject(json);
					JSONObject dataNode = Json.optJSONObject("data");
					dealData(json);

				} catch (Exception e1) {
					e1.printStackTrace();
					if (!mIsGetData) {
						showView(2);
					}
				}

			} else {
				if (!mIsGetData) {
					showView(2);
				}
			}
		} else if (method.equals("Home-getRelateRec")) {
			Constants.NET_REQ_DOWNLOADING = false;
			if (code == 0) {

				try {
					JSONObject Json = new JSONObject(json);
					JSONObject dataNode = Json.optJSONObject("data");

					// If "data" is missing, dataNode is null and this throws; the catch then ends
					// loading without advancing the page.
					mPages = dataNode.optInt("pages");

					List<ApkInfo> apkInfos = ApkItem.parseHomeApkInfoList(dataNode);
					if (mCommandVOList != null) {
						if (apkInfos != null && apkInfos.size() > 0) {
							int size = apkInfos.size();
							for (int i = 0; i < size; i++) {
								ReCommandVO rrCommandVO = new ReCommandVO();
								// Each appended app becomes a standalone type-9 row, matching the
								// rows dealData builds for relate modules. Compare is applied
								// first, as in resolveData.
								rrCommandVO.setModType(9);
								ApkUtils.getInstance(mActivity).Compare(
										apkInfos.get(i));
								rrCommandVO.setApkInfo(apkInfos.get(i));
								mCommandVOList.add(rrCommandVO);
							}
						}
						// The page advances after every successful parse, even one with no apps,
						// so the next request asks for the following page.
						mPage++;
						setComplete(false);
						freshViewData();

					}
				} catch (Exception e) {
					e.printStackTrace();
					setComplete(true);
				}

			} else {
				setComplete(true);
			}
		}

	}

	/**
	 * Shows a URL in a dialog whose button copies it to the clipboard with a toast.
	 */
	public void showTest(final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("请求地址")
				.setMessage(url)
				.setPositiveButton("复制",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								copyStr(url, true);
								dialog.dismiss();
							}
						}).show();

	}

	/**
	 * Uses the older android.text.ClipboardManager, whose setText takes plain text.
	 */
	public void copyStr(String code, boolean isShowToast) {
		ClipboardManager cm = (ClipboardManager) mActivity
				.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setText(code);
		if (isShowToast) {
			Toast.makeText(mActivity, "复制成功", Toast.LENGTH_LONG).show();
		}
	}

	public void dealData(final String json) {
		// The string is cached before parsing, so a cached replay re-saves itself. A response that
		// parses to nothing still replaces the earlier cache.
		PreferenceUtil.getInstance(getActivity()).setPrefrence("recommandstr",
				json);
		mDataAsyncTask = new AsyncTask<String, Void, List<ReCommandVO>>() {

			@Override
			protected List<ReCommandVO> doInBackground(String... params) {
				// Runs off the main thread. Any element missing mod, app, id, intro, more, size,
				// title or type throws JSONException, which stops the loop. The rows built up to
				// that point are still returned.
				String json = params[0];
				List<ReCommandVO> list = null;
				ReCommandVO reCommandVO = null;
				ReCommandVO tempReCommandVO = null;
				try {
					JSONObject jobjRoot = new JSONObject(json);
					// A null "data" returns null, which onPostExecute turns into the failure view.
					if (jobjRoot.isNull("data")) {
						return list;
					}
					JSONArray jarryData = jobjRoot.optJSONArray("data");
					int size = jarryData.length();
					list = new ArrayList<ReCommandVO>();
					for (int i = 0; i < size; i++) {
						reCommandVO = new ReCommandVO();
						JSONObject jObject = jarryData.getJSONObject(i);
						String mod = jObject.getString("mod");
						reCommandVO.setMod(mod);
						reCommandVO.setApp(jObject.getString("app"));
						reCommandVO.setId(jObject.getString("id"));
						reCommandVO.setIntro(jObject.getString("intro"));
						reCommandVO.setMore(jObject.getString("more"));
						reCommandVO.setSize(jObject.getInt("size"));
						reCommandVO.setTitle(jObject.getString("title"));
						reCommandVO.setType(jObject.getInt("type"));

						tempReCommandVO = resolveData(jObject, reCommandVO);
						if (tempReCommandVO != null) {
							// A relate module is flattened into a type-10 heading row, copied from
							// the module fields, followed by one type-9 row per app. For example,
							// a relate module with 4 apps yields 5 rows.
							if ("relate".equals(mod)) {
								List<ApkInfo> mList = tempReCommandVO
										.getApkInfoList();
								int rsize = mList.size();
								if (rsize > 0) {
									ReCommandVO recommandVO = new ReCommandVO();
									recommandVO.setModType(10);
									recommandVO
											.setMod(tempReCommandVO.getMod());
									recommandVO
											.setApp(tempReCommandVO.getApp());
									recommandVO.setId(tempReCommandVO.getId());
									recommandVO.setIntro(tempReCommandVO
											.getIntro());
									recommandVO
											.setMore(tempReCommandVO.getMore());
									recommandVO.setSize(tempReCommandVO
											.getSize());
									recommandVO.setTitle(tempReCommandVO
											.getTitle());
									recommandVO.setType(tempReCommandVO
											.getType());
									list.add(recommandVO);
									for (int j = 0; j < rsize; j++) {
										ReCommandVO rrCommandVO = new ReCommandVO();
										rrCommandVO.setModType(9);
										ApkInfo rApkInfo = mList.get(j);
										rrCommandVO.setApkInfo(rApkInfo);
										list.add(rrCommandVO);
									}
								}

							} else {
								// Every other accepted module stays as one row; modules rejected
								// by resolveData are dropped.
								list.add(tempReCommandVO);
							}

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return list;
			}

			@Override
			protected void onPostExecute(List<ReCommandVO> result) {
				super.onPostExecute(result);
				// Shown even if the list already holds cached rows.
				if (result == null) {
					showView(2);
				} else {
					if (!result.isEmpty()) {
						ReCommandVO recommandVO = result.get(0);
						// 焦点图模块不进入列表，单独作为头部图片
						if (1 == recommandVO.getModType()) {
							mFocusList = recommandVO.getPictureList();
							result.remove(0);
						}
					}
					// Clearing and refilling in place keeps the adapter's reference valid before
					// it is refreshed.
					mCommandVOList.clear();
					mCommandVOList.addAll(result);
					showView(1);
					freshViewData();
				}

			}

		};
		// The same choice between plain execute and the shared executor as for the network tasks.
		if (Utils.isChangeMethod()) {
			mDataAsyncTask.execute(json);
		} else {
			mDataAsyncTask.executeOnExecutor(ExecutorServiceUtil.getInstance(), json);
		}

	}

	/**
	 * Called from the background parse. It maps the mod string to a row type and checks the
	 * module's content; returning null drops the module. Types: focus 1, menu 2, gift 3, rank 4,
	 * choice 5, new 6, topic 7, review 8, relate 9, hot 11, special 12. An unknown mod is dropped.
	 */
	public ReCommandVO resolveData(JSONObject jObject, ReCommandVO reCommandVO) {

		ReCommandVO commandVO = reCommandVO;

		List<Picture> pictureList = null;
		List<ApkInfo> apkInfoList = null;
		String mod = commandVO.getMod();
		if ("focus".equals(mod)) {
			commandVO.setModType(1);
			pictureList = Picture.parsePicList(jObject);
			if (pictureList != null) {
				commandVO.setPictureList(Picture.parsePicList(jObject));
			} else {
				commandVO = null;
			}

		} else if ("menu".equals(mod)) {
			commandVO.setModType(2);
			pictureList = Picture.parsePicList(jObject);
			if (pictureList != null) {
				commandVO.setPictureList(Picture.parsePicList(jObject));
			} else {
				commandVO = null;
			}
		} else if ("gift".equals(mod)) {
			commandVO.setModType(3);
			pictureList = Picture.parsePicList(jObject);
			apkInfoList = ApkItem.parseHomeApkInfoList(jObject);
			// Pictures are paired with apps by index, so the counts must match. Three pictures and
			// three apps are kept; three and four drop the module.
			if (pictureList != null && apkInfoList != null
					&& pictureList.size() == apkInfoList.size()) {
				int size = apkInfoList.size();
				for (int i = 0; i < size; i++) {
					apkInfoList.get(i).setPicture(pictureList.get(i));
				}
				commandVO.setApkInfoList(apkInfoList);
			} else {
				commandVO = null;
			}
		} else if ("rank".equals(mod)) {
			commandVO.setModType(4);
			apkInfoList = ApkItem.parseHomeApkInfoList(jObject);
			// A rank module is kept only with exactly 3 apps.
			if (apkInfoList != null && apkInfoList.size() == 3) {
				int size = apkInfoList.size();
				for (int i = 0; i < size; i++) {
					ApkUtils.getInstance(mActivity).Compare(apkInfoList.get(i));
				}
				commandVO.setApkInfoList(apkInfoList);
			} else {
				commandVO = null;
			}
		} else if ("choice".equals(mod)) {
			commandVO.setModType(5);
			apkInfoList = ApkItem.parseHomeApkInfoList(jObject);
			// Choice, hot and special modules each need at least 5 apps.
			if (apkInfoList != null && apkInfoList.size() >= 5) {
				int size = apkInfoList.size();
				for (int i = 0; i < size; i++) {
					ApkUtils.getInstance(mActivity).Compare(apkInfoList.get(i));
				}
				commandVO.setApkInfoList(apkInfoList);
			} else {
				commandVO = null;
			}
		} else if ("hot".equals(mod)) {
			commandVO.setModType(11);
			apkInfoList = ApkItem.parseHomeApkInfoList(jObject);
			if (apkInfoList != null && apkInfoList.size() >= 5) {
				int size = apkInfoList.size();
				for (int i = 0; i < size; i++) {
					ApkUtils.getInstance(mActivity).Compare(apkInfoList.get(i));
				}
				commandVO.setApkInfoList(apkInfoList);
			} else {
				commandVO = null;
			}
		} else if ("special".equals(mod)) {
			commandVO.setModType(12);
			apkInfoList = ApkItem.parseHomeApkInfoList(jObject);
			if (apkInfoList != null && apkInfoList.size() >= 5) {
				int size = apkInfoList.size();
				for (int i = 0; i < size; i++) {
					ApkUtils.getInstance(mActivity).Compare(apkInfoList.get(i));
				}
				commandVO.setApkInfoList(apkInfoList);
			} else {
				commandVO = null;
			}
		} else if ("new".equals(mod)) {
			commandVO.setModType(6);
			pictureList = Picture.parsePicList(jObject);
			// Pictures are optional here. When present, the first picture also supplies the single
			// ApkInfo, but the module is kept only if its app list is non-empty.
			if (pictureList != null && pictureList.size() > 0) {
				Picture picture = pictureList.get(0);
				commandVO.setPictureList(Picture.parsePicList(jObject));
				commandVO.setApkInfo(picture.getApkInfo(getActivity()));
			}
			apkInfoList = ApkItem.parseHomeApkInfoList(jObject);
			if (apkInfoList != null && apkInfoList.size() > 0) {
				int size = apkInfoList.size();
				for (int i = 0; i < size; i++) {
					ApkUtils.getInstance(mActivity).Compare(apkInfoList.get(i));
				}
				commandVO.setApkInfoList(apkInfoList);
			} else {
				commandVO = null;
			}
		} else if ("topic".equals(mod)) {
			commandVO.setModType(7);
			pictureList = Picture.parsePicList(jObject);
			// Topic pictures are optional; the app list decides whether the module is kept.
			if (pictureList != null) {
				commandVO.setPictureList(Picture.parsePicList(jObject));
			}
			apkInfoList = ApkItem.parseHomeApkInfoList(jObject);
			if (apkInfoList != null && apkInfoList.size() > 0) {
				int size = apkInfoList.size();
				for (int i = 0; i < size; i++) {
					ApkUtils.getInstance(mActivity).Compare(apkInfoList.get(i));
				}
				commandVO.setApkInfoList(apkInfoList);
			} else {
				commandVO = null;
			}
		} else if ("review".equals(mod)) {
			commandVO.setModType(8);
			pictureList = Picture.parsePicList(jObject);
			if (pictureList != null) {
				commandVO.setPictureList(Picture.parsePicList(jObject));
			} else {
				commandVO = null;
			}
		} else if ("relate".equals(mod)) {
			commandVO.setModType(9);
			try {
				// Sets the total page count used by paging. If "pages" is missing, the previous
				// value is kept.
				mPages = jObject.getInt("pages");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			apkInfoList = ApkItem.parseHomeApkInfoList(jObject);
			if (apkInfoList != null && apkInfoList.size() > 0) {
				int size = apkInfoList.size();
				for (int i = 0; i < size; i++) {
					ApkUtils.getInstance(mActivity).Compare(apkInfoList.get(i));
				}
				commandVO.setApkInfoList(apkInfoList);
			} else {
				commandVO = null;
			}
		} else {
			commandVO = null;
		}
		return commandVO;

	}

	public void freshHeadViewPicture() {
		// The header is added only while the list view has none, so repeated refreshes don't stack
		// headers. initFlow still receives the current focus pictures, which may be null, on each
		// refresh.
		if (getHeadViewCount() == 0) {
			addTabFoot(mFocusList);
		}
		initFlow(mFocusList);
	}


}
