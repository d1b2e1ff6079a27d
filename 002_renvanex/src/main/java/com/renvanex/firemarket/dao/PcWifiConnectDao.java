/*
 * Keeps one record per PC identifier in auto_connect_info, holding IP, time, address, name and a
 * state number. Both insert overloads first delete any row with the same pcid and then add the new
 * one, so a repeated insert replaces rather than duplicates. Rows can be looked up by pcid, have
 * only their state changed, or be deleted by pcid. They can also be listed, in which case rows
 * with state 4 are left out.
 */
package com.renvanex.firemarket.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renvanex.firemarket.model.PcWifiConnectVO;

import java.util.ArrayList;
import java.util.List;

public class PcWifiConnectDao extends AbstractDao {

	public PcWifiConnectDao(Context context) {
		super(context);
	}

	/**
	 * 插入自动连接信息
	 * 
	 */
	public void insert(String pcid, String pcip, long datetime, String address,
			String pcname, int state) {
		// Deleting first keeps pcid unique among the rows written here; without it, each call
		// would add another row for the same PC.
		delete(pcid);
		ContentValues values = new ContentValues();
		values.put("pcid", pcid);
		values.put("pcip", pcip);
		values.put("datetime", datetime);
		values.put("address", address);
		values.put("pcname", pcname);
		values.put("state", state);
		// The three-argument insert is the inherited table helper, not one of the overloads above.
		this.insert("auto_connect_info", null, values);
	}

	/**
	 * 插入自动连接信息
	 * 
	 * @param pcWifiConnectVO
	 *            封装好的数据
	 */
	public void insert(PcWifiConnectVO pcWifiConnectVO) {
		// This is the same replace-by-pcid step as in the other overload, using the value object's
		// fields.
		delete(pcWifiConnectVO.getPcid());
		ContentValues values = new ContentValues();
		values.put("pcid", pcWifiConnectVO.getPcid());
		values.put("pcip", pcWifiConnectVO.getPcip());
		values.put("datetime", pcWifiConnectVO.getDatetime());
		values.put("address", pcWifiConnectVO.getAddress());
		values.put("pcname", pcWifiConnectVO.getPcname());
		values.put("state", pcWifiConnectVO.getState());
		this.insert("auto_connect_info", null, values);
	}

	/**
	 * 查询数据库是否存在pcid
	 * 
	 * @param pcid
	 * @return false 不存在 返回null else返回数据
	 */
	public PcWifiConnectVO isExistByPcid(String pcid) {
		// Returns null when the cursor is null or no row matches. If several rows match, the loop
		// keeps overwriting, so the last row read is returned.
		PcWifiConnectVO pcWifiConnectVO = null;
		String whereClause = "pcid =  ? ";
		String[] selectionArgs = { pcid };
		Cursor cursor = query("auto_connect_info", null, whereClause,
				selectionArgs);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				pcWifiConnectVO = new PcWifiConnectVO();
				pcWifiConnectVO.setAddress(cursor.getString(cursor
						.getColumnIndex("address")));
				pcWifiConnectVO.setDatetime(cursor.getLong(cursor
						.getColumnIndex("datetime")));
				pcWifiConnectVO.setPcid(cursor.getString(cursor
						.getColumnIndex("pcid")));
				pcWifiConnectVO.setPcip(cursor.getString(cursor
						.getColumnIndex("pcip")));
				pcWifiConnectVO.setPcname(cursor.getString(cursor
						.getColumnIndex("pcname")));
				pcWifiConnectVO.setState(cursor.getInt(cursor
						.getColumnIndex("state")));
			}
			cursor.close();
		}
		return pcWifiConnectVO;
	}

	/**
	 * 根据pcid删除数据库数据
	 * 
	 * @param pcid
	 */
	public void delete(String pcid) {
		String whereClause = "pcid = ? ";
		String[] whereArgs = { pcid };
		delete("auto_connect_info", whereClause, whereArgs);
	}

	/**
	 * 更新PC WiFi连接的状态
	 * 
	 * @param state
	 * @param pid
	 */
	public void updatePcWifiConnectState(int state, String pid) {
		ContentValues values = new ContentValues();
		// Only the state column changes, and if no row has this pcid, nothing is written.
		values.put("state", state);
		String whereClause = "pcid = ? ";
		String[] whereArgs = { pid };
		update("auto_connect_info", values, whereClause, whereArgs);
	}

	/**
	 * 获取pc端的设备信息
	 * 
	 * @return
	 */
	public List<PcWifiConnectVO> getPCWifiConnectList() {
		List<PcWifiConnectVO> pcList = new ArrayList<PcWifiConnectVO>();
		// Rows whose state is 4 are excluded, with the number bound as the text "4".
		Cursor cursor = query("auto_connect_info", null,
				"state != ?", new String[] { 4 + "" });
		if (cursor != null) {
			while (cursor.moveToNext()) {
				PcWifiConnectVO pcWifiConnectVO = new PcWifiConnectVO();
				pcWifiConnectVO.setAddress(cursor.getString(cursor
						.getColumnIndex("address")));
				pcWifiConnectVO.setDatetime(cursor.getLong(cursor
						.getColumnIndex("datetime")));
				pcWifiConnectVO.setPcid(cursor.getString(cursor
						.getColumnIndex("pcid")));
				pcWifiConnectVO.setPcip(cursor.getString(cursor
						.getColumnIndex("pcip")));
				pcWifiConnectVO.setPcname(cursor.getString(cursor
						.getColumnIndex("pcname")));
				pcWifiConnectVO.setState(cursor.getInt(cursor
						.getColumnIndex("state")));
				pcList.add(pcWifiConnectVO);
			}
			cursor.close();
		}
		return pcList;
	}
}
