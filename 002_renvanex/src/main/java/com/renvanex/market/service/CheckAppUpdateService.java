/*
 * Checks installed apps for updates in the background and stores the updates it finds. A start
 * intent with a "pkg" extra checks that one package; without one it loads every installed record
 * and starts AllCheckTask, and the checking flag keeps a second full check from starting. The page
 * fields and nextPage split the pending list into slices. Each slice goes to the server through
 * requestUpdate, whose callback feeds parseUpdates. When the pages run out, finish writes the
 * collected updates to the database and stops the service.
 */
package com.renvanex.market.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import com.renvanex.market.db.ApkDatabaseHelper;
import com.renvanex.market.db.PkgRecordStore;
import com.renvanex.market.comm.ApkInfoManager;
import com.renvanex.market.comm.JsonParser;
import com.renvanex.market.comm.AppUtils;
import com.renvanex.market.comm.http.CheckUpdateTask;
import com.renvanex.market.download.DownloadManager;
import com.renvanex.market.model.ApkInfo;
import com.renvanex.market.model.LocalApkInfo;
import com.renvanex.market.util.ThreadPool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckAppUpdateService extends Service {
	private CheckUpdateTask requestTask;
	//数据库操作类
	private ApkDatabaseHelper updateDb;
	PkgRecordStore installedDb;
	//本地安装的应用
	List<LocalApkInfo> localApks;
	//保存待查询的App
	List<LocalApkInfo> pendingApks;
	//保存每页的App
	List<LocalApkInfo> pageApks;
	private AsyncTask<Void, Void, ArrayList<LocalApkInfo>> checkTask;

	//当前页面
	int pageIndex = 0;
	//每页的大小
	int pageSize = 10;
	//总页数
	int pageCount;
	//是否正在检测更新
	private boolean checking = false;
	private List<ApkInfo> updatableApks;
	private List<ApkInfo> fetchedApks;

	@Override
	public void onCreate() {
		super.onCreate();
		updateDb = new ApkDatabaseHelper(this.getApplicationContext());
		installedDb = new PkgRecordStore(this.getApplicationContext());
		updatableApks = new ArrayList<ApkInfo>();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent gives the service nothing to do, so it stops at once.
		if (intent == null) {
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}
		String pname = intent.getStringExtra("pkg");
		if (pname == null || pname.length() <= 0) {
			if (!checking) {
				checking = true;
				checkAll();
			}
		} else {
			checkPackage(pname);
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	//根据包名更新指定App的信息
	public void checkPackage(String pkgName) {
		checkTask = new PackageCheckTask(this, pkgName);
		// Before Honeycomb, AsyncTask.execute already runs tasks in parallel; newer releases need
		// the shared executor to avoid the single serial queue.
		if (AppUtils.isPreHoneycomb()) {
			checkTask.execute(new Void[] { null });
		} else {
			checkTask.executeOnExecutor(ThreadPool.getExecutor(),
					new Void[] { null });
		}
	}

	//检查本地所有已安装的Apk
	public void checkAll() {
		localApks = installedDb.queryAll();
		checkTask = new AllCheckTask(this);
		if (AppUtils.isPreHoneycomb()) {
			checkTask.execute(new Void[] { null });
		} else {
			checkTask.executeOnExecutor(ThreadPool.getExecutor(),
					new Void[] { null });
		}
	}

	
	//分页请求更新
	public void nextPage() {
		// pageIndex is 1-based once advanced. With pageSize 10, 25 pending apps and pageCount 3,
		// page 1 is [0,10), page 2 is [10,20) and page 3 takes the remainder [20,25).
		pageIndex++;
		if (pageIndex > pageCount) {
			finish();
		} else {
			try {
				if (pageIndex == pageCount) {
					pageApks = pendingApks.subList((pageIndex - 1) * pageSize,
							pendingApks.size());
				} else {
					pageApks = pendingApks.subList((pageIndex - 1) * pageSize,
							pageSize * (pageIndex));
				}
			} catch (Exception e) {
				finish();
				return;
			}
			new Thread(new SubListLoader(this)).start();
		}
	}

	public void requestUpdate(String params) {
		requestTask = new CheckUpdateTask(this.getApplicationContext());
		requestTask.setApiName("App-checkUpdate");
		requestTask.setCallback(new UpdateCallback(this));
		if (AppUtils.isPreHoneycomb()) {
			requestTask.execute(params);
		} else {
			requestTask.executeOnExecutor(ThreadPool.getExecutor(),
					params);
		}
	}

	//退出Service
	public void finish() {
		persistUpdates();
		stopSelf();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (localApks != null) {
			localApks.clear();
		}
		if (pendingApks != null) {
			pendingApks.clear();
		}
		if (updatableApks != null) {
			updatableApks.clear();
		}
	}
	
	//将更新后的App信息保存到数据库
	public void persistUpdates() {
		// With no updates found, nothing is written and no broadcast is sent.
		if (updatableApks != null && updatableApks.size() > 0) {
			updateDb.beginTransaction();
			// 分页检查过时才清空原有数据
			if (pageIndex > 0) {
				updateDb.deleteByType(7);
				ApkInfoManager.getInstance(this.getApplicationContext())
						.clear();
			}
			ApkInfo apkInfo;
			for (int i = 0; i < updatableApks.size(); i++) {
				apkInfo = updatableApks.get(i);
				if (updateDb.exists(apkInfo.getApp_pname(), 7)) {
					updateDb.delete(7, apkInfo.getApp_pname());
				}
				updateDb.insert(updatableApks.get(i), 7);
				// Each stored update is marked status 5 and pushed to DownloadManager so its
				// download entry reflects the new version.
				apkInfo.setStatus(5);
				DownloadManager.getInstance(this.getApplicationContext())
						.updateStatus(apkInfo.getApp_pname(), apkInfo.getVersion_code(),
								apkInfo.getStatus(), 0);
			}
			updateDb.endTransaction();
			// Listeners are told to refresh the update count only after the transaction closes.
			sendBroadcast(new Intent("android.update.count"));
		}
	}

	//解析
	public void parseUpdates(String result) {
		try {
			JSONObject json = new JSONObject(result);
			// 解析App数据
			JSONArray jsonArray = json.optJSONArray("data");
			// A missing "data" array gives null here; the resulting exception is caught below, so
			// that page adds nothing. Results pile up in updatableApks across pages.
			if (jsonArray.length() > 0) {
				fetchedApks = JsonParser.parseList(jsonArray, ApkInfo.class);
				if (fetchedApks != null && fetchedApks.size() > 0) {
					updatableApks.addAll(fetchedApks);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds [{pkg:[versionCode, signmd5, apkmd5?]}, osRelease]. For example, one app with version
	 * 3, signature "s" and an empty apk md5 gives [{"pkg":[3,"s"]},release]. If building fails, an
	 * empty string is returned.
	 */
	public String buildRequestJson(List<LocalApkInfo> apks) {
		String requestJson = "";
		try {
			JSONObject obj = new JSONObject();
			LocalApkInfo apk;
			for (Iterator<LocalApkInfo> iterator = apks.iterator(); iterator
					.hasNext();) {
				apk = iterator.next();
				JSONArray array = new JSONArray();
				String pkgname = apk.getPkgName();
				array.put(apk.getVersionCode());
				String signmd5 = apk.getSignmd5();
				String apkmd5 = apk.getApkmd5();
				array.put(signmd5);
				if (apkmd5 != null && apkmd5.length() > 0) {
					array.put(apkmd5);
				}
				obj.put(pkgname, array);
			}
			JSONArray array2 = new JSONArray();
			array2.put(obj);
			array2.put(android.os.Build.VERSION.RELEASE);
			requestJson = array2.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return requestJson;
	}
}
