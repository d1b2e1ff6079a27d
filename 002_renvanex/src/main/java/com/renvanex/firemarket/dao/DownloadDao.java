/*
 * Keeps app download records in the app_info table and per-thread transfer progress in the
 * filedownlog table. Rows of app_info are grouped by homepage_type: most methods work on type 8,
 * insertAutoDownload and the auto queries use type 10, the update checks use type 7, and the
 * install bookkeeping uses type 11. A row is found by its patch when that is non-empty, otherwise
 * by its down_url, or by pkgname for install events. Lists are built by running a status filter
 * and turning each cursor row into an ApkInfo through resolveCursor. Deleting a download also
 * clears the filedownlog rows whose downpath is the same URL.
 */
package com.renvanex.firemarket.dao;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.renvanex.firemarket.comm.CommParams;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.stats.MobileStats;
import com.renvanex.firemarket.util.LogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class DownloadDao extends AbstractDao {
	private Context mContext;
	/**
	 * Helper that reads and writes app_info rows for a given homepage_type; the lookups here by
	 * package name, URL or patch all go through it.
	 */
	private Dao mDao;

	public DownloadDao(Context context) {
		super(context);
		mContext = context;
		mDao = new Dao(context);
	}

	/**
	 * Inserts a type 8 row without checking for an existing one, so repeated calls can leave
	 * duplicate rows for the same app.
	 */
	public void insertDaownload(ApkInfo info) {
		mDao.insertAppInfo(info, 8);
	}
	public void insertAutoDownload(ApkInfo info) {
		mDao.insertAppInfo(info, 10);
	}
	/**
	 * Inserts only when no row of the given type already has this package name, so a second call
	 * for the same app and type does nothing.
	 */
	public void insertDaownload(ApkInfo info, int flag) {
		if (!mDao.isExistByPackName(info.getApp_pname(), flag)) {
			mDao.insertAppInfo(info, flag);
		}
	}

	/**
	 * Selects installed rows of type 7 in the order SQLite returns them.
	 */
	public List<ApkInfo> getAutoList(int type) {
		String where = "status = ?  and homepage_type  = ?";
		String[] selectionArgs = { String.valueOf(Constants.DOWNLOAD_INSTALLED),
				String.valueOf(7) };
		Cursor c = query("app_info", CommParams.APPINFO_PROJECTION_DOWNLOAD, where, selectionArgs);
		return resolveCursor(c);
	}

	public List<ApkInfo> getAppList(int type) {
		return mDao.getAppList(type);

	}

	/**
	 * Writes the progress and status of one type 8 row. The row is matched by patch for
	 * incremental packages and by down_url otherwise; for example, an ApkInfo whose patch is the
	 * empty string has length 0 and is matched by its URL.
	 */
	public void updateDownloadState(ApkInfo apkInfo) {
		ContentValues values = new ContentValues();
		String where = "";
		String[] selectionArgs;
		values.put("downSize", apkInfo.getDownSize());
		values.put("file_size", apkInfo.getApp_size());
		values.put("status", apkInfo.getStatus());

		String patch = apkInfo.getPatch();
		if (patch != null && patch.length() > 0) {
			where = "patch = ?  and  homepage_type = ?";
			selectionArgs = new String[] { patch, "8" };
		} else {
			where = "down_url = ?  and  homepage_type = ?";
			selectionArgs = new String[] { apkInfo.getDown_url(), "8" };
		}
		update("app_info", values, where, selectionArgs);

	}

	/**
	 * The one string is compared with both down_url and patch, so the status reaches a type 8 row
	 * whichever of the two columns holds that URL.
	 */
	public void updateDownloadState(String url, int status) {
		ContentValues values = new ContentValues();
		String where = "";
		String[] selectionArgs;
		values.put("status", status);
		where = "( down_url = ? or patch = ?  )  and  homepage_type = ?";
		selectionArgs = new String[] { url, url, "8" };
		update("app_info", values, where, selectionArgs);

	}

	/**
	 * A null ApkInfo is ignored. Rows of type 10 are targeted only when the info's flag is 10; any
	 * other flag, such as 7, falls back to type 8.
	 */
	public void updateDownloadState(ApkInfo apkInfo, int status) {
		ContentValues values;
		if (apkInfo != null) {
			values = new ContentValues();
			values.put("status", status);
			String where;
			String[] selectionArgs;
			String patch = apkInfo.getPatch();
			if (patch != null && patch.length() > 0) {
				where = "patch = ?  and  homepage_type = ?";
				selectionArgs = new String[] { patch, String.valueOf(apkInfo.getFlag() == 10 ? 10 : 8) };
			} else {
				where = "down_url = ?  and  homepage_type = ?";
				selectionArgs = new String[] { apkInfo.getDown_url(), String.valueOf(apkInfo.getFlag() == 10 ? 10 : 8) };
			}
			update("app_info", values, where, selectionArgs);
			// When a type 8 row exists, the full-state overload runs next and also stores the
			// ApkInfo's sizes and its own status field, so that field is the status the row holds
			// afterwards.
			boolean isDownloaded = hasDownloaded(apkInfo);
			if (isDownloaded) {
				updateDownloadState(apkInfo);
			} 
		}
	}

	/**
	 * Marks the package's type 8 row installed, resets its totalCount and reports the install;
	 * isUpdate only picks the label "update" or "down" sent with the report.
	 */
	public void updateInstalledAPPState(Context context, String pkgereName,
			boolean isUpdate) {

		String flag = "down";
		if (isUpdate)
			flag = "update";
		if (hasDownloadedByPackName(pkgereName)) {
			ContentValues values = new ContentValues();
			values.put("status", Constants.DOWNLOAD_INSTALLED);
			values.put("totalCount", 0);
			String where = "pkgname = ?  and  homepage_type = ?";
			String[] selectionArgs = { pkgereName, "8" };
			update("app_info", values, where, selectionArgs);
			ApkInfo apkInfo = null;
			apkInfo = mDao.getAPkInfo(8,
					pkgereName);
			// A type 11 row decides the report's source values and is deleted once reported, so a
			// later install of the same package takes the NOT_CONN branch.
			if (mDao.isExistByPackName(pkgereName,
					11)) {
				MobileStats.onOldAppInstall(mContext,
						String.valueOf(apkInfo.getAppid()), "install_succ",
						flag, "", "WIFI", "PC", "");
				mDao.deleteAppinfoByTypeAndPkg(
						11, pkgereName);
			} else {
				MobileStats.onOldAppInstall(mContext,
						String.valueOf(apkInfo.getAppid()), "install_succ",
						flag, "", "NOT_CONN", apkInfo.getTag(),apkInfo.getKey());
			}
			// The broadcast is sent only when a type 8 row existed, and it goes through the
			// context argument rather than the stored mContext.
			Intent broadCastIntent = new Intent(
					"com.bianfng.wifi.firefly.connect.install.successfull");
			broadCastIntent.putExtra("pname", pkgereName);
			context.sendBroadcast(broadCastIntent);
		} else {
			// Without a type 8 row, only the type 11 record is reported and removed, using the id
			// read from that row, and no broadcast is sent.
			if (mDao.isExistByPackName(pkgereName,
					11)) {
				MobileStats.onOldAppInstall(mContext,
						String.valueOf(mDao.getAPkId(
								11, pkgereName)),
						"install_succ", flag, "", "WIFI", "PC", "");
				mDao.deleteAppinfoByTypeAndPkg(
						11, pkgereName);
			}
		}

	}

	/**
	 * Removes only the type 8 row with this URL, then the filedownlog progress rows whose downpath
	 * equals the same URL.
	 */
	public void deleteDownload(String url) {
		delete("app_info", "down_url = ?  and  homepage_type = ?", new String[] { url, "8" });
		delete(url);
	}

	public void deleteInstalledApp(String pkgname) {
		// The URL is read before the row is deleted because it can no longer be looked up
		// afterwards; a null URL skips the progress cleanup.
		String url = getDownloadedUrlByPackName(pkgname);
		delete("app_info", "pkgname = ?  and  homepage_type = ?", new String[] { pkgname, "8" });
		if (url != null) {
			delete(url);
		}
	}

	/**
	 * Installed type 8 rows with no ORDER BY, so they come in the order SQLite returns them.
	 */
	public List<ApkInfo> getDownloadedCompleteList() {

		String where = "status = ?  and homepage_type  = ?";
		String[] selectionArgs = {
				String.valueOf(Constants.DOWNLOAD_INSTALLED),
				String.valueOf(8) };
		Cursor c = query("app_info", CommParams.APPINFO_PROJECTION_DOWNLOAD,
				where, selectionArgs);
		return resolveCursor(c);
	}
	
	/**
	 * Every type 8 row not yet installed, newest insert first by descending _id.
	 */
	public List<ApkInfo> getNoDownloadedCompleteList() {

		String where = "status != ?  and homepage_type  = ?  ";
		String[] selectionArgs = {
				String.valueOf(Constants.DOWNLOAD_INSTALLED),
				String.valueOf(8) };
		Cursor c = query("app_info", CommParams.APPINFO_PROJECTION_DOWNLOAD,
				where, selectionArgs,null,null," _id desc");
		return resolveCursor(c);
	}
	
	
	
	/**
	 * All type 10 rows whatever their status, newest first.
	 */
	public List<ApkInfo> getAutoDownloadedList() {

		String where = "homepage_type  = ?  ";
		String[] selectionArgs = {
				String.valueOf(10) };
		Cursor c = query("app_info", CommParams.APPINFO_PROJECTION_DOWNLOAD,
				where, selectionArgs,null,null," _id desc");
		return resolveCursor(c);
	}
	
	/**
	 * 已下载,已完成
	 * @return
	 */
	public List<ApkInfo> getAutoDownloadedInstallList() {

		// Filters on DOWNLOAD_INSTALL, a separate constant from the DOWNLOAD_INSTALLED used by
		// getDownloadedCompleteList.
		String where = "homepage_type  = ? and  status = ?";
		String[] selectionArgs = {
				String.valueOf(10),String.valueOf(Constants.DOWNLOAD_INSTALL) };
		Cursor c = query("app_info", CommParams.APPINFO_PROJECTION_DOWNLOAD,
				where, selectionArgs,null,null," _id desc");
		return resolveCursor(c);
	}
	
	
	/**
	 * 已下载,已完成
	 * @return
	 */
	public List<ApkInfo> getDownloadedInstallList() {

		String where = "status = ?  and homepage_type  = ?";
		String[] selectionArgs = {
				String.valueOf(Constants.DOWNLOAD_INSTALL),
				String.valueOf(8) };
		Cursor c = query("app_info", CommParams.APPINFO_PROJECTION_DOWNLOAD,
				where, selectionArgs,null,null," _id desc");
		return resolveCursor(c);
	}

	public List<ApkInfo> getFailedList() {

		String where = "status = ?  and  homepage_type  = ?";
		String[] selectionArgs = {
				String.valueOf(Constants.DOWNLOAD_FAIL),
				String.valueOf(8) };
		Cursor c = query("app_info", CommParams.APPINFO_PROJECTION_DOWNLOAD,
				where, selectionArgs,null,null," _id desc");
		return resolveCursor(c);
	}

	/**
	 * Type 7 rows in any status except DOWNLOAD_INSTALL, newest first.
	 */
	public List<ApkInfo> getUpdateList() {

		String where = "status != ?  and  homepage_type  = ?";
		String[] selectionArgs = {
				String.valueOf(Constants.DOWNLOAD_INSTALL),
				String.valueOf(7) };
		Cursor c = query("app_info", CommParams.APPINFO_PROJECTION_DOWNLOAD,
				where, selectionArgs,null,null," _id desc");
		return resolveCursor(c);
	}

	public List<ApkInfo> getPauseAndFailedList() {
		
		// The parentheses keep the OR inside the type filter; without them AND binds first, and a
		// failed row of any type would match.
		String sql = "(status = ?  or  status  = ?)  and  homepage_type  = ?";
		String[] selectionArgs = {
				String.valueOf(Constants.DOWNLOAD_FAIL),
				String.valueOf(Constants.DOWNLOAD_PAUSE),
				String.valueOf(8) };

		Cursor c = query("app_info", CommParams.APPINFO_PROJECTION_DOWNLOAD,
				sql, selectionArgs,null,null," _id desc");
		return resolveCursor(c);

	}

	/**
	 * Always returns a list, empty for a null cursor or no rows, and closes the cursor it reads.
	 * Every row is parsed as type 8, whatever filter produced the cursor.
	 */
	public List<ApkInfo> resolveCursor(Cursor c) {
		List<ApkInfo> list = new ArrayList<ApkInfo>();
		if (c != null) {
			while (c.moveToNext()) {
				ApkInfo info = new ApkInfo();
				info = mDao.resolveCursor(8,
						c, info);
				list.add(info);
			}
			c.close();
			return list;
		} else {
			return list;
		}
	}

	public List<ApkInfo> getDownloadingList() {

		String sql = "(status = ?  OR status = ?)  AND homepage_type  = ?";
		String[] selectionArgs = {
				String.valueOf(Constants.DOWNLOADING),
				String.valueOf(Constants.DOWNLOAD_WATING),
				String.valueOf(8) };

		Cursor c = query("app_info", CommParams.APPINFO_PROJECTION_DOWNLOAD,
				sql, selectionArgs);
		return resolveCursor(c);
	}
	/**
	 * Counts type 8 rows whose status is neither DOWNLOAD_INIT nor DOWNLOAD_INSTALLED, so every
	 * other status counts; a null cursor gives 0.
	 */
	public int  getDownloadingCount() {

		String sql = "status != ?  AND status != ?  AND homepage_type = ?";
		String[] selectionArgs = {
				String.valueOf(Constants.DOWNLOAD_INIT),
				String.valueOf(Constants.DOWNLOAD_INSTALLED),
				String.valueOf(8) };
		int count =0;
		Cursor c = query("app_info", CommParams.APPINFO_PROJECTION_DOWNLOAD,
				sql, selectionArgs);
		if(c!=null){
			count = c.getCount();
			c.close();
		}
		
		
		return count;
	}

	/**
	 * Checks for a type 8 row by patch when one is set, else by URL; hasAutoDownloaded below
	 * differs only in checking type 10.
	 */
	public boolean hasDownloaded(ApkInfo apkInfo) {
		boolean result = false;
		String patch = apkInfo.getPatch();
		if (patch != null && patch.length() > 0) {// 说明是个增量包
			result = mDao.isExistPatch(apkInfo.getPatch(),
					8);
		} else {
			result = mDao.isExist(apkInfo.getDown_url(),
					8);
		}
		return result;
	}
	
	public boolean hasAutoDownloaded(ApkInfo apkInfo) {
		boolean result = false;
		String patch = apkInfo.getPatch();
		if (patch != null && patch.length() > 0) {// 说明是个增量包
			result = mDao.isExistPatch(apkInfo.getPatch(),
					10);
		} else {
			result = mDao.isExist(apkInfo.getDown_url(),
					10);
		}
		return result;
	}
	

	/**
	 * Runs the same query as isUpdateAppByPackName.
	 */
	public boolean hasUpdateDownloaded(String pkgname) {
		return mDao.isExistByPackName(pkgname, 7);
	}

	public ApkInfo getApkInfo(String pkgname) {
		ApkInfo apkInfo = mDao.getAPkInfo(8,
				pkgname);
		return apkInfo;
	}
	public ApkInfo getApkInfo(String pkgname,int type) {
		ApkInfo apkInfo = mDao.getAPkInfo(type,
				pkgname);
		return apkInfo;
	}

	public boolean hasDownloadedByPackName(String packName) {
		return mDao.isExistByPackName(packName,
				8);
	}

	public boolean isUpdateAppByPackName(String packName) {
		return mDao.isExistByPackName(packName,7);
	}

	/**
	 * deleteInstalledApp checks this result for null before clearing progress rows.
	 */
	public String getDownloadedUrlByPackName(String packName) {
		return mDao.getAPkDownloadUrl(8,
				packName);
	}

	/**
	 * Maps thread id to bytes downloaded for one path. If two rows share a thread id, the one read
	 * last wins; no rows or a null cursor give an empty map.
	 */
	public Map<Integer, Integer> getData(String path) {
		Cursor cursor = query(
				"select threadid, downlength from filedownlog where downpath=?",
				new String[] { path });

		Map<Integer, Integer> data = new HashMap<Integer, Integer>();

		if (cursor != null) {
			while (cursor.moveToNext()) {
				data.put(cursor.getInt(0), cursor.getInt(1));
			}
			cursor.close();
		} else {
			return data;
		}
		return data;
	}

	/**
	 * Returns the downlength of the last matching row read, or 0 when none match.
	 */
	public Integer getDownloadSize(String url) {
		Cursor cursor = query(
				"select downlength from filedownlog where downpath=?",
				new String[] { url });

		Integer data = 0;

		if (cursor != null) {
			while (cursor.moveToNext()) {
				data = cursor.getInt(0);
			}
			cursor.close();
		} else {
			return data;
		}
		return data;
	}

	/**
	 * Each call adds a new row with no threadid; update(path, size) changes the stored length in
	 * place.
	 */
	public void saveDownSize(String path, int size) {
		execute("insert into filedownlog(downpath, downlength) values(?,?)",
				new Object[] { path, size });
	}

	/**
	 * Inserts one row per map entry and never replaces existing rows, so saving the same path
	 * twice doubles its rows.
	 */
	public void save(String path, Map<Integer, Integer> map) { // int 线程id，int
																// 下载位置
		for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
			execute("insert into filedownlog(downpath, threadid, downlength) values(?,?,?)",
					new Object[] { path, entry.getKey(), entry.getValue() });
		}
	}
	
	/**
	 * Works like save but shifts each thread id up by one: an entry 0 → 4096 is stored as thread 1
	 * with length 4096.
	 */
	public void saveOldData(String path, Map<Integer, Integer> map) { // int 线程id，int
		// 下载位置
		for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
			execute("insert into filedownlog(downpath, threadid, downlength) values(?,?,?)",
					new Object[] { path, entry.getKey()+1, entry.getValue() });
		}
	}

	/**
	 * Sets the same length on every row of the path, whatever its thread id.
	 */
	public void update(String path, int size) {
		execute("update filedownlog set downlength=? where downpath=? ",
				new Object[] { size, path });
	}

	/**
	 * Updates each thread's row in place; an entry whose thread has no row changes nothing,
	 * because the UPDATE matches zero rows.
	 */
	public void update(String path, Map<Integer, Integer> map) { // int 线程
																	// ，int
																	// 下载位置
		for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
			LogManager.e("===========下载暂停保存数据："
					+ String.valueOf(entry.getValue()));
			execute("update filedownlog set downlength=? where downpath=? and threadid=?",
					new Object[] { entry.getValue(), path, entry.getKey() });
		}
	}

	/**
	 * String.valueOf turns a null path into the text "null" rather than binding null.
	 */
	public void delete(String path) {
		delete("filedownlog", "downpath = ?", new String[] { String.valueOf(path) });
	}
	
}
