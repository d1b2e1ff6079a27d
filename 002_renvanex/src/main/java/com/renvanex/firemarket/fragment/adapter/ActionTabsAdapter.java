/*
 * Pager adapter over an ordered list of tabs, each described by a fragment class, its arguments
 * and a title. Fragments the pager creates are remembered per position in soft references, so
 * getItem and isInitData can reuse a living instance, and destroyItem clears that reference.
 * Because getItemPosition returns POSITION_NONE, every notifyDataSetChanged makes the pager
 * rebuild all of its pages. Tabs are added with addTab, and their order defines the positions.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.renvanex.firemarket.fragment.BaseFragment;
import com.renvanex.firemarket.util.LogManager;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class ActionTabsAdapter extends FragmentStatePagerAdapter {

	private final Context mContext;
	private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
	/**
	 * Maps each position to its fragment; an entry can be empty if destroyItem cleared it or the
	 * garbage collector reclaimed the fragment.
	 */
	private final SparseArray<SoftReference<BaseFragment>> mFragmentArray = new SparseArray<SoftReference<BaseFragment>>();
	/**
	 * Scratch field that each method overwrites with its latest lookup.
	 */
	private SoftReference<BaseFragment> mWeakFragment;

	final class TabInfo {
		private final Class<?> clss;
		private final Bundle args;
		/**
		 * The title, returned by getPageTitle and matched by getFragmentItem.
		 */
		private String tag;

		TabInfo(String _tag, Class<?> _class, Bundle _args) {
			tag = _tag;
			clss = _class;
			args = _args;
		}
	}

	public void clear() {
		if (mTabs != null) {
			mTabs.clear();
		}
		if (mFragmentArray != null) {
			mFragmentArray.clear();
		}
		if (mWeakFragment != null) {
			mWeakFragment.clear();
		}
	}

	public TabInfo getTabInfo(int position) {
		return mTabs.get(position);
	}

	public ActionTabsAdapter(FragmentManager fm, Context context) {
		super(fm);
		mContext = context;
	}

	public void addTab(Class<?> clss, Bundle args, String title) {
		TabInfo info = new TabInfo(title, clss, args);
		mTabs.add(info);
	}

	public void getTab() {

	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	/**
	 * Linear search that returns the first tab whose title equals tag, or -1 if none does; for
	 * tabs titled A and B, "B" gives 1.
	 */
	public int getFragmentItem(String tag) {
		int pos = -1;
		for (int i = 0; i < mTabs.size(); i++) {
			TabInfo tabInfo = mTabs.get(i);
			if (tabInfo.tag.equals(tag)) {
				pos = i;
				break;
			}
		}

		return pos;
	}

	@Override
	public int getCount() {
		return mTabs.size();
	}

	@Override
	public Fragment getItem(int position) {
		mWeakFragment = mFragmentArray.get(position);
		if (mWeakFragment == null || mWeakFragment.get() == null) {
			// When no living fragment is cached, builds a new one from the tab's class name and
			// arguments.
			return Fragment.instantiate(mContext, mTabs.get(position).clss
					.getName(), mTabs.get(position).args);
		}
		return mWeakFragment.get();

	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		LogManager.d("actiontag " + "instantiateItem");

		mWeakFragment = mFragmentArray.get(position);

		if (mWeakFragment == null || mWeakFragment.get() == null) {
			// The cast requires every tab class to extend BaseFragment; super may hand back a
			// fragment that the FragmentManager already holds.
			BaseFragment frag = (BaseFragment) super.instantiateItem(container,
					position);
			mFragmentArray.put(position, new SoftReference<BaseFragment>(frag));
			mWeakFragment = mFragmentArray.get(position);
			return frag;
		}
		// A cached fragment is returned without calling super.
		return mWeakFragment.get();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		mWeakFragment = mFragmentArray.get(position);
		if (mWeakFragment != null) {
			mWeakFragment.clear();
		}
	}

	@Override
	public CharSequence getPageTitle(int position) {

		return mTabs.get(position).tag;
	}

	/**
	 * Runs initData on the fragment at this position only if it is still cached and not yet
	 * initialized; otherwise does nothing.
	 */
	public void isInitData(int position) {

		mWeakFragment = mFragmentArray.get(position);

		if (mWeakFragment != null && mWeakFragment.get() != null) {

			LogManager.d("isInitData positon:" + position + ",tag:"
					+ mTabs.get(position).tag + ",class:"
					+ mWeakFragment.get().getClass().getName() + ",init:"
					+ mWeakFragment.get().isInit());
			if (!mWeakFragment.get().isInit()) {
				mWeakFragment.get().initData();
			}
		}

	}

}
