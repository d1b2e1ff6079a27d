/*
 * Login screen: the user types a name and password, which are checked locally and sent as a
 * "User-login" request through NetWorkAsyn, and this activity receives the reply in onRequest. On
 * success, the returned user data and its auto-login token are stored in preferences and a welcome
 * toast names the player. The screen then finishes, first opening the user info screen unless the
 * "flag" extra was GIFT_FLAG or USERINFO_FLAG. A broadcast receiver, registered in onCreate and
 * removed in onDestroy, can fill both fields and start a login from outside. The clear icons of
 * both fields follow focus and text through one shared focus listener and text watcher.
 */
package com.renvanex.firemarket.acitvity.userinfo;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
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
import com.renvanex.firemarket.model.FeiHuoPlayer;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity implements the click, text, focus and request-result callbacks itself, so the views
 * and the network task all report back to the methods below.
 */
public class FhLoginActivity extends FhBaseActivity implements
		View.OnClickListener, TextWatcher, View.OnFocusChangeListener, OnRequestResult {

	private Button mLoginBtn;

	private TextView mForgetPwdTv;

	private EditText mUserNameEdt;

	private EditText mPwdEdt;

	private ImageView mUserClearImg;

	private ImageView mPwdClearImg;

	private CheckBox mPwdVisibleCb;

	private NetWorkAsyn mNetAsyn;

	private ProgressDialog mProgressDialog;
	
	protected boolean mLandSpace;

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Dispatches by view id; each clear icon empties its own field and then hides itself.
		if (id == R.id.fh_login_btn) {
			doLogin();
		} else if (id == R.id.fh_forget_pwd_txt) {
			doForgetPwd();
		} else if (id == R.id.fh_edt_clear_img) {
			mUserNameEdt.setText("");
			mUserClearImg.setVisibility(View.GONE);
		} else if (id == R.id.fh_pwd_edt_clear_img) {
			mPwdEdt.setText("");
			mPwdClearImg.setVisibility(View.GONE);
		}

	}

	/**
	 * Reached only through the register entry that initView adds to the top bar.
	 */
	private void doRegister() {
		Intent intent = new Intent();
		intent.setClass(this, FhUserRegisterActivity.class);
		startActivity(intent);
	}

	private void doForgetPwd() {
		Intent intent = new Intent();
		intent.setClass(this, FhForgetPwdActivity.class);
		startActivity(intent);
	}

	/**
	 * Checks run in order: blank user name, blank password, then StringUtils.isPwdRight. The first
	 * failure shows its toast and returns false, so each attempt shows at most one message.
	 */
	private boolean checkInputRight(String userName, String pwd) {
		if (StringUtils.isBlank(userName)) {
			Toast.makeText(this, R.string.fh_username_is_null, Toast.LENGTH_SHORT)
					.show();
			return false;
		} else if (StringUtils.isBlank(pwd)) {
			Toast.makeText(this, R.string.fh_pwd_is_null, Toast.LENGTH_SHORT).show();
			return false;
		} else if (!StringUtils.isPwdRight(pwd)) {
			Toast.makeText(this, R.string.fh_pwd_is_wrong, Toast.LENGTH_SHORT)
					.show();
			return false;
		}
		return true;
	}
	
	/**
	 * Values of the "flag" extra read in onCreate; they decide where dealLogin goes after a
	 * successful login.
	 */
	public static final int TOP_HEADER_FLAG=0;
	
	public static final int GIFT_FLAG=1;
	
	public static final int USERINFO_FLAG=2;

	private int mFlag;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fh_userinfo_login_layout);
		
		// A missing "flag" extra yields 0, which is TOP_HEADER_FLAG, so a successful login will
		// open FhUserInfoActivity.
		mFlag = getIntent().getIntExtra("flag", 0);
		// Registered here and unregistered in onDestroy; the two calls must stay paired, because
		// unregisterReceiver throws for a receiver that was never registered.
		RegisterBroadCast();
		initTopView();
		initView();
	}

	private void initView() {
		mUserNameEdt = (EditText) findViewById(R.id.fh_login_user_edt);
		mUserNameEdt.setOnFocusChangeListener(this);
		mUserNameEdt.addTextChangedListener(this);

		mPwdEdt = (EditText) findViewById(R.id.fh_login_pwd_edt);
		mPwdEdt.setOnFocusChangeListener(this);
		mPwdEdt.addTextChangedListener(this);

		mUserClearImg = (ImageView) findViewById(R.id.fh_edt_clear_img);
		mUserClearImg.setOnClickListener(this);

		mPwdClearImg = (ImageView) findViewById(R.id.fh_pwd_edt_clear_img);
		mPwdClearImg.setOnClickListener(this);

		mPwdVisibleCb = (CheckBox) findViewById(R.id.fh_pwd_visible_cd);
		mPwdVisibleCb
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Switching the input type toggles the password field between readable
						// text and masked characters.
						if (mPwdVisibleCb.isChecked()) {
							mPwdEdt.setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
						} else {
							mPwdEdt.setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_VARIATION_PASSWORD);
						}
					}
				});

		mLoginBtn = (Button) findViewById(R.id.fh_login_btn);
		mLoginBtn.setOnClickListener(this);

		mForgetPwdTv = (TextView) findViewById(R.id.fh_forget_pwd_txt);
		mForgetPwdTv.setOnClickListener(this);

		setTopTitle(getString(R.string.fh_user_top_login_str));
		showMoreLayout(getString(R.string.fh_user_register_str), new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        doRegister();
			}
		});
	}

	/**
	 * Sends a request only after checkInputRight passes; without a network connection it shows a
	 * toast and records listenCode -1 instead.
	 */
	private void doLogin() {
		String pwd = mPwdEdt.getText().toString();
		String userName = mUserNameEdt.getText().toString();
		if (checkInputRight(userName, pwd)) {
			if (Utils.isNetWorkAvaiable(getApplicationContext())) {
				// The dialog is created once and reused; onRequest dismisses it, and onDestroy
				// dismisses it if it is still showing.
				if (mProgressDialog == null) {
					mProgressDialog = new ProgressDialog(this);
					mProgressDialog
							.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				}
				mProgressDialog.setMessage("正在登录...");
				mProgressDialog.show();
				// A new NetWorkAsyn is made for each attempt because an AsyncTask instance can run
				// only once; it calls back onRequest with method "User-login".
				mNetAsyn = new NetWorkAsyn(this);
				mNetAsyn.setMethod("User-login");
				mNetAsyn.setmResult(this);
				// Utils.isChangeMethod() chooses between the task's default execute and the shared
				// executor from ExecutorServiceUtil; both pass the user name first, then the
				// password.
				if (Utils.isChangeMethod()) {
					mNetAsyn.execute(userName, pwd);
				}else {
					mNetAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(), userName, pwd);
				}

			} else {
				Toast.makeText(this,
						R.string.fh_net_work_connect_fail_text,
						Toast.LENGTH_SHORT).show();
				listenCode = -1;
				errorMsg = "网络连接失败";
			}
		}

	}
	/**
	 * listenCode and errorMsg hold the outcome of the latest attempt. They start at -3 with a
	 * cancel message, become -1 for no network and -2 when the reply is not valid JSON, and
	 * otherwise take the server code.
	 */
	int listenCode=-3;
	String errorMsg = "取消登录";
	/**
	 * Player parsed from the data string of a successful login.
	 */
	FeiHuoPlayer mPlay;
	@Override
	public void onRequest(String method, int code, String json) {
		// the response carries the auto-login token, so it is not logged
		LogManager.e("method:"+method+",code:"+code);
		
		// Dismissed before any parsing, so the spinner goes away whatever the result, including a
		// JSON error.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		try {
			if (method.equals("User-login")) {
				dealLogin(code, json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			listenCode = -2;
			errorMsg = "异常错误";
		}
	}

	/**
	 * Code 0 is success and -1 shows a network-failure toast. Any other code reads the reply's
	 * data field: -2 shows the generic network hint, and any other value, for example 3, shows the
	 * data string itself as the error text.
	 */
	public void dealLogin(int code,String json) throws JSONException{
		listenCode= code;
		if (code==0) {
			JSONObject obj = new JSONObject(json);
			// The raw data string is saved under "user" before it is parsed, and the parsed
			// auto-login token is saved under "user_auto_login".
			String dataStr = obj.optString("data");
			PreferenceUtil.getInstance(getApplicationContext()).setPrefrence(
					"user", dataStr);
			errorMsg = "登录成功";
			mPlay = FeiHuoPlayer.parsePlayer(dataStr);
			PreferenceUtil.getInstance(getApplicationContext()).setPrefrence("user_auto_login", mPlay.getAuto_login_token());
			String name = "";
			// Greets the player by nickname, falling back to the user name when the nickname is
			// blank.
			if (!StringUtils.isBlank(mPlay.getNickname())) {
				name = mPlay.getNickname();
			} else {
				name = mPlay.getUser_name();
			}
			Toast.makeText(this, "欢迎你，"+name, Toast.LENGTH_SHORT)
					.show();
			// Callers using GIFT_FLAG or USERINFO_FLAG simply return to the screen that opened
			// login; TOP_HEADER_FLAG opens the user info screen first.
			if (mFlag==GIFT_FLAG||mFlag==USERINFO_FLAG) {
				finish();
			}else {
				startActivity(new Intent(this, FhUserInfoActivity.class));
			}
				finish();
		}else if (code == -1) {
			errorMsg = "网络连接失败";
			Toast.makeText(this, R.string.fh_net_work_connect_fail_text,
					Toast.LENGTH_SHORT).show();
		} else {
			JSONObject obj = new JSONObject(json);
			String data = obj.optString("data");
			if (code==-1||code==-2) {
				errorMsg = getString(R.string.fh_net_error_hint);
			}else {
				errorMsg = data;
			}
			Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A field's clear icon shows only while that field has focus and holds text, and the other
	 * field's icon is always hidden, so at most one icon is visible.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		int id = v.getId();
		if (id == R.id.fh_login_user_edt) {
			if (hasFocus) {
				if (mUserNameEdt.getText().length() > 0) {
					mUserClearImg.setVisibility(View.VISIBLE);
				}
			} else {
				mUserClearImg.setVisibility(View.GONE);
			}
			mPwdClearImg.setVisibility(View.GONE);
		} else if (id == R.id.fh_login_pwd_edt) {
			if (hasFocus) {
				if (mPwdEdt.getText().length() > 0) {
					mPwdClearImg.setVisibility(View.VISIBLE);
				}
			} else {
				mPwdClearImg.setVisibility(View.GONE);
			}
			mUserClearImg.setVisibility(View.GONE);
		} else {
			mUserClearImg.setVisibility(View.GONE);
			mPwdClearImg.setVisibility(View.GONE);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Both fields share this watcher, so the focused view decides which icon to update; when
		// no view has focus, nothing changes.
		if (getCurrentFocus() != null) {
			int id = getCurrentFocus().getId();
			if (id == R.id.fh_login_user_edt) {
				if (mUserNameEdt.getText().length() == 0) {
					mUserClearImg.setVisibility(View.GONE);
				} else {
					mUserClearImg.setVisibility(View.VISIBLE);
				}
			} else if (id == R.id.fh_login_pwd_edt) {
				if (mPwdEdt.getText().length() == 0) {
					mPwdClearImg.setVisibility(View.GONE);
				} else {
					mPwdClearImg.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private MyReceiver receiver;

	private void RegisterBroadCast() {
		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.renvanex.feihuosdk.login");
		registerReceiver(receiver, filter);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		unregisterReceiver(receiver);
	}

	class MyReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast's "username" and "pwd" extras overwrite both fields, and login runs
			// just as if the button were pressed, including validation.
			if (intent.getAction().equals("com.renvanex.feihuosdk.login")) {
				String name = intent.getStringExtra("username");
				String pwd = intent.getStringExtra("pwd");
				mUserNameEdt.setText(name);
				mPwdEdt.setText(pwd);
				LogManager.d("onreceive");
				doLogin();
			}else {
				listenCode= -3;
				errorMsg = "取消登录";
			}
			
		}
		
	}
}
