/*
 * Shows a list whose rows each host a TopicModuleView built in code and filled with one ApkItem.
 * On every bind the row is reset, given its item and then refreshed, so a recycled row is redrawn
 * from the item at its new position.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.model.ApkItem;
import com.renvanex.firemarket.view.TopicModuleView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class TopicCommListAdapter extends BaseAdapter {
	private Activity mContext;
	private ImageLoader imageLoader;
	private List<ApkItem> mArray;
	private ApkInfo mTempApkInfo;
	private LayoutInflater mLayoutInflater;

	public TopicCommListAdapter(Activity context, List<ApkItem> mList,
			ImageLoader imageLoader) {
		this.mContext = context;
		this.mArray = mList;
		this.imageLoader = imageLoader;
		mLayoutInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		// The list must be non-null whenever the adapter is attached.
		return mArray.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the ApkItem.
		return position;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ApkItem mInfo = mArray.get(position);
		TopicHolder mHolder;
		if (convertView == null) {
			mHolder = new TopicHolder();
			mHolder.topicModuleView = new TopicModuleView(mContext,
					imageLoader);
			mHolder.topicModuleView.setTag(mHolder);
			convertView = mHolder.topicModuleView;
		} else {
			mHolder = (TopicHolder) convertView.getTag();
		}
		// The order matters: reset first, then setList, then freshListView, because the refresh
		// draws whatever setList has just stored.
		mHolder.topicModuleView.hidddleOffet();
		mHolder.topicModuleView.setList(mInfo);
		mHolder.topicModuleView.freshListView();
		return convertView;
	}

	private class TopicHolder {
		TopicModuleView topicModuleView;
	}

	public void setmArray(List<ApkItem> mArray) {
		// Swaps the list without notifying; call notifyDataSetChanged afterwards so the view shows
		// the new list.
		this.mArray = mArray;
	}
}
