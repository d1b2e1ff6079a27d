/*
 * Stores and reads app records in one database table, app_info, where the homepage_type column
 * splits rows into lists: 6 for collected apps, 7 for apps that can be updated, 12 for updates set
 * aside, 8 for rows that also carry downSize and status, plus any other type a caller passes.
 * Writers build ContentValues from an ApkInfo and call the inherited insert, update and delete;
 * readers run the inherited query and turn each row back into an ApkInfo through resolveCursor.
 * The type decides both which columns are written and which projection is read, so a row should be
 * read back with the type it was stored under. Moving an app between 7 and 12 only rewrites
 * homepage_type and keeps the rest of its row.
 */
package com.renvanex.firemarket.dao;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.renvanex.firemarket.comm.CommParams;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.util.LogManager;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("UseSparseArrays")
public class Dao extends AbstractDao{

	public Dao(Context context) {
		super(context);
	}

	public void insertAppInfo(ApkInfo info,int type){
		// Columns shared by every type are always written; version columns are added only for 7
		// and 12 and downSize/status only for 8, matching what resolveCursor reads back for those
		// types. Unlike the package-name overload, this method makes no existence check before
		// inserting.
		ContentValues values = new ContentValues();
		values.put("apkid", info.getAppid());
		values.put("pkgname", info.getApp_pname());
		values.put("iconurl", info.getIcon_url());
		values.put("app_name", info.getApp_name());
		values.put("app_vote",info.getApp_vote_show());
		values.put("down_count", info.getApp_down());
        values.put("file_size", info.getApp_size());
		values.put("down_url", info.getDown_url());
		values.put("app_rec_intro", info.getApp_rec_intro());
		values.put("app_category", info.getApp_category());
		values.put("app_cate", info.getApp_cate());
		values.put("marking", info.getMarking());

		if(type==7||type==12){
			values.put("app_update_time", info.getApp_update_time());
			values.put("version_name", info.getVersion_name());
			values.put("version_code", info.getVersion_code());
		}else if(type==8){
			values.put("downSize", info.getDownSize());
			values.put("status",info.getStatus());
		}
		// update_time gets the same app_update_time value for every type; resolveCursor reads it
		// back as the update time for types 7 and 12.
		values.put("update_time", info.getApp_update_time());
		//增量升级
		values.put("patch", info.getPatch());
		values.put("patch_size", info.getPatch_size());

		values.put("download_tag", info.getTag());
		values.put("download_key", info.getKey());

		// homepage_type is the list key that every query, update and delete below filters on.
		values.put("homepage_type", type);
		values.put("wififlag", info.getWifiFlag());
		insert("app_info", null, values);
	}

	public void insertAppInfo(String packageName,int file_size,String apkid,int type){
		// Inserts a minimal row only when none exists for this package and type, so repeated calls
		// with the same pair add nothing after the first; columns not put here are left to the
		// table's defaults.
		if(!isExistByPackName(packageName,type)){
			ContentValues values = new ContentValues();
			values.put("pkgname", packageName);
			values.put("apkid", apkid);
			values.put("file_size", file_size);
			values.put("homepage_type", type);

			insert("app_info", null, values);
		}
	}

	public void insertAppInfo(ApkInfo info){
		// Stores the row under homepage_type -1, which takes neither the update nor the type-8
		// branch, so only the shared columns are set.
		insertAppInfo(info, -1);
	}

	/**
	 * 根据下载地址和类型判断记录是否存在
	 * @param url
	 * @param type
	 * @return
	 */
	public boolean isExist(String url,int type){
		boolean flag = false;
		String[] args={url,String.valueOf(type)};
		String selection="down_url"+" =  ? "+" and "+"homepage_type"+" =  ? ";
		Cursor cursor = query("app_info", new String[]{"apkid"}, selection, args);
		// Returns true when at least one row matches both URL and type; a null cursor counts as no
		// match, as in the other existence checks.
		if(cursor!=null){
			 if(cursor.getCount()>0){
				 flag = true;
			 }
			 cursor.close();
		}
		return flag;
	}
	/**
	 * 根据补丁地址和类型判断记录是否存在
	 * @param url
	 * @param type
	 * @return
	 */
	public boolean isExistPatch(String url,int type){
		boolean flag = false;
		String[] args={url,String.valueOf(type)};
		String selection="patch"+" =  ? "+" and "+"homepage_type"+" =  ? ";
		Cursor cursor = query("app_info", new String[]{"apkid"}, selection, args);
		if(cursor!=null){
			int count = cursor.getCount();
			if(count > 0){
				flag = true;
			}
			cursor.close();
		}
		return flag;
	}

