/*
 * Replaces the stored ApkInfo rows for one flag. The delete runs in onPreExecute before any
 * background work. doInBackground then inserts every item of the first list argument inside one
 * DAO transaction and logs the count, and onPostExecute calls the callback.
 */
package com.renvanex.firemarket.util;

import android.content.Context;
import android.os.AsyncTask;

import com.renvanex.firemarket.dao.Dao;
import com.renvanex.firemarket.model.ApkInfo;

import java.util.List;

public class SaveAppInfoAsy extends AsyncTask<List<ApkInfo>, Void, Void> {
    private SaveCallBack mCallBack;

    private Dao mDao;
    private Context mContext;
    /**
     * The -1 default is always replaced by the constructor argument.
     */
    private int flag = -1;

    public SaveAppInfoAsy(Context context, int flag, SaveCallBack callBack) {
        this.mContext = context;
        mDao = new Dao(mContext);
        this.flag = flag;
        mCallBack = callBack;
    }

    @Override
    protected Void doInBackground(List<ApkInfo>... list) {

        List<ApkInfo> appInfos = list[0];
        // A null or empty list skips the insert, leaving no rows for this flag after the earlier
        // delete.
        if (null != appInfos && appInfos.size() > 0) {
            int count = appInfos.size();
            mDao.beginTransaction();
            LogManager.d("saveSQLData mId:" + flag +
                    ",size:" + count);
            for (int i = 0; i < count; i++) {
                mDao.insertAppInfo(appInfos.get(i), flag);
            }
            mDao.commit();
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        mDao.deleteAppinfoByType(flag);
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Void result) {
        if (mCallBack != null) {
            mCallBack.onResult();
        }
    }
}
