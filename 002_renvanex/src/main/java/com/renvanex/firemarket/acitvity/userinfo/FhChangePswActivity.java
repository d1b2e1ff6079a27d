/*
 * Lets a user change their password: the old and new password fields are checked locally, and if
 * they pass, both go out in a NetWorkAsyn request named "User-changePwd" while a spinner dialog
 * shows. The activity itself is the listener for clicks, focus, text changes and the request
 * result, so the change button leads to doChanegPwd, and its result comes back to onRequest. On
 * success the token returned under "data" is stored as "user_auto_login" and the screen closes. On
 * failure the server's "data" text is shown as a toast. Each field has a clear icon that shows
 * only while that field has focus and text, plus a checkbox that switches its input type.
 */
package com.renvanex.firemarket.acitvity.userinfo;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.StringUtils;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码
 */
@TargetApi(11)
public class FhChangePswActivity extends FhBaseActivity implements View.OnClickListener,
        TextWatcher, View.OnFocusChangeListener, OnRequestResult {
    private EditText mOldPwdEdt;
    private EditText mNewPwdEdt;
    private CheckBox mPwdVisibleCb;
    private CheckBox mOldPwdVisibleCb;
    private Button mChangeBtn;
    private ProgressDialog mProgressDialog;

    private String mUserid;
    private NetWorkAsyn mNetAsyn;
    /**
     * Despite its name, this icon is bound to fh_edt_clear_img, which clears the old-password
     * field and follows that field's focus and text.
     */
    private ImageView mNewPwdClearImg;
    /**
     * Despite its name, this icon is bound to fh_pwd_edt_clear_img, which clears the new-password
     * field and follows that field's focus and text.
     */
    private ImageView mOldPwdClearImg;
    private TextView mTitleTextView;
    /**
     * Holds the token from a successful change under the key "user_auto_login".
     */
    PreferenceUtil mPreference;


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.fh_changepwd_btn) {
            doChanegPwd();

        } else if (id == R.id.fh_edt_clear_img) {
            // Clearing the text also fires afterTextChanged, but the icon is hidden here directly,
            // so it is gone even when another view has focus.
            mOldPwdEdt.setText("");
            mNewPwdClearImg.setVisibility(View.GONE);

        } else if (id == R.id.fh_pwd_edt_clear_img) {
            mNewPwdEdt.setText("");
            mOldPwdClearImg.setVisibility(View.GONE);

        }

    }

    private void doChanegPwd() {
        String newpwd = mNewPwdEdt.getText().toString();
        String oldPwd = mOldPwdEdt.getText().toString();
        // Nothing is sent unless validation passes; checkInputRight has already shown a toast for
        // the first failing rule.
        if (checkInputRight(oldPwd, newpwd)) {
            if (Utils.isNetWorkAvaiable(this.getApplicationContext())) {
                // The dialog is only shown if it is not already up, so a second tap during a
                // request does not show it twice.
                if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                    mProgressDialog.show();
                }
                // A new task is made on every attempt, and mNetAsyn keeps only the latest one.
                mNetAsyn = new NetWorkAsyn(this);
                mNetAsyn.setMethod("User-changePwd");
                mNetAsyn.setmResult(this);
                // Both branches pass the new password first and the old one second; what the
                // request sends depends on this order.
                if (Utils.isChangeMethod()) {
                    mNetAsyn.execute(new String[]{newpwd, oldPwd});
                } else {
                    mNetAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(),
                            new String[]{newpwd, oldPwd});
                }

            } else {
                Toast.makeText(this, R.string.fh_net_work_connect_fail_text,
                        Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * 检查用户输入的内容是否满足条件
     */
    private boolean checkInputRight(String oldPwd, String newPwd) {
        // The checks run in order and stop at the first failure, so only one toast appears. For
        // example, if both fields are blank, only the old-password message is shown.
        boolean isRight = false;
        if (StringUtils.isBlank(oldPwd)) {
            Toast.makeText(this, R.string.fh_userinfo_oldpwd_is_null, Toast.LENGTH_SHORT).show();

        } else if (StringUtils.isBlank(newPwd)) {
            Toast.makeText(this, R.string.fh_userinfo_newpwd_is_null, Toast.LENGTH_SHORT).show();

        } else if (!StringUtils.isPwdRight(newPwd)) {
            Toast.makeText(this, R.string.fh_pwd_is_wrong, Toast.LENGTH_SHORT).show();

        } else {
            isRight = true;

        }
        return isRight;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fh_userinfo_changepsw_layout);
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            setFinishOnTouchOutside(false);
        }
        // initData runs first so the progress dialog and preferences exist before any listener
        // wired in initView can fire.
        initData();
        this.initTopView();
        initView();
    }

    public void initData() {
        mPreference = PreferenceUtil.getInstance(this);
        // Read from the launching intent's "userid" extra; it is null if the caller did not supply
        // it.
        mUserid = getIntent().getStringExtra("userid");

        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(this.getString(R.string.fh_changpwd_loading));
            // Tapping outside does not dismiss the spinner, so it stays up until onRequest or
            // onDestroy dismisses it.
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
    }

    private void initView() {
        setTopTitle(getString(R.string.fh_user_top_changepwd_str));
        mOldPwdEdt = (EditText) this.findViewById(R.id.fh_changepsw_oldpsw_edittext);
        mOldPwdEdt.setOnFocusChangeListener(this);
        mOldPwdEdt.addTextChangedListener(this);
        mNewPwdEdt = (EditText) this.findViewById(R.id.fh_changepsw_newpsw_edittext);
        mNewPwdEdt.setOnFocusChangeListener(this);
        mNewPwdEdt.addTextChangedListener(this);
        mNewPwdClearImg = (ImageView) this.findViewById(R.id.fh_edt_clear_img);
        mNewPwdClearImg.setOnClickListener(this);
        mOldPwdClearImg = (ImageView) this.findViewById(R.id.fh_pwd_edt_clear_img);
        mOldPwdClearImg.setOnClickListener(this);

        mPwdVisibleCb = (CheckBox) this.findViewById(R.id.fh_pwd_visible_cd);
        mPwdVisibleCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked applies one input type and unchecked applies the other, so toggling the
                // box switches the field between two modes.
                if (mPwdVisibleCb.isChecked()) {
                    mNewPwdEdt.setInputType(0x90);
                } else {
                    mNewPwdEdt.setInputType(0x81);
                }

            }

        });
        mOldPwdVisibleCb = (CheckBox) this.findViewById(R.id.fh_oldpwd_visible_cd);
        mOldPwdVisibleCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mOldPwdVisibleCb.isChecked()) {
                    mOldPwdEdt.setInputType(0x90);
                } else {
                    mOldPwdEdt.setInputType(0x81);
                }

            }

        });

        mChangeBtn = (Button) this.findViewById(R.id.fh_changepwd_btn);
        mChangeBtn.setOnClickListener(this);

    }

    @Override
    public void onRequest(String method, int code, String json) {
        LogManager.e("method:"+method+",code:"+code);
        try {
            // Results for any other method name are ignored, but the dialog below is still
            // dismissed.
            if (method.equals("User-changePwd")) {
                if (code == 0) {
                    // finish() is called before the token is read. If "data" is missing, getString
                    // throws, the failure toast is shown, and the screen still closes without
                    // saving a token.
                    finish();
                    String token = new JSONObject(json).getString("data");
                    mPreference.setPrefrence("user_auto_login",token);
                    Toast.makeText(this, R.string.fh_changepwd_success, Toast.LENGTH_SHORT).show();
                } else {
                    // optString does not throw on a missing key and returns an empty string, so
                    // the toast may be blank. Only unparsable JSON reaches the catch block.
                    String errorMsg = new JSONObject(json).optString("data");
                    Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.fh_changepwd_failed, Toast.LENGTH_SHORT).show();
        }
        // This runs after success, server error and parse failure alike, so the spinner always
        // closes once a result arrives.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        int viewId = v.getId();
        if (viewId == R.id.fh_changepsw_oldpsw_edittext) {
            if (hasFocus) {
                if (mOldPwdEdt.getText().length() > 0) {
                    mNewPwdClearImg.setVisibility(View.VISIBLE);
                }
            } else {
                mNewPwdClearImg.setVisibility(View.GONE);
            }
            // When the old-password field gains or loses focus, the new-password field's icon is
            // hidden, so at most one clear icon is visible at a time.
            mOldPwdClearImg.setVisibility(View.GONE);

        } else if (viewId == R.id.fh_changepsw_newpsw_edittext) {
            if (hasFocus) {
                if (mNewPwdEdt.getText().length() > 0) {
                    mOldPwdClearImg.setVisibility(View.VISIBLE);
                }
            } else {
                mOldPwdClearImg.setVisibility(View.GONE);
            }
            mNewPwdClearImg.setVisibility(View.GONE);

        } else {
            mNewPwdClearImg.setVisibility(View.GONE);
            mOldPwdClearImg.setVisibility(View.GONE);
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The same watcher serves both fields, and Editable does not say which field changed, so
        // the focused view decides which icon to update. If nothing has focus, the icons are left
        // unchanged.
        if (this.getCurrentFocus() != null) {
            int viewId = this.getCurrentFocus().getId();
            if (viewId == R.id.fh_changepsw_oldpsw_edittext) {
                if (mOldPwdEdt.getText().length() == 0) {
                    mNewPwdClearImg.setVisibility(View.GONE);
                } else {
                    mNewPwdClearImg.setVisibility(View.VISIBLE);
                }
            } else if (viewId == R.id.fh_changepsw_newpsw_edittext) {
                if (mNewPwdEdt.getText().length() == 0) {
                    mOldPwdClearImg.setVisibility(View.GONE);
                } else {
                    mOldPwdClearImg.setVisibility(View.VISIBLE);
                }

            }
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // mProgressDialog is created in initData during onCreate, so it is non-null here.
        // Dismissing it stops the dialog from outliving the activity's window.
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

}
