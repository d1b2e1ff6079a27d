/*
 * Lists installed apps for uninstalling, filling pkgList on a background AppScanTask. While it
 * runs a loading view is shown, and afterwards an empty state or the list with a letter indicator.
 * initMainView binds the views, builds the adapter over pkgList and the indicator over letterList,
 * registers a receiver for the package-refresh broadcast, and starts the first scan. Tapping a row
 * opens ApkDetailsActivity for that package, and the done button calls AppUtils.completeUninstall
 * before closing.
 */
package com.renvanex.market.acitvity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanex.market.R;
import com.renvanex.market.comm.AppUtils;
import com.renvanex.market.fragment.adapter.AppListAdapter;
import com.renvanex.market.model.PkgAndPinyin;
import com.renvanex.market.ui.LetterIndicator;
import com.renvanex.market.util.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 应用卸载界面
 * 
 */
public class BFUninstallActivity extends BaseTitleActivity implements
		AdapterView.OnItemClickListener {

	private View loadingView;
	private LinearLayout emptyLayout;
	private TextView emptyTextView;
	private Button doneButton;
	private FrameLayout listLayout;
	private AppListAdapter adapter;
	private ListView appListView;
	private AsyncTask<Void, Void, List<PkgAndPinyin>> scanTask;
	/**
	 * The same list object is handed to AppListAdapter, so notifyDataSetChanged shows changes made
	 * to it in place.
	 */
	List<PkgAndPinyin> pkgList = new ArrayList<PkgAndPinyin>();
	PackageManager packageManager;
	LetterIndicator letterIndicator;
	List<String> letterList;
	/**
	 * Registered in initMainView and unregistered in onDestroy. These two calls must stay paired.
	 */
	BroadcastReceiver packageReceiver = new PackageChangeReceiver(this);
	
	/**
	 * Passing false changes nothing, so the views keep their current state until a call with true.
	 */
	public void updateViews(boolean isLoaded){
		if(isLoaded){
			loadingView.setVisibility(View.GONE);
			if(pkgList == null || pkgList.size() == 0){
				updateTitle(0);
				// INVISIBLE hides the list but keeps its layout space, while the empty layout
				// becomes visible.
				listLayout.setVisibility(View.INVISIBLE);
				emptyLayout.setVisibility(View.VISIBLE);
			}else {
				updateTitle(pkgList.size());
				listLayout.setVisibility(View.VISIBLE);
				emptyLayout.setVisibility(View.GONE);
				letterIndicator.invalidate();
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void initMainView() {
		mTag = "应用卸载";
		loadingView = findViewById(R.id.uninstall_loading_view);
		appListView = (ListView) findViewById(R.id.app_list);
		emptyLayout = (LinearLayout) findViewById(R.id.app_empty_layout);
		emptyTextView = (TextView) findViewById(R.id.app_empty_text);
		doneButton = (Button) findViewById(R.id.uninstall_done_button);
		
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppUtils.completeUninstall(BFUninstallActivity.this);
				finish();
			}
		});
		adapter = new AppListAdapter(this, pkgList);
		appListView.setAdapter(adapter);
		appListView.setOnItemClickListener(this);
		packageManager = getPackageManager();
		letterList = new ArrayList<String>();
		letterIndicator = (LetterIndicator)findViewById(R.id.letter_indicator);
		listLayout = (FrameLayout)findViewById(R.id.loading_layout);
		// The indicator gets the letterList object itself, so filling that list later changes what
		// the indicator draws after invalidate.
		letterIndicator.setData(appListView, letterList);
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.renvanex.market.packageRefresh");
		registerReceiver(packageReceiver, intentFilter);
		
		startScan();
	}

	/**
	 * Appends an entry's first character whenever it differs from the previous one, so only runs
	 * of equal letters collapse. For example, ["apple", "avocado", "banana", "apricot"] gives
	 * "aba". An empty entry makes charAt throw.
	 */
	private String buildLetterIndex(List<String> pkgList) {
		char byChar = '0';
		StringBuffer indexBuff = new StringBuffer();
		for (int i = 0; i < pkgList.size(); i++) {
			char label = pkgList.get(i).charAt(0);
			if (byChar != label) {
				byChar = label;
				indexBuff.append(byChar);
			}
		}
		return indexBuff.toString();
	}

	/**
	 * 启动搜索应用
	 */
	@SuppressLint("NewApi")
	public void startScan() {
		updateViews(false);
		scanTask = new AppScanTask(this);
		// Legacy SDKs use plain execute. Newer ones run the scan on the shared ThreadPool
		// executor.
		if (AppUtils.isLegacySdk()) {
			scanTask.execute(new Void[] { null });
		} else {
			scanTask.executeOnExecutor(ThreadPool.getExecutor(), new Void[] { null });
		}
	}

	/**
	 * True only when the first character is an ASCII letter. For example, "app" gives true, while
	 * "1app", "" and null give false.
	 */
	public static boolean startsWithLetter(String text) {
		if (text == null) {
			return false;
		}
		if (text.length() == 0) {
			return false;
		}
		String regex = "[a-zA-Z]+";
		String c = text.substring(0, 1);
		return Pattern.compile(regex).matcher(c).matches();
	}

	/**
	 * For example, a count of 12 sets the title 应用卸载(12).
	 */
	private void updateTitle(int count) {
		String mainTitle = "应用卸载(";
		mainTitle += String.valueOf(count);
		mainTitle += ")";
		setTitle(mainTitle);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(packageReceiver);
		
		packageManager = null;
		if (letterList != null) {
			letterList.clear();
			letterList = null;
		}
		if (pkgList != null) {
			pkgList.clear();
			pkgList = null;
		}
		if (scanTask != null) {
			// Passing true allows the running scan thread to be interrupted.
			scanTask.cancel(true);
		}
		if(pkgList != null){
			pkgList.clear();
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_app_uninstall;
	}

	@Override
	protected String setTitel() {
		// The initial title shows 0 until a scan completes and updateTitle runs.
		return "应用卸载(0)";
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The size check guards stale positions, and the null check covers calls after onDestroy
		// has cleared the list.
		if (pkgList != null && pkgList.size() > position) {
			PkgAndPinyin pkgAndPinyin = pkgList.get(position);
			PackageInfo pkgInfo = pkgAndPinyin.getPackageInfo();
			if (pkgInfo != null) {
				Intent intent = new Intent(this, ApkDetailsActivity.class);
				intent.putExtra("apkpkg",
						pkgInfo.applicationInfo.packageName);
				startActivity(intent);
			}
		}
	}
}
