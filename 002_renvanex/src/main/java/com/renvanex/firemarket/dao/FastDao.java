/*
 * Records file transfers in the fastinfo table and reads them back as SendFile objects. Each row
 * stores the time of insert, the file's id, name, path, size and state, the peer name, a thumbnail
 * string, a homepage_type that every read and delete filters on, and typeflag, which decides
 * whether a record reads back as sent or received. Lists come back newest first by datetime. Only
 * the lookup by path also decodes the stored base64 thumbnail into a bitmap.
 */
package com.renvanex.firemarket.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renvanex.firemarket.model.SendFile;
import com.renvanex.firemarket.util.MsgUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FastDao extends AbstractDao {

	public FastDao(Context context) {
		super(context);
	}

	public void insertFastInfo(SendFile sendFile, boolean flag) {
		ContentValues values = new ContentValues();
		// Milliseconds at insert time, not the file's own date; the list queries sort on it,
		// newest first.
		values.put("datetime", new Date().getTime());
		values.put("fid", sendFile.getmFid());
		values.put("filename", sendFile.getmFileName());
		values.put("filepath", sendFile.getmFilePath());
		values.put("filesize", sendFile.getmFileSize());
		values.put("homepage_type", sendFile.getmType());
		values.put("mobilename", sendFile.getTarge());
		// put stores the boolean as 1 or 0, and the readers treat 0 as sent, so flag true reads
		// back as a received file and false as a sent one.
		values.put("typeflag", flag);
		values.put("state", sendFile.getmState());
		values.put("thumbnailImage", sendFile.getThumbnailIcon());
		insert("fastinfo", null, values);
	}

	/**
	 * 通过指定的路径返回数据库中的快传记录，没有就返回 null
	 * 
	 * @param path
	 */
	public SendFile getSendFilebyPath(String path) {
		SendFile sendFile = null;
		// The null projection returns every column, which the column-name lookups below rely on.
		Cursor c = query("fastinfo", null, "filepath =  ?",
				new String[] { String.valueOf(path) }, null, null, null);

		if (c != null) {
			// If several rows share the path, each pass builds a new object and the last row read
			// is returned; with no match the result stays null.
			while (c.moveToNext()) {
				sendFile = new SendFile();
				sendFile.setRecordID(c.getInt(c.getColumnIndex("_id")));
				sendFile.setmFid(c.getString(c
						.getColumnIndex("fid")));
				sendFile.setmFileName(c.getString(c
						.getColumnIndex("filename")));
				sendFile.setmFilePath(c.getString(c
						.getColumnIndex("filepath")));
				sendFile.setmState(c.getInt(c
						.getColumnIndex("state")));
				sendFile.setmFileSize(c.getLong(c
						.getColumnIndex("filesize")));
				sendFile.setmType(c.getInt(c
						.getColumnIndex("homepage_type")));
				int type = c.getInt(c.getColumnIndex("typeflag"));
				String imagequery = c.getString(c
						.getColumnIndex("thumbnailImage"));
				// A null thumbnail column skips decoding; the list methods keep only the string
				// and never build a bitmap.
				if(imagequery!=null){
					sendFile.setThumbnailBitmap(MsgUtils
							.base64ToBitmap(imagequery));
				}
				sendFile.setThumbnailIcon(imagequery);
				if (type == 0) {
					sendFile.setSend(true);
				} else {
					sendFile.setSend(false);
				}
				sendFile.setTarge(c.getString(c
						.getColumnIndex("mobilename")));
				sendFile.setTime(c.getLong(c
						.getColumnIndex("datetime")));
			}
			c.close();

		} else {
			return sendFile;
		}
		return sendFile;
	}

	/**
	 * 获取全部快传记录
	 */
	public List<SendFile> getFastInfoList(int homepageType) {
		List<SendFile> mList = new ArrayList<SendFile>();
		// Reads both sent and received records of the given type.
		Cursor c = query("fastinfo", null, "homepage_type = ?",
				new String[] { String.valueOf(homepageType) },
				null, null, "datetime desc ");
		if (c != null) {
			while (c.moveToNext()) {
				SendFile sendFile = new SendFile();
				sendFile.setRecordID(c.getInt(c.getColumnIndex("_id")));
				sendFile.setmFid(c.getString(c
						.getColumnIndex("fid")));
				sendFile.setmFileName(c.getString(c
						.getColumnIndex("filename")));
				sendFile.setmFilePath(c.getString(c
						.getColumnIndex("filepath")));
				sendFile.setmState(c.getInt(c
						.getColumnIndex("state")));
				sendFile.setmFileSize(c.getLong(c
						.getColumnIndex("filesize")));
				sendFile.setmType(c.getInt(c
						.getColumnIndex("homepage_type")));
				int type = c.getInt(c.getColumnIndex("typeflag"));
				String imagequery = c.getString(c
						.getColumnIndex("thumbnailImage"));
				sendFile.setThumbnailIcon(imagequery);
				if (type == 0) {
					sendFile.setSend(true);
				} else {
					sendFile.setSend(false);
				}
				sendFile.setTarge(c.getString(c
						.getColumnIndex("mobilename")));
				sendFile.setTime(c.getLong(c
						.getColumnIndex("datetime")));
				mList.add(sendFile);
			}
			c.close();
		} else {
			return mList;
		}
		return mList;
	}


	/**
	 * 获取接收的快传记录
	 */
	public List<SendFile> getReceiveList(int homepageType) {
		List<SendFile> mList = new ArrayList<SendFile>();
		// typeflag != 0 keeps only the rows that read back as received, the setSend(false) branch
		// below.
		Cursor c = query("fastinfo", null, "homepage_type = ? AND typeflag !=0 ",
				new String[] { String.valueOf(homepageType) },
				null, null, "datetime desc ");
		if (c != null) {
			while (c.moveToNext()) {
				SendFile sendFile = new SendFile();
				sendFile.setRecordID(c.getInt(c.getColumnIndex("_id")));
				sendFile.setmFid(c.getString(c
						.getColumnIndex("fid")));
				sendFile.setmFileName(c.getString(c
						.getColumnIndex("filename")));
				sendFile.setmFilePath(c.getString(c
						.getColumnIndex("filepath")));
				sendFile.setmState(c.getInt(c
						.getColumnIndex("state")));
				sendFile.setmFileSize(c.getLong(c
						.getColumnIndex("filesize")));
				sendFile.setmType(c.getInt(c
						.getColumnIndex("homepage_type")));
				int type = c.getInt(c.getColumnIndex("typeflag"));
				String imagequery = c.getString(c
						.getColumnIndex("thumbnailImage"));
				sendFile.setThumbnailIcon(imagequery);
				if (type == 0) {
					sendFile.setSend(true);
				} else {
					sendFile.setSend(false);
				}
				sendFile.setTarge(c.getString(c
						.getColumnIndex("mobilename")));
				sendFile.setTime(c.getLong(c
						.getColumnIndex("datetime")));
				mList.add(sendFile);
			}
			c.close();
		} else {
			return mList;
		}
		return mList;
	}
	
	
	/**删除数据库快传数据
	 * @param type
	 */
	public void deleteFastInfo(int type) {
		// Deletes every record of that homepage_type.
		delete("fastinfo", "homepage_type = ?",
				new String[] { String.valueOf(type) });
		
	}
	
	/**删除数据库快传数据
	 * @param type
	 * @param id
	 */
	public void deleteFastInfo(int type,int id) {
		// Both the type and the _id must match, so an id stored under another type deletes
		// nothing.
		delete("fastinfo", "homepage_type = ? and _id = ?",
				new String[] { String.valueOf(type),String.valueOf(id) });
		
	}

}
