/*
 * Polls the server for "Misc-message" every thirty minutes on a single background thread and posts
 * one notification for each message id not seen before. The constructor creates the executor
 * through init(). start() schedules the poll and stop() cancels it and shuts the executor down, so
 * a later start() needs init() first, because a shut-down executor rejects new tasks. Seen ids are
 * remembered in preferences under "msg_shown_" + id. showNotification() chooses the screen a tap
 * opens from the id's prefix and also attaches a broadcast that fires when the notice is
 * dismissed.
 */
package com.renvanex.firemarket.message;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.renvanex.firemarket.acitvity.ApkDetailsActivity;
import com.renvanex.firemarket.acitvity.CommListActivity;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.conn.ConnectHelper;
import com.renvanex.firemarket.lucky.BFLuckyActivity;
import com.renvanex.firemarket.lucky.EvaluationActivity;
import com.renvanex.firemarket.stats.MobileStats;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息 处理
 * 
 */
public class ServerMessageCheck {

	public static final int TIME_LONG = 1000 * 10;
	/**
	 * Extra keys put on the intents built in showNotification.
	 */
	public static final String PARAMS_ID = "id";
	public static final String PARAMS_LINK = "link";
	public static final String PARAMS_ADESC = "adesc";
	public static final String PARAMS_FROMNOTICE = "fromNotice";

	/**
	 * Set to true on every content intent built here, marking it as coming from this check.
	 */
	public static final String FLAG_FORM_MSG = "from_check_msg";

	private Context mContext;
	private ScheduledExecutorService mExecutorService;
	private PendingIntent mPIDelete;
	private PendingIntent mPIContent;
	/**
	 * Set by start() and cancelled by stop().
	 */
	private ScheduledFuture<?> mFutrue;

	public ServerMessageCheck(Context context) {
		this.mContext = context;
		init();
	}

	public void init() {

		// A single thread means runs of mRunnable never overlap.
		mExecutorService = Executors.newScheduledThreadPool(1);
	}

	public void start() {
		// The first run happens at once. Later runs come every 1,800,000 ms (30 minutes); a run
		// that overruns delays the next one instead of overlapping it.
		mFutrue = mExecutorService.scheduleAtFixedRate(mRunnable, 0,
				1000 * 60 * 30, TimeUnit.MILLISECONDS);
	}

