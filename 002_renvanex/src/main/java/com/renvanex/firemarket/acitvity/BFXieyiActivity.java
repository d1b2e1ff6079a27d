/*
 * Shows a web page in a WebView, using the agreement address by default or the address passed in
 * the FLAG_URL extra. A custom address also sets the title to the app name. Links open inside the
 * same view, the back key steps through web history before closing, and downloads are handed to
 * the system through ACTION_VIEW.
 */
package com.renvanex.firemarket.acitvity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.renvanex.market.R;

public class BFXieyiActivity extends BaseActivity {
	private WebView webView;

	private TextView tvTitle;
	public static final String FLAG_URL = "flag_url";
	/**
	 * This default is restored below whenever the extra is missing or empty.
	 */
	private String url = "http://client.appstore.example/agreement/terms";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_xieyi);
		mTag = "协议";
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		findViewById(R.id.xieyi_back_view).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		webView = (WebView) findViewById(R.id.xieyi_webview);
		webView.setWebViewClient(new BFWebViewClient());
		try {
			// getStringExtra gives null when the extra is absent, which the empty check below
			// handles.
			url = getIntent().getStringExtra(FLAG_URL);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (TextUtils.isEmpty(url)) {
			url = "http://client.appstore.example/agreement/terms";
		} else {
			// The title changes only for a passed address; the default page keeps the layout's
			// title.
			tvTitle.setText(getString(R.string.app_name));
		}
		webView.loadUrl(url);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setDownloadListener(new MyWebViewDownLoadListener());

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the previous web page while there is history, and closes the activity only
		// once none is left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
			}
			return super.onKeyDown(keyCode, event);
		}
	}

	private class MyWebViewDownLoadListener implements DownloadListener {

		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// The download address is opened with ACTION_VIEW, so another app handles the
			// download.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	};

	private class BFWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the address here and returning true keeps navigation inside this WebView.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend,
				Message resend) {
			// Resends form data straight away instead of asking the user.
			resend.sendToTarget();
		}

	}
}
