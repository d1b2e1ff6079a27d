/*
 * Collects a report on one app, picked from five reason checkboxes and free text, and sends it to
 * the server. The ApkInfo comes from the "apkinfo" intent extra, and without it the screen closes
 * at once. The reasons are joined with "#", URL-encoded with the contact field, and passed to
 * NetWorkAsyn as method "Feedback-Report". The answer comes back through onRequest, which closes
 * the screen on success.
 */
package com.renvanex.firemarket.acitvity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.market.R;

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

public class BFReportActivity extends BaseActivity implements View.OnClickListener, OnRequestResult {
    // 内容输入显示
    EditText contentTextView;
    // 输入法管理
    InputMethodManager imm;
    // 联系方式输入控件
    EditText mContactsEditText;
    ProgressDialog mProgress;
    /**
     * Shows the soft keyboard 300 ms after start; cancelled in onDestroy so the task cannot run
     * later.
     */
    Timer timer;
    /**
     * GSM资费|SIM卡扣费
     * 潜在恶意程序
     * 广告骚扰
     * 侵犯权益
     * 色情暴力低俗内容
     */
    private CheckBox mFeeDeductionBox, mVirusesBox, mAdBox, mTortBox, mPornographyBox;
    /**
     * 网络请求
     */
    private NetWorkAsyn mNetWorkAsyn;
    /**
     * 应用详情实体对象
     */
    private ApkInfo mApkInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_layout);
        mTag = "举报";
        initView();
        initData();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // 获取应用详情实体
        mApkInfo = (ApkInfo) getIntent().getSerializableExtra("apkinfo");
        // Every later step needs mApkInfo, so the screen is closed when the extra is missing.
        if (mApkInfo == null) {
            finish();
        } else {
            timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // TimerTask runs on a timer thread, so view and keyboard work is moved to the
                    // UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EditText contentTextView = (EditText) findViewById(R.id.callback_content_textView);
                            contentTextView.setFocusable(true);
                            contentTextView.setFocusableInTouchMode(true);
                            // imm stays null until this runs, which onBackPressed checks for.
                            imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            imm.showSoftInput(contentTextView, 0);
                        }
                    });
                }
            }, 300);

        }

    }

    /**
     * 初始化界面
     */
    private void initView() {
        View backView = findViewById(R.id.back_callback_view);
        backView.setOnClickListener(this);
        Button sendBtn = (Button) findViewById(R.id.callback_send_btn);
        sendBtn.setOnClickListener(this);
        contentTextView = (EditText) findViewById(R.id.callback_content_textView);
        // Focus is requested here, while the keyboard is only shown after the timer delay.
        contentTextView.requestFocus();
        mFeeDeductionBox = (CheckBox) findViewById(R.id.report_fee_deduction);
        mVirusesBox = (CheckBox) findViewById(R.id.report_viruses);
        mAdBox = (CheckBox) findViewById(R.id.report_ad);
        mTortBox = (CheckBox) findViewById(R.id.report_tort);
        mPornographyBox = (CheckBox) findViewById(R.id.report_pornography);
        mContactsEditText = (EditText) findViewById(R.id.callback_mobile_textView);
    }

    /*
     * (non Javadoc)
     * @Title: onClick
     * @Description: 点击事件监听
     * @param view
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_callback_view:
                onBackPressed();
                break;
            case R.id.callback_send_btn:
                submitContent();
                break;
            default:
                break;
        }
    }

    /**
     * 提交内容
     */
    public void submitContent() {
        // 提交的数据
        String content = null;

        // Checked boxes are joined in a fixed order (fee, viruses, ad, tort, pornography, then
        // free text) with "#" between them: ad and tort checked plus text x give "<ad label>#<tort
        // label>#x".
        if (mFeeDeductionBox.isChecked()) {
            content = mFeeDeductionBox.getText().toString();
        }

        if (mVirusesBox.isChecked()) {
            if (content != null) {
                content += "#" + mVirusesBox.getText().toString();
            } else {
                content = mVirusesBox.getText().toString();
            }
        }
        if (mAdBox.isChecked()) {
            if (content != null) {
                content += "#" + mAdBox.getText().toString();
            } else {
                content = mAdBox.getText().toString();
            }
        }
        if (mTortBox.isChecked()) {
            if (content != null) {
                content += "#" + mTortBox.getText().toString();
            } else {
                content = mTortBox.getText().toString();
            }
        }
        if (mPornographyBox.isChecked()) {
            if (content != null) {
                content += "#" + mPornographyBox.getText().toString();
            } else {
                content = mPornographyBox.getText().toString();
            }
        }

        String otherStr = contentTextView.getText().toString().trim();
        if (otherStr != null && otherStr.length() > 0) {
            if (content != null) {
                content += "#" + otherStr;
            } else {
                content = otherStr;
            }
        }

        // Encoded even when empty, since trim never returns null.
        String contactStr = mContactsEditText.getText().toString().trim();
        try {
            // Encoding makes "#" and non-ASCII text safe to send; an encoding failure is only
            // printed and leaves the values as they were.
            if (content != null) {
                content = URLEncoder.encode(content, "UTF-8");
            }

            if (contactStr != null) {
                contactStr = URLEncoder.encode(contactStr, "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With no reason checked and no text typed, content is still null and nothing is sent.
        if (content == null || content.length() <= 0) {
            Toast.makeText(getApplicationContext(), "亲，没原因怎么可以随便举报呢？", Toast.LENGTH_SHORT).show();
            return;
        }
        mNetWorkAsyn = new NetWorkAsyn(this);
        mNetWorkAsyn.setMethod("Feedback-Report");
        mNetWorkAsyn.setmResult(this);
        // Utils.isChangeMethod picks plain execute or the shared executor from
        // ExecutorServiceUtil; both paths pass app id, name, version name, reasons and contact in
        // that order.
        if (Utils.isChangeMethod()) {
            mNetWorkAsyn.execute(new String[] { mApkInfo.getAppid() + "", mApkInfo.getApp_name(),
                mApkInfo.getVersion_name(), content, contactStr });
        } else {
            mNetWorkAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(), new String[] { mApkInfo.getAppid() + "",
                mApkInfo.getApp_name(), mApkInfo.getVersion_name(), content, contactStr });
        }
    }

    /*
     * (non Javadoc)
     * @Title: onBackPressed
     * @Description: 返回事件监听，隐藏键盘
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {

        // 输入法可能尚未初始化
        if (imm != null && imm.hideSoftInputFromWindow(contentTextView.getWindowToken(), 0)) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onRequest(String method, int code, String json) {
        // Success needs both the report method and code 0, and then the screen is closed.
        if (method == "Feedback-Report" && code == 0) {
            Toast.makeText(getApplicationContext(), "感谢亲的举报哦，小火会及时审核", Toast.LENGTH_SHORT).show();
            finish();
        } else if (code == -1 || code == -2) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.net_work_connect_fail_text),
                0).show();
        }
    }
}
