/*
 * Phone-number registration screen: it collects a phone number, an SMS code and a password, checks
 * them locally, then sends "User-sendSms" or "User-register" through NetWorkAsyn. Results come
 * back to onRequest, which picks a handler by method name. Each of the three fields shows its
 * clear icon only while it has focus and holds text; the TextWatcher and focus callbacks drive
 * this. Asking for a code starts a 60-second TimeCount that locks the get-code text. A successful
 * registration broadcasts a login request and closes the screen.
 */
package com.renvanex.firemarket.acitvity.userinfo;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.comm.StringUtils;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.view.FhAgreementDialog;
import com.renvanex.market.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the click, text, focus and network-result listener for every widget, so
 * each callback tells its sources apart by view id or method name.
 */
public class FhRegisterActivity extends FhBaseActivity implements
		OnClickListener, TextWatcher, OnFocusChangeListener, OnRequestResult {
	private EditText mPhoneEdt;
	private EditText mPwdEdt;
	private EditText mVerifyEdt;
	private ImageView mPhoneClearImg;
	private ImageView mVerifyClearImg;
	private ImageView mPwdClearImg;
	private CheckBox mAgreeCb;
	private CheckBox mPwdVisibleCb;
	private Button mRegisterBtn;
	private LinearLayout mRegisterUserLayout;
	private TextView mGetVerifyTxt;
	private NetWorkAsyn mNetAsyn;
	/**
	 * Created on the first code request and reused after that; each later request calls start()
	 * again on the same timer, which restarts the 60-second countdown.
	 */
	private TimeCount time;
	private TextView mXieyiTxt;
	private ProgressDialog mProgressDialog;
	/**
	 * width and height are 80% of the window size, set in initDisplay and passed to the agreement
	 * dialog.
	 */
	int width;
	int height;
	FhAgreementDialog dialog;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fh_register_btn:
			doRegister();
			break;
		case R.id.fh_other_register_layout:
			doRegisterUser();
			break;
		// The icon is hidden here directly because the text watcher only updates the icon of the
		// field that has focus, and tapping the icon may not move focus.
		case R.id.fh_phone_edt_clear_img:
			mPhoneEdt.setText("");
			mPhoneClearImg.setVisibility(View.GONE);
			break;
		case R.id.fh_verify_edt_clear_img:
			mVerifyEdt.setText("");
			mVerifyClearImg.setVisibility(View.GONE);
			break;
		case R.id.fh_pwd_edt_clear_img:
			mPwdEdt.setText("");
			mPwdClearImg.setVisibility(View.GONE);
			break;
		case R.id.fh_get_verify_txt:
			getVerify();
			break;
		case R.id.fh_xieyi_hint:
			showAgreementDialog();// 显示用户协议
			break;
		default:
			break;
		}
	}

	private void doRegisterUser() {
		Intent intent = new Intent();
		intent.setClass(this, FhUserRegisterActivity.class);
		startActivity(intent);
		// Finishing means Back from the user-name registration screen does not return to this one.
		finish();
	}

	private void initDisplay() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		DisplayUtil.setDensity(dm.density);
		DisplayUtil.setScaledDensity(dm.scaledDensity);
		DisplayUtil.setWinSize(dm.widthPixels, dm.heightPixels);
		// This reads DisplayUtil's window fields, so it must follow the setWinSize call; for
		// example, a Winwidth of 1080 gives (int)(864.0f) = 864.
		width = (int) (DisplayUtil.Winwidth * 0.8f);
		height = (int) (DisplayUtil.Winheight * 0.8f);
	}

	/**
	 * 显示用户协议
	 */
	private void showAgreementDialog() {
		// The dialog is built once with the size from initDisplay, so onCreate must run
		// initDisplay first; later calls reopen the same instance.
		if (dialog == null) {
			dialog = new FhAgreementDialog(FhRegisterActivity.this, width,
					height, R.style.fh_agreement_dialog);
		}
		dialog.show();
	}

	/**
	 * 获取验证码
	 */
	private void getVerify() {
		String phone = mPhoneEdt.getText().toString();
		// The blank check comes before the format check so an empty field gets its own message.
		if (StringUtils.isBlank(phone)) {
			Toast.makeText(this, R.string.fh_phone_is_null, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (!StringUtils.isPhonelRight(phone)) {
			Toast.makeText(this, R.string.fh_phone_error_hint,
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (Utils.isNetWorkAvaiable(getApplicationContext())) {
			// One spinner is shared by both requests; only its message changes per request.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
			mProgressDialog.setMessage("获取验证码中...");
			mProgressDialog.show();
			// The countdown starts when the request is sent, not when it succeeds, so the get-code
			// text stays locked for 60 s even if sending fails.
			if (time == null) {
				time = new TimeCount(60000, 1000);// 构造CountDownTimer对象
			}
			time.start();
			mNetAsyn = new NetWorkAsyn(this);
			mNetAsyn.setMethod("User-sendSms");
			mNetAsyn.setmResult(this);
			// Utils.isChangeMethod chooses between plain execute and executeOnExecutor with the
			// executor from ExecutorServiceUtil; the arguments are the phone number followed by
			// the tag "register".
			if (Utils.isChangeMethod()) {
				mNetAsyn.execute(phone, "register");
			} else {
				mNetAsyn.executeOnExecutor(
						ExecutorServiceUtil.getInstance(), phone, "register");
			}
		} else {
			Toast.makeText(this, R.string.fh_net_work_connect_fail_text,
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 手机号注册
	 */
	private void doRegister() {
		String phone = mPhoneEdt.getText().toString();
		String verify = mVerifyEdt.getText().toString();
		String newPwd = mPwdEdt.getText().toString();
		// The checks run in a fixed order: phone blank, code blank, password blank, password
		// format, phone format. The first one that fails shows a toast and returns. The agreement
		// box is not checked here, because unchecking it disables the register button.
		if (StringUtils.isBlank(phone)) {
			Toast.makeText(this, R.string.fh_phone_is_null, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (StringUtils.isBlank(verify)) {
			Toast.makeText(this, R.string.fh_verify_is_null, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (StringUtils.isBlank(newPwd)) {
			Toast.makeText(this, R.string.fh_new_pwd_is_null,
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (!StringUtils.isPwdRight(newPwd)) {
			Toast.makeText(this, R.string.fh_pwd_is_wrong, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		if (!StringUtils.isPhonelRight(phone)) {
			Toast.makeText(this, R.string.fh_phone_error_hint,
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (Utils.isNetWorkAvaiable(getApplicationContext())) {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
			mProgressDialog.setMessage("注册中...");
			mProgressDialog.show();
			mNetAsyn = new NetWorkAsyn(this);
			mNetAsyn.setMethod("User-register");
			mNetAsyn.setmResult(this);
			if (Utils.isChangeMethod()) {
				// The arguments go phone, password, code, which is not the order the fields were
				// read in.
				mNetAsyn.execute(phone, newPwd, verify);
			} else {
				mNetAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(),
						phone, newPwd, verify);
			}
		} else {
			Toast.makeText(this, R.string.fh_net_work_connect_fail_text,
					Toast.LENGTH_SHORT).show();
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before initTopView and initView look up views, and initDisplay
		// must run before the agreement dialog can be sized.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fh_userinfo_register_phone_layout);
		initDisplay();
		initTopView();
		initView();
	}

	private void initView() {
		setTopTitle(getString(R.string.fh_user_top_register_str));
		// The top-bar action closes this screen and returns to whatever started it.
		showMoreLayout(getString(R.string.fh_user_login_str),
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						FhRegisterActivity.this.finish();
					}
				});
		mPhoneEdt = (EditText) findViewById(R.id.fh_regiter_phone_edt);
		mPhoneEdt.addTextChangedListener(this);
		mPhoneEdt.setOnFocusChangeListener(this);
		mPhoneEdt
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView arg0, int actionId,
							KeyEvent arg2) {
						// Pressing Next on the phone keyboard requests a code only while the
						// get-code text is enabled, meaning no countdown is running. Returning
						// false lets the normal focus move still happen.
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
		mAgreeCb = (CheckBox) findViewById(R.id.fh_agree_checkbox);
		// The box starts checked, so the register button starts enabled; this listener is the only
		// place that ties the agreement to the button.
		mAgreeCb.setChecked(true);
		mAgreeCb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mRegisterBtn.setEnabled(isChecked);
			}
		});
		mPwdVisibleCb = (CheckBox) findViewById(R.id.fh_pwd_visible_cd);
		mPwdVisibleCb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// HideReturnsTransformationMethod shows the password as plain text, and
				// PasswordTransformationMethod masks it again.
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
		mRegisterUserLayout = (LinearLayout) findViewById(R.id.fh_other_register_layout);
		mRegisterUserLayout.setOnClickListener(this);
		mXieyiTxt = (TextView) findViewById(R.id.fh_xieyi_hint);
		// fromHtml colours the agreement title inside the hint sentence.
		mXieyiTxt
				.setText(Html
						.fromHtml("我已阅读并同意<font  color='#ff8e46'>飞火用户协议</font>"));
		mXieyiTxt.setOnClickListener(this);
		mGetVerifyTxt = (TextView) findViewById(R.id.fh_get_verify_txt);
		mGetVerifyTxt.setOnClickListener(this);
	}


	@Override
	public void afterTextChanged(Editable arg0) {
		// This reuses the icon logic with the text after the change. Called on its own,
		// beforeTextChanged would see the old text, so an icon could lag one edit behind.
		beforeTextChanged(arg0, 0, 0, 0);
	}


	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
			int arg3) {
		// Only the focused field's icon is updated; text changes on fields without focus leave
		// their icons alone.
		if (getCurrentFocus() != null) {
			int id = getCurrentFocus().getId();
			switch (id) {
			case R.id.fh_regiter_phone_edt:
				if (mPhoneEdt.getText().length() == 0) {
					mPhoneClearImg.setVisibility(View.GONE);
				} else {
					mPhoneClearImg.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.fh_register_verify_edt:
				if (mVerifyEdt.getText().length() == 0) {
					mVerifyClearImg.setVisibility(View.GONE);
				} else {
					mVerifyClearImg.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.fh_register_pwd_edt:
				if (mPwdEdt.getText().length() == 0) {
					mPwdClearImg.setVisibility(View.GONE);
				} else {
					mPwdClearImg.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		int id = v.getId();
		// Gaining focus shows the icon only if the field has text, while losing focus always hides
		// it.
		switch (id) {
		case R.id.fh_regiter_phone_edt:
			if (hasFocus) {
				if (mPhoneEdt.getText().length() > 0) {
					mPhoneClearImg.setVisibility(View.VISIBLE);
				}
			} else {
				mPhoneClearImg.setVisibility(View.GONE);
			}
			break;
		case R.id.fh_register_verify_edt:
			if (hasFocus) {
				if (mVerifyEdt.getText().length() > 0) {
					mVerifyClearImg.setVisibility(View.VISIBLE);
				}
			} else {
				mVerifyClearImg.setVisibility(View.GONE);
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

		default:
			break;
		}
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void onRequest(String method, int code, String json) {
		// The spinner is dismissed first, whatever the outcome.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		LogManager.e("method:" + method + "\t json:" + json);
		// The names match the ones passed to setMethod; any other name is ignored.
		if (method.equals("User-sendSms")) {
			dealSendSms(code, json);
		} else if (method.equals("User-register")) {
			dealRegister(code, json);
		}
	}

	private void dealRegister(int code, String json) {
		try {
			// Code 0 counts as success and -1 as a connection failure. Any other code shows the
			// "data" field of the JSON reply, which is an empty toast if that field is absent. If
			// the reply is not valid JSON, the exception is only printed and no toast appears.
			if (code == 0) {
				Toast.makeText(FhRegisterActivity.this,
						R.string.fh_register_success, Toast.LENGTH_SHORT)
						.show();
				doLogin();
			} else if (code == -1) {
				Toast.makeText(this, R.string.fh_net_work_connect_fail_text,
						Toast.LENGTH_SHORT).show();
			} else {
				JSONObject jb = new JSONObject(json);
				String errorMsg = jb.optString("data");
				Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 登录
	 */
	private void doLogin() {
		String pwdStr = mPwdEdt.getText().toString();
		String userName = mPhoneEdt.getText().toString();
		// setPackage keeps the broadcast inside this app. It carries the phone number as the user
		// name and the password as typed, both read again from the fields.
		Intent intent = new Intent("com.renvanex.feihuosdk.login");
		intent.setPackage(getPackageName());
		intent.putExtra("username", userName);
		intent.putExtra("pwd", pwdStr);
		sendBroadcast(intent);// 发广播通知登录
		// The screen closes right after the broadcast is sent, without waiting for the login
		// result.
		finish();
	}

	private void dealSendSms(int code, String json) {
		try {
			if (code == 0) {
				Toast.makeText(FhRegisterActivity.this,
						R.string.fh_send_verify_success, Toast.LENGTH_SHORT)
						.show();
			} else if (code == -1) {
				Toast.makeText(this, R.string.fh_net_work_connect_fail_text,
						Toast.LENGTH_SHORT).show();
			} else {
				JSONObject jb = new JSONObject(json);
				String errorMsg = jb.optString("data");
				Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Built with 60000 ms in total and a 1000 ms tick, and it only touches mGetVerifyTxt, so it
	 * shares that view's enabled state with the Next-key check in initView.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			mGetVerifyTxt.setText(R.string.fh_register_get_verify);
			// The colour is written as ARGB and restores the enabled accent colour, which the grey
			// from onTick had replaced.
			mGetVerifyTxt.setTextColor(0xffff8f48);
			mGetVerifyTxt.setEnabled(true);// 重新获得点击
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// The text is disabled again on every tick, so it stays locked for the whole
			// countdown.
			mGetVerifyTxt.setTextColor(0xff999999);
			mGetVerifyTxt.setEnabled(false);// 禁用点击
			// Integer division gives whole seconds; for example, 59400 ms shows as 59.
			String txt = String.format(getString(R.string.fh_reget_verify),
					millisUntilFinished / 1000);
			mGetVerifyTxt.setText(txt);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing the spinner stops a dialog from outliving its window, and cancelling the
		// timer stops onFinish from updating views after the screen is gone.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		if (time != null) {
			time.cancel();
		}
	}
}
