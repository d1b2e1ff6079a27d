/*
 * Replaces the stored RankList rows for one flag. onPreExecute deletes them, doInBackground
 * numbers each item and inserts it inside one RankDao transaction, and onPostExecute runs the
 * callback.
 */
package com.renvanex.firemarket.util;

import android.content.Context;
import android.os.AsyncTask;

import com.renvanex.firemarket.dao.RankDao;
import com.renvanex.firemarket.model.RankList;

import java.util.List;

public class SaveRankAsy extends AsyncTask<List<RankList>, Void, Void> {

	private RankDao mDao;
	private Context mContext;
	private int mFlag;

	private SaveCallBack mCallBack;

	public SaveRankAsy(Context context, int flag, SaveCallBack callBack) {
		this.mContext = context;
		mDao = new RankDao(mContext);
		mFlag = flag;
		mCallBack = callBack;
	}

	@Override
	protected Void doInBackground(List<RankList>... list) {
		try {
			List<RankList> data = list[0];
			if (null != data && data.size() > 0) {
				int count = data.size();
				mDao.beginTransaction();
				for (int i = 0; i < count; i++) {
					RankList rankList = data.get(i);
					// Each id is mFlag * 10 + index, so flag 3's third item gets 32. Ids stay
					// distinct across flags only while each list has at most 10 items.
					rankList.setId(mFlag * 10 + i);
					mDao.insertRankinfo(rankList, mFlag);
				}
				mDao.commit();
			}
		} catch (Exception e) {

		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		mDao.deleteRankInfo(mFlag);
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Void result) {
		if (mCallBack != null) {
			mCallBack.onResult();
		}
	}
}
