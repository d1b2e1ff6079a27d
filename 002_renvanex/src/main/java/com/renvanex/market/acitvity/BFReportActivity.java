/*
 * Lets the user report an app passed in through the Intent extra "apkinfo". If that extra is
 * missing, the screen closes at once. Otherwise the reason field takes focus and ShowKeyboardTask
 * is scheduled shortly after. Tapping the title's right button calls submitReport, which builds
 * the report text and sends it with a RequestTask tagged "Feedback-Report". The activity itself is
 * the task's callback, so onRequest decides whether to thank the user and close or to show a
 * network error.
 */
package com.renvanex.market.acitvity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.renvanex.market.R;
import com.renvanex.market.comm.ApkUtils;
import com.renvanex.market.comm.request.RequestCallback;
import com.renvanex.market.comm.request.RequestTask;
import com.renvanex.market.model.ApkInfo;
import com.renvanex.market.util.ThreadPools;

import java.net.URLEncoder;
import java.util.Timer;

/**
 * 举报activity.
 *
 */
public class BFReportActivity extends BaseActivity implements View.OnClickListener, RequestCallback {

    private ApkInfo apkInfo;
    EditText reasonEdit;
    private CheckBox optionBox1;
    private CheckBox optionBox2;
    private CheckBox optionBox3;
    EditText contactEdit;
    private RequestTask reportTask;
    Timer timer;
    InputMethodManager inputMethodManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_layout);
    	mTag = "举报";

        initViews();
        loadIntentData();
    }

    private void loadIntentData() {
        Intent intent = getIntent();
        // If the extra is absent, the screen finishes. Otherwise ShowKeyboardTask runs 300 ms
        // later on the Timer's own thread.
        apkInfo = (ApkInfo)intent.getSerializableExtra("apkinfo");
        if(apkInfo == null){
            finish();
        }else{
            timer = new Timer();
            timer.schedule(new ShowKeyboardTask(this), 300);
        }

    }

    private void initViews(){
        findViewById(R.id.btn_report_back).setOnClickListener(this);
        findViewById(R.id.btn_title_right).setOnClickListener(this);

        reasonEdit = (EditText)findViewById(R.id.input_report_reason);
        // Gives the reason field focus before the delayed keyboard task runs.
        reasonEdit.requestFocus();
        optionBox1 = (CheckBox)findViewById(R.id.checkbox_porn);
        optionBox2 = (CheckBox)findViewById(R.id.checkbox_som);
        optionBox3 = (CheckBox)findViewById(R.id.checkbox_spam);
        contactEdit = (EditText)findViewById(R.id.input_contact_info);

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_report_back:
                onBackPressed();
                break;

            case R.id.btn_title_right:
                submitReport();
                break;
        }
    }

    /**
     * Joins the labels of the checked options, in box order, then the trimmed reason, with '#'
     * between them. For example, boxes 1 and 3 checked with the reason "slow" give
     * "label1#label3#slow". If no box is checked and the reason is blank, content stays null.
     */
    public void submitReport(){
    	String content = null;
        if(optionBox1.isChecked()){
        	content = optionBox1.getText().toString();
        }
        if(optionBox2.isChecked()){
        	if(content != null)
        		content += "#" + optionBox2.getText().toString();
        	else
            	content = optionBox2.getText().toString();
        }
        if(optionBox3.isChecked()){
        	if(content != null)
        		content += "#" + optionBox3.getText().toString();
        	else
            	content = optionBox3.getText().toString();
        }

        String reasonText = reasonEdit.getText().toString().trim();
        if(reasonText != null && reasonText.length() > 0){
        	if(content != null){
            	content += "#" + reasonText;
        	}else
        		content = reasonText;
        }


        String contact = contactEdit.getText().toString().trim();
        // If encoding fails, the error is printed and the text is sent unencoded. contact comes
        // from a trimmed string, so it can be empty.
        try {
        	if(content != null){
        		content = URLEncoder.encode(content,"UTF-8");
        	}
        	if(contact != null){
        		contact = URLEncoder.encode(contact,"UTF-8");
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}

        // Blocks submission when nothing was checked and no reason was typed.
        if(content == null || content.length() <= 0){
        	Toast.makeText(this.getApplicationContext(), "亲，没原因怎么可以随便举报呢？", Toast.LENGTH_SHORT).show();
        	return;
        }

		reportTask = new RequestTask(this);
		reportTask.setTag("Feedback-Report");
		reportTask.setCallback(this);
		if (ApkUtils.isPreHoneycomb()) {
			// The task receives its arguments in a fixed order: the app id as text, the app name,
			// the version name, the encoded content and the encoded contact.
			reportTask.execute(String.valueOf(apkInfo.getAppid()),apkInfo.getApp_name(), apkInfo.getVersion_name(), content, contact);
		} else {
			reportTask.executeOnExecutor(ThreadPools.getExecutor(),String.valueOf(apkInfo.getAppid()),apkInfo.getApp_name(), apkInfo.getVersion_name(), content, contact);
		}
    }

    @Override
    public void onBackPressed() {
        // When hideSoftInputFromWindow reports true, this press only hides the keyboard; a later
        // press with no keyboard shown closes the screen.
        if(inputMethodManager.hideSoftInputFromWindow(reasonEdit.getWindowToken(), 0)){
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }else {
            finish();
        }
    }
    @Override
    public void onRequest(String tag, int status, String result) {
        // Status 0 on the report tag shows thanks and closes the screen. Status -1 or -2 shows the
        // network error and keeps the form open. Any other result is ignored.
        if(tag == "Feedback-Report" && status == 0){
            Toast.makeText(this.getApplicationContext(), "感谢亲的举报哦，小贝会及时审核", Toast.LENGTH_SHORT).show();
            finish();
        }else if(status == -1 || status == -2){
            Toast.makeText(this.getApplicationContext(), getResources().getString(R.string.error_network), Toast.LENGTH_SHORT).show();
        }
    }
}
