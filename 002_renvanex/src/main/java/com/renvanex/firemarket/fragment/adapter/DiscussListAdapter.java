/*
 * Shows DiscussVO entries as rows with mobile, date and content text, keeping the row's TextViews
 * in a ViewHolder tag so that recycled views skip the lookups.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvanex.firemarket.model.DiscussVO;
import com.renvanex.market.R;

import java.util.List;

public class DiscussListAdapter extends BaseAdapter {
	private Context mContext;
	private List<DiscussVO> mArray;
	private LayoutInflater mInflater;

	public DiscussListAdapter(Context context, List<DiscussVO> list) {
		mContext = context;
		mArray = list;
		mInflater = (LayoutInflater)context   
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
	}

	@Override
	public int getCount() {
		return mArray.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the DiscussVO entry.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A reused view is rebound with all three texts on each call, so no text from the previous
	 * entry remains.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder = null;
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.apk_discuss_item,
					null);
			mHolder.mMobileText = (TextView) convertView.findViewById(R.id.mobile_textview);
			mHolder.mDateText = (TextView) convertView.findViewById(R.id.date_textview);
			mHolder.mDesText = (TextView) convertView.findViewById(R.id.des_textview);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		
		DiscussVO info = mArray.get(position);
		if(info == null){
			convertView = null;
		}else{
			mHolder.mMobileText.setText(info.getMobile());
			mHolder.mDateText.setText(info.getDate());
			mHolder.mDesText.setText(info.getContent());
		}
		return convertView;
	}
	
	/**
	 * Replaces the list without notifying; the caller must call notifyDataSetChanged to redraw.
	 */
	public void setmArray(List<DiscussVO> mArray){
		this.mArray = mArray;
	}

	private class ViewHolder {
		TextView mMobileText;
		TextView mDateText;
		TextView mDesText;
	}
	
}
