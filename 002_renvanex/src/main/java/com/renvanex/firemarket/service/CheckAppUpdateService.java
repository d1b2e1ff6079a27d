/*
 * Checks the server for newer versions of installed apps, either for one package named in the
 * start intent or for every installed package in pages of ten. A background task reads package
 * data and fills in signature and APK MD5 hashes, reusing hashes that LocalInfoDao stored when the
 * version is unchanged, then stores the records. getRequestParams turns those records into JSON
 * and httpRequest posts it. Each successful response is parsed into mUpdateList, and closeService
 * writes that list as type 7 records, notifies DownloadManager and broadcasts a count change
 * before stopping. A busy reply schedules a full restart through mHandler five minutes later.
 */
package com.renvanex.firemarket.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.renvanex.firemarket.comm.ApkUtils;
import com.renvanex.firemarket.comm.JSONUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkPostAsyn;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.dao.Dao;
import com.renvanex.firemarket.dao.LocalInfoDao;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.model.LocalApkInfo;
import com.renvanex.firemarket.util.ExecutorServiceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 检查已安装应用的更新
 */

public class CheckAppUpdateService extends Service {
	private NetWorkPostAsyn mNetWorkPostAsyn;
	private Dao mDao;
	private LocalInfoDao mLocalInfoDao;
	/**
	 * Result of a full scan in package order; httpPageRequest slices its pages from this list.
	 */
	private List<LocalApkInfo> mLocalApkInfoList;
	/**
	 * The page currently being sent, a subList view backed by mLocalApkInfoList.
	 */
	private List<LocalApkInfo> mTempLocalApkInfoList;
	/**
	 * Stored rows read before the background task deletes them, so their hashes can be reused.
	 */
	private List<LocalApkInfo> mSQLLocalApkInfoList;
	/**
	 * mUpdateList gathers updates from every response until saveData runs; mTempList holds only
	 * the last parsed response.
	 */
	private List<ApkInfo> mUpdateList, mTempList;
	private AsyncTask<List<LocalApkInfo>, Void, HashMap<String, String>> mAsyncTask;
	private AsyncTask<Void, Void, ArrayList<LocalApkInfo>> mGetDataAsyncTask;
	/**
	 * Index of the last requested page, 0 until paging starts; saveData treats a value above 0 as
	 * a full scan having run.
	 */
	private int mPage = 0;
	private int mCount = 10;
	private String mPkgNmae;
	private int mTotalPage;
	/**
	 * Message code for the delayed retry after a busy reply.
	 */
	private static final int FLAG = 1000;
	/**
	 * Stops a second full scan from starting while one is paging; single-package requests ignore
	 * it.
	 */
	private boolean isRuning = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		mDao = new Dao(getApplicationContext());
		mLocalInfoDao = new LocalInfoDao(getApplicationContext());
		mUpdateList = new ArrayList<ApkInfo>();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent just stops the service.
		if (intent == null) {
			stopSelf();
		} else {
			// A non-empty "pkg" extra checks only that package, even while a full scan is running.
			mPkgNmae = intent.getStringExtra("pkg");
			if (mPkgNmae != null && mPkgNmae.length() > 0) {
				getLocalApkInfo(mPkgNmae);
			}else{
				if(!isRuning){
					isRuning = true;
					getLocalApkInfo();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 获得本地应用信息
	 * @param pkgName
	 * */
	public void getLocalApkInfo(final String pkgName) {

		mGetDataAsyncTask = new AsyncTask<Void, Void, ArrayList<LocalApkInfo>>() {
			@Override
			protected ArrayList<LocalApkInfo> doInBackground(Void... arg0) {
				ArrayList<LocalApkInfo> list = new ArrayList<LocalApkInfo>();
				try {

					PackageManager packageManager = getPackageManager();
					PackageInfo packageInfo = null;
					// getPackageInfo throws for an unknown package; the empty catch leaves the
					// list empty, so onPostExecute closes the service.
					packageInfo = packageManager.getPackageInfo(pkgName, 0);
					LocalApkInfo localAppInfos = new LocalApkInfo();
					localAppInfos
							.setPkgName(packageInfo.applicationInfo.packageName);
					// This app's own package is skipped, which also leaves the list empty and
					// closes the service.
					if (!localAppInfos.getPkgName().equals(getPackageName())) {
						localAppInfos.setApp_name(packageInfo.applicationInfo
								.loadLabel(packageManager).toString());
						localAppInfos.setVersionCode(packageInfo.versionCode);
						localAppInfos.setVersionName(packageInfo.versionName);
						localAppInfos.setFlag(packageInfo.applicationInfo.flags);

						String signMd5 = localAppInfos.getSignmd5();
						if (signMd5 == null || signMd5.length() == 0) {
							signMd5 = Utils.getSingInfo(
									getApplicationContext(),
									localAppInfos.getPkgName());
							localAppInfos.setSignmd5(signMd5);
						}

						// APK MD5 is computed only for non-system apps; system apps send only
						// version code and signature.
						if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {

							String apkMd5 = localAppInfos.getApkmd5();
							if (apkMd5 == null || apkMd5.length() == 0) {
								String path = packageInfo.applicationInfo.sourceDir;
								File file = new File(path);
								if (file.exists()) {
									apkMd5 = Utils.getFileMD5(file);
									localAppInfos.setApkmd5(apkMd5);
								}
							}
						}
						// The record is stored before any server check, so the local table holds
						// this package's current version and hashes.
						mLocalInfoDao.insertLocalAppInfo(localAppInfos);
						list.add(localAppInfos);
					}
				} catch (Exception e) {
				}
				return list;
			}

			@Override
			protected void onPostExecute(final ArrayList<LocalApkInfo> list) {
				super.onPostExecute(list);
				
				// Runs on the main thread; the parameters are built and sent on a new thread as an
				// unpaged request, so its response closes the service unless a full scan is
				// running.
				if(list != null && list.size() > 0){
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							String result = getRequestParams(list);
							httpRequest(result);							
						}
					}).start();
				}else{
					closeService();
				}
			}

		};
		// Utils.isChangeMethod chooses between the default execute and the shared executor from
		// ExecutorServiceUtil.
		if(Utils.isChangeMethod()){
			mGetDataAsyncTask.execute((Void) null);	
		}else{
			mGetDataAsyncTask.executeOnExecutor(ExecutorServiceUtil.getInstance(), (Void) null);
		}
	}

