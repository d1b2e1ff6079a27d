package com.renvanex.firemarket.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.renvanex.market.R;

/**
 * Bottom popup for choosing the head picture: take a photo or pick one from the album (both go
 * to the caller's listener), or cancel. A touch outside it also closes it.
 */
public class SelectPicPopupWindow extends PopupWindow {

	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context.getLayoutInflater().inflate(R.layout.fh_popupwindow_dialog, null),
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		View menuView = getContentView();
		menuView.findViewById(R.id.fh_camer_btn).setOnClickListener(itemsOnClick);
		menuView.findViewById(R.id.fh_photo_btn).setOnClickListener(itemsOnClick);
		menuView.findViewById(R.id.fh_cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// With a background set, a touch outside the popup dismisses it.
		setBackgroundDrawable(new ColorDrawable(0xb0000000));
	}
}