	public boolean isExistByPackName(String pkgName,int type){
		boolean flag = false;
		// type is bound as text like every other argument, so "7" and 7 select the same rows.
		String[] args={pkgName,""+type};
		String selection="pkgname"+" =  ? and "+"homepage_type"+" =  ? ";
		Cursor cursor = query("app_info", new String[]{"apkid"}, selection, args);
		if(cursor!=null){
			int count = cursor.getCount();
			if(count > 0){
				flag = true;
			}
			cursor.close();
		}
		return flag;
	}

	/**
	 * 如果返回true，则需要更新
	 * @param packName
	 * @param type
	 * @param version
	 * @return
	 */
	public boolean getVersionByTypeaName(String packName,int type,int version){
		// Returns true either when no row exists for the package and type or when some row has a
		// stored version_code above 0 and below version: stored 5 with version 6 gives true,
		// stored 6 gives false, stored 0 is skipped. A null cursor gives false.
		String[] projection={"version_code"};
		String selection="pkgname"+" =  ? and "+"homepage_type"+" =  ? ";
		boolean flag = true;
		String[] args={packName,""+type};
		Cursor cursor = query("app_info", projection, selection, args);
		if(cursor!=null){
			if(cursor.getCount()<=0){
				cursor.close();
				return flag;
			}
			while(cursor.moveToNext()){
				// index is only used in the log line below.
				int index = cursor.getColumnIndex("version_code");
				int ver = cursor.getInt(cursor.getColumnIndex("version_code"));
				LogManager.d("index:"+index+",version:"+ver);
		    	if(ver>0&&ver<version){
		    		cursor.close();
		    		return flag;
		    	}
			}
			cursor.close();
			return false;
		}
		return false;
	}

	/**
	 * 判断是否收藏
	 * @param appid
	 * @return
	 */
	public boolean isCollect(int appid){
		boolean flag =false;
		// Collected apps are the rows under homepage_type 6, here matched by apkid.
		String mType = "6";
		String[] projection={"apkid"};
		String[] args = {""+appid,mType};
		String selection="apkid"+" =  ? and "+"homepage_type"+" =  ? ";
		Cursor cursor = query("app_info", projection, selection, args);
		if(cursor!=null){
			if(cursor.getCount()>0){
				flag=true;
			}
			cursor.close();
		}
		return flag;
	}

	public boolean isCollect(String pkg){
		// An empty or null package name returns false without querying.
		if(TextUtils.isEmpty(pkg)){
			return false;
		}
		boolean flag =false;
		String mType = "6";
		String[] projection={"apkid"};
		String[] args = {pkg,mType};
		String selection="pkgname"+" =  ? and "+"homepage_type"+" =  ? ";
		Cursor cursor = query("app_info", projection, selection, args);
		if(cursor!=null){
			if(cursor.getCount()>0){
				flag=true;
			}
			cursor.close();
		}
		return flag;
	}

	/**
	 * 删除收藏
	 * @param appid
	 */
	public void deleteCollect(int appid){
		// Deletes only the type-6 row for this apkid, so the same app's rows under other types
		// stay.
		String[] args = {""+appid,"6"};
		String selection="apkid"+" =  ? and "+"homepage_type"+" =  ? ";
		delete("app_info", selection, args);
	}
	public void deleteCollect(String appPkg){
		String[] args = {appPkg,"6"};
		String selection="pkgname"+" =  ? and "+"homepage_type"+" =  ? ";
		delete("app_info", selection, args);
	}

	/**
	 * 根据类型获取应用列表
	 * @param type
	 */
	public List<ApkInfo> getAppList(int type){
		ApkInfo info;
		List<ApkInfo> list = new ArrayList<>();
		String order = null;
		// type is concatenated into the selection rather than bound. Types 7 and 12 share the
		// update projection so resolveCursor finds the version columns it reads for them.
		String selection = "homepage_type = "+type;
		Cursor cursor;
		if(type==7||type==12){
			cursor = query("app_info", CommParams.APPINFO_PROJECTION_UPDATE, selection , null);
		}else if(type == 8){
			cursor = query("app_info", CommParams.APPINFO_PROJECTION_DOWNLOAD, selection , null);
		}else if(type==6){
			// The order clause is appended to the selection text itself, so query receives it as
			// part of the where string; collected apps are listed newest _id first.
			order = " order by  "+"_id"+" desc ";
			selection+=order;
			cursor = query("app_info", CommParams.APPINFO_PROJECTION, selection , null);
		}else{
			cursor = query("app_info", CommParams.APPINFO_PROJECTION, selection, null);
		}
		if(cursor!=null){
			while(cursor.moveToNext()){
				// A fresh ApkInfo per row is needed because resolveCursor fills and returns the
				// object it is given.
				info = new ApkInfo();;
				info = resolveCursor(type,cursor, info);
				list.add(info);
			}
			cursor.close();
		}
		return list;
	}