	/**
	 * 本地包信息
	 * */
	public void getLocalApkInfo() {

		// Read on the calling thread before the task deletes all rows, so stored hashes survive to
		// be reused.
		mSQLLocalApkInfoList = mLocalInfoDao.getLocalAppList();

		mGetDataAsyncTask = new AsyncTask<Void, Void, ArrayList<LocalApkInfo>>() {
			@Override
			protected ArrayList<LocalApkInfo> doInBackground(Void... arg0) {

				mLocalInfoDao.deleteAllLoacalApkInfo();
				PackageManager packageManager = getPackageManager();
				PackageInfo packageInfo;
				ArrayList<LocalApkInfo> list = new ArrayList<LocalApkInfo>();
				List<PackageInfo> packlist = Utils
						.getLocalApkInfosWifiConnect(getApplicationContext());
				for (int i = 0; i < packlist.size(); i++) {
					packageInfo = packlist.get(i);
					LocalApkInfo localAppInfos = new LocalApkInfo();
					localAppInfos
							.setPkgName(packageInfo.applicationInfo.packageName);
					if (!localAppInfos.getPkgName().equals(getPackageName())) {
						// 一样的包取数据库中包对象，包括MD5
						if (mSQLLocalApkInfoList.contains(localAppInfos)) {
							localAppInfos = mSQLLocalApkInfoList
									.get(mSQLLocalApkInfoList
											.indexOf(localAppInfos));
							// A changed version clears the stored APK MD5 so it is recomputed from
							// the new file below; the signature hash is kept.
							if (localAppInfos.getVersionCode() != packageInfo.versionCode) {
								localAppInfos.setApkmd5(null);
							}
						}

						localAppInfos.setApp_name(packageInfo.applicationInfo
								.loadLabel(packageManager).toString());
						localAppInfos.setVersionCode(packageInfo.versionCode);
						localAppInfos.setVersionName(packageInfo.versionName);
						localAppInfos.setFlag(packageInfo.applicationInfo.flags);

						String signMd5 = localAppInfos.getSignmd5();
						if (signMd5 == null || signMd5.length() == 0) {
							signMd5 = Utils.getSingInfo(
									getApplicationContext(),
									localAppInfos.getPkgName());
							localAppInfos.setSignmd5(signMd5);
						}

						if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {

							String apkMd5 = localAppInfos.getApkmd5();
							if (apkMd5 == null || apkMd5.length() == 0) {
								String path = packageInfo.applicationInfo.sourceDir;
								File file = new File(path);
								if (file.exists()) {
									apkMd5 = Utils.getFileMD5(file);
									localAppInfos.setApkmd5(apkMd5);
								}
							}
						}
						mLocalInfoDao.insertLocalAppInfo(localAppInfos);
						list.add(localAppInfos);
					}
				}
				if (packlist != null) {
					packlist.clear();
				}
				return list;
			}

			@Override
			protected void onPostExecute(ArrayList<LocalApkInfo> result) {
				super.onPostExecute(result);
				mLocalApkInfoList = result;
				if (mLocalApkInfoList != null && mLocalApkInfoList.size() > 0) {
					int size = mLocalApkInfoList.size();
					// Ceiling division: 23 packages with mCount 10 give 2 + 1 = 3 pages.
					mTotalPage = size / mCount + ((size % mCount) > 0 ? 1 : 0);
					httpPageRequest();
				} else {
					closeService();
				}
			}

		};

		if (Utils.isChangeMethod()) {
			mGetDataAsyncTask.execute((Void) null);
		} else {
			mGetDataAsyncTask.executeOnExecutor(ExecutorServiceUtil.getInstance(), (Void) null);
		}
	}

