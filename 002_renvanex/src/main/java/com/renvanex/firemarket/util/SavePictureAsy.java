/*
 * Replaces the stored Picture rows for one flag. onPreExecute deletes them, doInBackground inserts
 * the first list argument inside one PictureDao transaction, and onPostExecute runs the callback.
 */
package com.renvanex.firemarket.util;

import android.content.Context;
import android.os.AsyncTask;

import com.renvanex.firemarket.dao.PictureDao;
import com.renvanex.firemarket.model.Picture;

import java.util.List;

public class SavePictureAsy extends AsyncTask<List<Picture>, Void, Void> {

	private PictureDao mDao;
	private Context mContext;
	private int mFlag;

	private SaveCallBack mCallBack;

	public SavePictureAsy(Context context, int flag, SaveCallBack callBack) {
		this.mContext = context;
		mDao = new PictureDao(mContext);
		mFlag = flag;
		mCallBack = callBack;
	}

	@Override
	protected Void doInBackground(List<Picture>... list) {
		try {
			List<Picture> data = list[0];
			// data.size() is called before the null check, so a null list throws here and lands in
			// the empty catch with nothing inserted.
			LogManager.e("===的数量的=mFlag:"+mFlag+"===："+data.size());
			if (null != data && data.size() > 0) {
				int count = data.size();
				mDao.beginTransaction();
				for (int i = 0; i < count; i++) {
					mDao.insertPictureInfo(data.get(i), mFlag);
				}
				mDao.commit();
			}

		} catch (Exception e) {

		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		mDao.deletePictureInfoByType(mFlag);
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Void result) {
		if (mCallBack != null) {
			mCallBack.onResult();
		}
	}
}
