/*
 * Shows the signed-in user's profile: name and avatar, a gift count fetched from the server, a
 * favourites count read from two local stores, and a count of installed games. The game count
 * comes from a background scan of launcher apps. Each user-installed app's code is searched for
 * known game-engine package names. onCreate binds the views before starting that scan, because the
 * scan's result is written into the game badge. freshUserInfo redraws the name, avatar and badges
 * from the inherited player field, which is null when no one is logged in. onClick routes each
 * tile to its screen, and the gift and password screens refuse to open without a player.
 */
package com.renvanex.firemarket.acitvity.userinfo;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvanex.firemarket.acitvity.BFCollectlActivity;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.dao.Dao;
import com.renvanex.firemarket.dao.EvaluationDao;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.FhAsyncImageLoader;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import dalvik.system.DexFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(11) public class FhUserInfoActivity extends FhBaseActivity implements
		View.OnClickListener {

	private View mUserinfoView;

	private View mTextViewGiftView;
	private View mTextViewGameView;
	private View mTextViewCollectView;
	private View mTextViewChangePwdView;

	private View mGiftView;
	private View mGameView;
	private View mChangePwdView;

	private View mCollectView;

	private FhAsyncImageLoader mAsyncImageLoader;

	private ImageView mIconImageView;

	private TextView mNameTextView;

	private TextView mGiftCountTextView;
	private TextView mGameCountTextView;
	private TextView mCollectCountTextView;

	private NetWorkAsyn mNetAsyn;

	private Dao mDao;
	private EvaluationDao mEvaluationDao;

	/**
	 * The task is rebuilt and started by getGameAppInfo; it does its package scanning off the main
	 * thread.
	 */
	private AsyncTask<Void, Void, ArrayList<ApkInfo>> mGetDataAsyncTask;
	/**
	 * Stays null until the game scan's onPostExecute runs, so a tap on the games tile before then
	 * passes a null extra.
	 */
	private ArrayList<ApkInfo> mGameList;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fh_top_back:
			finish();
			break;
		case R.id.fh_userinfo_view:
			// A logged-in player opens the info centre; otherwise the login screen opens with flag
			// 2.
			if (mFeiHuoPlayer != null) {
				startActivity(new Intent(this, FhInfoCenterActivity.class));
			}else{
				Intent lintent = new Intent(this, FhLoginActivity.class);
				lintent.putExtra("flag", 2);
				startActivity(lintent);
			}
			break;
		case R.id.fh_useringo_gift_layout:
			toGift();
			break;
		case R.id.fh_useringo_text_layout:
			toGift();
			break;
		case R.id.fh_useringo_game_layout:

			Intent gintent = new Intent(this, FhMyGameActivity.class);
			// The scanned list, possibly still null, is handed to the games screen under the key
			// "packnamelist".
			gintent.putExtra("packnamelist", mGameList);
			startActivity(gintent);

			break;

		case R.id.fh_useringo_gametext_layout:

			Intent intent = new Intent(this, FhMyGameActivity.class);
			intent.putExtra("packnamelist", mGameList);
			startActivity(intent);

			break;
		case R.id.fh_useringo_collect_layout:
			startActivity(new Intent(FhUserInfoActivity.this,
					BFCollectlActivity.class));
			break;
		case R.id.fh_useringo_collecttext_layout:
			startActivity(new Intent(FhUserInfoActivity.this,
					BFCollectlActivity.class));
			break;
		case R.id.fh_useringo_change_layout:
			toChanegPWD();
			break;
		case R.id.fh_useringo_changetext_layout:
			toChanegPWD();
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fh_userinfo_layout);

		mAsyncImageLoader = FhAsyncImageLoader.getInstance();
		initView();
		// The scan starts only after initView, because onPostExecute writes to mGameCountTextView.
		getGameAppInfo();
	}
	
	/**
	 * 前往修改密码界面
	 */
	public void toChanegPWD(){
		if (mFeiHuoPlayer!=null) {
			Intent tchangeIntent = new Intent(FhUserInfoActivity.this,
					FhChangePswActivity.class);
			tchangeIntent.putExtra("userid", mFeiHuoPlayer.getId());
			startActivity(tchangeIntent);
		}else{
			Toast.makeText(getApplicationContext(), "请先登陆才能修改密码", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * 前往礼包界面
	 */
	public void toGift(){
		if (mFeiHuoPlayer!=null) {
			startActivity(new Intent(this, FhMyGameGiftActivity.class));
		}else{
			Toast.makeText(getApplicationContext(), "请先登陆才能查看礼包信息", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 刷新用户信息
	 */
	@Override
	public void freshUserInfo() {
		// The gift count is requested whether or not a player exists; the favourites count and
		// name are read only when one does.
		super.freshUserInfo();
		loadGiftCount();
		if (mFeiHuoPlayer != null) {
			getCollectCount();
			String username = mFeiHuoPlayer.getUser_name();
			String nickanem = mFeiHuoPlayer.getNickname();
			// A non-empty nickname wins; an empty or null nickname falls back to the user name.
			if (nickanem != null && nickanem.length() > 0) {
				mNameTextView.setText(nickanem);
			} else {
				mNameTextView.setText(mFeiHuoPlayer.getUser_name());
			}

			String imageUrl = mFeiHuoPlayer.getAvatar();
			if (imageUrl != null && imageUrl.length() > 0) {
				// A non-null drawable returned here is shown at once, and the callback sets the
				// image again if it arrives later; an empty URL leaves the current icon.
				Drawable drawable = mAsyncImageLoader.loadDrawable(imageUrl,
						mIconImageView, new FhAsyncImageLoader.ImageCallback() {

							@Override
							public void imageLoaded(Drawable imageDrawable,
									ImageView imageView, String imageUrl) {
								if (imageDrawable != null) {
									imageView.setImageDrawable(imageDrawable);
								}
							}

						});

				if (drawable != null) {
					mIconImageView.setImageDrawable(drawable);
				}
			}
		} else {
			// A logged-out state resets the name and icon and hides the gift badge; the favourites
			// and games badges are left as they were.
			mNameTextView.setText("请登录");
			mIconImageView
					.setImageResource(R.drawable.fh_userinf_default_icon);
			mGiftCountTextView.setVisibility(View.GONE);
		}

	}

	public void initView() {
		mTextViewGiftView = findViewById(R.id.fh_useringo_text_layout);
		mTextViewGiftView.setOnClickListener(this);
		mTextViewGameView = findViewById(R.id.fh_useringo_gametext_layout);
		mTextViewGameView.setOnClickListener(this);
		mTextViewCollectView = findViewById(R.id.fh_useringo_collecttext_layout);
		mTextViewCollectView.setOnClickListener(this);
		mTextViewChangePwdView = findViewById(R.id.fh_useringo_changetext_layout);
		mTextViewChangePwdView.setOnClickListener(this);

		mGiftView = findViewById(R.id.fh_useringo_gift_layout);
		mGiftView.setOnClickListener(this);
		mGameView = findViewById(R.id.fh_useringo_game_layout);
		mGameView.setOnClickListener(this);
		mCollectView = findViewById(R.id.fh_useringo_collect_layout);
		mCollectView.setOnClickListener(this);
		mChangePwdView = findViewById(R.id.fh_useringo_change_layout);
		mChangePwdView.setOnClickListener(this);
		findViewById(R.id.fh_top_back).setOnClickListener(this);

		// The header view is wired to onClick, which opens either the info centre or the login
		// screen.
		mChangePwdView = findViewById(R.id.fh_userinfo_view);
		mChangePwdView.setOnClickListener(this);

		mIconImageView = (ImageView) findViewById(R.id.fh_userinfo_imageview);
		mNameTextView = (TextView) findViewById(R.id.fh_userinfo_name_text);

		mGiftCountTextView = (TextView) findViewById(R.id.fh_useringo_gift_count_layout);
		mGameCountTextView = (TextView) findViewById(R.id.fh_useringo_game_count_layout);
		mCollectCountTextView = (TextView) findViewById(R.id.fh_useringo_collect_count_layout);
	}

	/**
	 * 获取礼包数量
	 */
	public void loadGiftCount() {
		// With no network nothing is requested, and the gift badge keeps whatever state it had.
		if (Utils.isNetWorkAvaiable(getApplicationContext())) {
			mNetAsyn = new NetWorkAsyn(this);
			mNetAsyn.setMethod("Gift-getTotal");
			mNetAsyn.setmResult(this);
			// Utils.isChangeMethod picks between AsyncTask's default execute and the shared
			// executor from ExecutorServiceUtil; the same choice is made for the game scan.
			if (Utils.isChangeMethod()) {
				mNetAsyn.execute();
			} else {
				mNetAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance());
			}

		}
	}

	@Override
	public void onRequest(String method, int code, String json) {
		LogManager.e("method:" + method + ",code:" + code + ",json:" + json);
		// Only the gift-total reply is handled, and only when code is 0. The integer under "data"
		// drives the badge: 4 shows "4", while 0 or below hides it. A parse error leaves the badge
		// unchanged.
		if (method.equals("Gift-getTotal")) {
			if (code == 0) {
				try {
					JSONObject jsonObject = new JSONObject(json);
					int count = jsonObject.getInt("data");
					if (count > 0) {
						mGiftCountTextView.setVisibility(View.VISIBLE);
						mGiftCountTextView.setText(count + "");
					}else{
						mGiftCountTextView.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}

	}

	/**
	 * 获取收藏数量
	 */
	public void getCollectCount() {
		// Each store is created lazily on first call and reused on later refreshes.
		if (mDao == null) {
			mDao = new Dao(getApplicationContext());
		}
		if (mEvaluationDao == null) {
			mEvaluationDao = new EvaluationDao(getApplicationContext());
		}
		// Total favourites is the sum of both stores, e.g. 3 + 2 = 5. A total of 0 hides the
		// badge.
		int count = mDao.getCollectCount() + mEvaluationDao.getCollectCount();
		if (count > 0) {
			mCollectCountTextView.setVisibility(View.VISIBLE);
			mCollectCountTextView.setText(count + "");
		} else {
			mCollectCountTextView.setVisibility(View.GONE);
		}

	}

	/**
	 * 初始化获取游戏数量
	 */
	public void getGameAppInfo() {
		mGetDataAsyncTask = new AsyncTask<Void, Void, ArrayList<ApkInfo>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected ArrayList<ApkInfo> doInBackground(Void... arg0) {
				// Every launcher activity is listed, so a package with several launcher entries is
				// checked once for each entry.
				PackageManager packageManager = getPackageManager();
				ArrayList<ApkInfo> dataList = new ArrayList<ApkInfo>();
				Intent intent = new Intent(Intent.ACTION_MAIN, null);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				List<ResolveInfo> localApp = packageManager
						.queryIntentActivities(intent, 0);
				PackageInfo packageInfo = new PackageInfo();
				try {
					for (ResolveInfo info : localApp) {
						String pckName = info.activityInfo.packageName;
						// The market's own package is skipped.
						if (pckName != null
								&& !pckName.equals(getPackageName())) {
							// A lookup failure here escapes the loop into the outer catch, which
							// returns the games gathered so far.
							packageInfo = packageManager.getPackageInfo(
									pckName, 0);
							String source = packageInfo.applicationInfo.sourceDir;
							// A package counts as a game only if it is neither a system app nor an
							// updated system app and its dex holds an engine package.
							if (isUserApp(packageInfo) && isGame(source)) {
								File file = new File(source);
								try {
									ApkInfo apk = new ApkInfo();
									apk.setApp_name(packageInfo.applicationInfo
											.loadLabel(getPackageManager())
											.toString());
									apk.setApp_pname(pckName);
									if (file != null) {
										apk.setApp_size((int) file.length());
									}
									dataList.add(apk);
								} catch (Exception e) {
									// Any failure while building an entry ends the scan early and
									// returns the partial list.
									return dataList;
								}
							}
						}

					}
					return dataList;
				} catch (Exception e) {
					return dataList;
				}
			}

			@Override
			protected void onPostExecute(ArrayList<ApkInfo> result) {
				super.onPostExecute(result);
				mGameList = result;
				// An empty or null result leaves the game badge untouched rather than hiding it.
				if (mGameList != null && mGameList.size() > 0) {
					mGameCountTextView.setVisibility(View.VISIBLE);
					mGameCountTextView.setText(mGameList.size() + "");
				}
			}

		};
		if (Utils.isChangeMethod()) {
			mGetDataAsyncTask.execute((Void) null);
		} else {
			mGetDataAsyncTask.executeOnExecutor(
					ExecutorServiceUtil.getInstance(), (Void) null);
		}

	}

	/**
	 * The APK at sourcedir is opened as a DexFile and its class names are walked until one
	 * contains any of three engine package prefixes. The first match stops the walk. Any exception
	 * while opening or reading yields false, and the file is closed in finally.
	 */
	public boolean isGame(String sourcedir) {
		boolean flag = false;
		DexFile dex = null;
		try {
			dex = new DexFile(sourcedir);
			Enumeration<String> enu = dex.entries();
			while (enu.hasMoreElements()) {
				String pakName = enu.nextElement();
				if (pakName != null) {
					if (pakName.contains("org.cocos2dx.lib")
							|| pakName.contains("com.badlogic.gdx")
							|| pakName.contains("com.unity3d.player")) {
						flag = true;
						break;
					}
				}
			}
		} catch (Exception e) {// 路径的类型不一样 可能找到的文件不存在 出现异常
			e.printStackTrace();
		} finally {
			if (dex != null) {
				try {
					dex.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return flag;
	}

	public boolean isSystemApp(PackageInfo pInfo) {
		return ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
	}

	public boolean isSystemUpdateApp(PackageInfo pInfo) {
		return ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
	}

	/**
	 * True only when neither FLAG_SYSTEM nor FLAG_UPDATED_SYSTEM_APP is set. For example, a
	 * preinstalled app that received an update carries the second flag and is excluded.
	 */
	public boolean isUserApp(PackageInfo pInfo) {
		return (!isSystemApp(pInfo) && !isSystemUpdateApp(pInfo));
	}

}
