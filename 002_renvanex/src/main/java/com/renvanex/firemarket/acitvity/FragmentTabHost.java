package com.renvanex.firemarket.acitvity;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;

/**
 * Support FragmentTabHost that also hands out the fragment of a tab: each tab's fragment is
 * added to the FragmentManager under the tab's tag.
 */
public class FragmentTabHost extends android.support.v4.app.FragmentTabHost {

	private FragmentManager mManager;

	public FragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setup(Context context, FragmentManager manager, int containerId) {
		super.setup(context, manager, containerId);
		mManager = manager;
	}

	/** The fragment of the tab with this tag, or null if it has not been shown yet. */
	public Fragment getFragment(String tag) {
		return mManager.findFragmentByTag(tag);
	}
}
