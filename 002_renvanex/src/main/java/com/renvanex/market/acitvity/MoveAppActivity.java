/*
 * Sorts installed apps into two pages, phone storage and SD card, by the external-storage flag.
 * The user can tick apps or jump to the system move settings. initMainView builds a two-page
 * ViewPager kept in step with a RadioGroup and registers a broadcast receiver. Every onResume
 * calls loadApps, which refills sdApps and mobileApps and calls refreshViews. refreshViews updates
 * both adapters, the empty hints and the tab counts. Page 0 is the phone list and page 1 the SD
 * list.
 */
package com.renvanex.market.acitvity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.renvanex.market.R;
import com.renvanex.market.comm.AppUtils;
import com.renvanex.market.comm.RootChecker;
import com.renvanex.market.comm.SettingsStore;
import com.renvanex.market.fragment.adapter.MoveAppAdapter;
import com.renvanex.market.model.MoveAppVO;
import com.renvanex.market.ui.DialogFactory;
import com.renvanex.market.util.Logger;
import com.renvanex.market.util.PackageInfoComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint({ "NewApi", "NewApi" })
public class MoveAppActivity extends BaseTitleActivity {

	ViewPager viewPager;
	// Holds mobileView at index 0 and sdView at index 1. The tab listener, the page listener and
	// MyPagerAdapter all rely on this order.
	List<View> pageViews = new ArrayList<View>();
	/*
	 * 两个ListView
	 */
	private ListView sdList;
	private ListView mobileList;

	private MoveAppAdapter sdAdapter;
	private MoveAppAdapter mobileAdapter;
	/*
	 * 分别含有空提示信息的两个View
	 */
	private View sdView;
	private View mobileView;

	SettingsStore settings;

	// True only when the device is rooted and the root_message setting is not false. It is handed
	// to both adapters on creation and again on every refresh.
	boolean rootAllowed;
	/*
	 * 含有空提示信息的两个View的控件
	 */
	private TextView sdEmptyText;
	private TextView mobileEmptyText;
	private LinearLayout sdEmptyLayout;
	private LinearLayout mobileEmptyLayout;

	private Button sdButton;
	private Button mobileButton;

	private RadioGroup tabGroup;
	private RequestQueue requestQueue;
	StringRequest request;

	RadioButton sdTab;
	RadioButton mobileTab;

	private List<PackageInfo> packages;
	// Created once and refilled in place by loadApps. The adapters are given these same list
	// objects.
	List<MoveAppVO> sdApps = new ArrayList<MoveAppVO>();
	List<MoveAppVO> mobileApps = new ArrayList<MoveAppVO>();

	// Cancelling it, by the back key or a touch outside, finishes the whole screen. A move_finish
	// broadcast dismisses it instead.
	Dialog loadingDialog;

