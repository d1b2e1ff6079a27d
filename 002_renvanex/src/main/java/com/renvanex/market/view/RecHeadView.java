/*
 * A linear layout that shows recommended pictures in a two-column grid, inset 7dp on every side
 * with 1px gaps between cells. The constructor keeps the list and builds the grid, adapter and
 * item click listener in one pass. setPictures later replaces the list inside the same adapter and
 * tells the grid to redraw.
 */
package com.renvanex.market.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.LinearLayout;

import com.renvanex.market.comm.DisplayUtil;
import com.renvanex.market.fragment.adapter.PictureAdapter;
import com.renvanex.market.model.Picture;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class RecHeadView extends LinearLayout {
	Context context;
	private ImageLoader imageLoader;
	private myGridView gridView;
	private PictureAdapter adapter;
	List<Picture> pictures;

	public RecHeadView(Context context, ImageLoader loader, List<Picture> pictures) {
		super(context);
		this.context = context;
		this.imageLoader = loader;
		this.pictures = pictures;
		initView();
	}

	public void initView() {
		gridView = new myGridView(context);
		gridView.setNumColumns(2);

		adapter = new PictureAdapter(context, pictures, imageLoader);
		gridView.setAdapter(adapter);
		// A zero color drawable is transparent, so pressing a cell leaves no highlight.
		gridView.setSelector(new ColorDrawable(0));
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		int margin = DisplayUtil.dip2px(7);
		gridView.setHorizontalSpacing(1);
		gridView.setVerticalSpacing(1);
		params.setMargins(margin, margin, margin, margin);
		addView(gridView, params);
		
		gridView.setOnItemClickListener(new RecHeadClickListener(this));
	}

	@SuppressLint("ResourceAsColor")
	public void setPictures(List<Picture> pictures) {
		// The new list goes into the adapter made in initView, followed by a change notice, so the
		// grid keeps its adapter.
		this.pictures = pictures;
		if (adapter != null) {
			adapter.setData(this.pictures);
			adapter.notifyDataSetChanged();
		}
	}

	
}