	public int getCollectCount(){
		int count = 0;
		String order = " order by  "+"_id"+" desc ";
		// Only the row count is used, so the appended ordering does not change the result.
		String selection = "homepage_type"+" = 6"+order;
		Cursor cursor = query("app_info", CommParams.APPINFO_PROJECTION, selection , null);
		if(cursor!=null){
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	/**
	 * 根据包名获取安装包的详细信息
	 * @param type
	 * @param pkgName
	 * @return
	 */
	public ApkInfo getAPkInfo(int type,String pkgName){
		// Every matching row overwrites info, so the last row wins; null is returned when nothing
		// matches.
		ApkInfo info = null;
		String order = null;
		String selection = "homepage_type = "+type+" and "+" pkgname = ?";
		String[] args = {pkgName};
		Cursor cursor;

		if(type==7){
			cursor = query("app_info", CommParams.APPINFO_PROJECTION_UPDATE, selection , args);
		}else if(type == 8){
			cursor = query("app_info", CommParams.APPINFO_PROJECTION_DOWNLOAD, selection , args);
		}else if(type==6){
			order = " order by  "+"_id"+" desc ";
			selection+=order;
			cursor = query("app_info", CommParams.APPINFO_PROJECTION, selection , args);
		}else{
			cursor = query("app_info", CommParams.APPINFO_PROJECTION, selection, args);
		}
		if(cursor!=null){
			while(cursor.moveToNext()){
				info = new ApkInfo();
				info = resolveCursor(type,cursor, info);
			}
			cursor.close();
		}
		return info;
	}
	/**
	 * 获取appid
	 * @param type
	 * @param pkgName
	 * @return
	 */
	public int getAPkId(int type,String pkgName){
		// -1 means no row matched; with several rows the last one's apkid is returned. This uses
		// the raw-SQL query overload with both values bound.
		int i = -1;
		String q = "select apkid from app_info where homepage_type = ? and pkgname = ?";
		Cursor cursor = query(q, new String[]{""+type,pkgName});
		if(cursor!=null){
			while(cursor.moveToNext()){
				i = cursor.getInt(cursor.getColumnIndex("apkid"));
			}
			cursor.close();
		}
		return i;
	}
	/**
	 * 获取下载地址
	 * @param type
	 * @param pkgName
	 * @return
	 */
	public String getAPkDownloadUrl(int type,String pkgName){
			// An empty string is returned when no row matches; otherwise the last matching row's
			// URL.
			String url = "";
		String q = "select down_url from app_info where homepage_type = ? and pkgname = ?";
		Cursor cursor = query(q, new String[]{""+type,pkgName});
		if(cursor!=null){
			while(cursor.moveToNext()){
				url = cursor.getString(cursor.getColumnIndex("down_url"));
			}
			cursor.close();
		}
		return url;
	}


	/**
	 * Fills the shared columns for every type, the version columns for 7 and 12, and
	 * downSize/status for 8. Each column is looked up by name, so the cursor's projection must
	 * contain every column read for the given type.
	 */
	public ApkInfo resolveCursor(int type,Cursor cursor,ApkInfo info){
		    	info.setAppid(cursor.getInt(cursor.getColumnIndex("apkid")));



		    	info.setApp_pname(cursor.getString(cursor.getColumnIndex("pkgname")));
		    	info.setApp_size(cursor.getInt(cursor.getColumnIndex("file_size")));
				info.setIcon_url(cursor.getString(cursor.getColumnIndex("iconurl")));
				info.setApp_down(cursor.getInt(cursor.getColumnIndex("down_count")));
				info.setApp_vote_show(cursor.getFloat(cursor.getColumnIndex("app_vote")));
				info.setApp_name(cursor.getString(cursor.getColumnIndex("app_name")));
				info.setApp_rec_intro(cursor.getString(cursor.getColumnIndex("app_rec_intro")));
				info.setDown_url(cursor.getString(cursor.getColumnIndex("down_url")));
				info.setApp_cate(cursor.getString(cursor.getColumnIndex("app_cate")));
				info.setApp_category(cursor.getString(cursor.getColumnIndex("app_category")));
				info.setMarking(cursor.getString(cursor.getColumnIndex("marking")));
			if(type==7||type==12) {
                //暂存本地更新信息
                info.setApp_update_time(cursor.getString(cursor.getColumnIndex("down_url")));
                info.setVersion_name(cursor.getString(cursor.getColumnIndex("version_name")));
                info.setVersion_code(cursor.getInt(cursor.getColumnIndex("version_code")));
                //同步本地更新信息
                info.setApp_update_time(cursor.getString(cursor.getColumnIndex("update_time")));
            }else if(type==8){
				info.setDownSize(cursor.getInt(cursor.getColumnIndex("downSize")));
				info.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
			}
				// Only a stored 1 sets the flag; any other value leaves the default of the ApkInfo
				// passed in.
				int wififlag = cursor.getInt(cursor.getColumnIndex("wififlag"));
				if(wififlag==1){
					info.setWififlag(true);
				}
				//增量升级
				info.setPatch(cursor.getString(cursor.getColumnIndex("patch")));
				info.setPatch_size(cursor.getInt(cursor.getColumnIndex("patch_size")));

				info.setTag(cursor.getString(cursor.getColumnIndex("download_tag")));
				info.setKey(cursor.getString(cursor.getColumnIndex("download_key")));

			return info;
	}

	public int getUpdateCount(){
		int count=0;
		// Counts the rows under type 7; getNoUpdateCount does the same for type 12.
		Cursor cursor = query("app_info", new String[]{"apkid"}, "homepage_type"+" = 7", null);
		if(cursor!=null){
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}
	public int getNoUpdateCount(){
		int count=0;
		Cursor cursor = query("app_info", new String[]{"apkid"}, "homepage_type"+" = 12", null);
		if(cursor!=null){
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	/**
	 * 根据type删掉相关的记录
	 * @param type
	 */
	public void deleteAppinfoByType(int type){
		String[] args={""+type};
		String selection = "homepage_type"+" =  ? ";
		delete("app_info", selection, args);
	}
	/**
	 * 根据type和appid删掉相关的记录
	 * @param type
	 */
	public void deleteAppinfoByTypeAndAppid(int type,int appid){
		// Both type and apkid must match, so the same app under other types is kept.
		String[] args={""+type,""+appid};
		String selection = "homepage_type"+" =  ? "+" and "+"apkid"+" =  ?";
		delete("app_info", selection, args);
	}
	/**
	 * 将可更新的应用改为不需要更新
	 * @param appid
	 */
	public void updateAppinfoByTypeAndAppid(int appid){
		ContentValues values = new ContentValues();
		// Moves one app from 7 to 12. The bound "7" means nothing changes unless the app is
		// currently listed as updatable; rows under other types are untouched.
		values.put("homepage_type", 12);
		String[] args={"7",""+appid};
		String selection = "homepage_type"+" =  ? "+" and "+"apkid"+" =  ?";
		update("app_info", values, selection, args);
	}

	/**
	 * 根据type和包名删掉相关的记录
	 * @param type
	 */
	public void deleteAppinfoByTypeAndPkg(int type,String pkg){
		String[] args={""+type,pkg};
		String selection = "homepage_type"+" =  ? "+" and "+"pkgname"+" =  ?";
		// i is whatever delete returns, printed to standard output.
		int i = delete("app_info", selection, args);
		System.out.println(i);
	}


	/**
	 * 不需要更新的项目，更改成为需要更新的
	 */
	public void updateAppinfoByType(){
		// The cursor only drives the loop: each update's selection matches every type-12 row, not
		// just the current one, so all of them become type 7 on the first pass.
		Cursor cursor = query("app_info", CommParams.APPINFO_PROJECTION_UPDATE, "homepage_type"+" = 12", null);
		if(cursor!=null){
			while(cursor.moveToNext()){
				ContentValues values = new ContentValues();
				values.put("homepage_type", 7);
				String[] args={"12"};
				String selection = "homepage_type"+" =  ? ";
				update("app_info", values, selection, args);
			}
			cursor.close();
		}
	}



	/**
	 * 取消不能更新，回到可以更新
	 * @param appid
	 */
	public void  cancelNoUpDate(int appid){
			// Reverse of updateAppinfoByTypeAndAppid: only a row currently at 12 with this apkid
			// moves back to 7.
			ContentValues values = new ContentValues();
			values.put("homepage_type", 7);
			String[] args={"12",""+appid};
			String selection = "homepage_type"+" =  ? "+" and "+"apkid"+" =  ?";
			update("app_info", values, selection, args);

		}

}
