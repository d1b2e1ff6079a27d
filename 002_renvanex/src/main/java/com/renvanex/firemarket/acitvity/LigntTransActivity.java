/*
 * Screen for file transfer between two devices over a Wi-Fi hotspot. The send button opens
 * SelectFileActivity. The receive button closes a running hotspot and opens the zxing-based
 * ApCaptureActivity. A peer-version notice with action Constant.BORADCAST_AP_SOCKET_DIFFVERSION
 * can arrive in three ways: in the starting intent's "action" extra, through onNewIntent, or as a
 * broadcast caught by mReceiver. Each path reconnects Wi-Fi, then either shows the update dialog
 * or posts message 1 to handler for a toast. The receiver is registered in onCreate and
 * unregistered in onDestroy, which also closes the hotspot and turns Wi-Fi back on.
 */
package com.renvanex.firemarket.acitvity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.firemarket.apkcontroll.UpdateManager;
import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.connect.wifiap.Constant;
import com.renvanex.firemarket.connect.wifiap.mWifiManager;
import com.renvanex.firemarket.service.ReceiveService;
import com.renvanex.firemarket.stats.MobileStats;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.zxing.ApCaptureActivity;
import com.renvanex.market.R;

public class LigntTransActivity extends BaseActivity implements View.OnClickListener {

    // ---wifi热点状态常量---
    public final static int WIFI_AP_STATE_DISABLING = 10;
    public final static int WIFI_AP_STATE_DISABLED = 11;
    public final static int WIFI_AP_STATE_ENABLING = 12;
    public final static int WIFI_AP_STATE_ENABLED = 13;
    public final static int WIFI_AP_STATE_FAILED = 14;

    /**
     * Instance from mWifiManager.getInstance, used here for scanning, connecting and switching the
     * hotspot off.
     */
    mWifiManager wifiAdmin;
    /* 检查更新管理器 */
    UpdateManager updateManager;
    Button mShareBtn, mReceiveBtn;
    public LinearLayout iconLayout;
    public TextView titleText, receiveText;
    String name;
    public String receiveSSID;
    /**
     * Role last picked: false after tapping send, true after tapping receive.
     */
    private boolean isClient;

