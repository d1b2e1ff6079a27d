/*
 * Lets the user edit their nickname and save it with the "User-editInfo" request. When the screen
 * resumes, freshUserInfo pre-fills the field from the player loaded by the base class. The save
 * button in the top bar runs doChanegNickname, which validates the trimmed text, sends it as
 * {"nickname": ...} and shows a progress dialog. onRequest closes the dialog. On code 0 it stores
 * the returned "data" string under the "user" preference and closes the screen; on any other code
 * it shows "data" as the error message.
 */
package com.renvanex.firemarket.acitvity.userinfo;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.StringUtils;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FhChangeNickNameActivity extends FhBaseActivity {
	private EditText mNickNameEditText;
	private NetWorkAsyn mNetAsyn;
	private ProgressDialog mProgressDialog;
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.fh_top_back){
			finish();
		}
	}
	@SuppressLint("NewApi") 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fh_userinfo_nickname_layout);
		// initTopView must come before initView, because setTopTitle and showMoreLayout do nothing
		// while the top-bar views are still null.
		initTopView();
		initView();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	private void initView() {
		mNickNameEditText = (EditText) findViewById(R.id.fh_useringo_nickname_textview);
		setTopTitle(getString(R.string.fh_change_nickname_title));
		showMoreLayout(getString(R.string.fh_save_str), new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				doChanegNickname();
			}
		});
		
	}
	
	private void doChanegNickname(){
		// Because of the trim, input made only of spaces counts as blank and fails the first
		// check.
		String nickname = mNickNameEditText.getText().toString().trim();
		if(checkInputRight(nickname)){
			JSONObject dataObj = new JSONObject();
			try {
                dataObj.put("nickname", nickname);
            } catch (JSONException e) {
               e.printStackTrace();
            }
			if(Utils.isNetWorkAvaiable(getApplicationContext())){
				// One dialog is created and reused, so repeated save taps do not stack dialogs.
				if(mProgressDialog == null){
					mProgressDialog = new ProgressDialog(this);
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				}
				mProgressDialog.setMessage("正在修改...");
				mProgressDialog.show();
				mNetAsyn = new NetWorkAsyn(this);
				mNetAsyn.setMethod("User-editInfo");
				mNetAsyn.setmResult(this);
				if(Utils.isChangeMethod()) {
					mNetAsyn.execute(dataObj.toString());
				}else {
					mNetAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(),
							dataObj.toString());
				}
			}else{
				Toast.makeText(this, R.string.fh_net_work_connect_fail_text, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private boolean checkInputRight(String nickname){
		// Checks run in order and stop at the first failure, so the user sees one toast: either
		// the empty message or the format message.
		boolean state = true;
		if(StringUtils.isBlank(nickname)){
			Toast.makeText(this, R.string.fh_change_nickname_null, Toast.LENGTH_SHORT).show();
			state = false;
		}else if(!StringUtils.isNicknameRight(nickname)){
			Toast.makeText(this, R.string.fh_change_nickname_limt, Toast.LENGTH_SHORT).show();
			state = false;
		}
		return state;
	}
	
	@Override
	public void freshUserInfo() {
		super.freshUserInfo();
		// Without a loaded player, or with an empty nickname, the field keeps what it already
		// holds; otherwise the cursor is moved to the end of the text.
		if(mFeiHuoPlayer != null){
			String nickanem = mFeiHuoPlayer.getNickname();
			if(nickanem != null && nickanem.length() > 0){
				mNickNameEditText.setText(nickanem);
				mNickNameEditText.setSelection(nickanem.length());
			}
			 
		}
		
	}
	@Override
	public void onRequest(String method, int code, String json) {
		LogManager.e("method:" + method + ",code:" + code + ",json:" + json);
		// The dialog is dismissed before parsing, so it closes on every response, even one that
		// fails to parse.
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
		}
		try {
			if(method.equals("User-editInfo")){
				if(code == 0){
					Toast.makeText(this, R.string.fh_change_nickname_success, Toast.LENGTH_SHORT).show();
					String dataStr = new JSONObject(json).optString("data");
					// The raw "data" string is saved as is, replacing the stored user record.
					PreferenceUtil.getInstance(this).setPrefrence("user",dataStr);
					finish();
				}else{
					String errorMsg = new JSONObject(json).optString("data");
					Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A response body that is not valid JSON ends here, with a generic failure message and
			// the screen left open.
			Toast.makeText(this, R.string.fh_change_nickname_failed, Toast.LENGTH_SHORT).show();
		}
	}
	
	
	
}
