/*
 * Holds process-wide state for the app: onCreate stores itself in mApp, creates a per-run UUID,
 * sets up toasts and the image loader, then moves alarm setup, shortcut creation and the thumbnail
 * preference onto a background thread. Static helpers such as getAppCacheDir and sendLSBInfo read
 * mApp, so they rely on onCreate having run. Instance fields carry shared session data: search
 * key, file list, update-tip timing and the logged-in player, which getFeiHuoPlayer rebuilds from
 * the stored "user" preference.
 */
package com.renvanex.firemarket;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.StringUtils;
import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.model.FeiHuoPlayer;
import com.renvanex.firemarket.model.SendFile;
import com.renvanex.firemarket.receiver.CheckUpdateReceiver;
import com.renvanex.firemarket.stats.LogSenderControler;
import com.renvanex.firemarket.stats.MobileStats;
import com.renvanex.firemarket.util.CommonUtil;
import com.renvanex.firemarket.util.LogManager;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LargestLimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.util.List;
import java.util.UUID;

public class MarketApplication extends Application {

    public static final String OUR_SD_DIR = "/renvanex/market/";
    public static MarketApplication mApp;
    public static final String SP_NAME = "MARKET_SP";
    public static boolean isLeave = false;


    /** uuid of this app run */
    public static String mUUID;
    
    /** current tag of the activity */
    public static String mCurrentTag;
    
    /** class current tag of the activity */
    public static String mClassCurrentTag;

    public static String mTopCurrentTag;
    
    public static String mRecommendCurrentTag;
    
    private List<SendFile> mList;

    private String mSearchKey;
    
    private boolean mUpdateShow;
    
    private long mCheckUpdateTime;
    
    private FeiHuoPlayer mFeiHuoPlayer;
    
    private boolean mIsLogin;
    

    @Override
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void onCreate() {
        super.onCreate();
        mApp = this;
        // A fresh random UUID on each process start, so it identifies one run rather than the
        // install.
        mUUID = java.util.UUID.randomUUID().toString();
        LogManager.d("*************application start>>>>>");
        ToastUtil.init(this.getApplicationContext());
        initImageLoader(this.getApplicationContext());
        // The alarm, shortcut and memory work runs off the main thread so application start does
        // not wait for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                CheckUpdateReceiver.saveRepeatTime(MarketApplication.this.getApplicationContext(), false);
                LogSenderControler.startLogAlarm(MarketApplication.this.getApplicationContext(), false);
                CommonUtil.addShortcut(MarketApplication.this.getApplicationContext());
                
                // whether use thumbnails
                if (Utils.getTotalMemory() < 536870912L) {
                    PreferenceUtil.getInstance(getApplicationContext())
                            .setPrefrence("deal_image", true);
                } else {
                    PreferenceUtil.getInstance(getApplicationContext())
                            .setPrefrence("deal_image", false);
                }
            }
        }).start();
    }

    private int larger = 5;// 内存
    public void initImageLoader(Context context) {
        // This configuration tuning is custom. You can tune every option, you
        // may tune some of them,
        // or you can create default configuration by
        // ImageLoaderConfiguration.createDefault(this);
        // method.
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // The cache gets half the per-app memory class, which ActivityManager reports in
            // megabytes; for example a class of 64 gives 32, and the cache below is limited to 32
            // * 1024 * 1024 bytes.
            larger = (int) (0.5 * activityManager.getMemoryClass());

            // Lowered thread priority, one in-memory size per image, a cache that evicts the
            // largest bitmaps first, MD5-named disk files capped at 50, and LIFO so the newest
            // requests load first.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                    context)
                    .threadPriority(Thread.NORM_PRIORITY - 2)
                    .denyCacheImageMultipleSizesInMemory()
                    .memoryCache(new LargestLimitedMemoryCache(larger * 1024 * 1024))
                    .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .diskCacheFileCount(50).build();
            // Initialize ImageLoader with configuration.
            ImageLoader.getInstance().init(config);
        } catch (Exception e) {
            // Any failure while building the custom configuration still leaves ImageLoader
            // initialised, using the library defaults.
            ImageLoader.getInstance().init(
                    ImageLoaderConfiguration.createDefault(context));
        }

    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Frees both image caches, then sends a broadcast with action "stopself" for any receivers
        // listening for it.
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiscCache();
        Intent intent = new Intent();
        intent.setAction("stopself");
        sendBroadcast(intent);

    }
    public static File getAppCacheDir() {
        File file;
        // Uses the external storage directory plus OUR_SD_DIR when storage is mounted, otherwise
        // the internal cache dir of mApp; the directory is not created here.
        if (StringUtils.isNotEmpty(getSDPath())) {
            file = new File(getSDPath() + OUR_SD_DIR);
        } else {
            file = mApp.getCacheDir();
        }
        return file;
    }

    public static String getSDPath() {
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            return null;
        }
    }

    public static void sendLSBInfo() {
        MobileStats.sendLBSAndNetStatus(mApp);
    }

    /**
     * 程序是否在后台运行
     */
    public static boolean isBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        // Only the entry whose process name equals the package name decides the result: true when
        // its importance is IMPORTANCE_BACKGROUND, false for any other level; if no entry matches,
        // the method returns false.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                    LogManager.d(String.format(
                            "Background App:%s", appProcess.processName));
                    return true;
                } else {
                    LogManager.d(String.format(
                            "Foreground App:%s", appProcess.processName));
                    return false;
                }
            }
        }
        return false;
    }
    
    
    
    
    public void setSearchKey(String key) {
        mSearchKey = key;
    }
    
    public String getSearchKey() {
        return mSearchKey;
    }
    
    public List<SendFile> getSendFileList() {
        return mList;
    }
    
    public void setSendFileList(List<SendFile> list) {
        mList = list;
    }
    
    public boolean getCheckUopdateTimeShowTip() {
        long curTime = System.currentTimeMillis();
        // The first call records the time and returns true; later calls return true only after
        // more than ten minutes (600000 ms) since that first call, and since the stored time never
        // changes, every call after that returns true.
        if(mCheckUpdateTime == 0) {
            mCheckUpdateTime = curTime;
            return true;
        }else if((System.currentTimeMillis() - mCheckUpdateTime) > 10*60*1000) {
            return true;
        }
        return false;
    }
    
    public FeiHuoPlayer getFeiHuoPlayer() {  
        // Re-parses the player from the stored "user" preference on every call, replacing the
        // cached player, or clearing it to null when the preference is missing or blank.
        String user = PreferenceUtil.getInstance(getApplicationContext()).getString(
                "user", null);
        if (!StringUtils.isBlank(user)) {
            mFeiHuoPlayer = FeiHuoPlayer.parsePlayer(user);
        } else {
            mFeiHuoPlayer = null;
        }
        return mFeiHuoPlayer;
    }
    
    public boolean isLogin() {
        // The flag can only be true while mFeiHuoPlayer is non-null, and only getFeiHuoPlayer sets
        // that field, so setLogin(true) has no visible effect until getFeiHuoPlayer has returned a
        // player.
        if(mFeiHuoPlayer == null) {
            mIsLogin = false;
        }
        return mIsLogin;
    }
    
    public void setLogin(boolean isLogin) {
        mIsLogin = isLogin;
    }

}