	public void stop() {
		if (mExecutorService != null) {
			try {
				// cancel(true) interrupts a request in progress; shutdownNow() then stops the
				// thread.
				mFutrue.cancel(true);
				mExecutorService.shutdownNow();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			String result = ConnectHelper.getInstance().httpRequest(mContext,
					"Misc-message", "");
			// "10000"/"10001" are not JSON objects, so they end in the catch.
			try {
				JSONObject json_root = new JSONObject(result);
				// A non-zero code shows nothing for this run.
				if (json_root.getInt("code") == 0) {
					JSONArray messages = json_root.getJSONArray("data");
					PreferenceUtil pref = PreferenceUtil.getInstance(mContext);
					for (int i = 0; i < messages.length(); i++) {
						JSONObject msg = messages.getJSONObject(i);
						// A message missing "id", "title" or "text" throws here, which abandons
						// the rest of the array until the next run.
						String id = msg.getString(PARAMS_ID);
						// Each id is taken once, so one that came while notices were off is not shown later.
						if (!pref.getBoolean("msg_shown_" + id, false)) {
							showNotification(msg.getString("title"),
									msg.getString("text"), id);
							pref.setPrefrence("msg_shown_" + id, true);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private void showNotification(String title, String message, String id) {
		// Notices count as enabled when the setting was never stored. An empty id posts nothing.
		if (PreferenceUtil.getInstance(mContext).getBoolean(
				"setting_receive_notice", true))
			if (!TextUtils.isEmpty(id)) {
				String mId = id.toUpperCase(Locale.getDefault());
				{
					Intent intentContent = new Intent(
							"com.renvanex.firemarket.click.content");
					intentContent.putExtra(FLAG_FORM_MSG, true);
					intentContent.putExtra(PARAMS_ID, id);

					LogManager.d("showNotification:" + mId);
					mPIContent = null;
					try {
						// Routing by prefix: "HTTP" opens BFLuckyActivity, "T" opens a topic list,
						// "A" opens EvaluationActivity, and a leading digit opens
						// ApkDetailsActivity. If nothing matches or building the intent throws,
						// mPIContent stays null.
						if (mId.startsWith("HTTP")) {
							intentContent.setClass(mContext,
									BFLuckyActivity.class);
							// PARAMS_ID carries the upper-cased id, while PARAMS_LINK keeps the
							// original text.
							intentContent.putExtra(PARAMS_ID, mId);
							intentContent.putExtra(PARAMS_FROMNOTICE, true);
							intentContent.putExtra(PARAMS_LINK, id);
							intentContent.putExtra(PARAMS_ADESC, title);
							mPIContent = PendingIntent
									.getActivity(mContext, (int) (Math
											.random() * 10000), intentContent,
											PendingIntent.FLAG_UPDATE_CURRENT);

						} else if (mId.startsWith("T")) {
							intentContent.setClass(mContext,
									CommListActivity.class);
							intentContent.putExtra("show", true);
							// Drops only the prefix letter from the original id, so "t42" passes
							// "42".
							intentContent.putExtra("id", id.substring(1));
							intentContent.putExtra("title", title);
							intentContent.putExtra("method",
									"Topic20-getTopic");
							intentContent.putExtra(PARAMS_FROMNOTICE, true);
							mPIContent = PendingIntent
									.getActivity(mContext, (int) (Math
											.random() * 10000), intentContent,
											PendingIntent.FLAG_UPDATE_CURRENT);

						} else if (mId.startsWith("A")) {
							// 消息是评论
							intentContent.setClass(mContext,
									EvaluationActivity.class);
							intentContent.putExtra("from", "pic");
							intentContent.putExtra("title", title);
							// For comment messages the id extra is the upper-cased form.
							intentContent.putExtra(PARAMS_ID, mId);
							mPIContent = PendingIntent
									.getActivity(mContext, (int) (Math
											.random() * 10000), intentContent,
											PendingIntent.FLAG_UPDATE_CURRENT);

						} else if (Character.isDigit(mId.charAt(0))) {
							intentContent.setClass(mContext,
									ApkDetailsActivity.class);
							// A value outside int range, such as "12345678901", makes parseInt
							// throw, and the notice is posted with no tap target.
							intentContent.putExtra("apkid",
									Integer.parseInt(id));
							intentContent.putExtra(PARAMS_FROMNOTICE, true);
							mPIContent = PendingIntent
									.getActivity(mContext, (int) (Math
											.random() * 10000), intentContent,
											PendingIntent.FLAG_UPDATE_CURRENT);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					// The broadcast carries the message id and fires when the user dismisses the
					// notice.
					Intent intentDelete = new Intent(
							"com.renvanex.firemarket.delete");
					intentDelete.putExtra(PARAMS_ID, id);
					mPIDelete = PendingIntent
							.getBroadcast(mContext, (int) (Math.random() * 10000),
									intentDelete, PendingIntent.FLAG_UPDATE_CURRENT);

					NotificationCompat.Builder mNofityBuilder = new NotificationCompat.Builder(
							mContext).setDeleteIntent(mPIDelete)
							.setContentIntent(mPIContent).setTicker(title)
							.setContentTitle(title).setContentText(message)
							.setSmallIcon(R.drawable.notify_small_icon)
							.setAutoCancel(true);

					NotificationManager nm = (NotificationManager) mContext
							.getSystemService(Context.NOTIFICATION_SERVICE);
					// The notification id is random in 0–9999, so a new message normally gets its
					// own entry rather than replacing the previous one.
					nm.notify(((int) (Math.random() * 10000)),
							mNofityBuilder.build());

					// Records a "pop" event for each notice actually posted.
					MobileStats.onOldNotice(mContext, id, "pop");
				}

			}
	}

}
