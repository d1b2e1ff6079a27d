/*
 * Owns the app's SQLite schema through a process-wide singleton SQLiteOpenHelper. onCreate builds
 * a new database from the statements in assets/schema/mysql.sql. onUpgrade chooses a starting step
 * from the old version and runs each later step up to version 10 in order. Each step catches and
 * prints its own errors, so one failed step does not stop the steps after it. closeDBHelper clears
 * the singleton so the next getHelper call builds a new instance.
 */
package com.renvanex.firemarket.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * This is the single shared instance through which AbstractDao opens every database handle.
     */
    private static DBHelper mDbHelper=null;
    private Context mContext;
    private DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
            int version) {
        super(context, name, factory, version);
        mContext=context;
    }
    /**
     * The arguments are used only when no instance exists yet. Later calls with a different name
     * or version still get the first instance.
     */
    public static DBHelper getHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
            int version) {
        if (mDbHelper == null) {
            mDbHelper = new DBHelper(context, name, factory,
                    version);
        }
        return mDbHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This runs only when the database file does not exist. SQLiteOpenHelper then stamps the
        // new version, so no migration step runs afterwards and the asset alone must produce the
        // full layout.
        execSchema(db, "mysql.sql");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each case lists its remaining steps explicitly rather than falling through. For example,
        // oldVersion 7 runs 7→8, 8→9 and 9→10. newVersion is never read, so every path ends at
        // version 10.
        switch (oldVersion) {
            case 1:
                updateDb_1_2(db);
                updateDb_2_3(db);
                updateDb_3_4(db);
                updateDb_4_5(db);
                updateDb_5_6(db);
                updateDa_6_7(db);
                updateDb_7_8(db);
                updateDb_8_9(db);
                updateDb_9_10(db);
                break;
            case 2:
                updateDb_2_3(db);
                updateDb_3_4(db);
                updateDb_4_5(db);
                updateDb_5_6(db);
                updateDa_6_7(db);
                updateDb_7_8(db);
                updateDb_8_9(db);
                updateDb_9_10(db);
                break;
            case 3:
                updateDb_3_4(db);
                updateDb_4_5(db);
                updateDb_5_6(db);
                updateDa_6_7(db);
                updateDb_7_8(db);
                updateDb_8_9(db);
                updateDb_9_10(db);
                break;
            case 4:
                updateDb_4_5(db);
                updateDb_5_6(db);
                updateDa_6_7(db);
                updateDb_7_8(db);
                updateDb_8_9(db);
                updateDb_9_10(db);
                break;
            case 5:
                updateDb_5_6(db);
                updateDa_6_7(db);
                updateDb_7_8(db);
                updateDb_8_9(db);
                updateDb_9_10(db);
                break;
            case 6:
                updateDa_6_7(db);
                updateDb_7_8(db);
                updateDb_8_9(db);
                updateDb_9_10(db);
                break;
            case 7:
                updateDb_7_8(db);
                updateDb_8_9(db);
                updateDb_9_10(db);
                break;
            case 8:
                updateDb_8_9(db);
                updateDb_9_10(db);
                break;
            case 9:
                updateDb_9_10(db);
            // Case 9 falls into default, which only breaks. Any other oldVersion runs no step.
            default:
                break;
        }
    }
    /**
     * This creates the local-package table that step 2→3 later alters, so the steps must run in
     * this order.
     */
    private void updateDb_1_2(SQLiteDatabase db){
        try {
            db.execSQL("create table localapp_infp(apkName TEXT,versionCode INTEGER,pkgName TEXT,apkIcon BINARY,versionName TEXT,apkInstallTime TEXT,size  long);");
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void updateDb_3_4(SQLiteDatabase db){
        try {
            db.execSQL("create table log_cache(_id INTEGER PRIMARY KEY,action  TEXT,data TEXT,remark TEXT,flag INTEGER);");
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void updateDb_4_5(SQLiteDatabase db){
        try {
            // SQLite adds one column per ALTER statement, so two calls are needed. If the first
            // call throws, the catch skips the second.
            db.execSQL("ALTER TABLE app_info " + "ADD COLUMN download_tag TEXT ;");
            db.execSQL("ALTER TABLE app_info " + "ADD COLUMN download_key TEXT;");
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void updateDb_5_6(SQLiteDatabase db){
        try {
            db.execSQL("create table auto_connect_info(_id INTEGER PRIMARY KEY,pcid  TEXT,pcip TEXT,pcname TEXT,address TEXT,state INTEGER);");
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void updateDa_6_7(SQLiteDatabase db){
        try {
            //新添加app_info 字段
            db.execSQL("ALTER TABLE app_info " + "ADD COLUMN marking TEXT ;");
            db.execSQL("ALTER TABLE app_info " + "ADD COLUMN app_category TEXT ;");
            db.execSQL("ALTER TABLE app_info " + "ADD COLUMN app_cate TEXT ;");
            db.execSQL("ALTER TABLE app_info " + "ADD COLUMN wififlag INTEGER ;");
            // Rows with homepage_type 8 have their totalCount moved into downSize, and totalCount
            // reset to 0. For example, totalCount 5242880 becomes downSize 5242880 with totalCount
            // 0.
            Cursor cr = db.rawQuery("select * from app_info "+" where homepage_type = 8",null);//旧版本的安装数据：totalCount 移到 downSize，totalCount 清零
            if (null != cr) {
                try {
                while (cr.moveToNext()) {
                    String pkgname = cr.getString(cr.getColumnIndex("pkgname"));
                    long totalCount = cr.getLong(cr.getColumnIndex("totalCount"));
                    ContentValues values = new ContentValues();
                    values.put("pkgname", pkgname);
                    values.put("downSize",totalCount);
                    values.put("totalCount" ,0);
                    // Rows are matched by pkgname within type 8. Putting pkgname in values
                    // rewrites it with the same value.
                    db.update("app_info",values, "pkgname=? and homepage_type = 8",new String[]{pkgname});
                }
                } finally {
                // The cursor is closed even if an update throws, before the exception reaches the
                // outer catch.
                cr.close();
                }
            }
            //新添加的picture_info 字段
            db.execSQL("ALTER TABLE picture_info " + "ADD COLUMN type INTEGER ;");
            db.execSQL("ALTER TABLE picture_info " + "ADD COLUMN cate TEXT ;");
            //新添加的seminar_info 字段
            db.execSQL("ALTER TABLE seminar_info " + "ADD COLUMN app INTEGER ;");
            db.execSQL("ALTER TABLE seminar_info " + "ADD COLUMN homepage_type INTEGER ;");
            db.execSQL("ALTER TABLE seminar_info " + "ADD COLUMN type INTEGER ;");
            db.execSQL("ALTER TABLE seminar_info " + "ADD COLUMN extra TEXT ;");

            //删除原有表   新建表
            db.execSQL("DROP TABLE IF EXISTS tag_info;");
            db.execSQL("DROP TABLE IF EXISTS classify_info;");
            db.execSQL("create table classifyInfo(_id INTEGER PRIMARY KEY,categoryId  TEXT,categoryName TEXT,categoryColor TEXT,categoryUrl TEXT, child  TEXT," +
                    "category_type INTEGER);");
            db.execSQL("create table secondeCategoryInfo(_id INTEGER PRIMARY KEY,categoryId  TEXT,secondeCategoryID TEXT,secondeCategoryName TEXT);");

            //rank表
            db.execSQL("create table rankinfo(_id INTEGER PRIMARY KEY,title  TEXT,method TEXT,id INTEGER,homepage_type INTEGER);");
            //必备专题
            db.execSQL("create table necess_info(_id INTEGER PRIMARY KEY,title  TEXT,intro TEXT,image TEXT,extra TEXT,id INTEGER,app INTEGER,type INTEGER);");

        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void updateDb_7_8(SQLiteDatabase db){
        try {
            //快传数据库
            db.execSQL("create table fastinfo(_id INTEGER PRIMARY KEY,filename  TEXT,filepath TEXT,thumbnailImage TEXT,fid TEXT,mobilename TEXT,filesize LONG, datetime LONG,state INTEGER,typeflag INTEGER,homepage_type INTEGER);");
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * This always runs last. It is the only step for a database already at version 9.
     */
    private void updateDb_9_10(SQLiteDatabase db){
        try {
            //评测数据库
            db.execSQL("create table  evaluation(_id INTEGER PRIMARY KEY,\tetitle TEXT,\tappid  TEXT,appinfo TXT,\tcontent  TEXT,\treview_url  TEXT,\tcover_url TEXT);");
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Declared after the 9→10 step, but every onUpgrade path calls it before that step.
     */
    private void updateDb_8_9(SQLiteDatabase db){
        try {
            // 数据库版本号从8 -> 9
            db.execSQL("ALTER TABLE app_info " + "ADD COLUMN version_code INTEGER;");
            //增加插页广告表
            db.execSQL("create table intersitialinfo(_id INTEGER PRIMARY KEY,id TEXT,title  TEXT,url TEXT,sign TEXT,pic TEXT,type INTEGER);");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void updateDb_2_3(SQLiteDatabase db){
        try {
            //增量更新补丁字段
            db.execSQL("ALTER TABLE app_info " + "ADD COLUMN patch TEXT ;");
            // patch_size has no declared type, so SQLite gives the column no type affinity.
            db.execSQL("ALTER TABLE app_info " + "ADD COLUMN patch_size ;");
            db.execSQL("ALTER TABLE app_info " + "ADD COLUMN update_time TEXT ;");
            //本地安装包的 MD5码 签名的MD5码
            db.execSQL("ALTER TABLE localapp_infp " + "ADD COLUMN apkmd5  TEXT ;");
            db.execSQL("ALTER TABLE localapp_infp " + "ADD COLUMN signmd5 TEXT  ;");
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Reads the asset line by line and joins lines until one ends with ';', then runs the joined
     * text as one statement. Lines are joined with no separator, so a statement split across lines
     * needs whitespace at a line edge. Every ';' is removed before execution, including one inside
     * a literal. Text after the last ';' is never run.
     */
    private void execSchema(SQLiteDatabase db, String schemaName) {
        BufferedReader buffer = null;
        try {
            buffer = new BufferedReader(new InputStreamReader(mContext
                    .getAssets().open("schema/" + schemaName)));
            String sql = "";
            String line;
            while ((line = buffer.readLine()) != null) {
                sql += line;
                if (line.trim().endsWith(";")) {
                    db.execSQL(sql.replace(";", ""));
                    sql = "";
                }
            }

        } catch (IOException e) {
            // A missing or unreadable asset is only logged, and onCreate then returns without the
            // remaining statements.
            System.out.println("没有找到");
            e.printStackTrace();
        } finally {
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * This drops only the static reference. AbstractDao.close() calls it after closing its handle,
     * so the next DAO to be constructed gets a new helper.
     */
    public void closeDBHelper(){
        mDbHelper=null;
    }
}
