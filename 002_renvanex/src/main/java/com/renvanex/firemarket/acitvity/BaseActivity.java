/*
 * Base class for the market's activities. It fills DisplayUtil from the screen metrics once,
 * reports page start and end to MobclickAgent, and reports to BFMobclickAgent when a page opens or
 * the app goes to the background. parseTime links onStop to onRestart: if the user returns more
 * than 30 minutes after the stop, the activity closes and goes to the home page.
 */
package com.renvanex.firemarket.acitvity;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;

import com.renvanex.firemarket.MarketApplication;
import com.renvanex.firemarket.comm.BFMobclickAgent;
import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.lucky.EvaluationActivity;
import com.renvanex.firemarket.util.LogManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class BaseActivity extends FragmentActivity {

	/**
	 * Set in onCreate and onStop, and read by onRestart for the 30-minute check.
	 */
	protected long parseTime;

	protected String mTag;// 页面统计用的标签

	public static int larger;

	/**
	 * Set to false only when onStop reports the app as having gone to the background.
	 */
	private boolean isActive = true;

	protected void setTag(String tag) {
		mTag = tag;
	}

	protected String getTag() {
		return mTag;
	}

	/**
	 * Sent along with mTag in each BFMobclickAgent report.
	 */
	protected String mExtraKey = "";
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// DisplayUtil.Winwidth stays zero until the first activity fills in the display values.
		if (DisplayUtil.Winwidth == 0) {
			initDisplay();
		}
		parseTime = System.currentTimeMillis();
		MobclickAgent.onError(this);
	}

	private void initDisplay() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		DisplayUtil.setDensity(dm.density);
		DisplayUtil.setScaledDensity(dm.scaledDensity);
		DisplayUtil.setWinSize(dm.widthPixels, dm.heightPixels);
	}

	public void onLowMemory() {
		super.onLowMemory();
	}

	protected void onPause() {
		super.onPause();

		// The page name is the full class name, which matches the onPageStart call in onResume.
		String pageName = this.getClass().getName();

		MobclickAgent.onPageEnd(pageName);
		MobclickAgent.onPause(this);
		LogManager.d("isAppOnForeground:"
				+ MarketApplication.isBackground(BaseActivity.this));

	}

	protected void onResume() {
		super.onResume();
		LogManager.d(this + "vase onResume");
		if (!isActive) {
			isActive = true;
		}
		String pageName = this.getClass().getName();

		MobclickAgent.onPageStart(pageName);
		MobclickAgent.onResume(this);

		// The activities listed here skip the BFMobclickAgent page report. Every other page
		// reports with its mTag and mExtraKey.
		if (pageName.equals(BfMarketMainActivity.class.getName())
				|| pageName.equals(DownloadManagerActivity.class.getName())
				|| pageName.equals(ApkDetailsActivity.class.getName())
				|| pageName.equals(BFShareManagerActivity.class.getName())
				|| pageName.equals(BFShareManagerActivity.class.getName())
				|| pageName.equals(CommListActivity.class.getName())
				|| pageName.equals(QRImageActivity.class.getName())
				|| pageName.equals(LigntTransActivity.class.getName())
				|| pageName.equals(SelectFileActivity.class.getName())
				|| pageName.equals(ClassyActivity.class.getName())
				|| pageName.equals(BFApkUpdateActivity.class.getName())
				|| pageName.equals(BFCollectlActivity.class.getName())
				|| pageName.equals(BFApkManagerActivity.class.getName())
				|| pageName.equals(MoveAppActivity.class.getName())
				|| pageName.equals(BFUninstallActivity.class.getName())
				|| pageName.equals(BFConnectManagerActivity.class.getName())
				|| pageName.equals(BFAboutSettingActivity.class.getName())
				|| pageName.equals(BFCallbackSettingActivity.class.getName())
				|| pageName.equals(BFSettingActivity.class.getName())
				|| pageName.equals(EvaluationActivity.class.getName())
				|| pageName.equals(TopicListActivity.class.getName())) {
			return;
		}
		BFMobclickAgent.onPageStart(this, mTag, mExtraKey);
	}

	@Override
	protected void onStop() {
		super.onStop();
		LogManager.d(this + "vase onStop");
		parseTime = System.currentTimeMillis();

		isActive = true;
		// The background report is sent only when no process of this app is in the foreground and
		// MarketApplication.isLeave is false.
		if (!isAppOnForeground() && !MarketApplication.isLeave) {
			isActive = false;
			BFMobclickAgent.onBackground(this, mTag, mExtraKey);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		long nowTime = System.currentTimeMillis();
		String pageName = this.getClass().getName();

		// Sends the user home only if all of these hold: this activity is the top one, it is not
		// the update screen, more than 30*60*1000 = 1,800,000 ms have passed since parseTime,
		// parseTime is positive, and the main activity is not on top.
		if (getTopActivity().equals(pageName)
				&& !pageName.equals(BFApkUpdateActivity.class.getName())
				&& nowTime - this.parseTime > 30 * 60 * 1000
				&& parseTime > 0
				&& !getTopActivity().equals(BfMarketMainActivity.class.getName())) {

			this.finish();
			Utils.toHome(this);

		}
	}

	public String getTopActivity() {
		// Asks only for the topmost task and returns the class name of its top activity.
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager
				.getRunningTasks(1);
		if (runningTaskInfos != null) {
			return (runningTaskInfos.get(0).topActivity).getClassName();
		} else
			return null;
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	public boolean isAppOnForeground() {
		ActivityManager mActivityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = mActivityManager
				.getRunningAppProcesses();
		// With no process list, the app counts as not in the foreground.
		if (appProcesses == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// Only a process whose name equals the package name and whose importance is
			// IMPORTANCE_FOREGROUND counts.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

}
