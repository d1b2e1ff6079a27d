/*
 * Edits the auto-connect state of one PC record passed in under connectinfo, showing states 0, 1
 * and 2 as three radio buttons. Each selection is written to PcWifiConnectDao at once and copied
 * onto the record. Leaving by the back view or the back key returns the record to the caller with
 * RESULT_CANCELED.
 */
package com.renvanex.firemarket.acitvity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renvanex.firemarket.dao.PcWifiConnectDao;
import com.renvanex.firemarket.model.PcWifiConnectVO;
import com.renvanex.market.R;

public class BFAutoConnectTypeSettingActivity extends BaseActivity implements View.OnClickListener{

    private PcWifiConnectVO mPcWifiConnectVO;

    private RadioGroup mRadioGroup;

    private PcWifiConnectDao mPcWifiConnectDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_connect_type_layout);
        // initView must run before initData. setChecked in initData fires the group listener, so
        // the current state is written back to the Dao, and initData sets the record and Dao
        // before that call.
        initView();
        initData();
    }

    public void initData() {
        mPcWifiConnectDao=new PcWifiConnectDao(getApplicationContext());
        mPcWifiConnectVO = (PcWifiConnectVO) getIntent().getSerializableExtra("connectinfo");
        // Without a record there is nothing to edit; returning here also skips setChecked, so the
        // listener never sees a null record.
        if (mPcWifiConnectVO == null) {
            finish();
            return;
        }
        TextView mTextView = (TextView) findViewById(R.id.textView);
        mTextView.setText(mPcWifiConnectVO.getPcname());
        int state = mPcWifiConnectVO.getState();
        // A state other than 0, 1 or 2 leaves every button unchecked.
        RadioButton button = null;
        if (state == 1) {
            button = (RadioButton) findViewById(R.id.allow_auto_connect);
        } else if (state == 0) {
            button = (RadioButton) findViewById(R.id.no_allow_connect);
        } else if (state == 2) {
            button = (RadioButton) findViewById(R.id.allow_connect);
        }
        if (button != null) {
            button.setChecked(true);
        }
    }

    public void initView() {
        mRadioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int id = group.getCheckedRadioButtonId();
                if (id == R.id.allow_auto_connect) {
                    mPcWifiConnectDao.updatePcWifiConnectState(
                            1, mPcWifiConnectVO.getPcid());
                    mPcWifiConnectVO.setState(1);
                } else if (id == R.id.allow_connect) {
                    mPcWifiConnectDao.updatePcWifiConnectState(
                            2, mPcWifiConnectVO.getPcid());
                    mPcWifiConnectVO.setState(2);
                } else if (id == R.id.no_allow_connect) {
                    mPcWifiConnectDao.updatePcWifiConnectState(
                            0, mPcWifiConnectVO.getPcid());
                    mPcWifiConnectVO.setState(0);
                }
            }
        });
        findViewById(R.id.about_back_view).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.about_back_view:
                Bundle mbundle = new Bundle();
                mbundle.putSerializable("connectinfo", mPcWifiConnectVO);
                // The launching intent is reused as the result, carrying the record with any state
                // change; the caller reads it whatever the result code.
                setResult(Activity.RESULT_CANCELED, getIntent().putExtras(mbundle));
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handled the same way as the back view, so the record is returned whichever way the
        // screen is left.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Bundle mbundle = new Bundle();
            mbundle.putSerializable("connectinfo", mPcWifiConnectVO);
            setResult(Activity.RESULT_CANCELED, getIntent().putExtras(mbundle));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
