/*
 * Lets the user rate an app and write a comment, checks both, and submits them through a
 * RequestTask using the method "Comment-create". The app id comes from the launching intent's
 * "appid" extra. The submit button stays disabled from a valid tap until the request ends or the
 * network check fails. On success the comment goes back to the caller as a DiscussVO under
 * "discuss" with result code 1000, and the page closes.
 */
package com.renvanex.market.acitvity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.renvanex.market.R;
import com.renvanex.market.comm.AppUtils;
import com.renvanex.market.comm.NetworkUtil;
import com.renvanex.market.comm.ToastUtil;
import com.renvanex.market.comm.request.RequestListener;
import com.renvanex.market.comm.request.RequestTask;
import com.renvanex.market.model.DiscussVO;
import com.renvanex.market.util.ThreadPool;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BFDiscussActivity extends BaseActivity implements OnClickListener,RequestListener {
	private LinearLayout backLayout;
	private Button submitButton;
	
	private String appId;
	private String deviceId;
	private String channel;
	private String type ;
	
	private RatingBar ratingBar;
	EditText commentInput;
	private RequestTask commentTask;
	private DiscussVO comment;
	String[] ratingLabels=null;
	boolean submitting=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTag="发表评论";
		setContentView(R.layout.activity_discuss_detail_layout);
		initViews();
		loadIntentData();
	}
	public void initViews(){
		backLayout=(LinearLayout)findViewById(R.id.layout_back);
		backLayout.setOnClickListener(this);
		submitButton=(Button)findViewById(R.id.loding_res_big_btn);
		submitButton.setOnClickListener(this);
		commentInput=(EditText)findViewById(R.id.discuss_content_edit);
		TextView textView=(TextView)findViewById(R.id.title_tv);
		textView.setText(getResources().getString(R.string.discuss_title));
		ratingBar=(RatingBar)findViewById(R.id.ratingbar);
		ratingBar.setOnRatingBarChangeListener(new RatingChangeListener(this));
		commentInput.addTextChangedListener(new CommentTextWatcher(this));
	}
	public void loadIntentData(){
		appId=getIntent().getStringExtra("appid");
		deviceId=AppUtils.getDeviceId();
		try {
			// If getChannel throws, the exception is only printed, and channel stays null but is
			// still passed to the request.
			channel=AppUtils.getChannel(getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		type="1";
		
		ratingLabels=getResources().getStringArray(R.array.ratingbar_labels);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_back:
			finish();
			break;
		case R.id.loding_res_big_btn:
			// The checks run in order: a rating above zero, a non-empty trimmed text, then a
			// length of at most 140 as counted by AppUtils.getCharLength. The first check that
			// fails shows a toast and nothing is sent.
			float rating=ratingBar.getRating();
			if(rating<=0){
				ToastUtil.show("请对应用打分后再提交");
			}else{
				String commentString=commentInput.getText().toString().trim();
				if(null!=commentString&&commentString.length()>0){
					int commentLength=AppUtils.getCharLength(commentString);
					if(commentLength>140){
						ToastUtil.show("亲，评论字数不要超过70个字哦。");
					}else{
						submitButton.setEnabled(false);
						submitButton.setTextColor(Color.GRAY);
						submitComment(commentString);
					}
				}else{
					ToastUtil.show("亲，评论不可为空哦。");
				}
			}
			break;	
		default:
			break;
		}
	}
	/**
	 * 提交评论
	 * @param commentStr 提交的评论内容
	 */
	public void submitComment(String commentStr){
		if(NetworkUtil.isNetworkAvailable()){
			// The DiscussVO is built before sending because onRequest hands this same object back
			// to the caller on success.
			comment=new DiscussVO();
			comment.setContent(commentStr);
			comment.setDate(AppUtils.formatDate(new Date()));
			comment.setMobile(deviceId);
			commentTask=new RequestTask(getApplicationContext());
			commentTask.setMethod("Comment-create");
			commentTask.setListener(this);
			commentTask.prepare();
			// Before Honeycomb execute is used; later versions run the task on the shared
			// ThreadPool executor. The arguments are, in order, app id, null, device id, channel,
			// type "1" and the comment text.
			if(AppUtils.isPreHoneycomb()){
				commentTask.execute(appId,null,deviceId,channel,type,commentStr);
			}else{
				commentTask.executeOnExecutor(ThreadPool.getExecutor(),
						appId,null,deviceId,channel,type,commentStr);
			}
		}else{
			submitButton.setEnabled(true);
			submitButton.setTextColor(Color.WHITE);
			ToastUtil.show("网络连接失败");
		}
	}
	
	@Override
	public void onRequest(String tag, int status, String data) {		
		// The button is re-enabled first, so every outcome, failures included, allows another
		// submission.
		submitButton.setEnabled(true);
		submitButton.setTextColor(Color.WHITE);
		if(tag=="Comment-create"){
			// Status 0 means success, and -1 or -2 show the no-network message. Any other status
			// parses data as JSON and shows its "data" string, and parse errors are only printed.
			// The position of the default label does not matter, because a switch matches case
			// values first.
			switch (status) {
			case 0:
				ToastUtil.show("评论提交成功！");
				Intent intent=new Intent();
				intent.putExtra("discuss", comment); 
				setResult(1000, intent);
				finish();
				break;
			default:
				try {
					JSONObject jsonObject=new JSONObject(data);
					ToastUtil.show(jsonObject.getString("data"));
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case -2:
			case -1:
				ToastUtil.show(getResources().getString(R.string.no_network));
				break;
			}
		}
	}
}
