/*
 * Lets the user choose the install mode for one PC connection record, passed in as the
 * "connectinfo" extra. initData marks the radio button matching the record's state, and changes go
 * to TypeCheckedListener. Because initViews attaches the group listener before initData calls
 * setChecked, the preselection itself also reaches that listener. Leaving through the close view
 * or the back key returns the same record object as the result.
 */
package com.renvanex.market.acitvity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renvanex.market.R;
import com.renvanex.market.db.ConnectRecordDao;
import com.renvanex.market.model.PcWifiConnectVO;

public class BFAutoConnectTypeSettingActivity extends BaseActivity implements
		View.OnClickListener {

	private RadioGroup typeGroup;

	PcWifiConnectVO connectInfo;

	ConnectRecordDao connectManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business_type);
		initViews();
		initData();
	}

	public void initData() {
		connectManager = new ConnectRecordDao(getApplicationContext());
		connectInfo = (PcWifiConnectVO) getIntent().getSerializableExtra(
				"connectinfo");
		// Without the extra the screen closes before any view is filled; initViews has already run
		// by then.
		if (connectInfo == null) {
			finish();
			return;
		}
		TextView pcnameTextView = (TextView) findViewById(R.id.business_name);
		pcnameTextView.setText(connectInfo.getPcname());

		RadioButton checkRadioButton = null;
		int state = connectInfo.getState();
		// Only states 0, 1 and 2 map to a button; any other value leaves the group with nothing
		// checked.
		if (state == 1) {
			checkRadioButton = (RadioButton) findViewById(R.id.check_install_ask);
		} else if (state == 0) {
			checkRadioButton = (RadioButton) findViewById(R.id.check_install_auto);
		} else if (state == 2) {
			checkRadioButton = (RadioButton) findViewById(R.id.check_install_quietly);
		}

		if (checkRadioButton != null) {
			checkRadioButton.setChecked(true);
		}
	}

	public void initViews() {
		typeGroup = (RadioGroup) findViewById(R.id.install_type_group);
		typeGroup.setOnCheckedChangeListener(new TypeCheckedListener(this));
		findViewById(R.id.main_close).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_close:
			Bundle bundle = new Bundle();
			bundle.putSerializable("connectinfo", connectInfo);
			// Result code 0 is the value of RESULT_CANCELED, so a caller has to read the
			// "connectinfo" extra rather than rely on the code.
			setResult(0, getIntent().putExtras(bundle));
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 返回事件监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key takes the same path as the close view and consumes the event, so the
		// default back handling never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("connectinfo", connectInfo);
			setResult(0, getIntent().putExtras(bundle));
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
