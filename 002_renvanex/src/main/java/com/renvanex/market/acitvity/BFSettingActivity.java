/*
 * Shows the app's settings screen and keeps each checkbox in step with a stored preference or a
 * system setting. When the screen is built, each box is loaded from SettingsStore or
 * Settings.Secure, and only then is the shared change listener attached. On a toggle,
 * onCheckedChanged writes the matching preference and logs a "setting" click event. The debug and
 * unknown-sources boxes instead open the system settings screen, and onResume reloads them from
 * the system values. The root-install option is refused on unrooted devices with a lazily built
 * prompt dialog.
 */
package com.renvanex.market.acitvity;

import android.app.Dialog;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.market.R;
import com.renvanex.market.comm.AppUtils;
import com.renvanex.market.comm.DisplayUtil;
import com.renvanex.market.comm.RootChecker;
import com.renvanex.market.comm.SettingsStore;
import com.renvanex.market.stats.MobileStats;

public class BFSettingActivity extends BaseTitleActivity implements
		CompoundButton.OnCheckedChangeListener {

	private SettingsStore prefs;
	private CheckBox adbCheckBox;
	private CheckBox installAppsCheckBox;

	@Override
	public void onCheckedChanged(CompoundButton cb, boolean checked) {
		// Suffix for the stats event name, e.g. checking the auto-install box logs
		// "setting_install_on".
		String str = null;
		if (checked) {
			str = "_on";
		} else {
			str = "_off";
		}
		String sName = "setting";
		switch (cb.getId()) {
		case R.id.setting_cb_down_alert_top:
			prefs.putBoolean("open_wifi", checked);
			MobileStats.onClickEvent(getApplicationContext(), sName,
					"setting_down_alert" + str);
			break;
		case R.id.setting_cb_no_show_pic:
			// Stored inverted: the box means "no pictures", so checking it saves setting_showpic =
			// false.
			prefs.putBoolean("setting_showpic", !checked);
			MobileStats.onClickEvent(getApplicationContext(), sName,
					"setting_no_wifi_showpic" + str);
			break;
		case R.id.setting_cb_auto_install:
			prefs.putBoolean("complete_install", checked);
			MobileStats.onClickEvent(getApplicationContext(), sName,
					"setting_install" + str);
			break;
		case R.id.setting_cb_auto_delete_down_file_top:
			prefs.putBoolean("del_apk", checked);
			MobileStats.onClickEvent(getApplicationContext(), sName,
					"setting_del_apk" + str);
			break;
		case R.id.setting_cb_down_bar_alert_top:
			// Also inverted: a checked box saves show_download_noti = false, matching the negated
			// read in initMainView.
			prefs.putBoolean("show_download_noti", !checked);
			MobileStats.onClickEvent(getApplicationContext(), sName,
					"setting_task_alert" + str);
			break;
		case R.id.setting_cb_software_update_top:
			prefs.putBoolean("show_update_app_notify", checked);
			MobileStats.onClickEvent(getApplicationContext(), sName,
					"setting_update_alert" + str);
			break;
		case R.id.setting_cb_root_install:
			if (RootChecker.isRooted()) {
				prefs.putBoolean("silent_apk", checked);
				MobileStats.onClickEvent(getApplicationContext(), sName,
						"setting_root_install" + str);
			} else {
				// The listener is still attached, so unchecking re-enters this method with checked
				// = false. The device is still unrooted there, so it also calls showRootDialog.
				// That nested call shows the dialog first, and the isShowing check then stops this
				// outer call from showing it again.
				cb.setChecked(false);
				showRootDialog();
			}
			break;
		case R.id.setting_cb_wifi_update:
			prefs.putBoolean("setting_wifi_update", checked);
			MobileStats.onClickEvent(getApplicationContext(), sName,
					"setting_wifi_auto_install" + str);
			break;
		case R.id.cb_debug_switch:
			// No preference is written for these two boxes; their state reflects the system value,
			// which onResume reads back after the user returns.
			AppUtils.openDevelopmentSettings(getApplicationContext());
			break;
		case R.id.cb_install_from_unknowns:
			AppUtils.openUnknownSourcesSettings(getApplicationContext());
			break;
		}
	}

	/**
	 * Created on first need and cleared to null by RootDialogDismissListener, so the next refusal
	 * builds a fresh dialog.
	 */
	Dialog rootDialog;

	private void showRootDialog() {
		if (rootDialog == null) {
			rootDialog = new Dialog(BFSettingActivity.this,
					R.style.settingPromptDialog);
			View dialogview = View.inflate(getApplicationContext(),
					R.layout.check_root_dialog, null);
			// The dialog width is the screen width minus the dimen_300 resource, with the height
			// wrapping the content.
			RelativeLayout.LayoutParams layoutlp = new RelativeLayout.LayoutParams(
					(int) (DisplayUtil.screenWidth - getResources()
							.getDimension(R.dimen.dimen_300)),
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rootDialog.setContentView(dialogview, layoutlp);

			TextView title = (TextView) dialogview
					.findViewById(R.id.setting_tv_title);
			title.setText("温馨提示");

			TextView content = (TextView) dialogview
					.findViewById(R.id.setting_tv_content);
			content.setText("您的手机尚未获得ROOT权限，无法勾选此项喔。");
			Button dismiss = (Button) dialogview
					.findViewById(R.id.setting_bt_top_dis);
			dismiss.setText("我知道了");
			dismiss.setOnClickListener(new RootDialogDismissListener(this));
			rootDialog.setTitle(null);
		}
		if (!rootDialog.isShowing()) {
			rootDialog.show();
			// Set each time the dialog is actually shown, not when it is only reused while already
			// visible.
			prefs.putBoolean("first_setting_auto_update", true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adbCheckBox != null) {
			// The listener is detached while syncing so that setChecked does not fire
			// onCheckedChanged, which would open the system settings screen again.
			adbCheckBox.setOnCheckedChangeListener(null);
			adbCheckBox.setChecked(Settings.Secure.getInt(getContentResolver(),
					Settings.Secure.ADB_ENABLED, 0) > 0);
			adbCheckBox.setOnCheckedChangeListener(this);
		}
		if (installAppsCheckBox != null) {
			installAppsCheckBox.setOnCheckedChangeListener(null);
			// A missing setting counts as 0 (off); any positive value shows the box as checked.
			installAppsCheckBox.setChecked(Settings.Secure.getInt(
					getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) > 0);
			installAppsCheckBox.setOnCheckedChangeListener(this);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.acitivity_setting;
	}

	@Override
	protected String setTitel() {
		return getString(R.string.label_setting);
	}

	@Override
	protected void initMainView() {
		mTag = "设置";
		prefs = SettingsStore.getInstance(getApplicationContext());
		CheckBox checkBox;

		// In each block below, the listener is attached after setChecked, so loading the saved
		// state neither rewrites preferences nor logs events.
		checkBox = (CheckBox) findViewById(R.id.setting_cb_down_alert_top);
		checkBox.setChecked(prefs.getBoolean("open_wifi", true));
		checkBox.setOnCheckedChangeListener(this);

		// stored as "show pictures", displayed inverted as "no pictures"
		checkBox = (CheckBox) findViewById(R.id.setting_cb_no_show_pic);
		checkBox.setChecked(!prefs.getBoolean("setting_showpic", true));
		checkBox.setOnCheckedChangeListener(this);

		checkBox = (CheckBox) findViewById(R.id.setting_cb_auto_install);
		checkBox.setChecked(prefs.getBoolean("complete_install", true));
		checkBox.setOnCheckedChangeListener(this);

		checkBox = (CheckBox) findViewById(R.id.setting_cb_auto_delete_down_file_top);
		checkBox.setChecked(prefs.getBoolean("del_apk", true));
		checkBox.setOnCheckedChangeListener(this);

		checkBox = (CheckBox) findViewById(R.id.setting_cb_down_bar_alert_top);
		// Inverted read with default false, so by default this box starts checked.
		checkBox.setChecked(!prefs.getBoolean("show_download_noti", false));
		checkBox.setOnCheckedChangeListener(this);

		checkBox = (CheckBox) findViewById(R.id.setting_cb_software_update_top);
		checkBox.setChecked(prefs.getBoolean("show_update_app_notify", true));
		checkBox.setOnCheckedChangeListener(this);

		checkBox = (CheckBox) findViewById(R.id.setting_cb_root_install);
		// On an unrooted device the box always starts unchecked, whatever silent_apk holds.
		if (RootChecker.isRooted()) {
			checkBox.setChecked(prefs.getBoolean("silent_apk", true));
		} else {
			checkBox.setChecked(false);
		}
		checkBox.setOnCheckedChangeListener(this);

		checkBox = (CheckBox) findViewById(R.id.setting_cb_wifi_update);
		checkBox.setChecked(prefs.getBoolean("setting_wifi_update", false));
		checkBox.setOnCheckedChangeListener(this);

		adbCheckBox = (CheckBox) findViewById(R.id.cb_debug_switch);
		adbCheckBox.setChecked(Settings.Secure.getInt(getContentResolver(),
				Settings.Secure.ADB_ENABLED, 0) > 0);
		adbCheckBox.setOnCheckedChangeListener(this);

		installAppsCheckBox = (CheckBox) findViewById(R.id.cb_install_from_unknowns);
		installAppsCheckBox.setChecked(Settings.Secure.getInt(
				getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) > 0);
		installAppsCheckBox.setOnCheckedChangeListener(this);
	}

	/**
	 * Handles the dialog's dismiss button through a stored reference to the activity, because a
	 * static nested class has no implicit outer instance.
	 */
	static class RootDialogDismissListener implements View.OnClickListener {

		final BFSettingActivity activity;

		RootDialogDismissListener(BFSettingActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			if (activity.rootDialog != null && activity.rootDialog.isShowing())
				activity.rootDialog.dismiss();
			// Nulling the field forces showRootDialog to inflate a new dialog next time.
			activity.rootDialog = null;
		}

	}
}
