/*
 * Lists second-level categories, or topic pictures when the adapter is built with from equal to 2,
 * as single-line title rows 30dp high. mType picks which list getCount and getView read, and
 * mCurrent marks the one highlighted row. setCurrent moves the highlight and redraws.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.model.Picture;
import com.renvanex.firemarket.model.SecondeCategory;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import java.util.List;

public class SubRecAdapter extends BaseAdapter {
	private Context mContext;
	List<SecondeCategory> mList;
	List<Picture> mTopicList;
	int mType;
	int mCurrent = 0;

	/**
	 * Leaves mType at 0, so rows come from the category list.
	 */
	public SubRecAdapter(Context context, List<SecondeCategory> apkList) {
		this.mContext = context;
		this.mList = apkList;
	}
	public SubRecAdapter(Context context, List<Picture> topicList,int from) {
		this.mContext = context;
		mTopicList = topicList;
		mType =from;
		LogManager.d("adapter mType:"+mType);
		
	}

	@Override
	public int getCount() {
		int size=0;
		// Only mType 2 reads mTopicList; any other value reads mList, and a null list gives zero
		// rows.
		if(mType == 2){
			if(mTopicList != null)
				size =mTopicList.size();
		}else{
			if(mList != null)
				size =mList.size();
		}

		return size;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.subrec_header_item,
					null);
			mHolder.mNameText = (TextView) convertView
					.findViewById(R.id.rec_title);
			convertView.setTag(mHolder);
			// The fixed 30dp height is set only on newly inflated rows, and recycled rows keep it.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, DisplayUtil
							.dip2px(30));
			convertView.setLayoutParams(lp);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		int color = 0;
		if(mType == 2){
			Picture pic = mTopicList.get(position);
			// Topic rows show the picture's intro text as their title.
			mHolder.mNameText.setText(pic.getIntro());
		}else{
			SecondeCategory cate = mList.get(position);
			mHolder.mNameText.setText(cate.getCategory_name());
		}
		LogManager.d("mCurrent:" + mCurrent + ",position:" + position);

		// The row at mCurrent uses the fh_ff6743 color and all others use gray_33; mCurrent starts
		// at 0, so the first row is highlighted by default.
		if (mCurrent == position) {
			color = mContext.getResources().getColor(R.color.fh_ff6743);
		} else {
			color = mContext.getResources().getColor(R.color.gray_33);
		}
		mHolder.mNameText.setTextColor(color);

		return convertView;
	}

	private class ViewHolder {
		TextView mNameText;
	}

	/**
	 * notifyDataSetChanged redraws the visible rows, so the old highlight is cleared.
	 */
	public void setCurrent(int current) {
		this.mCurrent = current;
		LogManager.d("setCurrentmCurrent:" + mCurrent);
		notifyDataSetChanged();
	}

}
