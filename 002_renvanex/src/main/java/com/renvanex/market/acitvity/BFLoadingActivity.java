/*
 * Shows a splash screen while two worker threads start and start statistics are recorded, then
 * hands off to the main market screen. onCreate binds the views, reads settings, posts a delayed
 * message to LoadingHandler, starts ChannelInitTask and LoadingThread, and launches the
 * update-check and market services. showLoadingLogo chooses between a downloaded logo (GIF or
 * still image) and the built-in frame animation, and it sets splashDuration to match.
 * gotoMainActivity stops any running animation, opens BfMarketMainActivity and finishes. onDestroy
 * clears the handler and releases the animation, GIF and bitmap memory.
 */
package com.renvanex.market.acitvity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvanex.market.R;
import com.renvanex.market.comm.ApkInfoManager;
import com.renvanex.market.comm.AppUtils;
import com.renvanex.market.comm.SettingsStore;
import com.renvanex.market.comm.StringUtils2;
import com.renvanex.market.comm.TempFileStore;
import com.renvanex.market.comm.ToastUtil;
import com.renvanex.market.db.ApkInfoDao;
import com.renvanex.market.download.DownloadConfig;
import com.renvanex.market.model.ApkInfo;
import com.renvanex.market.service.CheckAppUpdateService;
import com.renvanex.market.service.MarketService;
import com.renvanex.market.stats.MobileStats;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * 开机动画
 * 
 */
public class BFLoadingActivity extends BaseActivity {
	private LinearLayout fallbackLayout;
	private ImageView fallbackImage;
	private AnimationDrawable frameAnimation;

	private GifImageView gifView;
	private GifDrawable gifDrawable;

	private SettingsStore settings;

	/**
	 * Splash time in milliseconds. showLoadingLogo adds the fallback frame durations to this 2000
	 * ms base, or replaces it with the GIF's own duration.
	 */
	int splashDuration = 2000;
	long startTime = 0l;
	/**
	 * LoadingHandler holds this activity. onDestroy sets this field to null.
	 */
	Handler handler = new LoadingHandler(this);
	/**
	 * Created on first use by cancelPendingDownloads.
	 */
	private ApkInfoDao apkInfoDao;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.openActivityDurationTrack(false);
		MobclickAgent.onError(this);// 自动错误收集
		mTag = "加载";
		setContentView(R.layout.loading_screen);
		initViews();

		settings = SettingsStore.getInstance(getApplicationContext());
		// LoadingHandler handles this message code 400 ms after creation.
		handler.sendEmptyMessageDelayed(986389, 400l);
		startInitThread();
		ToastUtil.init(getApplicationContext());
		// settings must be assigned above before recordFirstStart and showLoadingLogo read it.
		recordFirstStart();
		startLoadingThread();
		startService(new Intent(this, CheckAppUpdateService.class));

