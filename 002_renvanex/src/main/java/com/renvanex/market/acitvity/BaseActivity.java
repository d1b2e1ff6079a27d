/*
 * Base activity for the market screens. On the first creation in the process it stores the display
 * metrics in DisplayUtil. It reports page start and end, and pause and resume, to the
 * MobclickAgent analytics SDK, and records page start and stop events through PageStats. parseTime
 * is shared by onCreate, onStop and onRestart. If an activity on top of the task is restarted more
 * than 30 minutes after it was last stopped, it finishes and the app is sent back to the main
 * screen.
 */
package com.renvanex.market.acitvity;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;

import com.renvanex.market.MarketApplication;
import com.renvanex.market.comm.AppUtils;
import com.renvanex.market.comm.DisplayUtil;
import com.renvanex.market.comm.PageStats;
import com.renvanex.market.lucky.EvaluationActivity;
import com.renvanex.market.util.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class BaseActivity extends FragmentActivity {
	
	/**
	 * Shared ImageLoader singleton, so subclasses can load images without fetching the instance
	 * themselves.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Extra key passed with mTag to every PageStats start and stop record. It defaults to the
	 * empty string when a subclass sets nothing.
	 */
	protected String mExtraKey ="";
	/**
	 * 页面的的TAG
	 */
	public String mTag;
	
	protected void setTag(String mTag) {
		this.mTag = mTag;
	}

	protected String getTag() {
		return mTag;
	}

	/**
	 * Set back to true on resume and on each stop. It is cleared only in onStop, when the app has
	 * left the foreground and keepAlive is off.
	 */
	private boolean isActive = true;

	protected long parseTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A screenWidth of zero is treated as metrics not yet stored, so the display is queried
		// only until DisplayUtil has been filled.
		if (DisplayUtil.screenWidth == 0) {
			initDisplay();
		}
		// Creation time; onStop replaces it with the time of the last stop, and onRestart compares
		// against it to decide whether the session has gone stale.
		parseTime = System.currentTimeMillis();

		// Turns on error reporting in the analytics SDK for this context.
		MobclickAgent.onError(this);
	}

	/**
	 * Copies the default display's density, scaled density and pixel width and height into
	 * DisplayUtil's static state.
	 */
	private void initDisplay() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		DisplayUtil.setDensity(metrics.density);
		DisplayUtil.setScaledDensity(metrics.scaledDensity);
		DisplayUtil.setScreenSize(metrics.widthPixels, metrics.heightPixels);
	}

	public static int larger;

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The page name is the runtime class name, which matches the name onResume passes to
		// onPageStart, so each subclass is reported under its own name.
		MobclickAgent.onPageEnd(getClass().getName());
		MobclickAgent.onPause(this);
		
	     Logger.debug( "isAppOnForeground:"+MarketApplication.isAppInBackground(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.debug(this+"vase onResume");
		if (!isActive) {
			isActive = true;
		}				
			String name=getClass().getName();
			MobclickAgent.onPageStart(name);
			MobclickAgent.onResume(this);
			
			// Names are compared as fully qualified strings. An activity matching any class below
			// records no PageStats start, and every other subclass records one with its mTag and
			// mExtraKey. A subclass of a listed activity has a different name, so it is not
			// excluded.
			if(!name.equals(BfMarketMainActivity.class.getName())&&!name.equals(DownloadManagerActivity.class.getName())
					&&!name.equals(ApkDetailsActivity.class.getName())
					&&!name.equals(BFShareManagerActivity.class.getName())
					&&!name.equals(BFShareManagerActivity.class.getName())
					&&!name.equals(CommListActivity.class.getName())
					&&!name.equals(QRImageActivity.class.getName())
					&&!name.equals(LigntTransActivity.class.getName())
					&&!name.equals(SelectFileActivity.class.getName())
					&&!name.equals(ClassyActivity.class.getName())
					&&!name.equals(BFApkUpdateActivity.class.getName())
					&&!name.equals(BFCollectlActivity.class.getName())
					&&!name.equals(BFApkManagerActivity.class.getName())
					&&!name.equals(MoveAppActivity.class.getName())
					&&!name.equals(BFUninstallActivity.class.getName())
					&&!name.equals(BFConnectManagerActivity.class.getName())
					&&!name.equals(BFAboutSettingActivity.class.getName())
					&&!name.equals(BFCallbackSettingActivity.class.getName())
					&&!name.equals(BFSettingActivity.class.getName())
					&&!name.equals(EvaluationActivity.class.getName())
					&&!name.equals(TopicListActivity.class.getName()))
				PageStats.recordPageStart(this, mTag,mExtraKey);
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.debug(this+"vase onStop");
		// Stamped with the stop time, so onRestart measures idle time since the last stop rather
		// than since creation.
		parseTime = System.currentTimeMillis();
		isActive = true;

		// A stop is recorded only when no process of this package is at foreground importance and
		// keepAlive is off. Moving between the app's own activities therefore records no stop.
		if (!isAppOnForeground()&&!MarketApplication.keepAlive) {
			isActive = false;
			PageStats.recordPageStop(this, mTag,mExtraKey);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		long firstTime = System.currentTimeMillis();
		String currentClsName=getClass().getName();
		// Only acts when this activity is the top of the most recent task and it is not the update
		// screen.
		if (getTopActivity().equals(currentClsName)
				&&!currentClsName.equals(BFApkUpdateActivity.class.getName())) {
			// 1000 * 60 * 30 = 1,800,000 ms, or 30 minutes since the last stop. The main activity is
			// excluded because it is where the restart leads.
			if ((firstTime - parseTime) > 1000 * 60 * 30 && (parseTime > 0)
					&& !getTopActivity().equals(BfMarketMainActivity.class.getName())) {
				// Finishes this activity before restarting, so the stale screen does not stay on
				// the back stack behind the main screen.
				this.finish();
				AppUtils.restartToMain(BaseActivity.this);
			}
		}

	}

	/**
	 * Asks ActivityManager for the single most recent task and returns the class name of its top
	 * activity, or null when the service returns no list. onRestart calls equals on the result.
	 */
	public String getTopActivity() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);

		if (runningTaskInfos != null)
			return (runningTaskInfos.get(0).topActivity).getClassName();
		else
			return null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Scans running processes for one whose name equals the package name and whose importance is
	 * IMPORTANCE_FOREGROUND. It returns false for a null list or when nothing matches. A process
	 * with a name other than the bare package name never counts.
	 */
	public boolean isAppOnForeground() {
		// Returns a list of application processes that are running on the
		// device

		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(
				Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();

		List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null)
			return false;

		for (RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName) && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}
}
