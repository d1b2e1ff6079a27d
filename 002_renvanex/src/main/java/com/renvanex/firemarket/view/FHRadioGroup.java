package com.renvanex.firemarket.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * The app's RadioGroup for the rank tabs, named in layouts.
 */
public class FHRadioGroup extends RadioGroup {

	public FHRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
