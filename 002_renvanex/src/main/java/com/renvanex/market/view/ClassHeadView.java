package com.renvanex.market.view;

import android.content.Context;
import android.widget.LinearLayout;

import com.renvanex.market.ui.LayersLayout;
import com.renvanex.market.ui.slide.ViewFlow;

public class ClassHeadView extends LinearLayout {
	
	Context context;
	
	private LayersLayout layout;
	private ViewFlow viewFlow;
	
	protected ClassHeadView() {
		super(null);
	}

	/**
	 * Hands the flow view to the layers layout. A null layout is stored but nothing is attached.
	 */
	public void setLayout(LayersLayout layout) {
		this.layout = layout;
		if(this.layout != null) {
			this.layout.setView(viewFlow);
		}
	}
	
	public ViewFlow getViewFlow() {
		return viewFlow;
	}
	
}
