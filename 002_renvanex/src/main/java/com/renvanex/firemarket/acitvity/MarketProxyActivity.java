/*
 * Handles an incoming intent whose data URI uses the market scheme, in any letter case. It
 * forwards the user to an app's details screen when the URI has an id query parameter, and to the
 * loading screen when it does not.
 */
package com.renvanex.firemarket.acitvity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * 代理Activity
 * 用来处理market协议的intent
 *
 */
public class MarketProxyActivity extends BaseActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		handleIntent(intent);
	}

	private void handleIntent(Intent intent)
	{
		Uri uri = intent.getData();
		String scheme = uri.getScheme();
		System.out.println(">>>>>market:"+scheme+"|"+uri.getHost()+"|"+uri.getQueryParameter("id"));
		// Calling equalsIgnoreCase on the literal means a null scheme simply fails the test. Any
		// other scheme starts nothing.
		if("market".equalsIgnoreCase(scheme))//标识是market协议的请求
		{
			handleMarketUri(uri);
		}
		
	}

	/**
	 * 处理market协议的uri，有包名时打开详情页，否则打开启动页
	 */
	private void handleMarketUri(Uri uri) {
		String pkg = uri.getQueryParameter("id");
		if(TextUtils.isEmpty(pkg))
		{
			Intent i = new Intent(getApplicationContext(),BFLoadingActivity.class);
			startActivity(i);
		}
		else
		{
			Intent i = new Intent(this, ApkDetailsActivity.class);
			i.putExtra("apkpkg", pkg);
			startActivity(i);
		}
	}

}
