/*
 * A linear layout that holds a category adapter and a callback. setCurrent forwards the chosen
 * index straight to the adapter.
 */
package com.renvanex.market.view;

import android.widget.LinearLayout;

import com.renvanex.market.fragment.adapter.CategoryAdapter;

public class SubRecHeadView extends LinearLayout {

	private SubRecCallBack callBack;
	
	CategoryAdapter adapter;
	
	public void setCurrent(int i) {
		adapter.setCurrent(i);
	}
	
	public void setCallBack(SubRecCallBack callBack) {
			this.callBack = callBack;
	}
	
	protected SubRecHeadView() {
            super(null);
    }

}
