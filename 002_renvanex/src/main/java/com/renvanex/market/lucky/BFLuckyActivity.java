/*
 * Shows a web page in a WebView whose script can query app states, start downloads, install or
 * open apps and bring up a share popup. onCreate needs a non-empty "link" extra. It sets a
 * pipe-separated user agent, loads the page, registers a broadcast receiver and adds itself as a
 * download count listener. Script calls arrive through the object bound as "bfcweb": state queries
 * go through SwitchAppState, and download requests go through a RequestTask whose reply, in
 * onRequest, starts the download. Broadcast state changes are mapped and pushed back into the
 * page, and count changes reach the badge through mHandler. Two flags block a repeat share until a
 * ShareSDK callback clears them.
 */
package com.renvanex.market.lucky;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.renvanex.market.R;
import com.renvanex.market.db.ApkInfoDao;
import com.renvanex.market.acitvity.ApkDetailsActivity;
import com.renvanex.market.acitvity.BaseActivity;
import com.renvanex.market.acitvity.BfMarketMainActivity;
import com.renvanex.market.acitvity.ClassyActivity;
import com.renvanex.market.acitvity.DownloadManagerActivity;
import com.renvanex.market.apkcontroll.DownloadCountListener;
import com.renvanex.market.comm.ApkInfoManager;
import com.renvanex.market.comm.ApkInstallUtil;
import com.renvanex.market.comm.AppUtils;
import com.renvanex.market.comm.NetworkUtil;
import com.renvanex.market.comm.StringUtils2;
import com.renvanex.market.comm.ToastUtil;
import com.renvanex.market.comm.net.RequestListener;
import com.renvanex.market.comm.net.RequestTask;
import com.renvanex.market.download.DownloadConfig;
import com.renvanex.market.download.DownloadManager;
import com.renvanex.market.model.ApkInfo;
import com.renvanex.market.stats.MobileStats;
import com.renvanex.market.ui.ShareListener;
import com.renvanex.market.ui.SharePop;
import com.renvanex.market.util.Logger;
import com.renvanex.market.util.ThreadPool;
import com.renvanex.market.view.mWebView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class BFLuckyActivity extends BaseActivity implements
PlatformActionListener, DownloadCountListener, RequestListener
{
	private mWebView contentWebView = null;
	private TextView msgView = null;
	RequestTask mNetWorkAsyn;
	TextView mDownloadTipsText;
	ApkInfoDao dao;
	/**
	 * Message code that mHandler reacts to; arg1 of such a message carries the current task count.
	 */
	private final int UPDATE_COUNT = 1000;
	SharePop sharepop;

	@SuppressLint("JavascriptInterface")
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		ShareSDK.initSDK(this);
		setContentView(R.layout.bf_webview_view);
		// Default tag; it is replaced by the "adesc" extra when one is given and is later set on
		// every download started from onRequest.
		mTag ="活动";
		IntentFilter filter = new IntentFilter();
		String url = getIntent().getStringExtra("link");
		if (StringUtils2.isEmpty(url))
		{
			// finish only schedules the close, so the toast below still shows; returning here also
			// skips registerReceiver and leaves contentWebView null, which onDestroy checks before
			// unregistering.
			finish();
			ToastUtil.show("活动地址错误！");
			return;
		}
		String adesc = getIntent().getStringExtra("adesc");
		if (StringUtils2.isEmpty(adesc))
		{
			adesc = "返回";
		} else
		{
			mTag = adesc;
		}

		TextView titleview = (TextView) findViewById(R.id.titleView);
		titleview.setText(adesc);
		dao = new ApkInfoDao(this);
		filter.addAction("com.renvanex.market.update_web_state");
		registerReceiver(mReceiver, filter);
		contentWebView = (mWebView) findViewById(R.id.bf_webview);
		contentWebView.getSettings().setJavaScriptEnabled(true);
		contentWebView.setWebViewClient(new MyWebViewClient(this));
		// Page script reaches every @JavascriptInterface method of JavaScriptInterface as
		// window.bfcweb.
		contentWebView.addJavascriptInterface(new JavaScriptInterface(this),
				"bfcweb");

		// Fills the static client id on first use; getClientID in the script bridge applies the
		// same lazy fill, so both read one shared value.
		if (StringUtils2.isEmpty(DownloadConfig.clientId))
		{
			DownloadConfig.clientId = AppUtils.getClientId(this).toString();
		}
		// Pipe-separated fields in a fixed order: "Market", version name, device model, "Android
		// OS", SDK level, country, channel and the encoded client id, e.g.
		// Market|2.1|Pixel|Android OS|30|CN|<channel>|<id>.
		String cookieString = "Market|" + AppUtils.getVersionName(this) + "|"
				+ Build.MODEL + "|Android OS|"
				+ android.os.Build.VERSION.SDK_INT + "|"
				+ Locale.getDefault().getCountry() + "|"
				+ DownloadConfig.channel + "|"
				+ AppUtils.encode(DownloadConfig.clientId.toString(), "");

		contentWebView.getSettings().setUserAgentString(cookieString);
		contentWebView.setWebChromeClient(new WebChromeClient());
		contentWebView.loadUrl(url);

		View backView = findViewById(2131099983);
		backView.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				finish();
			}
		});

		mDownloadTipsText = (TextView) findViewById(R.id.downloadTipText);
		// 8 is View.GONE and 0 is View.VISIBLE; the badge is shown only when the stored task count
		// is non-zero.
		mDownloadTipsText.setVisibility(8);
		int taskCount = dao.getTaskCount();
		if (taskCount != 0)
		{
			mDownloadTipsText.setVisibility(0);
			mDownloadTipsText.setText(String.valueOf(taskCount));
		} else
		{
			mDownloadTipsText.setVisibility(8);
		}

		View rightBtn = findViewById(R.id.lableImg);
		rightBtn.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				startActivity(new Intent(BFLuckyActivity.this,
						DownloadManagerActivity.class));
			}
		});
		DownloadManager.getInstance((Context) (BFLuckyActivity) this)
				.addCountListener((DownloadCountListener) (BFLuckyActivity) this);
		sharepop = new SharePop(this, contentWebView, new ShareListener()
		{

			@Override
			public void shareWXPY()
			{
				share("wxpy");
			}

			@Override
			public void shareSina()
			{
				share("sina");
			}
		});

		sendLog();
	}

	private boolean isShareWX;
	private boolean isSharePY;

	/**
	 * "wxpy" shares to the WechatMoments platform and any other value to Wechat; results come back
	 * through onComplete, onCancel or onError, because this activity is set as the action
	 * listener.
	 */
	protected void share(String todo)
	{
		if (!NetworkUtil.isNetworkAvailable())
		{
			ToastUtil.show("网络连接失败");
			return;
		}

		try
		{
			if (todo.equals("wxpy"))
			{
				Platform platform = ShareSDK.getPlatform(
						BFLuckyActivity.this, WechatMoments.NAME);
				if (platform.isValid())
				{
					// The flag stays true from the share call until setShareFlag clears it in a
					// callback, so taps before then are ignored.
					if (!isShareWX)
					{
						WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
						sp.shareType = Platform.SHARE_WEBPAGE;
						sp.text = "小伙伴们，我在应用贝发现了一款不错的应用“”，真是太有意思了，赶快来试试吧，我在这里等你哦~ ";
						sp.title = "好东西就是要分享，我在应用贝发现了一款不错的应用“”，快来试试！";
						sp.url = "http://m.market.example/";
						platform.setPlatformActionListener(BFLuckyActivity.this);

						platform.share(sp);
						isShareWX = true;
					}
				} else
				{
					ToastUtil.show("您还没有安装微信或者微信版本太低");
				}

			} else
			{
				Platform platform = ShareSDK.getPlatform(
						BFLuckyActivity.this, Wechat.NAME);
				if (platform.isValid())
				{
					if (!isSharePY)
					{
						Wechat.ShareParams sp = new Wechat.ShareParams();
						sp.shareType = Platform.SHARE_WEBPAGE;
						sp.text = "小伙伴们，我在应用贝发现了一款不错的应用“”，真是太有意思了，赶快来试试吧，我在这里等你哦~ ";
						sp.title = "应用贝";
						sp.url = "http://m.market.example/";
						platform.setPlatformActionListener(BFLuckyActivity.this);
						platform.share(sp);
						isSharePY = true;
					}
				} else
				{
					ToastUtil.show("您还没有安装微信或者微信版本太低");
				}
			}
		} catch (Exception e)
		{
			// Any exception raised while getting the platform or sharing ends here and is reported
			// with the same toast.
			ToastUtil.show("权限被拒，无法分享");
		}

	}

	/**
	 * On a new thread, sends a "click" notice, but only when the activity was started with
	 * from_check_msg true and a non-empty "id" extra.
	 */
	private void sendLog()
	{
		try
		{
			new Thread(new Runnable()
			{

				@Override
				public void run()
				{
					boolean checkMsg = getIntent().getBooleanExtra(
							"from_check_msg", false);
					String msgId = getIntent().getStringExtra("id");
					if (checkMsg && !TextUtils.isEmpty(msgId))
					{
						MobileStats.sendNotice(getApplicationContext(), msgId,
								"click");
					}
				}
			}).start();

		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			// Extras "pname" and "state" are read without a null check; the state is mapped to the
			// page's code and sent to the page.
			if (intent.getAction().equals("com.renvanex.market.update_web_state"))
			{
				Bundle mBundle = intent.getExtras();
				String pkg = mBundle.getString("pname");
				int state = mBundle.getInt("state");
				int sc = SwitchAppState(state);
				updatePage(pkg, sc);
			}
		}
	};

	// Maps a local download state to the button state used by the web page
	public int SwitchAppState(int state)
	{
		// Unlisted states stay 0; for example 1 gives 6, states 6, 7 and 8 all give 8, and 3 and
		// 10 keep their values.
		int sc = 0;
		switch (state)
		{
		case 1:
			sc = 6;
			break;
		case 2:
			sc = 7;
			break;
		case 3:
			sc = 3;
			break;
		case 4:
			sc = 9;
			break;
		case 5:
			sc = 2;
			break;
		case 6:
			sc = 8;
			break;
		case 7:
			sc = 8;
			break;
		case 8:
			sc = 8;
			break;
		case 9:
			sc = 5;
			break;
		case 10:
			sc = 10;
			break;
		default:
			break;
		}
		return sc;

	}

	public int SwitchAppState(String pkg)
	{
		// Reads the stored state for the package and maps it with the int overload, so a stored 9
		// reaches the page as 5.
		ApkInfoManager ApkInfoManager = com.renvanex.market.comm.ApkInfoManager.getInstance(this);
		int appState = ApkInfoManager.getState(pkg);
		Logger.d("SwitchAppState pkgName:" + pkg + ",state:" + appState);
		return SwitchAppState(appState);
	}

	protected void onDestroy()
	{
		// Unregisters only when onCreate got as far as setting up the WebView; the receiver was
		// registered only on that path.
		if (mReceiver != null && contentWebView != null)
		{
			unregisterReceiver(mReceiver);
		}
		super.onDestroy();
	}

	@Override
	public void onRequest(String taskname, int index, String result)
	{
		// Only replies to the "App-getApp" request built in addAndriodApp are handled, and only
		// when index is 0. The "data" object is parsed into an ApkInfo, stored through
		// ApkInfoManager, tagged with mTag and downloaded. Any exception is dropped without a
		// message.
		if (taskname == "App-getApp")
		{
			if (index == 0)
			{
				try
				{
					JSONObject root = new JSONObject(result);
					JSONObject data = root.optJSONObject("data");
					ApkInfo appInfo = ApkInfo.getApkFromJson(data);
					ApkInfo insertOrUpdate2 = com.renvanex.market.comm.ApkInfoManager.getInstance((Context) (BFLuckyActivity) this).insertOrUpdate(appInfo);
					insertOrUpdate2.setTag(mTag);
					DownloadManager.startDownload(insertOrUpdate2, (Context) (BFLuckyActivity) this);
				} catch (Exception e)
				{

				}
			}
		}

	}

	public void updatePage(String pname, int state)
	{

		// JSONObject.quote turns the package name into a quoted, escaped JS string, so pname a.b
		// with state 6 runs javascript:webUpdateButtonStyle("a.b",6).
		contentWebView.loadUrl("javascript:webUpdateButtonStyle(" + JSONObject.quote(pname)
				+ "," + state + ")");
	}

	/**
	 * Holds the activity so script calls can use its dao, sharepop, request task and state
	 * mapping.
	 */
	final static class JavaScriptInterface
	{
		final BFLuckyActivity activity;

		JavaScriptInterface(BFLuckyActivity activity)
		{
			this.activity = activity;
		}

		@JavascriptInterface
		public String getClientID()
		{
			if (StringUtils2.isEmpty(DownloadConfig.clientId))
			{
				DownloadConfig.clientId = AppUtils.getClientId(
						(Context) activity).toString();
			}
			String clientid = (DownloadConfig.clientId.toString());
			return AppUtils.encode(clientid, "");
		}

		@JavascriptInterface
		public String getClientVersion()
		{
			return AppUtils.getVersionName((Context) activity);
		}

		@JavascriptInterface
		public void toClassyView(String cid, String name)
		{
			// The category id goes into both "id" and "sid" and the name into both "title" and
			// "ctitle", with "from" set to 1.
			Intent intent = new Intent();
			intent.setClass((Context) activity, ClassyActivity.class);
			intent.putExtra("id", cid);
			intent.putExtra("sid", cid);
			intent.putExtra("title", name);
			intent.putExtra("ctitle", name);
			intent.putExtra("from", 1);
			activity.startActivity(intent);
		}

		@JavascriptInterface
		public int getAppState(String apkPkg)
		{
			return activity.SwitchAppState(apkPkg);
		}

		@JavascriptInterface
		public String getOemID()
		{
			// The page always receives null here.
			return null;
		}

		@JavascriptInterface
		public void share()
		{
			activity.sharepop.show();
		}

		@JavascriptInterface
		public int getInstallState(String pkgName)
		{
			// Same result as getAppState: the mapped state code.
			return getAppState(pkgName);
		}

		@JavascriptInterface
		public void addAndriodApp(String apkId)
		{
			addAndriodApp(apkId, 0);
		}

		@JavascriptInterface
		public void addAndriodApp(String apkId, int actionFlag)
		{
			// Only actionFlag 0 does anything, and nothing is sent when the network is
			// unavailable. The request name must match the one checked in onRequest, which starts
			// the download when the reply arrives.
			if (actionFlag == 0)
			{
				if (NetworkUtil.isNetworkAvailable())
				{
					activity.mNetWorkAsyn = new RequestTask(activity);
					activity.mNetWorkAsyn.setRequestName("App-getApp");
					activity.mNetWorkAsyn.setListener((RequestListener) activity);
					// Before Honeycomb, execute is used; from then on the task runs on the shared
					// ThreadPool executor.
					if (!AppUtils.hasHoneycomb())
					{
						activity.mNetWorkAsyn.execute(new String[] { apkId });
					} else
					{
						activity.mNetWorkAsyn.executeOnExecutor(ThreadPool.getExecutor(), new String[] { apkId });
					}
				}
			}

		}

		@JavascriptInterface
		public void installApp(String apkPkg)
		{
			// If the dao has the package and its downloaded file exists at the path derived from
			// the download URL, it is installed. Otherwise the package name is passed to
			// addAndriodApp as the apk id to fetch and download it.
			boolean isfind = false;
			ApkInfo apkInfo = activity.dao.findByPackage(apkPkg);
			if (apkInfo != null)
			{
				String localPath = DownloadConfig
						.getLocalPath(apkInfo.getDown_url());
				File file = new File(localPath);
				if (file.exists() && file.isFile())
				{
					ApkInstallUtil.install((Context) activity, localPath, apkInfo);
					isfind = true;
				}
			}
			if (!isfind)
			{
				addAndriodApp(apkPkg);
			}
		}

		@JavascriptInterface
		public void openApp(String apkPkg)
		{
			Logger.d("openApp apkPkg:" + apkPkg);
			DownloadConfig.launchApp((Context) activity, apkPkg);
		}

		@JavascriptInterface
		public void toApkDetail(String packagename)
		{
			Logger.d("toApkDetail apkPkg:" + packagename);
			Intent intent = new Intent((Context) activity, ApkDetailsActivity.class);
			intent.putExtra("apkpkg", packagename);
			activity.startActivity(intent);
		}
	}

	static class MyWebViewClient extends WebViewClient
	{
		final BFLuckyActivity activity;

		MyWebViewClient(BFLuckyActivity activity)
		{
			this.activity = activity;
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A link on the same host as the "link" extra loads inside this WebView (hosts
			// compared ignoring case). Any other link is handed to an ACTION_VIEW intent; if
			// nothing can open it, the exception is printed. Returning true in both cases stops
			// the WebView from loading the URL itself.
			String host = Uri.parse(url).getHost();
			String home = Uri.parse(activity.getIntent().getStringExtra("link")).getHost();
			if (host != null && host.equalsIgnoreCase(home))
			{
				view.loadUrl(url);
				return true;
			}
			try
			{
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return true;
		}

	}

	public void onBackPressed()
	{
		// getRunningTasks(1) returns the top task. If this activity is the only one in it, the
		// main activity is started with CLEAR_TOP before the normal back handling, so going back
		// leads to the main screen.
		ActivityManager activityManager = (ActivityManager) getSystemService("activity");
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
		if (runningTaskInfos != null && runningTaskInfos.get(0).numActivities == 1)
		{
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass((Context) (BFLuckyActivity) this, BfMarketMainActivity.class);
			startActivity(intent);
		}

		super.onBackPressed();
	}

	@Override
	public void getDownloadCount(String apkid, int downX, int downY, String tag)
	{
		Logger.d("getDownloadCount  location :" + downX + ",y:," + downY
				+ ",tag:" + tag + ",url:" + apkid);
		// A null tag means only the count is refreshed.
		if (tag == null)
		{
			int taskCount = dao.getTaskCount();
			mHandler.sendMessage(mHandler.obtainMessage(UPDATE_COUNT, taskCount,
					0));
			return;
		}

	
		// Tags starting with "精选", or equal to either ranking name, also carry the tap point and
		// apk id in the message bundle.
		if (tag.startsWith("精选") || tag.equals("游戏排行榜") || tag.equals("软件排行榜"))
		{
			int taskCount = dao.getTaskCount();
			Message obtainMessage = mHandler.obtainMessage(UPDATE_COUNT, taskCount,
					0);
			Bundle mBundle = new Bundle();
			mBundle.putInt("PointX", downX);
			mBundle.putInt("PointY", downY);
			mBundle.putString("url", apkid);
			obtainMessage.setData(mBundle);
			mHandler.sendMessage(obtainMessage);
		} else
		{
			int taskCount = dao.getTaskCount();
			mHandler.sendMessage(mHandler.obtainMessage(UPDATE_COUNT, taskCount,
					0));

		}
	}

	@Override
	public void getDownloadCount()
	{
		// Same refresh as the null-tag path: the current task count goes to mHandler, which
		// updates the badge.
		int taskCount = dao.getTaskCount();
		mHandler.sendMessage(mHandler.obtainMessage(UPDATE_COUNT, taskCount, 0));
	}

	private Handler mHandler = new Handler()
	{

		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			// A count of 0 hides the badge and returns. Otherwise the shown number is capped at
			// DownloadConfig.maxBadgeCount, so if the cap were 99, a count of 120 would show 99.
			if (msg.what == UPDATE_COUNT)
			{
				if (msg.arg1 != 0)
				{
					mDownloadTipsText.setVisibility(0);
				} else
				{
					mDownloadTipsText.setVisibility(8);
					return;
				}
				int[] location = new int[2];
				Bundle bundle = msg.getData();
				if (bundle != null)
				{
					location[0] = bundle.getInt("PointX");
					location[1] = bundle.getInt("PointY");
					String apkid = bundle.getString("url");
					if (location[0] != 0 && location[1] != 0
							&& !StringUtils2.isEmpty(apkid))
					{
					}
				}
				if (msg.arg1 <= DownloadConfig.maxBadgeCount)
				{
					mDownloadTipsText.setText(msg.arg1 + "");
				} else
				{
					mDownloadTipsText.setText(DownloadConfig.maxBadgeCount + "");
				}

			}
		}
	};

	@Override
	public void onCancel(Platform platform, int action)
	{
		ToastUtil.show("您取消了分享~");
		// Each callback clears the flag for the platform that finished, so the next share request
		// goes through. Cancel and complete also close the popup.
		setShareFlag(platform);
		if (sharepop != null)
		{
			sharepop.dismiss();
		}

	}

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res)
	{
		ToastUtil.show("分享成功了~");

		setShareFlag(platform);
		if (sharepop != null)
		{
			sharepop.dismiss();
		}
	}

	@Override
	public void onError(Platform platform, int action, Throwable throwable)
	{
		// Unlike cancel and complete, an error leaves the share popup open.
		throwable.printStackTrace();
		setShareFlag(platform);
		ToastUtil.show("分享失败了~");
	}

	private void setShareFlag(Platform platform)
	{
		// Matches the platform name from the callback: WechatMoments clears isShareWX, Wechat
		// clears isSharePY, and other names leave both flags unchanged.
		String name = platform.getName();
		if (name.equals(WechatMoments.NAME))
		{
			isShareWX = false;
		} else if (name.equals(Wechat.NAME))
		{
			isSharePY = false;
		}

	}

}
