/*
 * Builds a five-column grid for a category screen, filled with either sub categories or topic
 * pictures depending on the constructor, and reports clicks through a HeadCallBack. Each
 * constructor calls one init method, which adds a new myGridView with 6 dp spacing and margins and
 * replaces mAdapter, so setCurrent acts on the adapter of the most recent grid. A click passes
 * mType, the position and an id: the sub category's sid, or the picture link without its first
 * character.
 */
package com.renvanex.firemarket.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.fragment.adapter.SubRecAdapter;
import com.renvanex.firemarket.model.Picture;
import com.renvanex.firemarket.model.SecondeCategory;
import com.renvanex.firemarket.util.LogManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 
 * 分类中的精品推荐，分类子条目以及专题条目
 * 
 */
public class SubRecHeadView extends LinearLayout {

	private Context mContext;

	private ImageLoader mImageLoader;

	private List<SecondeCategory> mRecList;

	private List<Picture> mTopicList;
	
	SubRecAdapter mAdapter;

	/**
	 * Set only by the topic constructor, before initTopicInfo builds its adapter with it; the
	 * category constructor leaves it at 0.
	 */
	private int mType;

	public SubRecHeadView(Context context, ImageLoader loader,
			List<SecondeCategory> recList) {
		super(context);
		mContext = context;
		mImageLoader = loader;
		this.mRecList = recList;
		initRecInfo(mRecList);
	}

	public SubRecHeadView(Context context, ImageLoader loader,
			List<Picture> recList, int from) {
		super(context);
		mContext = context;
		mImageLoader = loader;
		this.mTopicList = recList;
		mType = from;
		initTopicInfo(mTopicList);
		LogManager.d("sub mType:" + mType);
	}

	@SuppressLint("ResourceAsColor")
	public void initRecInfo(final List<SecondeCategory> mList) {
		myGridView mGridView = new myGridView(mContext);
		mGridView.setNumColumns(5);
		mAdapter = new SubRecAdapter(mContext, mList);
		mGridView.setAdapter(mAdapter);
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		// 6 dp converted to pixels, used both for the item spacing and for the margins around the
		// grid.
		int margins = DisplayUtil.dip2px(6);
		mGridView.setHorizontalSpacing(margins);
		mGridView.setVerticalSpacing(margins);
		lp.setMargins(margins, margins, margins, margins);
		addView(mGridView, lp);
		setVisibility(View.VISIBLE);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// With no callback set, a click only marks the item as selected.
				if (mCallBack != null) {
					mCallBack.onTopicItemClick(mType, position, mList.get(position)
							.getSid());
				}
				view.setSelected(true);
			}

		});
	}

	@SuppressLint("ResourceAsColor")
	public void initTopicInfo(final List<Picture> mList) {
		myGridView mGridView = new myGridView(mContext);
		mGridView.setNumColumns(5);
		mAdapter = new SubRecAdapter(mContext, mList,
				mType);
		mGridView.setAdapter(mAdapter);
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		int margins = DisplayUtil.dip2px(6);
		mGridView.setHorizontalSpacing(margins);
		mGridView.setVerticalSpacing(margins);
		lp.setMargins(margins, margins, margins, margins);
		addView(mGridView, lp);
		setVisibility(View.VISIBLE);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// the link starts with a one-character prefix before the id
				if (mCallBack != null) {
					mCallBack.onTopicItemClick(mType, position, mList.get(position)
							.getLink().substring(1));
				}
				view.setSelected(true);
			}

		});
	}

	public interface HeadCallBack {
		public void onTopicItemClick(int type, int position, String id);
	}

	/**
	 * Can be set at any time through setCallBack, because the click handlers read it when each
	 * click happens.
	 */
	private HeadCallBack mCallBack;

	public void setCallBack(HeadCallBack callBack) {
		mCallBack = callBack;

	}
	
	public void setCurrent(int cur){
		// Forwards to whichever adapter the last init call created.
		mAdapter.setCurrent(cur);
	}

}
