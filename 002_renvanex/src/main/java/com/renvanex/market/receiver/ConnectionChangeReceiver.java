/*
 * Reacts to connectivity broadcasts. When the network in the broadcast becomes connected, it
 * announces that, picks the Wi-Fi or mobile download source, and, if DownloadService is not
 * running, looks up unfinished downloads in ApkInfoDao. On Wi-Fi these resume at once through
 * resumeDownloads. Without Wi-Fi, with mobile downloads not allowed and mobile connected,
 * DownloadDialogActivity is opened instead. With mobile downloads allowed, nothing is started
 * here.
 */
package com.renvanex.market.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.renvanex.market.R;
import com.renvanex.market.acitvity.DownloadDialogActivity;
import com.renvanex.market.comm.AppUtils;
import com.renvanex.market.comm.ToastUtil;
import com.renvanex.market.db.ApkInfoDao;
import com.renvanex.market.download.DownloadConfig;
import com.renvanex.market.download.DownloadManager;
import com.renvanex.market.model.ApkInfo;

import java.util.List;

public class ConnectionChangeReceiver extends BroadcastReceiver{

	private Context context;
	private ApkInfoDao apkInfoDao;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		String action = intent.getAction();
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobNetInfo = mConnectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiNetInfo = mConnectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			
			NetworkInfo networkInfo = (NetworkInfo) intent
					.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			if (networkInfo != null) {

				NetworkInfo.State state = networkInfo.getState();

				if (NetworkInfo.State.CONNECTED == state) {

					// 网络连接成功
					this.context.sendBroadcast(new Intent("com.bianfng.net.connect.successfull"));
					//设置当前下载源
					if(AppUtils.isWifiConnected(context)){
						
						// currentSource is static and set before any download resumes below, so
						// resumed downloads use the source matching the new network.
						DownloadConfig.currentSource = DownloadConfig.wifiSource;
					}else{
						
						DownloadConfig.currentSource = DownloadConfig.mobileSource;
					}	
					//判断下载服务是否开启
					if(!AppUtils.isServiceRunning(context, "com.renvanex.market.download.DownloadService")){
						//重新进行下载
						if(apkInfoDao == null){
							apkInfoDao = new ApkInfoDao(this.context);
						}
						List<ApkInfo> downloadApps = apkInfoDao.getUnfinishedDownloads();
						if(downloadApps != null && downloadApps.size() != 0){
							// Wi-Fi state here is read from ConnectivityManager, not from the
							// broadcast's own NetworkInfo.
							if(wifiNetInfo.isConnected()){
								resumeDownloads(downloadApps);
							}else{		
								if(!AppUtils.isMobileDownloadAllowed(this.context)){
									if(!wifiNetInfo.isConnected() && mobNetInfo.isConnected()){
										Intent mIntent = new Intent(this.context, DownloadDialogActivity.class); 
										mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);									
										this.context.startActivity(mIntent);
									}
								}
							}
						}
					}
				} else {
					networkInfo.getType();
				}
			}
		}
	}
	
	/**
	 * Starts the downloads in list order with the context that onReceive stored, so it relies on
	 * onReceive having run first.
	 */
	public void resumeDownloads(List<ApkInfo> apks){
		for(int i=0;i<apks.size();i++){
			DownloadManager.startDownload(apks.get(i),context);
		}
	}

	/**
	 * Shows a toast for the continue and cancel download buttons; any other view id is ignored.
	 */
	static class MutualDialogClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.btn_download_continue:
				ToastUtil.show("继续下载");
				break;
			case R.id.btn_cancel_download:
				ToastUtil.show("取消下载");
				break;
			default:
				break;
			}
		}
	}
}
