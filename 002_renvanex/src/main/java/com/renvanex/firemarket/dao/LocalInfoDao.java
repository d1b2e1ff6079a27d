/*
 * Keeps a table, localapp_infp, of APK details: name, package, version, size, install time and two
 * MD5 values. It offers insert, an update of the MD5 pair by package, an existence check, deletion
 * by package or of all rows, and a full listing. Each row that is read is turned into a
 * LocalApkInfo by resolveCursor, which getLocalAppList calls once per row.
 */
package com.renvanex.firemarket.dao;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renvanex.firemarket.model.LocalApkInfo;

import java.util.ArrayList;

@SuppressLint("UseSparseArrays")
public class LocalInfoDao extends AbstractDao {

	private Context mContext;

	public LocalInfoDao(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * 插入智能手机存储的APK信息
	 */
	public void insertLocalAppInfo(LocalApkInfo info) {
		ContentValues values = new ContentValues();
		values.put("apkInstallTime", info.getApkInstallTime());
		values.put("apkName", info.getApp_name());
		values.put("size", info.getSize());
		values.put("pkgName", info.getPkgName());
		values.put("versionCode", info.getVersionCode());
		values.put("signmd5", info.getSignmd5());
		values.put("apkmd5", info.getApkmd5());

		insert("localapp_infp", null, values);
	}

	/**
	 * 更新指定包名的签名MD5和APK MD5
	 */
	public void updateLoacalApkInfo(String packNage, String signMd5,
			String apkMd5) {
		ContentValues values = new ContentValues();
		values.put("signmd5", signMd5);
		values.put("apkmd5", apkMd5);
		// Every row whose pkgName equals the argument gets both MD5 columns replaced, and its
		// other columns stay as they were.
		String whereClause = "pkgName = ?  ";
		String[] whereArgs = new String[] { packNage };
		update("localapp_infp", values, whereClause, whereArgs);
	}

	/**
	 * 查询数据库是否存在具体的应用
	 * 
	 * @param packageName
	 * @return
	 */
	public boolean isExistByPackName(String packageName) {
		boolean state = false;
		// SQLite matches column names without regard to case, so pkgname here refers to the
		// pkgName column written on insert.
		String whereClause = "pkgname =  ? ";
		String[] selectionArgs = { packageName };
		Cursor cursor = query("localapp_infp", new String[] { "apkid" },
				whereClause, selectionArgs);
		// A null cursor is treated the same as no match, so the method returns false.
		if (cursor != null) {
			int size = cursor.getCount();
			if (size > 0) {
				state = true;
			}
			cursor.close();
		}
		return state;
	}

	/**
	 * 卸载时删除表localapp_infp中对应包名的数据
	 */
	public void deleteAppinfoByTypeAndPkg(String pkgname) {
		String whereClause = "pkgname =  ?";
		String[] whereArgs = { pkgname };
		delete("localapp_infp", whereClause, whereArgs);
	}

	/**
	 * 删除所有智能手机的本地APK信息
	 */
	public void deleteAllLoacalApkInfo() {
		// A null selection and null arguments match every row, so this clears the table.
		delete("localapp_infp", null, null);
	}

	/**
	 * 获取所有已安装的应用
	 * 
	 * @return
	 */
	public ArrayList<LocalApkInfo> getLocalAppList() {
		ArrayList<LocalApkInfo> appList = new ArrayList<LocalApkInfo>();
		Cursor cursor = query("localapp_infp", null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				LocalApkInfo info = new LocalApkInfo();
				// resolveCursor fills the object passed in and returns that same object.
				info = resolveCursor(cursor, info);
				appList.add(info);
			}
			cursor.close();
		}
		return appList;
	}

	/**
	 * 解析Cursor
	 * 
	 * @param cursor
	 * @param info
	 * @return
	 */
	public LocalApkInfo resolveCursor(Cursor cursor, LocalApkInfo info) {
		// Only five columns are copied, so apkInstallTime and size are not set by this method.
		info.setApp_name(cursor.getString(cursor.getColumnIndex("apkName")));
		info.setPkgName(cursor.getString(cursor.getColumnIndex("pkgName")));
		info.setVersionCode(cursor.getInt(cursor.getColumnIndex("versionCode")));
		info.setSignmd5(cursor.getString(cursor.getColumnIndex("signmd5")));
		info.setApkmd5(cursor.getString(cursor.getColumnIndex("apkmd5")));
		return info;
	}
}
