/*
 * Manages the saved PC Wi-Fi connections returned by PcWifiConnectDao. Each row in the list has
 * its own check state; the select-all text toggles every row, and the delete button removes the
 * checked rows. Tapping a row opens BFAutoConnectTypeSettingActivity with that record, and
 * onActivityResult copies the returned state onto the matching row. A delete may first show a
 * confirmation dialog whose checkbox stores a preference that skips the dialog afterwards. After a
 * delete, initData reloads from the Dao and builds a new adapter, so mList and mAdapter are
 * replaced rather than patched.
 */
package com.renvanex.firemarket.acitvity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.dao.PcWifiConnectDao;
import com.renvanex.firemarket.fragment.adapter.PcConnectListAdapter;
import com.renvanex.firemarket.model.PcWifiConnectVO;
import com.renvanex.firemarket.view.CommonTipDialog;
import com.renvanex.market.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BFAutoConnectSettingActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout mConnectLayout;

    private LinearLayout mEmptyLayout;

    private ListView mConnectListView;

    private Button mFindMore;

    private LinearLayout mBackLinearLayout;

    private RelativeLayout mBottomLayout;

    /**
     * Rows currently shown; the same list is given to the adapter and is replaced each time
     * initData runs.
     */
    private List<PcWifiConnectVO> mList;

    private PcConnectListAdapter mAdapter;

    private Button mDeleteButton;

    private TextView mCheckBox;

    /**
     * Mirrors the select-all text: true while it reads 取消, false while it reads 全选.
     */
    private boolean mIsCheck;

    /**
     * Request code used to recognise the reply from the type-setting screen.
     */
    private static final int RESULTFLAG = 10000;

    private PcWifiConnectDao mPcDao;

    private CommonTipDialog mCommonTipDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_connect_setting_layout);
        mTag = "自动连接电脑管理";
        initView();
        initData();
    }

    public void initView() {
        mConnectLayout = (LinearLayout) findViewById(R.id.connect_layout);
        mEmptyLayout = (LinearLayout) findViewById(R.id.empty_layout);
        mConnectListView = (ListView) findViewById(R.id.connect_list);
        mFindMore = (Button) findViewById(R.id.goto_home);
        mFindMore.setOnClickListener(this);

        mBackLinearLayout = (LinearLayout) findViewById(R.id.about_back_view);
        mBackLinearLayout.setOnClickListener(this);

        mBottomLayout = (RelativeLayout) findViewById(R.id.bottom_layout);
        mDeleteButton = (Button) findViewById(R.id.del_botton);
        mCheckBox = (TextView) findViewById(R.id.checkall_checkbox);
        mDeleteButton.setOnClickListener(this);
        mCheckBox.setOnClickListener(this);
    }

    /**
     * Sets every row's check flag to the same value and redraws; a null list leaves everything
     * unchanged.
     */
    public void updateState(boolean isCheck) {
        if (mList != null) {
            int size = mList.size();
            for (int i = 0; i < size; i++) {
                mList.get(i).setCheck(isCheck);
            }
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    public void initData() {
        mPcDao = new PcWifiConnectDao(this);
        // A null or empty result shows the empty layout and hides the bottom bar holding the
        // delete and select-all controls.
        mList = mPcDao.getPCWifiConnectList();
        if (mList == null || mList.size() == 0) {
            mConnectLayout.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
            mBottomLayout.setVisibility(View.GONE);
        } else {
            mConnectLayout.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
            // The callback keeps the select-all text in step with the row checks. Checking a row
            // switches it to 取消 only when no unchecked row remains, for example on checking the
            // last of 3 rows. Unchecking any row resets it to 全选.
            mAdapter = new PcConnectListAdapter(this, mList, mPcDao, new CheckClickListen() {

                @Override
                public void checkState(boolean checkState) {
                    if (checkState) {
                        if (mList != null) {
                            boolean isExistState = false;
                            int size = mList.size();
                            for (int i = 0; i < size; i++) {
                                if (!mList.get(i).isCheck()) {
                                    isExistState = true;
                                    break;
                                }
                            }
                            if (!isExistState) {
                                mCheckBox.setText("取消");
                                mIsCheck = true;
                            }
                        }
                    } else {
                        mCheckBox.setText("全选");
                        mIsCheck = false;
                    }

                }
            });
            mConnectListView.setAdapter(mAdapter);
            mBottomLayout.setVisibility(View.VISIBLE);
            mConnectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent mIntent = new Intent(BFAutoConnectSettingActivity.this,
                            BFAutoConnectTypeSettingActivity.class);
                    // The record travels as a Serializable extra under connectinfo, the key the
                    // type-setting screen reads and writes back.
                    mIntent.putExtra("connectinfo", (Serializable) mList.get(position));
                    startActivityForResult(mIntent, RESULTFLAG);

                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not examined, because the type-setting screen replies with
        // RESULT_CANCELED while still carrying the updated record.
        if (requestCode == RESULTFLAG) {
            if (data != null) {
                PcWifiConnectVO mConnectVO = (PcWifiConnectVO) data.getExtras().getSerializable(
                        "connectinfo");
                if (mConnectVO != null) {
                    // The row is located with contains and indexOf, which rely on
                    // PcWifiConnectVO.equals; here size holds that index. Only the state field is
                    // copied onto the row.
                    if (mList != null && mList.contains(mConnectVO)) {
                        int size = mList.indexOf(mConnectVO);
                        if (size != -1) {
                            mList.get(size).setState(mConnectVO.getState());
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goto_home:
                Utils.toHome(this);
                finish();
                break;
            case R.id.about_back_view:
                finish();
                break;
            // Flips the select-all flag, applies it to every row, then updates the text to match.
            case R.id.checkall_checkbox:
                mIsCheck = !mIsCheck;
                updateState(mIsCheck);
                if (mIsCheck) {
                    mCheckBox.setText("取消");
                } else {
                    mCheckBox.setText("全选");
                }
                break;
            // Collects the checked rows; if none are selected, a toast is shown. Otherwise the
            // conncet_wifi_delete_flag preference decides: false (the default) asks first, and
            // true deletes at once.
            case R.id.del_botton:
                if (mList != null) {
                    List<PcWifiConnectVO> deletingList = new ArrayList<PcWifiConnectVO>();
                    int size = mList.size();
                    for (int i = 0; i < size; i++) {
                        if (mList.get(i).isCheck()) {
                            deletingList.add(mList.get(i));
                        }
                    }
                    if (deletingList.size() == 0) {
                        Toast.makeText(getApplicationContext(), "请先选择再删除", Toast.LENGTH_SHORT)
                                .show();
                    } else if (!PreferenceUtil.getInstance(getApplicationContext()).getBoolean(
                            "conncet_wifi_delete_flag", false)) {
                        showRequestConnectDialog(this, deletingList);
                    } else {
                        delete(deletingList);
                    }
                }
                break;
        }
    }

    /**
     * Replaces any open dialog, choosing the single-item message when exactly one row is selected
     * and the plural one otherwise. Ticking the dialog's checkbox writes conncet_wifi_delete_flag,
     * so later deletes skip this dialog. Either button dismisses the dialog and clears the field,
     * but only the connect button deletes.
     */
    private void showRequestConnectDialog(Activity mContext, final List<PcWifiConnectVO> deletingList) {
        if (mCommonTipDialog != null) {
            mCommonTipDialog.dismiss();
        }
        if (deletingList.size() == 1) {
            mCommonTipDialog = new CommonTipDialog(mContext,
                    R.style.dialog,
                    mContext.getString(R.string.common_dialog_tips),
                    mContext.getString(R.string.wifi_connect_setting_delete_one_tip));

        } else {
            mCommonTipDialog = new CommonTipDialog(mContext,
                    R.style.dialog,
                    mContext.getString(R.string.common_dialog_tips),
                    mContext.getString(R.string.wifi_connect_setting_delete_more_tip));
        }
        mCommonTipDialog.show();
        mCommonTipDialog.setButtonText(getResources().getString(R.string.sure_str),
                getResources().getString(R.string.btn_cancle_str));
        mCommonTipDialog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceUtil.getInstance(getApplicationContext()).setPrefrence(
                        "conncet_wifi_delete_flag", isChecked);

            }
        });
        mCommonTipDialog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.button_cancel:
                        mCommonTipDialog.dismiss();
                        break;
                    case R.id.button_connect:
                        delete(deletingList);
                        mCommonTipDialog.dismiss();
                        break;
                }
                mCommonTipDialog = null;
            }
        });
    }

    /**
     * Removes each record from mList and writes state 4 for its pcid through the Dao; 4 is outside
     * the 0, 1 and 2 offered by the type-setting screen. initData then reloads the list from the
     * Dao and rebuilds the adapter and visibility.
     */
    public void delete(List<PcWifiConnectVO> deletingList) {
        if (deletingList != null) {
            int size = deletingList.size();
            for (int i = 0; i < size; i++) {
                PcWifiConnectVO mConnectVO = deletingList.get(i);
                mList.remove(mConnectVO);
                mPcDao.updatePcWifiConnectState(4,
                        mConnectVO.getPcid());
            }
        }
        initData();
    }

    /**
     * Implemented in initData; true means a row has just been checked, false that one has been
     * unchecked.
     */
    public interface CheckClickListen {
        public void checkState(boolean isCheckState);
    }
}
