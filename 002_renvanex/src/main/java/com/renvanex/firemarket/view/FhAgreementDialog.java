/*
 * Dialog showing the app's user agreement in a WebView, centered at a window size the caller
 * passes in. The sizes are applied to the window after the content is set, the back view dismisses
 * the dialog, and a private WebViewClient keeps link navigation inside the WebView and resends
 * form posts without asking.
 */
package com.renvanex.firemarket.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renvanex.market.R;

public class FhAgreementDialog extends Dialog {

	private View mView;

	private WebView mWebviView;
	private Context mContext;
	float width;
	float height;

	/**
	 * width and height are in pixels and are cast to int later, so 900.7f becomes 900.
	 */
	public FhAgreementDialog(Context context, float width, float height, int theme) {
		super(context, theme);
		this.mContext = context;
		this.width = width;
		this.height = height;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mView = LayoutInflater.from(mContext).inflate(R.layout.fh_layout_agreement_view,
				null);
		
		setContentView(mView);

		// Size and gravity are written to the window's attributes after setContentView, centering
		// the dialog at the given width and height.
		Window dialogWindow = getWindow(); 
		WindowManager.LayoutParams lp = dialogWindow.getAttributes(); 
		dialogWindow.setGravity(Gravity.CENTER); 
		lp.width = (int) width; // 宽度 
		lp.height = (int) height; // 高度 
		dialogWindow.setAttributes(lp);
		
		mWebviView = (WebView) mView.findViewById(R.id.fh_agreement_webview);
		findViewById(R.id.fh_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		mWebviView.setWebViewClient(new BFWebViewClient());
		mWebviView.getSettings().setJavaScriptEnabled(true);
		String url = "http://client.example/agreement/app";
		mWebviView.loadUrl(url);
	}
	
	private class BFWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			view.loadUrl(url);
			return true;
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend,
				Message resend) {
			resend.sendToTarget();
		}

	};

}
