package com.renvanex.firemarket.acitvity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renvanex.firemarket.comm.Utils;
import com.renvanex.market.R;

/**
 * 关于：显示版本号，打开用户协议(BFXieyiActivity)。
 */
public class BFAboutSettingActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_about);
		mTag = "关于";
		TextView versionText = (TextView) findViewById(R.id.about_version_textview);
		versionText.setText("V" + Utils.getVersionName(this));
		findViewById(R.id.about_back_view).setOnClickListener(this);
		findViewById(R.id.about_xieyi_view).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.about_back_view:
			finish();
			break;
		case R.id.about_xieyi_view:
			startActivity(new Intent(this, BFXieyiActivity.class));
			break;
		default:
			break;
		}
	}
}
