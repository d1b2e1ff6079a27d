/*
 * Registers an account from a username and password. doRegister checks the fields in a fixed order
 * and then sends "User-addCommonUser". onRequest receives the reply, and on success the
 * credentials are broadcast within the app's own package to trigger a login before the screen
 * closes. Clear icons for each field follow focus and text length through beforeTextChanged and
 * onFocusChange. The agreement checkbox gates the register button. The agreement dialog is sized
 * to 80% of the screen measured in onCreate, and a link switches to phone-number registration.
 */
package com.renvanex.firemarket.acitvity.userinfo;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.comm.StringUtils;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.view.FhAgreementDialog;
import com.renvanex.market.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FhUserRegisterActivity extends FhBaseActivity implements
		View.OnClickListener, TextWatcher, View.OnFocusChangeListener,
		OnRequestResult {

	private TextView mXieyiTxt;

	private EditText mUserEdt;
	private EditText mPwdEdt;

	private CheckBox mAgreeCb;
	private CheckBox mPwdVisibleCb;

	private Button mRegisterBtn;

	private ImageView mUserClearImg;
	private ImageView mPwdClearImg;

	private ProgressDialog mProgressDialog;

	private NetWorkAsyn mNetAsyn;

	private LinearLayout mRegisterPhoneLayout;

	/**
	 * Created on first display and reused; width and height are set by initDisplay during
	 * onCreate, before any tap can show it.
	 */
	FhAgreementDialog dialog;
	int width, height;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fh_register_btn:
			doRegister();
			break;
		case R.id.fh_other_register_layout:
			// The phone registration screen replaces this one, because doRegisterPhone finishes
			// after starting it.
			doRegisterPhone();
			break;
		case R.id.fh_phone_edt_clear_img:
			mUserEdt.setText("");
			mUserClearImg.setVisibility(View.GONE);
			break;
		case R.id.fh_pwd_edt_clear_img:
			mPwdEdt.setText("");
			mPwdClearImg.setVisibility(View.GONE);
			break;
		case R.id.fh_xieyi_hint:
			showAgreementDialog();
			break;
		}
	}

	/**
	 * 手机号注册界面
	 */
	private void doRegisterPhone() {
		Intent intent = new Intent();
		intent.setClass(FhUserRegisterActivity.this, FhRegisterActivity.class);
		startActivity(intent);
		finish();
	}

	private void initDisplay() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		DisplayUtil.setDensity(dm.density);
		DisplayUtil.setScaledDensity(dm.scaledDensity);
		DisplayUtil.setWinSize(dm.widthPixels, dm.heightPixels);
		// Each dimension is 80% of the window, e.g. 1080x1920 pixels gives 864x1536.
		width = (int) (DisplayUtil.Winwidth * 0.8f);
		height = (int) (DisplayUtil.Winheight * 0.8f);
	}

	private void showAgreementDialog() {
		if (dialog == null)
			dialog = new FhAgreementDialog(this, width, height,
					R.style.fh_agreement_dialog);

		dialog.show();
	}

	private void doRegister() {
		String username = mUserEdt.getText().toString();
		String newPwd = mPwdEdt.getText().toString();
		// Checks run in order, and the first failure shows its toast and stops: blank username,
		// blank password, password format, username format, then network.
		if (StringUtils.isBlank(username)) {
			Toast.makeText(this, R.string.fh_register_username_is_null,
					Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isBlank(newPwd)) {
			Toast.makeText(this, R.string.fh_new_pwd_is_null,
					Toast.LENGTH_SHORT).show();
		} else if (!StringUtils.isPwdRight(newPwd)) {
			Toast.makeText(this, R.string.fh_pwd_is_wrong, Toast.LENGTH_SHORT)
					.show();
		} else if (!StringUtils.isUserRight(username)) {
			Toast.makeText(this, R.string.fh_username_error_hint,
					Toast.LENGTH_SHORT).show();
		} else if (Utils.isNetWorkAvaiable(this.getApplicationContext())) {
			// The spinner is created once and reused; onRequest dismisses it when any reply
			// arrives.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
			mProgressDialog.setMessage("注册中...");
			mProgressDialog.show();
			mNetAsyn = new NetWorkAsyn(this);
			mNetAsyn.setMethod("User-addCommonUser");
			mNetAsyn.setmResult(this);
			if (Utils.isChangeMethod()) {
				// Username and password are passed as the two request arguments, in that order.
				mNetAsyn.execute(username, newPwd);
			} else {
				mNetAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(),
						username, newPwd);
			}

		} else {
			Toast.makeText(this, R.string.fh_net_work_connect_fail_text,
					Toast.LENGTH_SHORT).show();
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fh_userinfo_register_username_layout);
		initDisplay();
		initTopView();
		initView();
	}

	private void initView() {
		setTopTitle(getString(R.string.fh_user_top_usernameregister_str));
		// The login link in the top bar simply finishes, returning to the previous screen.
		showMoreLayout(getString(R.string.fh_user_login_str),
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		mUserEdt = (EditText) findViewById(R.id.fh_regiter_phone_edt);
		mUserEdt.addTextChangedListener(this);
		mUserEdt.setOnFocusChangeListener(this);
		mPwdEdt = (EditText) findViewById(R.id.fh_register_pwd_edt);
		mPwdEdt.addTextChangedListener(this);
		mPwdEdt.setOnFocusChangeListener(this);
		mUserClearImg = (ImageView) findViewById(R.id.fh_phone_edt_clear_img);
		mUserClearImg.setOnClickListener(this);
		mPwdClearImg = (ImageView) findViewById(R.id.fh_pwd_edt_clear_img);
		mPwdClearImg.setOnClickListener(this);

		mPwdVisibleCb = (CheckBox) findViewById(R.id.fh_pwd_visible_cd);
		mAgreeCb = (CheckBox) findViewById(R.id.fh_agree_checkbox);
		// The box starts checked, so the button starts enabled. The listener is attached after
		// this call, so it does not fire before mRegisterBtn is assigned.
		mAgreeCb.setChecked(true);
		mAgreeCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Unchecking the agreement disables registration; checking it again re-enables it.
				mRegisterBtn.setEnabled(isChecked);

			}
		});

		mPwdVisibleCb
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Checked shows the password as plain text; unchecked masks it.
						if (mPwdVisibleCb.isChecked()) {
							mPwdEdt.setTransformationMethod(HideReturnsTransformationMethod
									.getInstance());
						} else {
							mPwdEdt.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
						}

					}

				});
		mRegisterBtn = (Button) findViewById(R.id.fh_register_btn);
		mRegisterBtn.setOnClickListener(this);

		mRegisterPhoneLayout = (LinearLayout) findViewById(R.id.fh_other_register_layout);
		mRegisterPhoneLayout.setOnClickListener(this);

		mXieyiTxt = (TextView) findViewById(R.id.fh_xieyi_hint);
		mXieyiTxt
				.setText(Html
						.fromHtml("我已阅读并同意<font  color='#ff8e46'>飞火用户协议</font>"));
		mXieyiTxt.setOnClickListener(this);
	}

	/**
	 * This runs before the edit is applied, so the icon is set from the length the field will have
	 * once the edit is applied.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		if (getCurrentFocus() != null) {
			switch (getCurrentFocus().getId()) {
			case R.id.fh_regiter_phone_edt:
				// For example, deleting the last character gives length 1, count 1 and after 0, so
				// 1 - 1 + 0 = 0 and the icon hides.
				if (s.length() - count + after == 0) {
					mUserClearImg.setVisibility(View.GONE);
				} else {
					mUserClearImg.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.fh_register_pwd_edt:
				if (s.length() - count + after == 0) {
					mPwdClearImg.setVisibility(View.GONE);
				} else {
					mPwdClearImg.setVisibility(View.VISIBLE);
				}
				break;
			}
		}

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Gaining focus shows the clear icon only if the field already has text; losing focus
		// always hides it.
		switch (v.getId()) {
		case R.id.fh_regiter_phone_edt:
			if (hasFocus) {
				if (mUserEdt.getText().length() > 0) {
					mUserClearImg.setVisibility(View.VISIBLE);
				}
			} else {
				mUserClearImg.setVisibility(View.GONE);
			}
			break;
		case R.id.fh_register_pwd_edt:
			if (hasFocus) {
				if (mPwdEdt.getText().length() > 0) {
					mPwdClearImg.setVisibility(View.VISIBLE);
				}
			} else {
				mPwdClearImg.setVisibility(View.GONE);
			}
			break;

		}
	}

	@Override
	public void onRequest(String method, int code, String json) {
		// The spinner is dismissed before the method is checked, so it closes on every reply.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		if (method.equals("User-addCommonUser")) {
			dealRegister(code, json);
		}
	}

	private void dealRegister(int code, String json) {
		try {
			// Code 0 means success and leads to login, -1 means a connection failure, and any
			// other code shows the server's message from "data". A JSON parse error is only
			// logged.
			if (code == 0) {
				Toast.makeText(this, R.string.fh_register_success,
						Toast.LENGTH_SHORT).show();
				doLogin();
			} else if (code == -1) {
				Toast.makeText(this, R.string.fh_net_work_connect_fail_text,
						Toast.LENGTH_SHORT).show();
			} else {
				JSONObject jsonObject = new JSONObject(json);
				String errorMsg = jsonObject.optString("data");
				Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * 注册成功后登录操作
	 */
	private void doLogin(){
		String pwdStr = mPwdEdt.getText().toString();
		String userName = mUserEdt.getText().toString();
		// The broadcast is limited to this app's package by setPackage and carries the typed
		// username and password. The screen then finishes.
		Intent intent = new Intent("com.renvanex.feihuosdk.login");
		intent.setPackage(getPackageName());
		intent.putExtra("username", userName);
		intent.putExtra("pwd", pwdStr);
		sendBroadcast(intent);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A dialog still showing when the activity is destroyed is dismissed, so it does not
		// outlive its window.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

}
