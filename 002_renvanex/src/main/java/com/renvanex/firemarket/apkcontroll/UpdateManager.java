/*
 * Checks a server for a newer release of the app and runs the update flow around that answer.
 * checkUpdate stores the activity and sends an asynchronous "Release-update" request. onRequest
 * parses the reply, compares the server's version number with the installed versionCode, and
 * either opens the new-version dialog or shows a "no new version" toast. The dialog's download
 * button passes the URL to UpdateManagerService, while UpdateTask downloads the APK into memory,
 * reports progress to a notification, writes install.apk and launches installation. One shared
 * instance holds the activity, dialog, parsed version fields and force flag, so checkUpdate must
 * run before the dialog or download steps have data.
 */
package com.renvanex.firemarket.apkcontroll;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.renvanex.firemarket.MarketApplication;
import com.renvanex.firemarket.acitvity.DownloadManagerActivity;
import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.service.UpdateManagerService;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager  implements OnRequestResult  ,View.OnClickListener {
	
	static final String TAG = "UpdateManager";

	static final int APK_DOWNLOADING = 101;

	private static UpdateManager instance;
	
	private Activity mActivity;

	
	private String newVersionName;
	private String newVersionChanges;
	private String newVersionUrl;
	private int mNewVersionCode;
	/**
	 * Value of "force" from the server reply; 1 makes the dialog non-cancellable, hides its cancel
	 * button and finishes the activity after the user's choice or after installation.
	 */
	int flag;
	
	/**
	 * When true, the no-update outcome and JSON errors show a toast; when false they stay silent.
	 */
	boolean mShowTip;


	
	Dialog mDialog;	
	RemoteViews mRemoteView;
	private Handler mHandle = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case APK_DOWNLOADING:
				break;
			}
		}
	};
	
	private UpdateManager() {
	}

	/**
	 * Lazily creates the shared instance, and creates a fresh one after cancelDialog has cleared
	 * the static field.
	 */
	public static UpdateManager getInstance() {

		if (null == instance) {
			instance = new UpdateManager();
		}
		return instance;
	}
	
	/**
	 * Drops the activity, dialog and static instance so the next getInstance starts clean. An
	 * UpdateTask still running keeps this old manager, sees mActivity as null, and skips its
	 * notification and install steps.
	 */
	public void cancelDialog(){

		if(mHandle!=null){
			mHandle.removeCallbacksAndMessages(null);
		}
		mActivity = null;
		mDialog = null;
		instance = null;
	}

	/**
	 * A null activity is ignored. The method name set here is the key onRequest matches.
	 * Utils.isChangeMethod picks between the default AsyncTask executor and the shared executor.
	 */
	public void checkUpdate(Activity activity,boolean isShowTip) {
		
		if(activity==null){
			return ;
		}
		
		mActivity = activity;
		mShowTip = isShowTip;

		NetWorkAsyn asyn = new NetWorkAsyn(activity);
		asyn.setmResult(this);
		asyn.setMethod("Release-update");
		String umengChannel = Utils.getUMENG_CHANNEL(activity);
		if(Utils.isChangeMethod()){
			asyn.execute("7",umengChannel);
		}else{
			asyn.executeOnExecutor(ExecutorServiceUtil.getInstance(),"7",umengChannel);			
		}
	}
	
	/**
	 * Posts an ongoing notification with id 1 that shows the file name and opens
	 * DownloadManagerActivity when tapped. It is skipped when there is no activity or the user
	 * turned off "setting_receive_notice", which defaults to true.
	 */
	private void setUpNotification(String fileName) {
		if(mActivity ==null){
			return ;
		}
		
		if(!PreferenceUtil.getInstance(mActivity).getBoolean("setting_receive_notice", true)){
			return;
		}
		
		// 获得NotificationManager实例
		NotificationManager nManager = (NotificationManager) mActivity
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// 实例化Notification
		int icon = android.R.drawable.stat_sys_download;
		long when = System.currentTimeMillis();
		Notification mNotification = new Notification(icon, "", when);

		// 指定这个Notification是Activity常住
		mNotification.flags = Notification.FLAG_ONGOING_EVENT;

		// 定义Notification应该显个什么样子的视图
		mRemoteView = new RemoteViews(mActivity.getPackageName(),
				R.layout.download_notification_layout);
		mRemoteView.setTextViewText(R.id.fileName, fileName);
		mNotification.contentView = mRemoteView;

		// 定义与这个Notification相关联的Intent
		Intent intent = new Intent(mActivity, DownloadManagerActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(mActivity, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotification.contentIntent = contentIntent;

		// 最后把这个Notification加载到状态栏
		nManager.notify(1, mNotification);
	}

	/**
	 * Rebuilds the same id-1 notification with percent text and a progress bar of maximum 100, so
	 * each call replaces the previous one instead of adding another.
	 */
	private void updateUpNotification(String fileName, int percent) {

		if(mActivity ==null){
			return ;
		}
		
		if(!PreferenceUtil.getInstance(mActivity).getBoolean("setting_receive_notice", true)){
			return;
		}
		NotificationManager nManager = (NotificationManager) mActivity
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// 实例化Notification
		int icon = android.R.drawable.stat_sys_download;
		long when = System.currentTimeMillis();
		Notification mNotification = new Notification(icon, "", when);

		// 指定这个Notification是Activity常住
		mNotification.flags = Notification.FLAG_ONGOING_EVENT;

		// 定义Notification应该显个什么样子的视图
		mRemoteView = new RemoteViews(mActivity.getPackageName(),
				R.layout.download_notification_layout);
		mRemoteView.setTextViewText(R.id.fileName, fileName);
		mRemoteView.setTextViewText(R.id.rate, percent + "%");
		mRemoteView.setProgressBar(R.id.progress, 100, percent, false);
		mNotification.contentView = mRemoteView;

		// 定义与这个Notification相关联的Intent
		Intent intent = new Intent(mActivity, DownloadManagerActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(mActivity, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotification.contentIntent = contentIntent;

		// 最后把这个Notification加载到状态栏
		nManager.notify(1, mNotification);
	}

	private void cancelNotification() {

		if(mActivity !=null){
			NotificationManager nManager = (NotificationManager) mActivity
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nManager.cancel(1);
		}
	}

	 /**
	  * Last percent shown in the notification; reset to 0 when a new download is requested so
	  * throttling starts over.
	  */
	 int prePercent = 0;

	/**
	 * Throttles notification updates to jumps of more than 2 points. For example, after 10 is
	 * shown, 12 is ignored and 13 is shown. A value of 100 removes the notification instead.
	 */
	public void showPercent(int percent) {
		if(mActivity ==null){
			return ;
		}
		LogManager.e("down load percent:" + percent);
		if (percent == 100) {
			cancelNotification();
		} else if (percent - prePercent > 2) {
			Log.v(TAG, "down load percent:" + percent);
			prePercent = percent;
			updateUpNotification(mActivity.getString(R.string.app_name), percent);
		}

	}

	private void download(){
		
		if(mActivity==null){
			return ;
		}
		String url = newVersionUrl;
		final ApkInfo	mAppInfo = new ApkInfo();
		setUpNotification(mActivity.getString(R.string.app_name));
		
		UpdateTask task = new UpdateTask(this);
		
		if(Utils.isChangeMethod()){
			task.execute(newVersionUrl);
		}else{
			task.executeOnExecutor(ExecutorServiceUtil.getInstance(),newVersionUrl);
		}
	}
	
	/**
	 * Waits 3 seconds on a new thread, then posts the notification and starts UpdateTask from that
	 * thread. An interrupt during the wait skips the download.
	 */
	public void download(final String url){
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Thread.sleep(3000);
					
					setUpNotification(mActivity.getString(R.string.app_name));
					
					UpdateTask task = new UpdateTask(UpdateManager.this);
					
					if(Utils.isChangeMethod()){
						task.execute(url);
					}else{
						task.executeOnExecutor(ExecutorServiceUtil.getInstance(),url);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	
	/**
	 * Downloads the file at params[0] into memory, sends progress to manager.showPercent, and on
	 * completion saves and installs the result.
	 */
	public class UpdateTask extends  AsyncTask<String, Integer, ByteArrayOutputStream>{
		
		UpdateManager manager;
		
		public UpdateTask(UpdateManager manager){
			this.manager = manager;
		}
		
		int percent = 0;
		
		@Override
		protected ByteArrayOutputStream doInBackground(String... params) {
			
			URL url;
			HttpURLConnection conn = null;
			InputStream in = null;
			try {
				url = new URL(params[0]);
				conn=(HttpURLConnection)url.openConnection();
				conn.setConnectTimeout(60 * 1000);
				conn.setRequestMethod("GET");
				conn.connect();
				
				in = conn.getInputStream();
				// The percent below comes from this length. For example, 260000 bytes read of
				// 500000 gives 260000*100L/500000 = 52. The long multiply keeps sizes above about
				// 21 MB from overflowing int.
				int contentLength = conn.getContentLength();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				
				byte[] buffer = new byte[1024];
				int len = in.read(buffer);
				while (len != -1 ) {
					bos.write(buffer, 0, len);
					buffer = new byte[len];
					len = in.read(buffer);
					int curPercent =(int) (bos.size() * 100L / contentLength);
					
					// Only rises of more than 1 point are published, and 100 is held back here.
					// The explicit publishProgress(100) after the loop then sends completion once,
					// which cancels the notification.
					if(curPercent!=100 && curPercent-percent>1 ){
						percent = curPercent;
						publishProgress(percent);
					}
				}
				bos.flush();
				publishProgress(100);
				
				return bos;
			} catch (IOException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
			// Any exception ends here with null. onPostExecute then fails on result and takes its
			// error branch.
			return null;
		}
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			manager.showPercent(progress[0]);
        }
		
		@Override
		protected void onPostExecute(ByteArrayOutputStream result) {
			super.onPostExecute(result);
			DataOutputStream out=null;
			try {
				// The download always goes to the same install.apk under external storage. Any
				// earlier copy is deleted first, so the installer gets the latest download.
				String file = Environment.getExternalStorageDirectory().getAbsolutePath() + "/bf/firefly/downloads";
				String fileName = "install.apk";
				File path = new File(file);
				if (!path.exists()) {
					path.mkdirs();
				}
				File savefile = new File(path, fileName);
				if (savefile.exists()) {
					savefile.delete();
				}
				savefile.createNewFile();
				out = new DataOutputStream(new FileOutputStream(savefile));
				result.writeTo(out);
				result.flush();
				out.close();
				
				// Installation is launched only while an activity is still attached. In forced
				// mode the activity is finished right after the installer starts.
				if(mActivity!=null){
					
					Utils.installApk(mActivity, savefile);
					if(flag == 1){
						mActivity.finish();
					}
				}
			} catch (Exception e) {
				// Error path: in forced mode it finishes the activity, closes the partial file,
				// shows a download-error toast and removes the progress notification.
				e.printStackTrace();
				if(flag == 1){
					mActivity.finish();
				}
				try {
					// the stream is not opened yet when the download itself failed
					if (out != null) {
						out.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				} finally {
					ToastUtil.show("下载出错~");
					cancelNotification();
				}
			}
		}
		
	}
	


	/**
	 * Both buttons act only while a dialog exists. Download hands the URL and version code to
	 * UpdateManagerService rather than UpdateTask. In forced mode the activity is finished after
	 * either button.
	 */
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.button_cancel:
			if (mDialog != null) {
				mDialog.dismiss();
				if (flag == 1) {
					mActivity.finish();
				}
			}
			break;
		case R.id.button_download:
			if (mDialog != null) {
				prePercent = 0;
				Intent intent = new Intent(mActivity,
						UpdateManagerService.class);
				intent.putExtra("url", newVersionUrl);
				intent.putExtra("code", mNewVersionCode);
				mActivity.startService(intent);
				mDialog.dismiss();
				if (flag == 1) {
					mActivity.finish();
				}
			}
			break;
		}
	
	}
	
	/**
	 * The dialog is built once and reused; its texts are filled only at build time from the fields
	 * onRequest set. Its width is the screen width minus the dialog margin dimension.
	 */
	private void showNewVersionDialog() {
		
		if(mActivity==null){
			return ;
		}
		
		if (mDialog == null) {
			mDialog = new Dialog(mActivity, R.style.dialog);
			View view = LayoutInflater.from(mActivity).inflate(
					R.layout.popwin_checknew_layout, null);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (DisplayUtil.Winwidth-mActivity.getResources().getDimension(R.dimen.dialog_window_margin)),
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			mDialog.setContentView(view, layoutParams);
			
			
			TextView showTextView = (TextView) view
					.findViewById(R.id.update_content_textView);
			showTextView.setText("检查到最新版本"+"v"+newVersionName+",更新内容为:");
			TextView detailView = (TextView) view
					.findViewById(R.id.update_detail_textView);
			detailView.setVisibility(View.VISIBLE);
			detailView.setText(newVersionChanges);
			detailView.setMovementMethod(new ScrollingMovementMethod());
			Button cancelBtn = (Button) view.findViewById(R.id.button_cancel);
			cancelBtn.setOnClickListener(this);
			Button downloadBtn = (Button) view.findViewById(R.id.button_download);
			downloadBtn.setOnClickListener(this);
			// Forced update: back press cannot dismiss the dialog and only the "update now" button
			// remains.
			if (flag == 1) {
				mDialog.setCancelable(false);
				cancelBtn.setVisibility(View.GONE);
				downloadBtn.setText("立即更新");
			} else {
				mDialog.setCancelable(true);
				cancelBtn.setVisibility(View.VISIBLE);
				downloadBtn.setText("下载");
			}
			mDialog.setTitle(null);
		}
		if (!mDialog.isShowing()) {
			mDialog.show();
		}
	}

	/**
	 * Type 0 is a successful reply to parse and -1 is a network failure shown as a toast. The
	 * animation-end broadcast at the end is sent after every reply while an activity is attached.
	 */
	@Override
	public void onRequest(String method, int type, String result) {

		if(mActivity==null){
			return ;
		}
		
		if(method.equals("Release-update")){
			
			switch (type) {
			case 0:
				
					try {
						
						//先获取当前程序的版本号，并与服务器上的版本号做比较
						PackageManager pm = mActivity.getPackageManager();
						PackageInfo pi = pm.getPackageInfo(mActivity.getPackageName(), 0);
						// Installed versionCode, compared below with the server's update_num.
						int versionNum = pi.versionCode;
						
						JSONObject jsObj = new JSONObject(result);
						JSONObject dataObj = jsObj.getJSONObject("data");
						if(dataObj == null){
							PreferenceUtil.getInstance(mActivity).setPrefrence("setting_update_icon", false);
							if (mShowTip) {
								showTost();
							}
						}
						mNewVersionCode = dataObj.getInt("update_num");
						newVersionChanges = dataObj.getString("changes");
						newVersionName = dataObj.getString("version");
						newVersionUrl = dataObj.getString("down_url");
						flag = dataObj.getInt("force");
						
						// For example, installed 20 and server 21 sets the update-icon preference
						// and opens the dialog. Installed 21 and server 21 counts as no update.
						if (versionNum < mNewVersionCode) {
							PreferenceUtil.getInstance(mActivity).setPrefrence("setting_update_icon", true);
							showNewVersionDialog();
						
						} else {
							if (mShowTip) {
								PreferenceUtil.getInstance(mActivity).setPrefrence("setting_update_icon", false);
								showTost();
							}
						}
					} catch (JSONException e) {
						if (mShowTip) {
							showTost();
						}
					}catch (Exception e) {
					}
				
			
				break;
			case -1:
				ToastUtil.show(mActivity.getResources().getString(R.string.net_work_connect_fail_text));
				break;
			}
			
			
		
		}
		
		if(mActivity!=null){
			mActivity.sendBroadcast(new Intent("com.firefly.update.animation.end"));
		}
		
	}
	
	/**
	 * Picks one of two "no new version" messages according to the application's
	 * getCheckUopdateTimeShowTip flag. The second, more insistent wording is used when the flag is
	 * false.
	 */
	public void showTost(){
		if(mActivity==null){
			return ;
		}
		MarketApplication application  = (MarketApplication)mActivity.getApplication();
		if(application.getCheckUopdateTimeShowTip()){
			ToastUtil.show("亲，暂无新版本哦。");
		}else{
			ToastUtil.show("亲，真的没有新版本了，请稍等几天吧。");
		}
	}
	
}
