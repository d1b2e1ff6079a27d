/*
 * Stores review entries in the evaluation table and reads them back as Evaluation objects, with
 * appid as the key that isCollect and deleteCollect match on. The list and the count both read
 * every row through the same projection, and each cursor is closed once read.
 */
package com.renvanex.firemarket.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renvanex.firemarket.comm.CommParams;
import com.renvanex.firemarket.model.Evaluation;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 评测的数据库操作
 * 
 */
public class EvaluationDao extends AbstractDao {

	public EvaluationDao(Context context) {
		super(context);
	}

	/**
	 * 插入评测列表信息
	 */
	public void insertinsertEvaluation(int id, String appinfo, String cover_url,
			String review_url, String content, String etitle) {
		ContentValues values = new ContentValues();
		values.put("appid", id);
		values.put("appinfo", appinfo);
		values.put("cover_url", cover_url);
		values.put("review_url", review_url);
		values.put("content", content);
		values.put("etitle", etitle);
		// There is no duplicate check, so inserting the same id twice leaves two rows; both are
		// counted and both are removed by deleteCollect.
		insert("evaluation", null, values);
	}

	/**
	 * 删除数据库收藏列表信息
	 */
	public void deleteCollect(String id) {
		String[] selectionArgs = { id };
		delete("evaluation", "appid =  ? ", selectionArgs);
	}

	/**
	 * 获取数据库收藏列表信息
	 */
	public List<Evaluation> getCollectList() {
		List<Evaluation> mList = new ArrayList<Evaluation>();
		// There is no filter or ORDER BY, so rows come in the order SQLite returns them; a null
		// cursor gives an empty list.
		Cursor c = query("evaluation", CommParams.EVALUATION_PROJECTION, null,
				null);
		if (c != null) {
			while (c.moveToNext()) {
				Evaluation evaluation = new Evaluation();
				evaluation = resolveCursor(c, evaluation);
				mList.add(evaluation);
			}
			c.close();
		} else {
			return mList;
		}
		return mList;
	}

	/**
	 * 获取数据库收藏列表信息个数
	 */
	public int getCollectCount() {
		int count = 0;
		Cursor c = query("evaluation", CommParams.EVALUATION_PROJECTION, null,
				null);
		if (c != null) {
			count = c.getCount();
			c.close();
		}
		return count;
	}

	/**
	 * 封装评测的查询数据
	 */
	private Evaluation resolveCursor(Cursor c, Evaluation evaluation) {

		// Columns are looked up by name, so EVALUATION_PROJECTION must include all six, or
		// getColumnIndex returns -1 for a missing one.
		evaluation.setApp(c.getString(c
				.getColumnIndex("appinfo")));
		evaluation.setAppid(c.getString(c.getColumnIndex("appid")));
		evaluation
				.setContent(c.getString(c.getColumnIndex("content")));
		evaluation.setCover_url(c.getString(c
				.getColumnIndex("cover_url")));
		evaluation.setReview_url(c.getString(c
				.getColumnIndex("review_url")));
		evaluation.setTitle(c.getString(c
				.getColumnIndex("etitle")));
		return evaluation;
	}

	/**
	 * 是否用于收藏
	 */
	public boolean isCollect(int appid) {
		boolean result = false;
		String where = "appid =  ?";
		// The int id is bound as text, and any count above zero gives true.
		String[] selectionArgs = {appid+""};
		Cursor c = query("evaluation", new String[] { "appid" }, where,
				selectionArgs);
		if (c != null) {
			int count = c.getCount();
			if(count>0){
				result = true;
			}
			
			c.close();
		}
		return result;
	}

}
