/*
 * A linear layout that shows category recommendations in a two-column grid, with a 7dp margin, 1px
 * spacing and a transparent selector. The constructor stores the list and builds the grid at once.
 * setCateRecs later swaps a new list into the same adapter and refreshes it.
 */
package com.renvanex.market.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.LinearLayout;

import com.renvanex.market.comm.DisplayUtil;
import com.renvanex.market.fragment.adapter.CateRecAdapter;
import com.renvanex.market.model.CateRec;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ClassRecHeadView extends LinearLayout {
	Context context;
	private ImageLoader imageLoader;
	private myGridView gridView;
	private CateRecAdapter adapter;
	List<CateRec> cateRecs;

	public ClassRecHeadView(Context context, ImageLoader loader, List<CateRec> cateRecs) {
		super(context);
		this.context = context;
		this.imageLoader = loader;
		this.cateRecs = cateRecs;
		initView();
	}

	public void initView() {
		gridView = new myGridView(context);
		gridView.setNumColumns(2);

		adapter = new CateRecAdapter(context, cateRecs, imageLoader);
		gridView.setAdapter(adapter);
		// A color of 0 is fully transparent, so pressed items show no highlight.
		gridView.setSelector(new ColorDrawable(0));

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		int margin = DisplayUtil.dip2px(7);
		gridView.setHorizontalSpacing(1);
		gridView.setVerticalSpacing(1);
		params.setMargins(margin, margin, margin, margin);
		addView(gridView, params);
		gridView.setOnItemClickListener(new ClassRecItemClickListener(this));
	}

	@SuppressLint("ResourceAsColor")
	public void setCateRecs(List<CateRec> cateRecs) {
		// The adapter comes from initView, which the constructor calls. The new list is pushed
		// into that same adapter and the grid redraws, instead of a new adapter being built.
		this.cateRecs = cateRecs;
		if (adapter != null) {
			adapter.setData(this.cateRecs);
			adapter.notifyDataSetChanged();
		}
	}
}
