/*
 * A linear layout that holds a slide flow and a click listener which turns a picture's link into
 * an activity launch. setLayout hands the held flow to a layered layout. The nested listener
 * upper-cases the link and picks a target activity from its prefix and the picture type. It then
 * fills a bundle with an id and a title, and starts the activity only when a target was chosen.
 */
package com.renvanex.market.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.renvanex.market.acitvity.GridListActivity;
import com.renvanex.market.acitvity.ModeListActivity;
import com.renvanex.market.acitvity.TopicListActivity;
import com.renvanex.market.lucky.BFLuckyActivity;
import com.renvanex.market.model.Picture;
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
	 * A null layout only clears the field. A non-null layout is given the flow held by this view.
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
	
	static class RecImageClickListener implements View.OnClickListener {
		ClassHeadView headView;
		private Picture picture;

		public void onClick(View v) {
			// Upper-casing makes the prefix checks case-insensitive. Web links still pass on the
			// link in its original case.
			String tmp = picture.getLink().toUpperCase();
			int type = picture.getType();
			Intent intent = new Intent();
			Bundle b = new Bundle();
			// Order matters: TL is tested before the bare T prefix, and AL before A, or those
			// links would fall into the empty branches. Example: link tl42 with type 1 opens the
			// grid list with tid 42.
			if (tmp.startsWith("TL")) {
				// A type other than 1 or 2 sets no component, so nothing is started.
				switch (type) {
				case 1:
					intent.setClass(headView.context, GridListActivity.class);
					b.putString("tid", tmp.substring(2));
					b.putString("title", picture.getIntro());
					break;
				case 2:
					intent.setClass(headView.context, ModeListActivity.class);
					b.putString("tid", tmp.substring(2));
					b.putString("title", picture.getIntro());
					break;
				}
			} else if (tmp.startsWith("T")) {
			} else if (tmp.equals("AL")) {
				intent.setClass(headView.context, TopicListActivity.class);
				b.putString("title", picture.getIntro());
			} else if (tmp.startsWith("A")) {
			} else if (tmp.startsWith("HTTP")) {
				intent.setClass(headView.context, BFLuckyActivity.class);
				intent.putExtra("link", picture.getLink());
				intent.putExtra("adesc", picture.getIntro());
			}

			intent.putExtras(b);
			// Links that match an empty branch or no branch leave the component unset, so the
			// intent is dropped here.
			if (intent.getComponent() != null) {
				headView.context.startActivity(intent);
			}
		}
	}
}
