/*
 * Lays out a set of clickable tag labels, one per map entry, inside a RelativeLayout, placing each
 * by margins so they fill rows and wrap. Each label keeps its integer key as its view tag; tapping
 * it opens CommListActivity with that key, its text and the stored appid. getTag() returns the
 * keys of the last setArray call joined by commas.
 */
package com.renvanex.firemarket.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.CommListActivity;
import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.market.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class TagLayout extends RelativeLayout {

	private Context mContext;

	private String mTag;

	/**
	 * Tag key to label text; labels and mTag follow this map's iteration order, which HashMap does
	 * not fix.
	 */
	private HashMap<Integer, String> mArray;

	/**
	 * Fixed width for labels of up to two characters, also used as every label's minimum width.
	 */
	private int twoWidth;
	
	Paint paint;

	/**
	 * Position where the next label goes, reset on each setArray.
	 */
	private int left;
	private int top;

	/**
	 * Read when a label is tapped, so setAppId may be called before or after setArray.
	 */
	private int appid;

	public TagLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
	}

	public TagLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}

	public TagLayout(Context context) {
		super(context);
		this.mContext = context;
	}

	public void setArray(HashMap<Integer, String> array) {
		this.mArray = array;
		// Existing labels are not removed here; call clearAllView first, or new labels are added
		// on top of the old ones.
		initView();
	}
	
	public void clearAllView(){
		removeAllViews();
	}

	@SuppressLint("ResourceAsColor")
	private void initView() {
		mTag = "";
		left = 0;
		top = 0;
		twoWidth = DisplayUtil.dip2px(22) + DisplayUtil.sp2px(26);
		for (Iterator<Entry<Integer, String>> it = mArray.entrySet()
				.iterator(); it.hasNext();) {
			Entry<Integer, String> entry = it.next();
			int key = entry.getKey();
			String val = entry.getValue();

			final TextView text = new TextView(mContext);
			text.setTextSize(13);
			text.setIncludeFontPadding(false);
			text.setBackgroundResource(R.drawable.tag_selector);
			text.setMinWidth(twoWidth);
			text.setSingleLine(true);
			text.setTextColor(getResources().getColor(
					R.color.selector_btn_green_stroke_text));
			text.setGravity(Gravity.CENTER);
			text.setText(val);
			text.setTag(key);
			// Builds the comma-joined key list that getTag returns; the trailing comma is trimmed
			// after the loop.
			mTag += key + ",";
			text.setPadding(DisplayUtil.dip2px(10), 0, DisplayUtil.dip2px(10),
					0);
			
			paint = text.getPaint();
			int width = calculateWidth(val, paint);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					width, DisplayUtil.dip2px(28));
			lp.leftMargin = left;
			lp.topMargin = top;
			addView(text, lp);
			left = left + width + DisplayUtil.dip2px(10);
			// Starts a new row when the next label, assumed to be as wide as this one, would pass
			// the screen width less dip2px(32). For example, with limit 656, width 200 and spacing
			// 20, left goes 220, 440, 660, and the last value wraps because 860 > 656.
			if (left + width > DisplayUtil.Winwidth - DisplayUtil.dip2px(32)) {
				left = 0;
				top += DisplayUtil.dip2px(38);
			}
			text.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, CommListActivity.class);
					// The key saved with setTag is sent as a string under "id".
					intent.putExtra("id", text.getTag().toString());
					intent.putExtra("title", text.getText().toString());
					intent.putExtra("tag", "标签列表");
					intent.putExtra("show", false);
					intent.putExtra("method", "Tag-apps");
					intent.putExtra("appid", appid);
					mContext.startActivity(intent);
				}
			});
		}
		if (mTag.endsWith(",")) {
			mTag = mTag.substring(0, mTag.length() - 1);
		}
	}

	/**
	 * Overrides View.getTag with a String return type, so callers get the key list instead of a
	 * tag object; it is empty before any setArray.
	 */
	@Override
	public String getTag() {
		return mTag == null ? "" : mTag;
	}

	private int calculateWidth(String string, Paint paint) {
		int width = 0;
		// One- and two-character labels all get the same width, so short tags line up; longer ones
		// are sized to their text.
		if (string.length() <= 2) {
			width = twoWidth;
		} else {
			Rect rect = new Rect();
			paint.getTextBounds(string, 0, string.length(), rect);
			// Measured text width plus padding: text bounds of 100 px with dip2px(22) giving 44
			// produce a label 144 px wide.
			width = rect.width() + DisplayUtil.dip2px(22);
		}
		return width;
	}
	
	public void setAppId(int appid){
		this.appid = appid;
	}
}
