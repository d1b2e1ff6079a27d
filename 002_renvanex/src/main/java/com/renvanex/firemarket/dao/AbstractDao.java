/*
 * Base class for data-access objects. It wraps one SQLiteDatabase handle, opened lazily through
 * the shared DBHelper, and gives subclasses protected insert, update, delete and query helpers.
 * Each helper reopens the handle if it is null or closed, then runs under both the instance
 * monitor and a lock on mClockString. It prints any exception and returns a default of 0 or null.
 * The transaction methods take no locks and rely on an open handle. close() also clears the
 * DBHelper singleton.
 */
package com.renvanex.firemarket.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class AbstractDao {
    protected Context mContext;
    private SQLiteDatabase mDb;
    private DBHelper mDbHelper;
    /**
     * Each instance gets a freshly allocated String, so the lock is private to one DAO and is not
     * shared through string interning.
     */
    private String mClockString;

    public AbstractDao(Context context) {
        mContext = context;
        // All DAOs name the same file and schema version 10. getHelper returns any existing
        // singleton, so these arguments only matter on the first call in the process.
        mDbHelper = DBHelper.getHelper(mContext, "bfmarket.db3", null,
                10);
        // The field is always null here, so every constructor call creates its own lock object.
        if (mClockString == null) {
            mClockString = new String();
        }
    }

    protected synchronized void execute(String sql) {
        synchronized (mClockString) {
            try {
                // The first call, or any call after close(), fetches a writable handle. Later
                // calls reuse it while it stays open.
                if (mDb == null || !mDb.isOpen()) {
                    mDb = mDbHelper.getWritableDatabase();
                }
                mDb.execSQL(sql);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected synchronized void execute(String sql, Object[] bindArgs) {
        try {
            synchronized (mClockString) {
                if (mDb == null || !mDb.isOpen()) {
                    mDb = mDbHelper.getWritableDatabase();
                }
                mDb.execSQL(sql, bindArgs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected synchronized int delete(String table, String whereClause,
            String[] whereArgs) {
        int res = 0;
        try {
            synchronized (mClockString) {
                if (mDb == null || !mDb.isOpen()) {
                    mDb = mDbHelper.getWritableDatabase();
                }
                // This is the count of rows deleted. It stays 0 if the call throws.
                res = mDb.delete(table, whereClause, whereArgs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    protected synchronized long insert(String table, String nullColumnHack,
            ContentValues values) {
        long res = 0;
        try {
            synchronized (mClockString) {
                if (mDb == null || !mDb.isOpen()) {
                    mDb = mDbHelper.getWritableDatabase();
                }
                // insertOrThrow throws on a constraint violation, and the catch below turns that
                // into a result of 0.
                res = mDb.insertOrThrow(table, nullColumnHack, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    protected synchronized long insertWithOnConflict(String table,
            String nullColumnHack, ContentValues initialValues,
            int conflictAlgorithm) {
        long res = 0;
        try {
            synchronized (mClockString) {
                if (mDb == null || !mDb.isOpen()) {
                    mDb = mDbHelper.getWritableDatabase();
                }
                // The database call itself can return -1, for example when the conflict algorithm
                // ignores the row. An exception leaves 0.
                res = mDb.insertWithOnConflict(table, nullColumnHack,
                        initialValues, conflictAlgorithm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    protected synchronized int update(String table, ContentValues values,
            String whereClause, String[] whereArgs) {
        int res = 0;
        try {
            synchronized (mClockString) {
                if (mDb == null || !mDb.isOpen()) {
                    mDb = mDbHelper.getWritableDatabase();
                }
                res = mDb.update(table, values, whereClause, whereArgs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    protected synchronized Cursor query(String sql, String[] selectionArgs) {
        Cursor cr = null;
        try {
            synchronized (mClockString) {
                if (mDb == null || !mDb.isOpen()) {
                    // If this call opens the handle, the write helpers reuse it afterwards as long
                    // as it stays open.
                    mDb = mDbHelper.getReadableDatabase();
                }
                // The caller owns the returned cursor and must close it. A null result means the
                // query threw.
                cr = mDb.rawQuery(sql, selectionArgs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cr;
    }

    protected synchronized Cursor query(String table, String[] columns,
            String selection, String[] selectionArgs) {
        Cursor cr = null;
        try {
            synchronized (mClockString) {
                if (mDb == null || !mDb.isOpen()) {
                    mDb = mDbHelper.getReadableDatabase();
                }
                // No group-by, having or order-by is passed, so rows come back in SQLite's default
                // order.
                cr = mDb.query(table, columns, selection, selectionArgs, null,
                        null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cr;
    }

    protected synchronized Cursor query(String table, String[] columns,
            String selection, String[] selectionArgs, String groupBy,
            String having, String orderBy) {
        Cursor cr = null;
        try {
            synchronized (mClockString) {
                if (mDb == null || !mDb.isOpen()) {
                    mDb = mDbHelper.getReadableDatabase();
                }
                cr = mDb.query(table, columns, selection, selectionArgs,
                        groupBy, having, orderBy);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cr;
    }

    public void close() {
        synchronized (mClockString) {
            // The handle is closed only when one is open. Clearing the helper makes the next
            // getHelper call build a new DBHelper.
            if (mDb != null && mDb.isOpen()) {
                mDb.close();
                mDbHelper.closeDBHelper();
            }
        }
    }

    /**
     * These calls take no locks. commit() or rollback() must follow on the same handle before
     * close().
     */
    public void beginTransaction() {
        if (mDb == null || !mDb.isOpen()) {
            mDb = mDbHelper.getWritableDatabase();
        }
        mDb.beginTransaction();
    }

    public void commit() {
        // The transaction is marked successful before it ends, so its changes are kept. rollback()
        // ends it without marking, so its changes are discarded.
        mDb.setTransactionSuccessful();
        mDb.endTransaction();
    }

    public void rollback() {
        mDb.endTransaction();
    }

    public boolean isLocked() {
        // This needs a handle to have been opened first, because mDb is null before the first
        // database call.
        return mDb.isDbLockedByOtherThreads();
    }

    public boolean isClosed() {
        boolean isclosed = false;
        if (mDb == null || !mDb.isOpen()) {
            isclosed = true;
        }

        return isclosed;
    }

}