    /**
     * The receiver is registered and a Wi-Fi scan started before the layout is set. The starting
     * intent's version notice is checked last, after initMainView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerBoradcastReceiver();
        wifiAdmin = mWifiManager.getInstance(this);
        wifiAdmin.startScan();
        setContentView(getLayoutId());
        initMainView();
        updateManager = UpdateManager.getInstance();
        String action = getIntent().getStringExtra("action");
        if (action != null && action.equals(Constant.BORADCAST_AP_SOCKET_DIFFVERSION)) {
            int version = getIntent().getIntExtra("version", 0);
            wifiAdmin.connectWifi();
            // The local version counts as 1. A peer version of 2 or more shows the update dialog.
            // A version of 0 (the default when the extra is missing) or 1 posts message 1 instead.
            if (version > 1) {
                showLowDailog();
            } else {
                handler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Leaving the screen closes the hotspot, turns Wi-Fi back on and removes the receiver added in
     * onCreate, so no receiver stays registered for a finished activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        closeWifiAp();
        unregisterReceiver(mReceiver);
    }

    private void closeWifiAp() {
        wifiAdmin.closeWifiAp();
        wifiAdmin.OpenWifi();
    }

    protected void initMainView() {
        mShareBtn = (Button) findViewById(R.id.share_btn);
        mReceiveBtn = (Button) findViewById(R.id.receive_btn);
        mShareBtn.setOnClickListener(this);
        mReceiveBtn.setOnClickListener(this);
        iconLayout = (LinearLayout) findViewById(R.id.apk_icon_layout);
        titleText = (TextView) findViewById(R.id.apk_name_text_up);
        receiveText = (TextView) findViewById(R.id.right_title);
        iconLayout.setOnClickListener(this);
        receiveText.setOnClickListener(this);
    }

    protected int getLayoutId() {
        return R.layout.activity_linghttrans_layout;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent = new Intent();
        switch (id) {
            case R.id.share_btn:
                isClient = false;
                MobileStats.sendPathLog(getApplicationContext(), "我要发送文件", 0L,
                        "click", "");

                intent.putExtra("name", name);
                intent.setClass(this, SelectFileActivity.class);
                startActivity(intent);
                break;
            case R.id.receive_btn:
                MobileStats.sendPathLog(getApplicationContext(), "我要接收文件", 0L,
                        "click", "");

                // Before the scanner opens, the hotspot is closed when getWifiApState reports
                // either 3 or WIFI_AP_STATE_ENABLED (13).
                if (wifiAdmin.getWifiApState() == 3
                        || wifiAdmin.getWifiApState() == WIFI_AP_STATE_ENABLED) {
                    wifiAdmin.closeWifiAp();
                }
                isClient = true;
                intent.setClass(this, ApCaptureActivity.class);
                startActivity(intent);
                break;
            case R.id.apk_icon_layout:
                finish();
                break;
            case R.id.right_title:
                startActivity(new Intent(this, BFFastRecordActivity.class));
            default:
                break;
        }
    }

    /**
     * Builds a new dialog from tip_low_version_dialog on each call. The know button only dismisses
     * it. The update button hands a download address to UpdateManager and then dismisses it.
     */
    protected void showLowDailog() {
        final Dialog LowDialog = new Dialog(this, R.style.dialog);
        View mContentView = View.inflate(this, R.layout.tip_low_version_dialog, null);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        LowDialog.setContentView(mContentView, layoutParams);
        Button knowBtn = (Button) mContentView.findViewById(R.id.button_know);
        Button updateBtn = (Button) mContentView.findViewById(R.id.button_update);
        knowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (LowDialog != null && LowDialog.isShowing()) LowDialog.dismiss();
            }
        });
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateManager.download("http://client.example/client/dl?appid=7&channel=updateChannel");
                LowDialog.dismiss();
            }
        });
        if (!LowDialog.isShowing()) LowDialog.show();
    }

    /**
     * Example: brand "abc" with model "Z9" gives "abc_Z9". Model "ABC Z9" is returned unchanged,
     * because both strings are upper-cased before indexOf looks for the brand.
     */
    public String getLocalHostName() {
        String brand = android.os.Build.BRAND;
        String model = android.os.Build.MODEL;
        if (-1 == model.toUpperCase().indexOf(brand.toUpperCase())) // 查找是否有品牌名
            model = brand + "_" + model;
        return model;
    }

    /**
     * Applies the same version rule as onCreate and onNewIntent, reading the peer version from the
     * broadcast's "version" extra.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Constant.BORADCAST_AP_SOCKET_DIFFVERSION)) {
                wifiAdmin.connectWifi();
                int version = intent.getIntExtra("version", 0);
                LogManager.d("light activity action:" + action + ",version:" + version
                        + ",local version:1");
                if (version > 1) {
                    showLowDailog();
                } else {
                    handler.sendEmptyMessage(1);
                }
            }
        }
    };

    /**
     * Handles only what 1, which each version path posts when the peer version is not above 1, by
     * showing a toast. Other what values are ignored.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    ToastUtil.show("对方的飞火版本较低，快让TA升级吧！");
                    break;
            }
        }

    };

    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(Constant.BORADCAST_AP_SOCKET_DIFFVERSION);
        // 注册广播
        registerReceiver(mReceiver, myIntentFilter);
    }

    /**
     * Returns false only when the TYPE_WIFI network info reports not connected. It queries Wi-Fi
     * directly rather than the active network, so a mobile data connection does not count.
     */
    public boolean isWifiConnect() {
        boolean isConnect = true;
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (!info.isConnected()) {
            isConnect = false;
        }
        return isConnect;
    }

    /**
     * getIpAddress holds the first octet in the low byte, so the octets are read from low to high.
     * For example, 0x0101A8C0 gives 192.168.1.1. Masking each shift with 0xff keeps every octet in
     * 0..255 even when the int is negative.
     */
    public String GetIpAddress() {
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ip = "";
        // 获取32位整型IP地址
        int ipAddress = wifiInfo.getIpAddress();

        // 返回整型地址转换成“*.*.*.*”地址
        ip = (ipAddress & 0xff) + "." + (ipAddress >> 8 & 0xff) + "." + (ipAddress >> 16 & 0xff) + "."
                + (ipAddress >> 24 & 0xff);
        return ip;
    }

    /**
     * Each time the screen comes to the foreground, a running ReceiveService is stopped, looked up
     * by its fully qualified class name through Utils.isServiceRunning.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Utils.isServiceRunning(getApplicationContext(), "com.renvanex.firemarket.service.ReceiveService")) {
            Intent intent = new Intent(this, ReceiveService.class);
            stopService(intent);
        }
    }

    /**
     * Handles a version notice when the running activity receives a new intent, where onCreate's
     * check does not run again. It applies the same version rule.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getStringExtra("action");
        if (action != null && action.equals(Constant.BORADCAST_AP_SOCKET_DIFFVERSION)) {
            wifiAdmin.connectWifi();
            int version = intent.getIntExtra("version", 0);
            if (version > 1) {
                showLowDailog();
            } else {
                handler.sendEmptyMessage(1);
            }
        }
    }

}
