/*
 * Shows a help page titled for scanning. It is opened by the QR screen's help button, and its back
 * view finishes it to return to the previous screen.
 */
package com.renvanex.firemarket.acitvity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.renvanex.market.R;

public class QHelperActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_helper_layout);
		mTag = "如何扫描";
		
		findViewById(R.id.back_view).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
