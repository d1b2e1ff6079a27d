/*
 * Shows the splash screen while startup work runs, then opens BfMarketMainActivity and finishes.
 * onCreate posts FLAG_INIT_VIEW so initData picks a custom logo from preferences or the built-in
 * frame animation, and it also starts a worker thread that settles the device id and channel,
 * warms ApkUtils and sends start stats. That thread uses the animation length and its own elapsed
 * time to post ACTIVITY_SHIP, and mHandle routes both messages on the main thread. A second thread
 * pauses stored downloads when the download service is not running, and onDestroy stops the
 * animations and releases their drawables.
 */
package com.renvanex.firemarket.acitvity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvanex.firemarket.MarketApplication;
import com.renvanex.firemarket.comm.ApkUtils;
import com.renvanex.firemarket.comm.FileUtils;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.StringUtils;
import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.dao.DownloadDao;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.service.CheckAppUpdateService;
import com.renvanex.firemarket.service.MarketService;
import com.renvanex.firemarket.stats.MobileStats;
import com.renvanex.market.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * 欢迎界面
 */
public class BFLoadingActivity extends BaseActivity {

    /**
     * 欢迎界面持续时间
     */
    private static final int SPACETIME = 2000;
    /**
     * 初始化界面延时
     */
    private static final int FLAG_DELAY = 400;
    /**
     * 活动跳转标志
     */
    private static final int ACTIVITY_SHIP = 2000;
    /**
     * 绘制欢迎界面
     */
    private static final int FLAG_INIT_VIEW = 986389;
    private MarketApplication mApplication;
    /**
     * 欢迎界面logo
     */
    private LinearLayout mDefaultLogo;
    /**
     * 背景布局
     */
    private ImageView mBackgroundImageview;
    /**
     * 持续时间
     */
    private int mDuration = SPACETIME;
    /**
     * 背景动画
     */
    private AnimationDrawable mAnimationDrawable;
    /**
     * 数据初始化开始时间
     */
    private long mStartTime = 0;
    /**
     * GIF文件
     */
    private GifDrawable mGifDrawable;
    /**
     * GIF控件
     */
    private GifImageView mGifView;
    /**
     * Set in onCreate; holds loading_logo_path, first_start and market_channel.
     */
    private PreferenceUtil mPreferenceUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.onError(this);
        mTag = "加载";
        setContentView(R.layout.loading_layout);
        initView();
        // Must be assigned before initApkUtilInfo starts its thread, because readData and sendLogs
        // read it from there.
        mPreferenceUtil = PreferenceUtil.getInstance(getApplicationContext());
        // initData runs FLAG_DELAY (400 ms) later through mHandle; the worker thread subtracts
        // that same delay from its elapsed time.
        mHandle.sendEmptyMessageDelayed(FLAG_INIT_VIEW, FLAG_DELAY);
        initApkUtilInfo();
        ToastUtil.init(getApplicationContext());
        // 启动下载线程唤醒检测
        startCheckDownloadService();
        startService(new Intent(this, CheckAppUpdateService.class));
        startService(new Intent(getApplicationContext(), MarketService.class));
    }

    /**
     * 初始化View
     */
    public void initView() {
        mDefaultLogo = (LinearLayout) findViewById(R.id.llDefaultLogo);
        mBackgroundImageview = (ImageView) findViewById(R.id.ivMain);
        mGifView = (GifImageView) findViewById(R.id.gifView);
    }

    /**
     * 初始化数据
     */
    public void initData() {
        String path = mPreferenceUtil.getString("loading_logo_path", null);
        // A missing preference or a file that no longer exists both fall back to the built-in
        // animation.
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            // 播放默认动画
            mGifView.setVisibility(View.GONE);
            mDefaultLogo.setVisibility(View.VISIBLE);
            mBackgroundImageview.setBackgroundResource(R.anim.start_anim);
            mAnimationDrawable = (AnimationDrawable) mBackgroundImageview.getBackground();
            for (int i = 0; i < mAnimationDrawable.getNumberOfFrames(); i++) {
                // Adds one full pass of the frames on top of the SPACETIME base: frames totalling
                // 1000 ms give mDuration 3000.
                mDuration += mAnimationDrawable.getDuration(i);
            }
            mAnimationDrawable.start();
        } else {
            // 播放自定义动画
            mDefaultLogo.setVisibility(View.GONE);
            if (path.endsWith("gif") || path.endsWith("GIF")) {
                try {
                    mGifDrawable = new GifDrawable(path);
                    mGifView.setImageDrawable(mGifDrawable);
                    // Replaces mDuration with the GIF length, so the base SPACETIME is not added
                    // here; a failed decode leaves it at 2000.
                    mDuration = mGifDrawable.getDuration();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // Non-GIF files are shown as a still image and mDuration stays 2000.
                mGifView.setImageURI(Uri.parse(path));
            }
        }
    }

    /**
     * 欢迎界面持续时间计时及持续时间
     */
    public void initApkUtilInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mStartTime = System.currentTimeMillis();
                readData();
                ApkUtils.getInstance(getApplicationContext());
                // Elapsed time of readData and ApkUtils setup, less the 400 ms initData delay.
                int outlayTime = (int) (System.currentTimeMillis() - mStartTime) - FLAG_DELAY; // 已用时间
                // mHandle is set to null in onDestroy, so nothing is posted once the activity is
                // gone.
                if (mHandle != null) {
                    // Delay is mDuration + 2000 - outlayTime, or 0 once that is used up: with
                    // mDuration 2000 and 900 ms spent, outlayTime is 500 and the jump comes 3500
                    // ms later.
                    mHandle.sendEmptyMessageDelayed(ACTIVITY_SHIP, mDuration + SPACETIME > outlayTime ? mDuration
                            - outlayTime + SPACETIME : 0); // 去掉数据初始化时间剩余时间开始跳转
                }
                sendLogs();
            }
        }).start();
    }
    /**
     * Loads the saved uuid and channel from the bftemp file, fills Constants.UUID and
     * Constants.UMENG_CHANNEL, and writes both back so the next start reads the same values.
     */
    protected void readData() {
        try {
            String content = FileUtils.readSdCard("bftemp");
            JSONObject writeobg = new JSONObject();
            // A blank or absent file is treated as an empty object, so optString returns an empty
            // string for both keys.
            JSONObject readobj = StringUtils.isBlank(content) ? new JSONObject() : new JSONObject(content);
            String channel = readobj.optString("channel");
            String uuid = readobj.optString("uuid");
            if (StringUtils.isBlank(uuid)) {
                String getUUID = Utils.getUUID(this).toString();
                // Falls back to the literal "uuid_null" when no id can be produced.
                Constants.UUID = StringUtils.isBlank(getUUID) ? "uuid_null" : getUUID;
            } else {
                Constants.UUID = uuid;
            }
            //渠道号不为updateChannel时直接使用本地渠道号，否则优先使用已保存的渠道号
            String localChannel = Utils.getUMENG_CHANNEL(getApplicationContext());
            // Example: a local channel of "updateChannel" with a saved channel in the file keeps
            // the saved one; with nothing saved the local value is used and stored under
            // market_channel.
            if (!localChannel.equals("updateChannel")) {
                Constants.UMENG_CHANNEL = localChannel;
            } else if (StringUtils.isBlank(channel)) {
                if (StringUtils.isBlank(channel)) {
                    //保存本地渠道号
                    Constants.UMENG_CHANNEL = localChannel;
                    mPreferenceUtil.setPrefrence("market_channel", localChannel);
                } else {
                    Constants.UMENG_CHANNEL = channel;
                }
            } else {
                Constants.UMENG_CHANNEL = channel;
            }

            writeobg.put("uuid", Constants.UUID);
            writeobg.put("channel", Constants.UMENG_CHANNEL);
            // Rewritten on every start, so a newly generated uuid is kept from then on.
            FileUtils.writeToSdCard("bftemp", writeobg.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Created on the main thread, so both messages run there even when ACTIVITY_SHIP is posted
     * from the worker thread.
     */
    private Handler mHandle = new Handler() {
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case ACTIVITY_SHIP:
                    jumpToMain();
                    break;
                case FLAG_INIT_VIEW:
                    initData();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * @Description: 发送日志
     */
    private void sendLogs() {
        // The flag defaults to true, so device info and the app list go out once, and first_start
        // is then cleared.
        boolean isFirstStart = mPreferenceUtil.getBoolean("first_start", true);
        if (isFirstStart) {
            MobileStats.sendDevicesInfo(getApplicationContext());
            MobileStats.sendAppList(getApplicationContext());
            mPreferenceUtil.setPrefrence("first_start", false);
            MobileStats.onOldStart(getApplicationContext(), "manual", isFirstStart);
        }
        // Runs on every start, including the first.
        MobileStats.onOldStart(getApplicationContext(), "manual", false);
    }
    /**
     * 欢迎界面持续事件播放完毕跳转
     */
    private void jumpToMain() {
        // Either drawable may be null, depending on which branch initData took or whether it ran
        // at all.
        if (mGifDrawable != null) {
            mGifDrawable.stop();
        }
        if (mAnimationDrawable != null) {
            mAnimationDrawable.stop();
        }
        startActivity(new Intent(getApplicationContext(), BfMarketMainActivity.class));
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
        // Stops the worker thread from posting ACTIVITY_SHIP after destruction.
        mHandle = null;
        // 背景动画
        if (mAnimationDrawable != null) {
            mAnimationDrawable.stop();
            for (int i = 0; i < mAnimationDrawable.getNumberOfFrames(); i++) {
                // Clears frame callbacks so the drawables no longer refer back to the view.
                mAnimationDrawable.getFrame(i).setCallback(null);
            }
            mAnimationDrawable.setCallback(null);
            mAnimationDrawable = null;
        }
        // 自定义启动动画
        if (mGifDrawable != null) {
            mGifDrawable.stop();
            mGifDrawable.recycle();
            mGifDrawable = null;
        }
        if (mGifView != null) {
            Drawable drawable = mGifView.getDrawable();
            // Only a still image set by setImageURI is a BitmapDrawable here; its bitmap is
            // recycled directly.
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bmpd = (BitmapDrawable) mGifView.getDrawable();
                if (bmpd != null) {
                    bmpd.getBitmap().recycle();
                }
            }
            mGifView = null;
        }
        System.gc();
    }
    private DownloadDao mDownloadDao;
    //检测下载服务
    public void startCheckDownloadService() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Leaves downloads alone when the download service is running or MarketService
                // reports a Wi-Fi state of 1.
                if (Utils.isServiceRunning(getApplicationContext(),
                        "com.renvanex.firemarket.download.DownloadService") || MarketService.getWifiConnectState() == 1) {
                    return;
                }
                stopDownloadService();
            }
        }).start();
    }

    /**
     * 停止所有下载中的应用
     */
    private void stopDownloadService() {
        // Created lazily on first use.
        if (mDownloadDao == null) {
            mDownloadDao = new DownloadDao(getApplicationContext());
        }
        // 读取下载行列
        List<ApkInfo> info = mDownloadDao.getDownloadingList();
        // 逐个暂停并取消通知
        for (ApkInfo apk : info) {
            apk.setStatus(Constants.DOWNLOAD_PAUSE);
            mDownloadDao.updateDownloadState(apk, Constants.DOWNLOAD_PAUSE);
            // Records the paused state and downloaded size through ApkUtils.
            ApkUtils.getInstance(this).addRefer(apk.getApp_pname(), apk.getVersion_code(),
                    Constants.DOWNLOAD_PAUSE, apk.getDownSize(), ApkUtils.REFRE_TYPE_DOWNLOAD);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            // The notification id is the app id, so each paused download's notification is
            // removed.
            mNotificationManager.cancel(apk.getAppid());
        }
        info.clear();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true for a back key press, so the splash cannot be left with the back key.
        return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN ? true : super.onKeyDown(
                keyCode, event);
    }
}