	BroadcastReceiver packageReceiver = new BroadcastReceiver() {

	@Override
	public void onReceive(Context context, Intent intent) {
		// packageRefresh only redraws from the current lists; the lists themselves are rebuilt
		// only by loadApps.
		if (intent.getAction().equals("com.renvanex.market.packageRefresh")) {
			refreshViews();
		}else if(intent.getAction().equals("com.renvanex.market.move_finish")){
			if(loadingDialog!=null&&loadingDialog.isShowing()){
				loadingDialog.dismiss();
			}
			}
		}

	};
	@Override
	protected void initMainView() {
		mTag = "应用搬家";
		loadingDialog = DialogFactory.createLoadingDialog(this);
		loadingDialog.setCanceledOnTouchOutside(true);
		loadingDialog.setCancelable(true);
		loadingDialog.setOnCancelListener(new OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface arg0) {
				finish();
			}
		});
		settings = SettingsStore.getInstance(getApplicationContext());
		rootAllowed = RootChecker.isRooted();
		
		// The setting defaults to true. Storing false turns root support off even on a rooted
		// device.
		if (rootAllowed && !settings.getBoolean("root_message", true))
			rootAllowed = false;

		LayoutInflater inflater = getLayoutInflater();
		// 下面加载的两个view就是用来做切换的两个子view
		sdView = inflater.inflate(R.layout.fragment_binded, null);
		mobileView = inflater.inflate(R.layout.fragment_binded, null);
		// 上面两个view添加到pageViews中，用于初始化ViewPager
		pageViews.add(mobileView);
		pageViews.add(sdView);

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		tabGroup = (RadioGroup) findViewById(R.id.radioGroup);
		sdTab = (RadioButton) findViewById(R.id.SDTab);
		mobileTab = (RadioButton) findViewById(R.id.MobileTab);

		tabGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {

				case R.id.MobileTab:
					viewPager.setCurrentItem(0);

					break;
				case R.id.SDTab:
					viewPager.setCurrentItem(1);
					break;
				}
			}
		});
		viewPager.setAdapter(new MyPagerAdapter());
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int paramInt) {
			}

			@Override
			public void onPageScrolled(int paramInt1, float paramFloat,
					int paramInt2) {

			}

			@Override
			public void onPageSelected(int paramInt) {
				// Checks the tab at the same index as the page, so the RadioGroup children must be
				// ordered MobileTab, then SDTab. When the tab changes, the check listener above
				// asks for the page already shown.
				tabGroup.check(tabGroup.getChildAt(paramInt).getId());
			}

		});
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.renvanex.market.packageRefresh");
		filter.addAction("com.renvanex.market.move_finish");
		// 添加包的添加与卸载切换的结果回调
		registerReceiver(packageReceiver, filter);

		initSDView(sdView);
		initMobileView(mobileView);
	}

	public void initSDView(View view) {
		sdList = (ListView) view.findViewById(R.id.appList);
		sdEmptyText = (TextView) view.findViewById(R.id.emptyView);
		sdEmptyLayout = (LinearLayout) view.findViewById(R.id.emptyLayout);
		sdButton = (Button) view.findViewById(R.id.buttonMove);
		sdButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both pages' buttons open the system move settings and finish this screen.
				AppUtils.openMoveSettings(MoveAppActivity.this);
				finish();
			}
		});
		sdAdapter = new MoveAppAdapter(this, sdApps, rootAllowed, sdList);
		sdList.setAdapter(sdAdapter);
		sdAdapter.notifyDataSetChanged();

		// A row tap lets the adapter toggle the item at that position, together with the row's
		// checkbox.
		sdList.setOnItemClickListener(new OnItemClickListener() {

			@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			((MoveAppAdapter) parent.getAdapter()).toggle(position,
					(CheckBox) view.findViewById(R.id.checkApp));
			}
		});

	}

	public void initMobileView(View view) {
		mobileEmptyText = (TextView) view.findViewById(R.id.emptyView);
		mobileEmptyLayout = (LinearLayout) view.findViewById(R.id.emptyLayout);
		mobileEmptyText = (TextView) view.findViewById(R.id.emptyView);
		mobileButton = (Button) view.findViewById(R.id.buttonMove);
		mobileButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.openMoveSettings(MoveAppActivity.this);
				finish();
			}
		});

		mobileList = (ListView) view.findViewById(R.id.appList);
		mobileAdapter = new MoveAppAdapter(this, mobileApps, rootAllowed,
				mobileList);
		// Marks this adapter as the phone-storage one; the SD adapter never gets this call.
		mobileAdapter.setPhoneStorage(true);
		mobileList.setAdapter(mobileAdapter);
		mobileAdapter.notifyDataSetChanged();

		mobileList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				((MoveAppAdapter) parent.getAdapter()).toggle(position,
						(CheckBox) view.findViewById(R.id.checkApp));
			}
		});
	}

	// For example, text "SD" with a count of 3 sets the tab to "SD(3)".
	public void setTabText(RadioButton tab, String text, int cont) {
		tab.setText(text + "(" + cont + ")");
	}


	@Override
	protected String setTitel() {
		return "应用搬家";
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_tabpagermodule;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume picks up apps installed, removed or moved while the screen was
		// away. POSITION_NONE makes the pager refresh rebuild both pages.
		loadApps(getApplicationContext());
		if(viewPager.getAdapter()!=null)
			viewPager.getAdapter().notifyDataSetChanged();
	}

	class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		/**
		 * Returning POSITION_NONE makes the pager treat every page as gone on
		 * notifyDataSetChanged. It then re-adds each page through destroyItem and instantiateItem.
		 */
		@Override
		public int getItemPosition(Object object) {

			return POSITION_NONE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			container.removeView(pageViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The page view is both added and returned as the key, so isViewFromObject can match
			// it by identity.
			container.addView(pageViews.get(position));
			return pageViews.get(position);
		}

	}

	protected void refreshViews() {
		// Each page switches between its list and its empty hint by the size of its own list. The
		// two pages are handled independently.
		if (sdApps.size() == 0) {
			sdList.setVisibility(View.GONE);
			sdEmptyLayout.setVisibility(View.VISIBLE);
			sdEmptyText.setText(getResources().getString(R.string.text_gone_system));
		} else {
			sdList.setVisibility(View.VISIBLE);
			sdEmptyLayout.setVisibility(View.GONE);
		}

		if (sdAdapter != null) {
			sdAdapter.setApps(sdApps);
			sdAdapter.setRootAllowed(rootAllowed);
			sdAdapter.notifyDataSetChanged();
		}

		if (mobileApps.size() == 0) {
			mobileList.setVisibility(View.GONE);
			mobileEmptyLayout.setVisibility(View.VISIBLE);
			mobileEmptyText.setText(getResources().getString(R.string.text_gone_user));
		} else {
			mobileList.setVisibility(View.VISIBLE);
			mobileEmptyLayout.setVisibility(View.GONE);
		}

		if (mobileAdapter != null) {
			mobileAdapter.setApps(mobileApps);
			mobileAdapter.setRootAllowed(rootAllowed);
			mobileAdapter.notifyDataSetChanged();
		}

		setTabText(mobileTab, getResources().getString(R.string.text_mobile), mobileApps.size());
		setTabText(sdTab, getResources().getString(R.string.text_sd), sdApps.size());
	}

	private void loadApps(Context context) {
		packages = AppUtils.getInstalledPackages(getApplicationContext());
		// Sorting happens before the split, so both lists keep the comparator's order.
		Collections.sort(packages, new PackageInfoComparator());
		sdApps.clear();
		mobileApps.clear();

		PackageManager pm = getPackageManager();
		for (PackageInfo pak : packages) {
			MoveAppVO move = new MoveAppVO();
			move.setPackName(pak.packageName);
			move.setDrawable(pm.getApplicationIcon(pak.applicationInfo));
			move.setName((pm.getApplicationLabel(pak.applicationInfo))
					.toString());
			String path = pak.applicationInfo.sourceDir;
			// Size is the length in bytes of the base APK at sourceDir. File.length gives 0 when
			// the file cannot be read.
			move.setSize(new File(path).length());
			// An app without FLAG_EXTERNAL_STORAGE counts as phone storage, so each package lands
			// in exactly one of the two lists.
			if ((pak.applicationInfo.flags &  ApplicationInfo.FLAG_EXTERNAL_STORAGE) == 0){
				mobileApps.add(move);
				Logger.i("================手机:" + move.getName());
			}else if((pak.applicationInfo.flags &  ApplicationInfo.FLAG_EXTERNAL_STORAGE)!=0){
				sdApps.add(move);
				Logger.i("================SD:" + move.getName());
			}
		}
		// The package list is dropped once it has been split; only the MoveAppVO lists are kept.
		packages.clear();
		packages = null;
		refreshViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver from initMainView and empties both lists. The request and queue
		// are cancelled and stopped only if they were set.
		unregisterReceiver(packageReceiver);
		sdApps.clear();

		mobileApps.clear();

		if (request != null)
			request.cancel();
		if (requestQueue != null)
			requestQueue.stop();
	}
}
