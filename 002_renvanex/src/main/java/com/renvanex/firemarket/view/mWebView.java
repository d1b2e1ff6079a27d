package com.renvanex.firemarket.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The app's WebView for campaign pages, named in layouts.
 */
public class mWebView extends WebView {

	public mWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
