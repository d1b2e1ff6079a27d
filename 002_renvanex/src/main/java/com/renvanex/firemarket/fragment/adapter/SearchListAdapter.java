package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvanex.market.R;

import java.util.ArrayList;

/**
 * Rows of search suggestions, one keyword each.
 */
public class SearchListAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<String> mList;

	public SearchListAdapter(Context context, ArrayList<String> list) {
		mContext = context;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.search_item, null);
		}
		((TextView) convertView.findViewById(R.id.key_text)).setText(mList.get(position));
		return convertView;
	}
}
