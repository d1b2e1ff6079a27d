/*
 * Implements a log cache over the log_cache table, where each entry holds action, data, flag and
 * remark. Entries are added, read back in full as LogItemInfo objects together with their _id, and
 * removed one by one or all at once. Insert, query and full delete go through the separate Dao
 * instance, while deleteById uses the inherited delete helper.
 */
package com.renvanex.firemarket.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renvanex.firemarket.stats.bean.LogItemInfo;

import java.util.ArrayList;
import java.util.List;

public class LogCacheDao extends AbstractDao implements ILogCacheDao {

    private Dao mDao;
    public LogCacheDao(Context context) {
        super(context);
        mDao = new Dao(context);
    }

    @Override
    public void insert(String action, String data, int flag, String remark) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("action", action);
            cv.put("data", data);
            cv.put("flag", flag);
            cv.put("remark", remark);
            // Any exception from building or inserting the row is caught and dropped, so callers
            // get no sign that an entry was not stored.
            mDao.insert("log_cache", null, cv);
        } catch (Exception e) {
        }
    }

    @Override
    public void deleteAll() {
        mDao.delete("log_cache", null, null);
    }

    @Override
    public List<LogItemInfo> queryAll() {
        List<LogItemInfo> data = new ArrayList<LogItemInfo>();
        try {
            // An exception while reading is printed, and the rows already added are still
            // returned.
            Cursor cursor = mDao.query("log_cache", null, null,
                    null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    LogItemInfo info = new LogItemInfo();
                    info.setId(cursor.getInt(cursor
                            .getColumnIndex("_id")));
                    info.setAction(cursor.getString(cursor
                            .getColumnIndex("action")));
                    info.setData(cursor.getString(cursor
                            .getColumnIndex("data")));
                    info.setFlag(cursor.getInt(cursor
                            .getColumnIndex("flag")));
                    info.setRemark(cursor.getString(cursor
                            .getColumnIndex("remark")));
                    data.add(info);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    @Override
    public void deleteById(int id) {
        String whereClause = "_id =  ? ";
        // The int id is turned into text for the bound argument, so 7 becomes "7".
        String[] selectionArgs = { id + "" };
        delete("log_cache", whereClause, selectionArgs);
    }

}
