/*
 * Lets the user rate an app with stars, write a comment, post it to the server through NetWorkAsyn
 * and hand it back to the caller. Choosing a star count fills the text box with a preset phrase.
 * Once the user types text matching none of the presets, isChange stays true and ratings leave the
 * text alone. onClick checks the rating and length, disables submit and calls sendDiscuss;
 * onRequest re-enables the button and either finishes with the DiscussVO as result 1000 or shows
 * an error.
 */
package com.renvanex.firemarket.acitvity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.model.DiscussVO;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.market.R;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发表评论界面
 */
public class BFDiscussActivity extends BaseActivity implements View.OnClickListener, OnRequestResult{

	private LinearLayout mBackLayout;
	private Button mSubmitDiscussView;
	private EditText mContentEditText;
	private RatingBar mRatingBar;
	private NetWorkAsyn mNetWorkAsyn;
	private String mAppid;			//应用ID
	private String mMobile;		//手机型号
	private String mVersion;		//版本名
	private String mSource;
	/**
	 * Filled in initData from R.array.ratingbar_str. Ratings 1 to 5 read entries 0 to 4, so the
	 * array needs at least five entries.
	 */
	private String[] ratingStr = null;		//ratingbar 各分数对应的输入框内容
	/**
	 * Becomes true the first time the text differs from every preset and is never reset, so the
	 * rating listener stops overwriting the user's own text.
	 */
	private boolean isChange = false;
	private DiscussVO mDiscussVO;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTag = "发表评论";
		setContentView(R.layout.apk_send_discuss);
		
		// initView registers listeners that read ratingStr, which initData fills right after.
		initView();
		initData();
	}
	
	public void initView() {
		mBackLayout = (LinearLayout)findViewById(R.id.apk_icon_layout);
		mBackLayout.setOnClickListener(this);
		mSubmitDiscussView = (Button)findViewById(R.id.submit_discuss);
		mSubmitDiscussView.setOnClickListener(this);
		mContentEditText = (EditText)findViewById(R.id.discuss_edittext);
		TextView titleTextView = (TextView)findViewById(R.id.textView);
		titleTextView.setText(getResources().getString(R.string.discuss_title));
		
		mRatingBar = (RatingBar)findViewById(R.id.discuss_ratingbar);
		mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				if(!isChange) {
					// The rating is cut to an int, so 3.5 picks the preset for 3, while 0 matches
					// no case and leaves the text unchanged.
					switch ((int)rating) {
					case 1:
						mContentEditText.setText(ratingStr[0]);
						break;
					case 2:
						mContentEditText.setText(ratingStr[1]);
						break;
					case 3:
						mContentEditText.setText(ratingStr[2]);
						break;
					case 4:
						mContentEditText.setText(ratingStr[3]);
						break;
					case 5:
						mContentEditText.setText(ratingStr[4]);
						break;
					default:
						break;
					}
				}
			}
		});
		
		mContentEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Preset text set by the rating listener also reaches this callback, but because
				// it equals a preset, isChange stays false.
				if(!isChange) {
					String str = s.toString();
					boolean state = false;
					for(int i = 0; i < ratingStr.length; i++) {
						if(ratingStr[i].equals(str)) {
							state = true;
							break;
						}
					}
					if(!state) {
						isChange = true;
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	
	public void initData() {
		// The app id comes from the launching intent and is sent with the comment.
		mAppid = getIntent().getStringExtra("appid");
		mMobile = Utils.getMobileType();		//手机型号
		try {
			mVersion = Utils.getVersionName(getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The source value sent with every comment is fixed at 1.
		mSource = "1";
		ratingStr = getResources().getStringArray(R.array.ratingbar_str);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.apk_icon_layout:
			finish();
			break;
		case R.id.submit_discuss:
			// Submission needs a rating above zero and non-empty trimmed text whose
			// Utils.getTotalCount is at most 140. The toast speaks of 70, and how characters are
			// counted is left to that helper.
			if(mRatingBar.getRating() <= 0) {
				ToastUtil.show("请对应用打分后再提交");
			} else {
				String content = mContentEditText.getText().toString().trim();
				if(content == null || content.length() <= 0) {
					ToastUtil.show("亲，评论不可为空哦。");
				}else if(Utils.getTotalCount(content) > 140){
					ToastUtil.show("亲，评论字数不要超过70个字哦。");
				} else {
					// Disabled before the request so repeated taps send nothing more; onRequest or
					// the offline branch of sendDiscuss turns it back on.
					mSubmitDiscussView.setEnabled(false);
					mSubmitDiscussView.setTextColor(Color.GRAY);
					sendDiscuss(content);
				}
			}
			break;
		}
	}
	
	/**
	 * 提交评论
	 */
	public void sendDiscuss(String content) {
		if(NetUtils.isAvailable()) {
			mDiscussVO = new DiscussVO();
			mDiscussVO.setContent(content);
			// The DiscussVO is built before the request and kept in a field so onRequest can hand
			// it back as the result.
			mDiscussVO.setDate(Utils.dateConvertTime(new Date()));
			mDiscussVO.setMobile(mMobile);
			
			mNetWorkAsyn = new NetWorkAsyn(getApplicationContext());
			mNetWorkAsyn.setMethod("Comment-create");
			mNetWorkAsyn.setmResult(this);
			mNetWorkAsyn.setNotShow();
			// Utils.isChangeMethod chooses between plain execute and executeOnExecutor on the pool
			// from ExecutorServiceUtil. Both pass the same arguments, with null as the second.
			if(Utils.isChangeMethod()) {
				mNetWorkAsyn.execute(mAppid, null, mMobile, mVersion, mSource, content);
			} else {
				mNetWorkAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(), mAppid, null, mMobile, mVersion, mSource, content);
			}
			
		} else {
			mSubmitDiscussView.setEnabled(true);
			mSubmitDiscussView.setTextColor(Color.WHITE);
			ToastUtil.show("网络连接失败");
		}
	}

	@Override
	public void onRequest(String method, int code, String json) {
		// The button is re-enabled for every result, failures included, so the user can retry.
		mSubmitDiscussView.setEnabled(true);
		mSubmitDiscussView.setTextColor(Color.WHITE);
		if(method == "Comment-create") {
			// Code 0 returns the comment with result code 1000 and closes the screen. Codes -1 and
			// -2 show a network failure message. Any other code shows the data field of the
			// returned JSON, and if parsing fails nothing is shown.
			if(code == 0) {
				ToastUtil.show("评论提交成功！");
				Intent intent = new Intent();
				intent.putExtra("discuss", mDiscussVO);
				setResult(1000, intent);
				finish();
			} else if(code == -2 ||code == -1){
    			ToastUtil.show(getResources().getString(R.string.net_work_connect_fail_text));
    		}else {
    			try {
					JSONObject jsonObject = new JSONObject(json);
					ToastUtil.show(jsonObject.getString("data"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
