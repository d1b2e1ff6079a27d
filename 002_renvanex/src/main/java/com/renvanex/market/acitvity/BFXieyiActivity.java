/*
 * Shows an agreement page in a WebView. It loads the URL passed in the "flag_url" extra, or the
 * built-in agreement address when that extra is missing or empty. A supplied URL also changes the
 * title to the share-settings string. Back goes through the WebView's history before the activity
 * closes.
 */
package com.renvanex.market.acitvity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.renvanex.market.R;

public class BFXieyiActivity extends BaseActivity {
	private WebView webView;
	private TextView titleText;
	private String agreementUrl = "http://appmobile.market.example/agreement/app";
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_xieyi);
		mTag = "协议";
		titleText = (TextView) findViewById(R.id.title_text);
		findViewById(R.id.title_back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		webView = (WebView) findViewById(R.id.xieyi_web_view);
		webView.setWebViewClient(new XieyiWebViewClient(this));
		try {
			// getStringExtra returns null when the extra is absent, which the empty check below
			// replaces with the default address.
			agreementUrl = getIntent().getStringExtra("flag_url");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(TextUtils.isEmpty(agreementUrl)) {
			agreementUrl = "http://appmobile.market.example/agreement/app";
		}else{
			titleText.setText(getString(R.string.setting_share_title));
		}
		webView.loadUrl(agreementUrl);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.setDownloadListener(new XieyiDownloadListener(this));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With history, back moves one page and consumes the key. Without history, the activity
		// finishes and the key still reaches the default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()){
			webView.goBack();
			return true;
		}else if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
