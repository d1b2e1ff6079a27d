/*
 * Declares the table and column names for cached log entries, plus calls to add one entry, read
 * all entries back in a type the caller picks, and remove entries by id or all together.
 */
package com.renvanex.firemarket.dao;

import java.util.List;

/**
 * 日志缓存的数据库操作
 */
public interface ILogCacheDao {
    static final String TABLE_NAME = "log_cache";
    static final String _ID = "_id";
    static final String COLUMN_ACTION = "action";
    static final String COLUMN_FLAG = "flag";
    static final String COLUMN_REMARK = "remark";
    static final String COLUMN_DATA = "data";

    void insert(String action, String data, int flag, String remark);
    
    <T> List<T> queryAll();
    
    void deleteById(int id);
    
    void deleteAll();
}
