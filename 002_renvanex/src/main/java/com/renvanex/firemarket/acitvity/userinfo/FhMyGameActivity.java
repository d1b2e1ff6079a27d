/*
 * Lists the games passed in the "packnamelist" extra, first from local package data and then
 * refreshed from the server. onCreate builds a JSON array of package names. loadData then shows an
 * empty message and stops if there are none; otherwise it renders the local list through
 * dealData(null) and sends an "App-getAppLite" request. onRequest passes the reply's data to
 * dealData again, whose background task merges server entries keyed by package name with the local
 * ones, fills in icons and hands the list to paddingData. mGameList is shared by all these steps
 * and is replaced each time a dealData task finishes.
 */
package com.renvanex.firemarket.acitvity.userinfo;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.renvanex.firemarket.apkcontroll.ActionListener;
import com.renvanex.firemarket.apkcontroll.ItemActionListener;
import com.renvanex.firemarket.comm.ApkUtils;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.fragment.adapter.MyGameAdapter;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.view.FhProgressView;
import com.renvanex.market.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的游戏
 * 
 */
public class FhMyGameActivity extends FhBaseActivity {

	private ListView mListView;

	private FhProgressView mFhProgressView;

	private ArrayList<ApkInfo> mGameList;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}

	}

	private String mRequestData;

	/**
	 * A null or empty list shows "no data" and sends no request.
	 */
	private void loadData() {
		if (mGameList == null || mGameList.size() == 0) {
			mFhProgressView.showErrorMessage("暂无数据");
			mFhProgressView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			return;
		}
		// Renders the local entries at once; the server reply later goes through the same path and
		// replaces them.
		dealData(null);
		if (Utils.isNetWorkAvaiable(getApplicationContext())) {

			mNetAsyn = new NetWorkAsyn(this);
			mNetAsyn.setMethod("App-getAppLite");
			mNetAsyn.setmResult(this);
			if (Utils.isChangeMethod()) {
				mNetAsyn.execute(mRequestData);
			}else {
				mNetAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(), mRequestData);;
			}
		} else {
			Toast.makeText(this, R.string.fh_net_work_connect_fail_text,
					Toast.LENGTH_SHORT).show();
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fh_userinfo_mygame_layout);
		// The extra is cast unchecked to ArrayList<ApkInfo> and may be null, which requestData and
		// loadData treat as empty.
		mGameList = (ArrayList<ApkInfo>) getIntent().getSerializableExtra(
				"packnamelist");
		mRequestData = requestData(mGameList);
		initTopView();
		initView();
		loadData();
	}

	private MyGameAdapter myGameAdapter;

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initView() {
		setTopTitle(getString(R.string.fh_userinfo_mygame_str));
		showDownloadAndSearchView();
		mListView = (ListView) findViewById(R.id.fh_list_view);
		mFhProgressView = (FhProgressView) findViewById(R.id.fh_progress_view);
	}

	private ItemActionListener mItemActionListener;

	/**
	 * Creates and attaches the adapter on the first call; later calls swap in the current
	 * mGameList, and every call ends with a redraw.
	 */
	public void paddingData() {
		if (mItemActionListener == null) {
			mItemActionListener = new ActionListener(this);
		}
		if (myGameAdapter == null) {
			myGameAdapter = new MyGameAdapter(this, mGameList,
					mItemActionListener);
			mListView.setVisibility(View.VISIBLE);
			mListView.setAdapter(myGameAdapter);
			myGameAdapter.setListView(mListView);
		} else {
			myGameAdapter.setmArray(mGameList);
		}
		myGameAdapter.notifyDataSetChanged();
	}

	/**
	 * The parameter is the server's data JSON object keyed by package name, or null for the
	 * local-only pass.
	 */
	public void dealData(String data) {
		mResultAsyncTask = new AsyncTask<String, Void, ArrayList<ApkInfo>>() {

			@Override
			protected ArrayList<ApkInfo> doInBackground(String... params) {
				String result = params[0];
				ArrayList<ApkInfo> newList = null;
				if (mGameList == null) {
					return newList;
				}
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(result);
				} catch (Exception e) {
					// When parsing throws, as it does for null or non-JSON text, result is nulled
					// so that every entry takes the local path below.
					result = null;
				}
				int size = mGameList.size();
				PackageManager pm = getPackageManager();
				newList = new ArrayList<ApkInfo>();
				for (int i = 0; i < size; i++) {
					ApkInfo apkInfo = mGameList.get(i);
					// An entry is replaced by its server version only if the reply has a non-null
					// value under its package name that parses to an ApkInfo; otherwise, or on a
					// JSON error, the local entry is kept.
					if (result != null && result.length() > 0
							&& jsonObject != null
							&& !jsonObject.isNull(apkInfo.getApp_pname())) {
						try {
							String packString = jsonObject.getString(apkInfo
									.getApp_pname());
							ApkInfo tempapkInfo = ApkInfo
									.getApkFromJson(packString);
							if (tempapkInfo != null) {
								tempapkInfo = ApkUtils.getInstance(
										getApplicationContext()).Compare(
										tempapkInfo);
								// A local icon that is already loaded is carried over, so
								// PackageManager is not asked again.
								if (apkInfo.getIconDrawable() != null) {
									tempapkInfo.setIconDrawable(apkInfo
											.getIconDrawable());
								} else {
									tempapkInfo.setIconDrawable(getAppIcon(pm,
											apkInfo.getApp_pname()));
								}
								newList.add(tempapkInfo);
								continue;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Local entries go through the same ApkUtils Compare step as server ones
					// before they are added.
					apkInfo = ApkUtils.getInstance(getApplicationContext())
							.Compare(apkInfo);
					if (apkInfo.getIconDrawable() == null) {
						apkInfo.setIconDrawable(getAppIcon(pm,
								apkInfo.getApp_pname()));
					}
					newList.add(apkInfo);
				}
				return newList;
			}

			@Override
			protected void onPostExecute(ArrayList<ApkInfo> result) {
				super.onPostExecute(result);
				// Runs on the UI thread after the background build, so replacing mGameList and
				// updating the adapter happen here, in order.
				mGameList = result;
				paddingData();
			}
		};
		if (Utils.isChangeMethod()) {
			mResultAsyncTask.execute(data);
		} else {
			mResultAsyncTask.executeOnExecutor(
					ExecutorServiceUtil.getInstance(), data);
		}
	}

	private NetWorkAsyn mNetAsyn;

	private AsyncTask<String, Void, ArrayList<ApkInfo>> mResultAsyncTask;

	private AsyncTask<ArrayList<ApkInfo>, Void, ArrayList<ApkInfo>> mAsyncTask;

	/**
	 * Returns null when the package is not installed, because the lookup failure is caught.
	 */
	public Drawable getAppIcon(PackageManager pm, String packname) {
		Drawable drawable = null;
		try {
			ApplicationInfo info = pm.getApplicationInfo(packname, 0);
			drawable = info.loadIcon(pm);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return drawable;
	}

	/**
	 * For packages a.b and c.d this returns ["a.b","c.d"]; no comma follows the last entry, and a
	 * null or empty list gives an empty string.
	 */
	public String requestData(ArrayList<ApkInfo> mGameList) {
		if (mGameList == null || mGameList.size() == 0) {
			return "";
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append("[");
		int size = mGameList.size();
		for (int i = 0; i < size; i++) {
			if ((i + 1) == size) {
				buffer.append("\"" + mGameList.get(i).getApp_pname() + "\"");
			} else {
				buffer.append("\"" + mGameList.get(i).getApp_pname() + "\",");
			}
		}
		buffer.append("]");
		return buffer.toString();
	}

	@Override
	public void freshUserInfo() {
		super.freshUserInfo();

	}

	@Override
	public void onRequest(String method, int code, String json) {
		LogManager.e("method:"+method+",code:"+code+",json:"+json);
		
		try {
			// Only a successful App-getAppLite reply triggers a refresh; other codes leave the
			// local list on screen.
			if (method.equals("App-getAppLite") && code == 0) {
				String ret;
				ret = new JSONObject(json).optString("data");
				dealData(ret);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