		Intent intent = new Intent(getApplicationContext(), MarketService.class);
		startService(intent);
	}

	public void initViews() {
		fallbackLayout = (LinearLayout) findViewById(R.id.loading_fallback_layout);
		fallbackImage = (ImageView) findViewById(R.id.loading_fallback_image);
		gifView = (GifImageView) findViewById(R.id.loading_image);
	}

	public void showLoadingLogo() {
		String logoPath = settings.getString("loading_logo_path", null);

		// Only a non-empty path to a file that exists counts. A null, empty or stale path falls
		// back to the built-in animation.
		boolean exists = logoPath != null && !logoPath.equals("") && new File(logoPath).exists();

		if (!exists) {
			// 没有下载的图片时，则加载默认设置的动画
			gifView.setVisibility(View.GONE);
			fallbackLayout.setVisibility(View.VISIBLE);
			// The cast on the next line relies on this resource becoming an AnimationDrawable
			// background.
			fallbackImage.setBackgroundResource(R.anim.loading_animation);
			frameAnimation = (AnimationDrawable) fallbackImage.getBackground();
			// Adds every frame to the base. For example, 10 frames of 100 ms give 2000 + 1000 =
			// 3000 ms.
			for (int i = 0; i < frameAnimation.getNumberOfFrames(); i++) {
				splashDuration += frameAnimation.getDuration(i);
			}

			frameAnimation.start();
			return;
		}

		fallbackLayout.setVisibility(View.GONE);
		// Only an all-lower or all-upper "gif" suffix is matched. A path ending in "Gif" is shown
		// through setImageURI instead.
		if (logoPath.endsWith("gif") || logoPath.endsWith("GIF")) {
			try {
				gifDrawable = new GifDrawable(logoPath);
				gifView.setImageDrawable(gifDrawable);
				// Replaces the base time with the GIF's total length. If the constructor throws
				// IOException, splashDuration stays at its base value and no GIF is set.
				splashDuration = gifDrawable.getDuration();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// A still image keeps the base splash time.
			gifView.setImageURI(Uri.parse(logoPath));
		}
	}

	public void startInitThread() {
		new Thread(new ChannelInitTask(this)).start();
	}

	/**
	 * Reads the cached uuid and channel as JSON from the "bftemp" temp file, resolves
	 * DownloadConfig.uuid and DownloadConfig.channel, and writes both back for later launches. A
	 * JSONException from a malformed cache skips everything after the failing call, including the
	 * write.
	 */
	protected void initChannelInfo() {
		try {
			String channelCache = TempFileStore.read("bftemp");
			JSONObject jsonObject = new JSONObject();
			JSONObject cacheObject;
			if (StringUtils2.isEmpty((CharSequence) channelCache)) {
				// 如果缓存为空，则新建一个
				cacheObject = new JSONObject();
			} else {
				cacheObject = new JSONObject(channelCache);
			}

			String channel = cacheObject.optString("channel");
			String uuid = cacheObject.optString("uuid");

			// 缓存中没有uuid时重新获取
			if (StringUtils2.isEmpty((CharSequence) uuid)) {
				// If generation also yields an empty value, the marker "uuid_null" is stored and
				// cached instead.
				uuid = AppUtils.getUuid(this).toString();
				if (StringUtils2.isEmpty((CharSequence) uuid)) {
					DownloadConfig.uuid = "uuid_null";
				} else {
					// 保存获取到的UUID
					DownloadConfig.uuid = uuid;
				}
			} else {
				DownloadConfig.uuid = uuid;
			}

			// 读取渠道号，若为占位值则使用已保存的渠道号
			String updateChannel = AppUtils.getChannel(getApplicationContext());
			// Any channel other than the literal "updateChannel" overrides the cache. For example,
			// if getChannel returns "updateChannel" and the cache holds "abc", the result is
			// "abc". With no cached value, the literal itself is used and saved under
			// "market_channel".
			if (!updateChannel.equals("updateChannel")) {
				DownloadConfig.channel = updateChannel;
			} else if (StringUtils2.isEmpty((CharSequence) channel)) {
				if (StringUtils2.isEmpty((CharSequence) channel)) {
					DownloadConfig.channel = updateChannel;
					settings.putString("market_channel", updateChannel);
				} else {
					DownloadConfig.channel = channel;
				}
			} else {
				// 有已保存的渠道号，则使用已保存的渠道号
				DownloadConfig.channel = channel;
			}

			// jsonObject starts empty, so the rewritten cache holds only these two keys.
			jsonObject.put("uuid", DownloadConfig.uuid);
			jsonObject.put("channel", DownloadConfig.channel);

			TempFileStore.write("bftemp", jsonObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 安装后的第一个启动，发送统计信息
	 */
	private void recordFirstStart() {
		// A missing key defaults to true, so an absent setting counts as the first run.
		boolean first = settings.getBoolean("first_start", true);
		if (first) {
			MobileStats.sendInstallStats(getApplicationContext());
			MobileStats.sendActivateStats(getApplicationContext());
			// Clearing the flag keeps install and activation stats to one send for as long as the
			// setting persists.
			settings.putBoolean("first_start", false);
			MobileStats.sendStartStats(getApplicationContext(), "manual", first);
		}
		// Runs on every launch.
		MobileStats.sendStartStats(getApplicationContext(), "manual", false);
	}

	final void gotoMainActivity() {
		if (gifDrawable != null) {
			gifDrawable.stop();
		}
		if (frameAnimation != null) {
			frameAnimation.stop();
		}
		startActivity(new Intent(getApplicationContext(), BfMarketMainActivity.class));
		// finish removes the splash from the back stack, so pressing back on the main screen does
		// not return here.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().getName());
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getName());
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler = null;
		if (frameAnimation != null) {
			frameAnimation.stop();
			// Swapping the background detaches the animation from the view before its frames are
			// released.
			fallbackImage.setBackgroundResource(2130837719);
			// 清除Drawable的背景引用信息
			for (int i = 0; i < frameAnimation.getNumberOfFrames(); i++) {
				Drawable drawable = frameAnimation.getFrame(i);
				// Clearing each frame's callback drops its reference back to the view.
				drawable.setCallback(null);
			}
			frameAnimation.setCallback(null);
			frameAnimation = null;
		}

		if (gifDrawable != null) {
			gifDrawable.stop();
			gifDrawable.recycle();
			gifDrawable = null;
		}

		if (gifView != null) {
			// Only a still image set through setImageURI is a BitmapDrawable here. The GIF was
			// already recycled above.
			if (gifView.getDrawable() instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) gifView.getDrawable();
				if (bitmapDrawable != null) {
					bitmapDrawable.getBitmap().recycle();
				}
			}
			gifView = null;
		}

		System.gc();
	}

	public void startLoadingThread() {
		new Thread(new LoadingThread(this)).start();
	}

	/**
	 * Sets status 2 on every record the DAO reports as downloading, both in the database and in
	 * ApkInfoManager. It also cancels the notification for each one, whose id is the app id.
	 */
	final void cancelPendingDownloads() {
		if (apkInfoDao == null) {
			apkInfoDao = new ApkInfoDao(getApplicationContext());
		}
		List<ApkInfo> pendingDownloads = apkInfoDao.getDownloadingApks();
		for (ApkInfo pendingApkInfo : pendingDownloads) {
			pendingApkInfo.setStatus(2);
			apkInfoDao.updateStatus(pendingApkInfo, 2);
			ApkInfoManager.getInstance(this).updateInstallState(pendingApkInfo.getApp_pname(),
					pendingApkInfo.getVersion_code(),
					2, pendingApkInfo.getDownSize(), 1);
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(pendingApkInfo.getAppid());
		}
		// Empties only the list returned by the DAO.
		pendingDownloads.clear();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed while loading. Every other key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// 加载期间屏蔽返回键
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
