/*
 * Reads the app list from Dao on a background thread, using the first execute parameter. It then
 * hands the list to ResultCallBack in onPostExecute on the UI thread.
 */
package com.renvanex.firemarket.util;

import android.content.Context;
import android.os.AsyncTask;

import com.renvanex.firemarket.dao.Dao;
import com.renvanex.firemarket.model.ApkInfo;

import java.util.List;

/**
 * 获取数据库数据异步类
 * onResult传递的是List<ApkInfo>
 */
public class GetSQLdateAsyn extends AsyncTask<Integer, Void, List<ApkInfo>> {
    private Context mContext;
    private Dao mDao;
    private ResultCallBack mResult;

    public GetSQLdateAsyn(Context context, ResultCallBack result) {
        this.mContext = context;
        // The Dao is created on the constructing thread, and each query later runs on the
        // background thread.
        this.mDao = new Dao(this.mContext);
        this.mResult = result;
    }

    @Override
    protected List<ApkInfo> doInBackground(Integer... params) {
        // Callers must pass at least one parameter; zero or a negative value skips the query and
        // returns null.
        if (params[0] > 0) {
            return mDao.getAppList(params[0]);
        } else {
            return null;
        }

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(List<ApkInfo> arrayList) {
        super.onPostExecute(arrayList);
        // A null result is still delivered, and with no callback the result is dropped.
        if (mResult != null) {
            mResult.onResult(arrayList);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