	/**
	 * 分页请求
	 * */
	public void httpPageRequest() {
		// Each call advances one page; it is called once after the scan and again from each page's
		// response, so pages are sent one after another.
		mPage++;
		if (mPage > mTotalPage) {
			closeService();
		} else {
			try {
				// The last page runs to the end of the list: with 23 entries page 3 is subList(20,
				// 23), while page 2 is subList(10, 20).
				if (mPage == mTotalPage)
					mTempLocalApkInfoList = mLocalApkInfoList.subList((mPage - 1) * mCount, mLocalApkInfoList.size());
				else
					mTempLocalApkInfoList = mLocalApkInfoList.subList((mPage - 1) * mCount, mCount * mPage);
			} catch (Exception e) {
				// An out-of-range slice ends the scan and saves what has been collected.
				closeService();
				return;
			}
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					String result = getRequestParams(mTempLocalApkInfoList);
					httpRequest(result, true);
				}
			}).start();
		}
	}

	/**
	 * 发送检查更新的http请求
	 * @param param 请求参数
	 * */
	public void httpRequest(String param) {
		httpRequest(param, false);
	}

	/**
	 * paged decides whether the response continues paging or ends a single-package check.
	 */
	private void httpRequest(String param, final boolean paged) {
		mNetWorkPostAsyn = new NetWorkPostAsyn(getApplicationContext());
		mNetWorkPostAsyn.setMethod("App-checkUpdate");
		mNetWorkPostAsyn.setmResult(new OnRequestResult() {

			@Override
			public void onRequest(String akey, int code, String response) {
				// Code 0 means success and 3000 means busy; other codes skip parsing but still go
				// on paging or close, so one failed page does not stop the rest.
				if (code == 0) {
					// 返回数据处理
					dealData(response);
				}else if(code == 3000){
					//繁忙
					mHandler.sendEmptyMessageDelayed(FLAG, 5 * 60 * 1000);
					// Returning here leaves the service running with its page state; the handler
					// message restarts the whole check after 5 × 60 × 1000 = 300000 ms.
					return;
				}
				// Only a full scan's page requests advance mPage; a single-package request ends after
				// its one response, unless a running full scan will close the service.
				if (paged)
					httpPageRequest();
				else if (!isRuning)
					closeService();
			}

		});

		if(Utils.isChangeMethod()){
			mNetWorkPostAsyn.execute(param);
		}else{
			mNetWorkPostAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(), param);
		}
	}

	/**
	 * 关闭服务
	 * */
	public void closeService() {
		// Updates are saved before stopSelf, because onDestroy then clears the lists.
		saveData();
		stopSelf();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes a pending busy retry so it cannot restart a check after the service is
		// destroyed.
		mHandler.removeMessages(FLAG);
		if(mSQLLocalApkInfoList != null)
			mSQLLocalApkInfoList.clear();
		if(mLocalApkInfoList != null)
			mLocalApkInfoList.clear();
		if(mUpdateList != null)
			mUpdateList.clear();
	}

	/**
	 * 保存更新数据
	 * */
	public void saveData() {
		if (mUpdateList != null && mUpdateList.size() > 0) {
			mDao.beginTransaction();
			// After a full scan, the old type 7 rows and ApkUtils' update set are cleared before
			// the new set is written; a single-package check keeps the others and replaces only
			// its own row below.
			if (mPage > 0) {
				mDao.deleteAppinfoByType(7);
				ApkUtils.getInstance(getApplicationContext())
						.removeAllUpdate();
			}

			for (int i = 0; i < mUpdateList.size(); i++) {
				ApkInfo apkInfo = mUpdateList.get(i);

				boolean isExist = mDao.isExistByPackName(apkInfo.getApp_pname(), 7);
				if (isExist) {
					mDao.deleteAppinfoByTypeAndPkg(7, apkInfo.getApp_pname());
				}
				// The row is inserted as type 7 only when getVersionByTypeaName returns true for
				// type 12 and the server's version code; the status is set and DownloadManager is
				// notified in either case.
				boolean isUpdate = mDao.getVersionByTypeaName(
						apkInfo.getApp_pname(),
						12,
						apkInfo.getVersion_code());

				if (isUpdate) {
					mDao.insertAppInfo(mUpdateList.get(i), 7);
				}
				apkInfo.setStatus(Constants.DOWNLOAD_UPDATE);

				DownloadManager.getInstance(getApplicationContext())
						.notifyDownloadStateChanged(apkInfo.getApp_pname(),
								apkInfo.getVersion_code(), apkInfo.getStatus(), 0);

			}
			// One commit covers all rows, and the broadcast is sent only when at least one update
			// was found.
			mDao.commit();
			sendBroadcast(new Intent("android.firefly.update.count"));
		}
	}

	/**
	 * 解析JSON数据
	 * 
	 * @param response
	 */
	public void dealData(String response) {
		try {
			JSONObject jsonObject = new JSONObject(response);
			// optJSONArray returns null when "data" is missing; length() then throws inside the
			// try, and the exception is only printed, so nothing is added.
			org.json.JSONArray jsonArray = jsonObject
					.optJSONArray("data");
			if (jsonArray.length() > 0) {
				mTempList = JSONUtil.parseJSONArray(jsonArray, ApkInfo.class);
				if (mTempList != null && mTempList.size() > 0) {
					// addAll keeps the updates from earlier pages.
					mUpdateList.addAll(mTempList);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取请求参数
	 * */
	public String getRequestParams(List<LocalApkInfo> localApkInfoList) {

		// httpParams is assigned only after the whole payload is built, so any exception returns
		// this empty string.
		String httpParams = "";
		JSONObject pkgObj = null;
		try {
			try {
				pkgObj = new JSONObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Each package maps to the array [versionCode, signMd5, apkMd5], with the APK hash
			// left out when it is empty.
			for (LocalApkInfo localApkInfo : localApkInfoList) {
				JSONArray itemtArray = new JSONArray();
				String packageName = localApkInfo.getPkgName();

				int versionCode = localApkInfo.getVersionCode();
				itemtArray.put(versionCode);
				String sign_md5 = localApkInfo.getSignmd5();
				String apkmd5 = localApkInfo.getApkmd5();

				itemtArray.put(sign_md5);

				if (apkmd5 != null && apkmd5.length() > 0) {
					itemtArray.put(apkmd5);
				}

				pkgObj.put(packageName, itemtArray);
			}
			// The payload is a two-element array holding the package object and then the Android
			// release string, e.g. [{"pkg.a":[5,"<sig>","<apk>"]},"<release>"].
			JSONArray jsonArray = new JSONArray();
			jsonArray.put(pkgObj);
			jsonArray.put(Build.VERSION.RELEASE);
			httpParams = jsonArray.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return httpParams;
	}
	
	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * constructs the service; it handles only the FLAG retry.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case FLAG:
				// Resetting the paging state lets the restarted scan count pages from 1; isRuning
				// is cleared first, so the full-scan branch below always starts a new scan.
				mPage = 0;
				mTotalPage = 0;
				mCount = 10;
				isRuning = false;
				// mPkgNmae holds the extra from the last start intent, so the retry repeats the
				// same kind of request.
				if (mPkgNmae != null && mPkgNmae.length() > 0) {
					getLocalApkInfo(mPkgNmae);
				}else{
					if(!isRuning){
						isRuning = true;
						getLocalApkInfo();
					}
				}
				break;

			default:
				break;
			}
		}
	};
}
