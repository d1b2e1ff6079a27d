/*
 * Shows the market's settings screen and keeps each check box in step with a stored preference or
 * a system setting. initMainView loads every box from PreferenceUtil or Settings.Secure and
 * registers the activity as the single check-change listener; onCheckedChanged then writes the new
 * value back and logs a MobileStats click event. The silent-install box uses a click listener
 * instead and is driven by the accessibility dialog. onResume re-reads the system-backed boxes and
 * the silent-install box, since the user may change those outside the app. startAutoDownload,
 * checkAutoUpdate and autoStartDownload form the Wi-Fi auto-update path: check the conditions,
 * load and filter the list, then queue each app.
 */
package com.renvanex.firemarket.acitvity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.firemarket.comm.ApkUtils;
import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.dao.DownloadDao;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.stats.LogSenderControler;
import com.renvanex.firemarket.stats.MobileStats;
import com.renvanex.firemarket.view.AccessibilityDialog;
import com.renvanex.market.R;

import java.util.Iterator;
import java.util.List;

public class BFSettingActivity extends BaseTitleActivity implements
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Mirrors Settings.Secure.INSTALL_NON_MARKET_APPS, not a preference; kept as a field so
	 * onResume can resync it.
	 */
	private CheckBox mInstallNonAppBox;
	/**
	 * Mirrors Settings.Secure.ADB_ENABLED; kept as a field for the same resync in onResume.
	 */
	private CheckBox mDebugBox;
	private PreferenceUtil mPreferenceUtil;
	private DownloadDao mDownloadDao;
	/**
	 * At most one instance at a time, because showAccessibilityDialog dismisses the old one before
	 * creating another.
	 */
	private AccessibilityDialog mAccessibilityDialog;
	/**
	 * Built lazily by showRootHintDialog and set back to null when its button closes it, so the
	 * next call builds a fresh dialog.
	 */
	private Dialog mHintDialog;
	/**
	 * Shows the stored "silent_install_apk" value; it is re-read from preferences on resume and
	 * whenever the accessibility dialog closes.
	 */
	private CheckBox mInstallStyleCheck;

	@Override
	protected int getLayoutId() {
		return R.layout.setting_fragment_layout;
	}

	@Override
	protected String setTitel() {
		return getString(R.string.tab_setting_str);
	}

	@Override
	protected void initMainView() {
		mTag = "设置";
		mPreferenceUtil = PreferenceUtil.getInstance(getApplicationContext());

		CheckBox tempCheck = (CheckBox) findViewById(R.id.setting_wifi_checkbox);
		tempCheck.setChecked(mPreferenceUtil.getBoolean("open_wifi", true));
		tempCheck.setOnCheckedChangeListener(this);

		tempCheck = (CheckBox) findViewById(R.id.setting_showImg_checkbox);
		// Inverted mapping: the box is checked when "setting_showpic" is false; with the default
		// true, it starts unchecked.
		tempCheck.setChecked(!mPreferenceUtil.getBoolean("setting_showpic",
				true));
		tempCheck.setOnCheckedChangeListener(this);

		tempCheck = (CheckBox) findViewById(R.id.setting_install_checkbox);
		tempCheck.setChecked(mPreferenceUtil.getBoolean("complete_install",
				true));
		tempCheck.setOnCheckedChangeListener(this);

		tempCheck = (CheckBox) findViewById(R.id.setting_delapk_checkbox);
		tempCheck.setChecked(mPreferenceUtil.getBoolean("del_apk", true));
		tempCheck.setOnCheckedChangeListener(this);

		tempCheck = (CheckBox) findViewById(R.id.setting_download_noti);
		// Also inverted, but the default is false, so the box starts checked and means
		// "show_download_noti" is off.
		tempCheck.setChecked(!mPreferenceUtil.getBoolean("show_download_noti",
				false));
		tempCheck.setOnCheckedChangeListener(this);

		tempCheck = (CheckBox) findViewById(R.id.setting_update_app_notify);
		tempCheck.setChecked(mPreferenceUtil.getBoolean("show_update_app_notify", true));
		tempCheck.setOnCheckedChangeListener(this);
		
		
		mInstallStyleCheck = (CheckBox) findViewById(R.id.setting_silent_checkbox);
		mInstallStyleCheck.setChecked(mPreferenceUtil.getBoolean("silent_install_apk", false));
		// A click listener, not a check-change listener, so later setChecked calls do not re-enter
		// it; it branches on the stored preference, not on the box's toggled state.
		mInstallStyleCheck.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 if (mPreferenceUtil.getBoolean("silent_install_apk", false)) {
					Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
					startActivity(intent);
				} else {
					showAccessibilityDialog(getApplicationContext());
				}
			}
		});
		
		
		// The silent-install rows are hidden below API level 16.
		if (Build.VERSION.SDK_INT < 16) {
			findViewById(R.id.setting_silent_sapce).setVisibility(View.GONE);
			findViewById(R.id.setting_silent_layout).setVisibility(View.GONE);
		}

		tempCheck = (CheckBox) findViewById(R.id.setting_wifi_update_checkbox);
		tempCheck.setChecked(mPreferenceUtil
				.getBoolean("setting_wifi_update", false));
		tempCheck.setOnCheckedChangeListener(this);

		mDebugBox = (CheckBox) findViewById(R.id.setting_usb_debug_checkbox);
		// The default 0 is used if the setting is absent; any value above 0 counts as enabled.
		mDebugBox.setChecked(Settings.Secure.getInt(getContentResolver(),
				Settings.Secure.ADB_ENABLED, 0) > 0);
		mDebugBox.setOnCheckedChangeListener(this);

		mInstallNonAppBox = (CheckBox) findViewById(R.id.setting_install_non_market_app_checkbox);
		mInstallNonAppBox
				.setChecked(Settings.Secure.getInt(getContentResolver(),
						Settings.Secure.INSTALL_NON_MARKET_APPS, 0) > 0);
		mInstallNonAppBox.setOnCheckedChangeListener(this);

		tempCheck = (CheckBox) findViewById(R.id.setting_notice_checkbox);
		tempCheck.setChecked(mPreferenceUtil.getBoolean(
				"setting_receive_notice", true));
		tempCheck.setOnCheckedChangeListener(this);
	}

	private void showRootHintDialog() {
		if (mHintDialog == null) {
			mHintDialog = new Dialog(BFSettingActivity.this, R.style.dialog);
			View contentView = View.inflate(getApplicationContext(),R.layout.download_complete_layout, null);
			// The dialog width is the window width minus the margin dimension; for example, 1080
			// px minus a 60 px margin gives 1020 px, and the height wraps its content.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (DisplayUtil.Winwidth - getResources().getDimension(R.dimen.dialog_window_margin)), RelativeLayout.LayoutParams.WRAP_CONTENT);
			mHintDialog.setContentView(contentView,params);
			((TextView)contentView.findViewById(R.id.textView)).setText("温馨提示");
			((TextView)contentView.findViewById(R.id.download_content_textView)).setText("您的手机尚未获得ROOT权限，无法勾选此项喔。");
			Button cancelBtn = ((Button)contentView.findViewById(R.id.button_continue)); 
			cancelBtn.setText("我知道了");
			cancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mHintDialog != null && mHintDialog.isShowing()) {
						mHintDialog.dismiss();
					}
					mHintDialog = null;
				}
			});
			
			mHintDialog.setTitle(null);
		}
		
		// Skipping show while the dialog is visible avoids a second show;
		// "first_setting_auto_update" is set to true on each actual show.
		if (!mHintDialog.isShowing()) {
			mHintDialog.show();
			mPreferenceUtil.setPrefrence("first_setting_auto_update", true);
		}
	}
	
	/**
	 * Runs only when checkAutoUpdate passes, then loads the list, drops entries whose compared
	 * status is DOWNLOAD_INSTALL, and hands the rest to autoStartDownload.
	 */
	public void startAutoDownload() {
		if (mDownloadDao == null)
			mDownloadDao = new DownloadDao(getApplicationContext());
		if (checkAutoUpdate(getApplicationContext())) {
			List<ApkInfo> mUpdateApkInfoList = mDownloadDao.getAppList(7);
			// A null or empty list means nothing is queued.
			if (mUpdateApkInfoList != null && mUpdateApkInfoList.size() > 0) {
				Iterator<ApkInfo> itr = mUpdateApkInfoList.iterator();
				while (itr.hasNext()) {
					ApkInfo apkInfo = itr.next();
					ApkInfo updateApkInfo = ApkUtils
							.getInstance(getApplicationContext()).Compare(
									apkInfo);
					// drop apps that are already installed
					if (updateApkInfo.getStatus() == Constants.DOWNLOAD_INSTALL)
						itr.remove();
				}
				autoStartDownload(mUpdateApkInfoList,getApplicationContext());
			}
		}
	}
	

	public void autoStartDownload(List<ApkInfo> arrayList,Context context) {
		// Each remaining app is passed in list order to DownloadManager.autoStartDownload.
		for (int i = 0; i < arrayList.size(); i++) {
			ApkInfo apkInfo = arrayList.get(i);
			DownloadManager.autoStartDownload(apkInfo,context);
		}
	}

	/**
	 * All four must hold: the preference is on, the connection is Wi-Fi, the service clause, and
	 * the BATTERY_HIGH flag. The service clause fails only when both named services are running;
	 * if just one runs, it is still true.
	 */
	public boolean checkAutoUpdate(Context context) {
		return PreferenceUtil.getInstance(context).getBoolean(
				"setting_wifi_update", false)
				&& NetUtils.isWifi()
				&& (!Utils.isServiceRunning(context,
						"com.renvanex.firemarket.download.DownloadService") || !Utils
						.isServiceRunning(context,
								"com.renvanex.firemarket.download.AutoDownloadService"))
				&& Constants.BATTERY_HIGH;
	}

 
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		// Suffix for the stats event name; for example, turning the Wi-Fi box on logs
		// "setting_down_alert_on".
		String mSpot = isChecked?"_on":"_off";
		switch (buttonView.getId()) {
		case R.id.setting_wifi_checkbox:
			mPreferenceUtil.setPrefrence("open_wifi", isChecked);
			MobileStats.onClickEvent(getApplicationContext(), "setting", "setting_down_alert"+mSpot);
			break;
		// These two store nothing; the box reflects system state, which onResume re-reads.
		case R.id.setting_usb_debug_checkbox:
			Utils.openUSBDebugInfo(getApplicationContext());
			break;
		case R.id.setting_install_non_market_app_checkbox:
			Utils.openInstallNonAppInfo(getApplicationContext());
			break;

		case R.id.setting_showImg_checkbox:
			// Stores the negation, matching the inverted load in initMainView.
			mPreferenceUtil.setPrefrence("setting_showpic", !isChecked);
			MobileStats.onClickEvent(getApplicationContext(), "setting", "setting_no_wifi_showpic"+mSpot);
			break;
		case R.id.setting_install_checkbox:
			mPreferenceUtil.setPrefrence("complete_install", isChecked);
			MobileStats.onClickEvent(getApplicationContext(), "setting", "setting_install"+mSpot);
			break;
		case R.id.setting_delapk_checkbox:
			mPreferenceUtil.setPrefrence("del_apk", isChecked);
			MobileStats.onClickEvent(getApplicationContext(), "setting", "setting_del_apk"+mSpot);
			break;
		case R.id.setting_download_noti:
			mPreferenceUtil.setPrefrence("show_download_noti", !isChecked);
			MobileStats.onClickEvent(getApplicationContext(), "setting", "setting_task_alert"+mSpot);
			break;
		case R.id.setting_update_app_notify:
			mPreferenceUtil.setPrefrence("show_update_app_notify", isChecked);
			MobileStats.onClickEvent(getApplicationContext(), "setting", "setting_update_alert"+mSpot);
			break;
		case R.id.setting_wifi_update_checkbox:
			mPreferenceUtil.setPrefrence(
					"setting_wifi_update",
					isChecked);
			
			// The alarm is set only when the option is turned on; turning it off just stores
			// false.
			if (isChecked) {
				LogSenderControler.setAutoAlarm(getApplicationContext(),0L);
			}
			MobileStats.onClickEvent(getApplicationContext(), "setting", "setting_wifi_auto_install"+mSpot);
			break;
		// This box is the only stored setting here that logs no stats event.
		case R.id.setting_notice_checkbox:
			mPreferenceUtil.setPrefrence(
					"setting_receive_notice", isChecked);
			break;
		default:
			break;
		}
	}
	
	private void showAccessibilityDialog(Context ctx){
		if (mAccessibilityDialog != null) {
			mAccessibilityDialog.dismiss();
		}
		mAccessibilityDialog = new AccessibilityDialog(this, R.style.dialog);
		mAccessibilityDialog.setCanceledOnTouchOutside(false);
		mAccessibilityDialog.show();
		// The listener is attached after show(); on any dismissal it resets the box to the stored
		// preference, undoing the click's visual toggle.
		mAccessibilityDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (mInstallStyleCheck != null) {
					mInstallStyleCheck.setChecked(mPreferenceUtil.getBoolean("silent_install_apk", false));
				}
			}
		});
		mAccessibilityDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.button_setting:
					if(mAccessibilityDialog != null){
						mAccessibilityDialog.dismiss();
					}
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_ACCESSIBILITY_SETTINGS);
					startActivity(intent);
					break;
				// Restores the box and dismisses; the dismissal also runs onDismiss, which reads
				// the same preference again.
				case R.id.button_cancel:
					if (mInstallStyleCheck != null) {
						mInstallStyleCheck.setChecked(mPreferenceUtil.getBoolean("silent_install_apk", false));
					}
					if (mAccessibilityDialog != null) {
						mAccessibilityDialog.dismiss();
					}
					break;
				default:break;
				}
			}
		});
	}
	

	@Override
	public void onResume() {
		super.onResume();
		if (mDebugBox != null) {
			// The listener is detached so the programmatic setChecked does not call
			// Utils.openUSBDebugInfo; it is attached again right after.
			mDebugBox.setOnCheckedChangeListener(null);
			mDebugBox.setChecked(Settings.Secure.getInt(getContentResolver(),
					Settings.Secure.ADB_ENABLED, 0) > 0);
			mDebugBox.setOnCheckedChangeListener(this);
		}
		if (mInstallNonAppBox != null) {
			mInstallNonAppBox.setOnCheckedChangeListener(null);
			mInstallNonAppBox
					.setChecked(Settings.Secure.getInt(getContentResolver(),
							Settings.Secure.INSTALL_NON_MARKET_APPS, 0) > 0);
			mInstallNonAppBox.setOnCheckedChangeListener(this);
		}
		
		// No detach is needed because this box has no check-change listener.
		if (mInstallStyleCheck != null) {
			mInstallStyleCheck.setChecked(mPreferenceUtil.getBoolean("silent_install_apk", false));
		}
	}
}
