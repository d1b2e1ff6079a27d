/*
 * Resets a password by phone number. The phone, SMS code and new password are checked on the UI
 * thread, then a NetWorkAsyn request named "User-sendSms" or "User-resetPwd" starts with this
 * activity as its result listener. onRequest dismisses the shared progress dialog and routes each
 * result by method name to a handler. A successful reset, or a register that follows code 8005 and
 * a confirmed dialog, broadcasts the phone and password inside this package and closes the screen.
 * A 60-second TimeCount disables the get-code text, and clear icons track each field's text and
 * focus.
 */
package com.renvanex.firemarket.acitvity.userinfo;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.renvanex.firemarket.comm.StringUtils;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.view.FhResetPwdDialog;
import com.renvanex.market.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FhForgetPwdActivity extends FhBaseActivity implements OnClickListener, TextWatcher, OnFocusChangeListener,
        OnRequestResult {

    private EditText mPhoneEdt;

    private ImageView mPhoneClearImg;

    private EditText mVerifyEdt;

    private ImageView mVerifyClearImg;

    private EditText mPwdEdt;

    private ImageView mPwdClearImg;

    private CheckBox mPwdVisibleCb;

    private Button mResetBtn;

    /**
     * Created lazily by whichever request runs first and then reused, with only its message
     * changed; onRequest and onDestroy dismiss it.
     */
    private ProgressDialog mProgressDialog;

    /**
     * A new task is built for every request, and each one reports back through onRequest.
     */
    private NetWorkAsyn mNetAsyn;

    /**
     * Built on the first code request and reused; calling start on a later request restarts the
     * countdown from the full duration.
     */
    private TimeCount time;

    private TextView mGetVerifyTxt;

    private TextView mPromtText;

    private FhResetPwdDialog mDialog;

    String mUserName;

    String mPwd;

    @Override
    public void onClick(View v) {
        // This activity is the one click listener for the reset button, the three clear icons, the
        // get-code text and the prompt, so it dispatches on the view id.
        int id = v.getId();
        if (id == R.id.fh_reset_btn) {
            doRetPwd();
        } else if (id == R.id.fh_phone_edt_clear_img) {
            mPhoneEdt.setText("");
            // afterTextChanged only updates the icon of the focused field, so the icon is hidden
            // here directly rather than left to that callback.
            mPhoneClearImg.setVisibility(View.GONE);
        } else if (id == R.id.fh_verify_edt_clear_img) {
            mVerifyEdt.setText("");
            mVerifyClearImg.setVisibility(View.GONE);
        } else if (id == R.id.fh_pwd_edt_clear_img) {
            mPwdEdt.setText("");
            mPwdClearImg.setVisibility(View.GONE);
        } else if (id == R.id.fh_get_verify_txt) {
            getVerify();
        } else if (id == R.id.fh_xieyi_hint) {
        } else if (id == R.id.fh_forget_promt_txt) {
            // Tapping the prompt opens the reset page in whatever app handles ACTION_VIEW for that
            // address.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.market.example/service/resetPwd"));
            startActivity(intent);
        }
    }

    /**
     * Checks for a blank phone before its format, and only the first failure shows a toast. The
     * countdown starts before the request is sent, so the get-code text stays disabled for the
     * full period even if sending fails. The request carries the phone number plus "reset".
     */
    private void getVerify() {

        String phoneStr = mPhoneEdt.getText().toString();

        if (StringUtils.isBlank(phoneStr)) {
            Toast.makeText(this, R.string.fh_phone_is_null, Toast.LENGTH_SHORT).show();
        } else if (!StringUtils.isPhonelRight(phoneStr)) {
            Toast.makeText(this, R.string.fh_phone_error_hint, Toast.LENGTH_SHORT).show();
        } else {

            if (Utils.isNetWorkAvaiable(getApplicationContext())) {

                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(this);
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                }

                mProgressDialog.setMessage("获取验证码中...");
                mProgressDialog.show();

                // 60000 ms in total with 1000 ms ticks, so the label counts down in whole seconds
                // from about 60 to 0.
                if (time == null) {
                    time = new TimeCount(60000, 1000);
                }

                time.start();

                mNetAsyn = new NetWorkAsyn(this);
                mNetAsyn.setMethod("User-sendSms");
                mNetAsyn.setmResult(this);
                // Utils.isChangeMethod picks between plain execute and executeOnExecutor with the
                // pool from ExecutorServiceUtil; the parameters are the same either way.
                if (Utils.isChangeMethod()) {
                    mNetAsyn.execute(phoneStr, "reset");
                } else {
                    mNetAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(), phoneStr, "reset");
                }

            } else {
                Toast.makeText(this, R.string.fh_net_work_connect_fail_text, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Checks run in order: blank phone, blank code, blank password, password rule, phone format.
     * The first one that fails shows its toast and nothing is sent. Parameters go as phone,
     * password, code, and doRegister sends the same three fields plus "true".
     */
    private void doRetPwd() {
        String phoneStr = mPhoneEdt.getText().toString();
        String verify = mVerifyEdt.getText().toString();
        String pwdStr = mPwdEdt.getText().toString();

        if (StringUtils.isBlank(phoneStr)) {
            Toast.makeText(this, R.string.fh_phone_is_null, Toast.LENGTH_SHORT).show();
        } else if (StringUtils.isBlank(verify)) {
            Toast.makeText(this, R.string.fh_verify_is_null, Toast.LENGTH_SHORT).show();
        } else if (StringUtils.isBlank(pwdStr)) {
            Toast.makeText(this, R.string.fh_new_pwd_is_null, Toast.LENGTH_SHORT).show();
        } else if (!StringUtils.isPwdRight(pwdStr)) {
            Toast.makeText(this, R.string.fh_pwd_is_wrong, Toast.LENGTH_SHORT).show();
        } else if (!StringUtils.isPhonelRight(phoneStr)) {
            Toast.makeText(this, R.string.fh_phone_error_hint, Toast.LENGTH_SHORT).show();
        } else {

            if (Utils.isNetWorkAvaiable(getApplicationContext())) {

                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(this);
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                }

                mProgressDialog.setMessage("密码重置中...");
                mProgressDialog.show();

                mNetAsyn = new NetWorkAsyn(this);
                mNetAsyn.setMethod("User-resetPwd");
                mNetAsyn.setmResult(this);
                if (Utils.isChangeMethod()) {
                    mNetAsyn.execute(phoneStr, pwdStr, verify);
                } else {
                    mNetAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(), phoneStr, pwdStr, verify);
                }

            } else {
                Toast.makeText(this, R.string.fh_net_work_connect_fail_text, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * initTopView runs before initView, which sets the title and wires every field and listener.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fh_userinfo_forgetpwd_layout);
        initTopView();
        initView();
    }

    private void initView() {
        setTopTitle("忘记密码");
        mPhoneEdt = (EditText) findViewById(R.id.fh_regiter_phone_edt);
        mPhoneEdt.addTextChangedListener(this);
        mPhoneEdt.setOnFocusChangeListener(this);
        mPhoneEdt.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Next on the phone keyboard requests a code only while the get-code text is
                // enabled, which is not during a countdown. Returning false leaves the event
                // unconsumed, so the normal move to the next field still happens.
                if (actionId == EditorInfo.IME_ACTION_NEXT
                        && mGetVerifyTxt.isEnabled()) {
                    getVerify();
                }
                return false;
            }
        });

        mPwdEdt = (EditText) findViewById(R.id.fh_register_pwd_edt);
        mPwdEdt.addTextChangedListener(this);
        mPwdEdt.setOnFocusChangeListener(this);

        mVerifyEdt = (EditText) findViewById(R.id.fh_register_verify_edt);
        mVerifyEdt.addTextChangedListener(this);
        mVerifyEdt.setOnFocusChangeListener(this);

        mPhoneClearImg = (ImageView) findViewById(R.id.fh_phone_edt_clear_img);
        mPhoneClearImg.setOnClickListener(this);

        mVerifyClearImg = (ImageView) findViewById(R.id.fh_verify_edt_clear_img);
        mVerifyClearImg.setOnClickListener(this);

        mPwdClearImg = (ImageView) findViewById(R.id.fh_pwd_edt_clear_img);
        mPwdClearImg.setOnClickListener(this);

        mPwdVisibleCb = (CheckBox) findViewById(R.id.fh_pwd_visible_cd);

        mPwdVisibleCb.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the password as plain text; unchecked masks it again.
                if (mPwdVisibleCb.isChecked()) {
                    mPwdEdt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    mPwdEdt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        mResetBtn = (Button) findViewById(R.id.fh_reset_btn);
        mResetBtn.setOnClickListener(this);

        mGetVerifyTxt = (TextView) findViewById(R.id.fh_get_verify_txt);
        mGetVerifyTxt.setOnClickListener(this);

        mPromtText = (TextView) findViewById(R.id.fh_forget_promt_txt);
        // Built from HTML so that part of the prompt is shown in a different color.
        mPromtText.setText(Html.fromHtml("未绑定密保手机号的账号到<font  color='#ff8e46'>官方网站</font>找回密码"));
        mPromtText.setOnClickListener(this);

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Shared by all three fields, so the focused view's id tells which field changed. Text changed
     * while no view has focus returns early, and text set in an unfocused field does not toggle
     * any icon.
     */
    @Override
    public void afterTextChanged(Editable s) {
        
        if( getCurrentFocus() == null){
            
            return;
        }
        
        int id = getCurrentFocus().getId();
        if (id == R.id.fh_regiter_phone_edt) {
            if (mPhoneEdt.getText().length() == 0) {
                mPhoneClearImg.setVisibility(View.GONE);
            } else {
                mPhoneClearImg.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.fh_register_verify_edt) {
            if (mVerifyEdt.getText().length() == 0) {
                mVerifyClearImg.setVisibility(View.GONE);
            } else {
                mVerifyClearImg.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.fh_register_pwd_edt) {
            if (mPwdEdt.getText().length() == 0) {
                mPwdClearImg.setVisibility(View.GONE);
            } else {
                mPwdClearImg.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Gaining focus shows the field's clear icon only if the field has text, and losing focus
     * always hides it. Together with afterTextChanged, only the focused field can show its icon.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        int id = v.getId();
        if (id == R.id.fh_regiter_phone_edt) {
            if (hasFocus) {
                if (mPhoneEdt.getText().length() > 0) {
                    mPhoneClearImg.setVisibility(View.VISIBLE);
                }
            } else {
                mPhoneClearImg.setVisibility(View.GONE);
            }
        } else if (id == R.id.fh_register_verify_edt) {
            if (hasFocus) {
                if (mVerifyEdt.getText().length() > 0) {
                    mVerifyClearImg.setVisibility(View.VISIBLE);
                }
            } else {
                mVerifyClearImg.setVisibility(View.GONE);
            }
        } else if (id == R.id.fh_register_pwd_edt) {
            if (hasFocus) {
                if (mPwdEdt.getText().length() > 0) {
                    mPwdClearImg.setVisibility(View.VISIBLE);
                }
            } else {
                mPwdClearImg.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The dialog is dismissed for every result, including "User-register", which shows none. The
     * method strings must match those passed to setMethod or the result is silently dropped.
     */
    @Override
    public void onRequest(String method, int code, String json) {

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        if (method.equals("User-sendSms")) {

            dealSendSms(code, json);

        } else if (method.equals("User-resetPwd")) {

            dealResetPwd(code, json);

        } else if (method.equals("User-register")) {

            dealRegister(code, json);

        }

    }

    /**
     * Code 0 means success and logs in, and -1 shows the network-failure toast. Any other code
     * parses the body and shows its "data" string. A malformed body is only logged, with no toast.
     */
    private void dealRegister(int code, String json) {
        try {
            if (code == 0) {
                Toast.makeText(this, R.string.fh_register_success, Toast.LENGTH_SHORT).show();
                doLogin();
            } else if (code == -1) {
                Toast.makeText(this, R.string.fh_net_work_connect_fail_text, Toast.LENGTH_SHORT).show();
            } else {
                JSONObject jsonObj = new JSONObject(json);
                String errorMsg = jsonObj.optString("data");
                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the fields as they are now, limits the broadcast to this app's package with
     * setPackage, and then finishes the activity.
     */
    private void doLogin() {
        
        String  pwdStr = mPwdEdt.getText().toString();
        String userName = mPhoneEdt.getText().toString();
        
        Intent intent = new Intent("com.renvanex.feihuosdk.login" );
        intent.setPackage(getPackageName());
        intent.putExtra("username",userName);
        intent.putExtra("pwd", pwdStr);
        this.sendBroadcast(intent);
        finish();
    }

    /**
     * Same handling as dealRegister, except that code 8005 opens the register dialog instead of
     * showing a message.
     */
    private void dealResetPwd(int code, String json) {
        try {
            if (code == 0) {
                Toast.makeText(this, R.string.fh_reset_pwd_success, Toast.LENGTH_SHORT).show();
                doLogin();
            } else if (code == -1) {
                Toast.makeText(this, R.string.fh_net_work_connect_fail_text, Toast.LENGTH_SHORT).show();
            } else if (code == 8005) {
                showRegister();
            } else {
                JSONObject jsonObj = new JSONObject(json);
                String errorMsg = jsonObj.optString("data");
                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Success only shows a toast; the countdown was already started in getVerify.
     */
    private void dealSendSms(int code, String json) {

        try {
            if (code == 0) {
                Toast.makeText(this, R.string.fh_send_verify_success, Toast.LENGTH_SHORT).show();
            } else if (code == -1) {
                Toast.makeText(this, R.string.fh_net_work_connect_fail_text, Toast.LENGTH_SHORT).show();
            } else {
                JSONObject jsonObj = new JSONObject(json);
                String errorMsg = jsonObj.optString("data");
                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * An inner class, so its callbacks can update mGetVerifyTxt on the activity directly.
     */
    class TimeCount extends CountDownTimer {

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {
            // The countdown has ended: the label, color and clickable state are restored so a new
            // code can be requested.
            mGetVerifyTxt.setText(R.string.fh_register_get_verify);
            mGetVerifyTxt.setTextColor(0xFFFF8F48);
            mGetVerifyTxt.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Every tick keeps the text grey and disabled so it cannot be tapped during the
            // countdown.
            mGetVerifyTxt.setTextColor(0xFF999999);
            mGetVerifyTxt.setEnabled(false);
            // Whole seconds left by integer division, so 45500 ms shows 45. The string resource
            // needs a placeholder that accepts a long.
            String txt = String.format(getString(R.string.fh_reget_verify), millisUntilFinished / 1000);
            mGetVerifyTxt.setText(txt);
        }
    }

    /**
     * The dialog is created once and reused, and its listener is set again on each show. Any click
     * closes it, and only the OK button starts doRegister.
     */
    private void showRegister() {

        if (mDialog == null) {
            mDialog = new FhResetPwdDialog(this, R.style.fh_dialog_style);
        }

        mDialog.show();
        mDialog.setCanceledOnTouchOutside(true);

        mDialog.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.fh_dialog_ok) {
                    doRegister();
                }
                mDialog.dismiss();
            }
        });

    }

    /**
     * Sends the current fields as phone, password, code, then "true". No progress dialog is shown
     * for this request.
     */
    private void doRegister() {

        String phoneStr = mPhoneEdt.getText().toString();
        String verify = mVerifyEdt.getText().toString();
        String pwdStr = mPwdEdt.getText().toString();

        mNetAsyn = new NetWorkAsyn(this);
        mNetAsyn.setMethod("User-register");
        mNetAsyn.setmResult(this);
        if (Utils.isChangeMethod()) {
            mNetAsyn.execute(phoneStr, pwdStr, verify, "true");
        } else {
            mNetAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(), phoneStr, pwdStr, verify, "true");
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing the dialog and cancelling the timer stop a showing window or later ticks from
        // touching this activity after it is destroyed.
        super.onDestroy();
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (time != null) {
            time.cancel();
        }
    }

}
