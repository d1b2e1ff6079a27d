package com.renvanex.firemarket.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.BFAboutSettingActivity;
import com.renvanex.firemarket.acitvity.BFApkManagerActivity;
import com.renvanex.firemarket.acitvity.BFApkUpdateActivity;
import com.renvanex.firemarket.acitvity.BFCallbackSettingActivity;
import com.renvanex.firemarket.acitvity.BFCollectlActivity;
import com.renvanex.firemarket.acitvity.BFConnectManagerActivity;
import com.renvanex.firemarket.acitvity.BFSettingActivity;
import com.renvanex.firemarket.acitvity.BFShareManagerActivity;
import com.renvanex.firemarket.acitvity.BFUninstallActivity;
import com.renvanex.firemarket.acitvity.LigntTransActivity;
import com.renvanex.firemarket.acitvity.MoveAppActivity;
import com.renvanex.firemarket.apkcontroll.UpdateManager;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.dao.Dao;
import com.renvanex.firemarket.fragment.adapter.UpdateIconAdapter;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.model.DirtStartService;
import com.renvanex.firemarket.service.MarketService;
import com.renvanex.market.R;

import java.util.List;

/**
 * 主界面第四个标签"更多"：可升级应用、电脑连接状态和各管理/设置页的入口。顶栏的下载管理由 BaseFragment 处理。
 */
public class ManagerFragment extends BaseFragment implements View.OnClickListener {
	/** 可升级应用最多显示的图标数 */
	private static final int MAX_ICON = 5;
	private View mUpdateView, mUpdateFirstView, mUpdatePointView;
	private TextView mUpdateCountText, mConnectStateText, mConnectNameText;
	private GridView mUpdateGridView;
	private Dao mDao;
	private UpdateCountReceiver mCountReceiver;

	public ManagerFragment() {
		super();
		mTag = "ManagerFragment";
		mChineseTag = "更多";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.manager_fragment_layout, container, false);
		initTopViews(view);
		mUpdateView = view.findViewById(R.id.update_view);
		mUpdateFirstView = view.findViewById(R.id.update_view_first);
		mUpdateCountText = (TextView) view.findViewById(R.id.update_count_tip);
		mUpdateGridView = (GridView) view.findViewById(R.id.update_detail_gridview);
		mUpdatePointView = view.findViewById(R.id.updata_point_view);
		mConnectStateText = (TextView) view.findViewById(R.id.connect_state);
		mConnectNameText = (TextView) view.findViewById(R.id.connect_name);
		int[] ids = { R.id.update_view, R.id.update_view_first, R.id.update_detail, R.id.apkmanager_view,
				R.id.apkmove_view, R.id.uninstall_view, R.id.setting_connect_view, R.id.share_app_view,
				R.id.light_view, R.id.setting_view, R.id.setting_check_view, R.id.setting_callback_view,
				R.id.setting_about_view, R.id.setting_collect_view };
		for (int id : ids) {
			view.findViewById(id).setOnClickListener(this);
		}
		mDao = new Dao(mActivity);
		mCountReceiver = new UpdateCountReceiver();
		mActivity.registerReceiver(mCountReceiver, new IntentFilter("android.firefly.update.count"));
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mActivity.unregisterReceiver(mCountReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		freshUpdate();
		freshConnect();
		// 有新版本时"检查更新"后显示红点
		mUpdatePointView.setVisibility(PreferenceUtil.getInstance(mActivity).getBoolean("setting_update_icon", false)
				? View.VISIBLE : View.GONE);
	}

	/** 可升级应用(type 7)：有时显示数量和图标，没有时只显示入口 */
	private void freshUpdate() {
		List<ApkInfo> list = mDao.getAppList(7);
		if (list.size() > 0) {
			mUpdateView.setVisibility(View.VISIBLE);
			mUpdateFirstView.setVisibility(View.GONE);
			mUpdateCountText.setText(getString(R.string.manager_update_tip, list.size()));
			UpdateIconAdapter adapter = new UpdateIconAdapter(mActivity,
					list.subList(0, Math.min(MAX_ICON, list.size())), mImageLoader);
			mUpdateGridView.setAdapter(adapter);
			adapter.setListView(mUpdateGridView);
		} else {
			mUpdateView.setVisibility(View.GONE);
			mUpdateFirstView.setVisibility(View.VISIBLE);
		}
	}

	/** 电脑连接状态：USB 优先，其次 Wi-Fi */
	private void freshConnect() {
		if (DirtStartService.isConnected) {
			mConnectStateText.setText("USB已连接");
			mConnectNameText.setText(DirtStartService.computeName);
		} else if (MarketService.getWifiConnectState() == 1) {
			mConnectStateText.setText("WIFI已连接");
			mConnectNameText.setText(MarketService.getWifiConnectPcName());
		} else {
			mConnectStateText.setText("未连接");
			mConnectNameText.setText("");
		}
	}

	@Override
	public void onClick(View v) {
		Class<?> page = null;
		switch (v.getId()) {
		case R.id.update_view:
		case R.id.update_view_first:
		case R.id.update_detail:
			page = BFApkUpdateActivity.class;
			break;
		case R.id.apkmanager_view:
			page = BFApkManagerActivity.class;
			break;
		case R.id.apkmove_view:
			page = MoveAppActivity.class;
			break;
		case R.id.uninstall_view:
			page = BFUninstallActivity.class;
			break;
		case R.id.setting_connect_view:
			page = BFConnectManagerActivity.class;
			break;
		case R.id.share_app_view:
			page = BFShareManagerActivity.class;
			break;
		case R.id.light_view:
			page = LigntTransActivity.class;
			break;
		case R.id.setting_view:
			page = BFSettingActivity.class;
			break;
		case R.id.setting_callback_view:
			page = BFCallbackSettingActivity.class;
			break;
		case R.id.setting_about_view:
			page = BFAboutSettingActivity.class;
			break;
		case R.id.setting_collect_view:
			page = BFCollectlActivity.class;
			break;
		case R.id.setting_check_view:
			// 检查飞火自身的新版本，已是最新时提示
			UpdateManager.getInstance().checkUpdate(mActivity, true);
			break;
		}
		if (page != null) {
			startActivity(new Intent(mActivity, page));
		}
	}

	/** 可升级数量变化时刷新 */
	private class UpdateCountReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			freshUpdate();
		}
	}
}
