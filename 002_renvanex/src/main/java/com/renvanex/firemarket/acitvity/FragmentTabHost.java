package com.renvanex.firemarket.acitvity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;

import java.util.LinkedHashMap;

/**
 * Support FragmentTabHost that also hands out the fragment of a tab: each tab's fragment is
 * added to the FragmentManager under the tab's tag. A tab that is left keeps its fragment and
 * view: it is hidden, and shown again when its tab is chosen.
 */
public class FragmentTabHost extends android.support.v4.app.FragmentTabHost {

	private FragmentManager mManager;

	private int mContainerId;

	private final LinkedHashMap<String, Object[]> mTabs = new LinkedHashMap<String, Object[]>();

	private OnTabChangeListener mListener;

	public FragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setup(Context context, FragmentManager manager, int containerId) {
		super.setup(context, manager, containerId);
		mManager = manager;
		mContainerId = containerId;
	}

	@Override
	public void addTab(TabSpec tabSpec, Class<?> clss, Bundle args) {
		mTabs.put(tabSpec.getTag(), new Object[] { clss, args });
		super.addTab(tabSpec, clss, args);
	}

	@Override
	public void setOnTabChangedListener(OnTabChangeListener l) {
		mListener = l;
	}

	@Override
	public void onTabChanged(String tabId) {
		if (getWindowToken() != null) { // before that the host adds the current tab when it is attached
			FragmentTransaction ft = mManager.beginTransaction();
			for (String tag : mTabs.keySet()) {
				Fragment f = mManager.findFragmentByTag(tag);
				if (f != null && !tag.equals(tabId)) {
					ft.hide(f);
				}
			}
			Fragment f = mManager.findFragmentByTag(tabId);
			if (f == null) {
				Object[] tab = mTabs.get(tabId);
				ft.add(mContainerId, Fragment.instantiate(getContext(), ((Class<?>) tab[0]).getName(), (Bundle) tab[1]), tabId);
			} else {
				if (f.isDetached()) {
					ft.attach(f);
				}
				ft.show(f);
			}
			ft.commit();
		}
		if (mListener != null) {
			mListener.onTabChanged(tabId);
		}
	}

	/** The fragment of the tab with this tag, or null if it has not been shown yet. */
	public Fragment getFragment(String tag) {
		return mManager.findFragmentByTag(tag);
	}
}
