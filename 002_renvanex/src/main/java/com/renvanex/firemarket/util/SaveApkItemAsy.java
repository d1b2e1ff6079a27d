/*
 * Replaces the stored ApkItem rows for one flag. onPreExecute deletes them on the calling thread,
 * doInBackground inserts the first list argument inside one DAO transaction, and onPostExecute
 * notifies the callback on the UI thread.
 */
package com.renvanex.firemarket.util;

import android.content.Context;
import android.os.AsyncTask;

import com.renvanex.firemarket.dao.SeminarDao;
import com.renvanex.firemarket.model.ApkItem;

import java.util.List;

public class SaveApkItemAsy extends AsyncTask<List<ApkItem>, Void, Void> {
	private SeminarDao mDao;
	private Context mContext;
	private int mFlag;
	private SaveCallBack mCallBack;

	public SaveApkItemAsy(Context context, int flag, SaveCallBack callBack) {
		this.mContext = context;
		mDao = new SeminarDao(mContext);
		mFlag = flag;
		mCallBack = callBack;
	}

	@Override
	protected Void doInBackground(List<ApkItem>... list) {
		try {
			List<ApkItem> data = list[0];
			if (null != data && data.size() > 0) {
				int count = data.size();
				mDao.beginTransaction();
				for (int i = 0; i < count; i++) {
					mDao.insertSeminarInfo(data.get(i), mFlag);
				}
				mDao.commit();
			}

		} catch (Exception e) {

		}
		// Any exception from the DAO is swallowed, so the callback still runs even if inserting
		// stopped partway.
		return null;
	}

	@Override
	protected void onPreExecute() {
		mDao.deleteSeminarInfo(mFlag);
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Void result) {
		if (mCallBack != null) {
			mCallBack.onResult();
		}
	}

}
