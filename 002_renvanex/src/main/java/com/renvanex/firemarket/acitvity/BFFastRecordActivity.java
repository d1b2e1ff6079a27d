/*
 * Tracks which transfer records are selected across tabs and deletes them. Tab state arrives
 * through the FastTabChangListen callbacks registered with FastManager. Each tab flag gets a
 * FastInfo in mHashMap holding its total count, selected count and selected files. Every change
 * refreshes the select-all label and, through resolveTotalCount, the delete button's count. The
 * delete button either asks for confirmation or, once the dialog's remember option is ticked,
 * deletes straight away on a background task, then clears the map and asks FastManager to refresh;
 * onDestroy unregisters the activity from FastManager.
 */
package com.renvanex.firemarket.acitvity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.dao.FastDao;
import com.renvanex.firemarket.fastutil.FastManager;
import com.renvanex.firemarket.fastutil.FastTabChangListen;
import com.renvanex.firemarket.fragment.FastRecordFragment;
import com.renvanex.firemarket.model.FastInfo;
import com.renvanex.firemarket.model.SendFile;
import com.renvanex.firemarket.view.CommonTipDialog;
import com.renvanex.firemarket.view.DeleteDialog;
import com.renvanex.market.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BFFastRecordActivity extends BaseActivity implements View.OnClickListener,
		FastTabChangListen {

	private TextView mReceText;
	private LinearLayout mBackLinearLayout;
	private RelativeLayout mBottomLayout;
	private Button mDeleteButton;
	private TextView mCheckBox;
	/**
	 * Mirrors the select-all label text; setCheckBox keeps the flag and the label in step.
	 */
	private boolean mIsCheck = false;
	/**
	 * Selection state per tab, keyed by the tab flag as a string, e.g. flag 1 is stored under "1".
	 */
	private HashMap<String, FastInfo> mHashMap;
	private ArrayList<SendFile> mArrayList;
	/**
	 * Flag of the tab whose counts drive the select-all label; static and public, so it is shared
	 * by every instance, and onCreate resets it to 0.
	 */
	public static int mFlag;
	private FastRecordFragment mFastRecordFragment;
	private FastDao mFastDao;
	/**
	 * True while a delete task runs, so further presses of the delete button only show a toast.
	 */
	private boolean mIsDelete;
	private DeleteDialog mDeleteDialog;
	private CommonTipDialog mCommonTipDialog;
	/**
	 * Sum of selected counts over all tabs, set when resolveTotalCount's task finishes; zero makes
	 * the delete button refuse to act.
	 */
	private int mDeleteTotalCount;
	/**
	 * Lets onResume tell the first resume after onCreate apart from later ones.
	 */
	private boolean mIsFirst;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FastManager.getInstance(getApplicationContext())
				.registerTabObserver(this);
		setContentView(R.layout.fast_record_layout);
		mTag = "闪电传收发记录";
		mFlag = 0;
		initView();
		initData();
		FastManager.getInstance(getApplicationContext())
		.registerTabObserver(this);
		mIsFirst = true;
	}
	
	

	@Override
	protected void onResume() {
		super.onResume();
		// The first resume comes right after onCreate and only clears mIsFirst; later ones, such
		// as returning from ReceiveFileActivity, ask FastManager for a refresh.
		if(!mIsFirst){
		FastManager.getInstance(getApplicationContext()).notifyFresh();
		}else{
		 mIsFirst = false;
		}
	}



	public void initView() {
		mBackLinearLayout = (LinearLayout) findViewById(R.id.about_back_view);
		mBackLinearLayout.setOnClickListener(this);
		mBottomLayout = (RelativeLayout) findViewById(R.id.bottom_layout);
		mDeleteButton = (Button) findViewById(R.id.del_botton);
		mCheckBox = (TextView) findViewById(R.id.checkall_checkbox);
		mDeleteButton.setOnClickListener(this);
		mCheckBox.setOnClickListener(this);
		mReceText = (TextView) findViewById(R.id.right_title);
		mReceText.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		FastManager.getInstance(getApplicationContext())
				.unTabRegisterObserver(this);
	}

	public void initData() {
		mHashMap = new HashMap<String, FastInfo>();
		mFastDao = new FastDao(getApplicationContext());
	}

	/**
	 * 处理逻辑
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.about_back_view:
			finish();
			break;
		case R.id.goto_home:
			Utils.toHome(this);
			finish();
			break;
		// Flips the select-all state and hands it, with the current tab flag, to FastManager.
		case R.id.checkall_checkbox:
			if (mIsCheck) {
				mIsCheck = false;
				mCheckBox.setText("全选");
			} else {
				mIsCheck = true;
				mCheckBox.setText("取消");
			}
			FastManager.getInstance(getApplicationContext())
					.notifySeclectStateChange(mFlag, mIsCheck);
			break;
		case R.id.del_botton:
			// A running delete or an empty selection stops here with a toast; the confirmation
			// dialog is skipped only once its remember option has stored true under
			// fast_record_delete_flag.
			if (mIsDelete) {
				Toast.makeText(getApplicationContext(), "正在删除中..",
						Toast.LENGTH_SHORT).show();
				return;
			}
			if (mDeleteTotalCount == 0) {
				Toast.makeText(getApplicationContext(), "请先选择再删除",
						Toast.LENGTH_SHORT).show();
				return;
			} else {
				if (!PreferenceUtil.getInstance(getApplicationContext())
						.getBoolean("fast_record_delete_flag", false)) {
					showRequestDeleteDialog(this);
				} else {
					delete();
				}
			}
			break;
		case R.id.right_title:
			Intent intent = new Intent(this, ReceiveFileActivity.class);
			startActivity(intent);
			break;
		}

	}

	/**
	 * Deletes every file in the stored list of each tab whose selected count is above zero, one
	 * database call per record, reporting a running count to the progress dialog. Afterwards it
	 * empties the selection map, clears the select-all state, asks FastManager to refresh and
	 * recomputes the button total, which comes out as 0 for the now empty map.
	 */
	public void delete() {
		mIsDelete = true;
		new AsyncTask<Void, Integer, Void>() {

			@Override
			protected void onPreExecute() {
				showDeleteDialog();
			}

			@Override
			protected void onPostExecute(Void result) {
				mIsDelete = false;
				mHashMap.clear();
				setCheckBox(false);
				FastManager.getInstance(getApplicationContext()).notifyFresh();
				resolveTotalCount();
				if (mDeleteDialog != null) {
					mDeleteDialog.dismiss();
				}
			}

			@Override
			protected void onProgressUpdate(Integer... progresses) {
				// With a total of 5, the third deleted record shows as 3 of 5.
				mDeleteDialog.updateProgress(progresses[0], mDeleteTotalCount);
			}

			@Override
			protected Void doInBackground(Void... arg0) {
				if (mHashMap != null) {
					int deleteCount = 0;
					Iterator iter = mHashMap.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry entry = (Map.Entry) iter.next();
						FastInfo fastInfo = (FastInfo) entry.getValue();
						if (fastInfo.getSelectCount() > 0
								&& fastInfo.getList() != null) {
							int size = fastInfo.getList().size();
							for (int i = 0; i < size; i++) {
								mFastDao.deleteFastInfo(fastInfo.getFlag(),
										fastInfo.getList().get(i).getRecordID());
								deleteCount++;
								publishProgress(deleteCount);
							}
						}
					}
				}
				return null;
			}
		}.execute((Void) null);

	}

	/**
	 * Replaces any open confirmation dialog with a new one. Its check box writes
	 * fast_record_delete_flag whenever it changes, so ticking it makes later presses delete
	 * without asking. The confirm button starts delete, and either button drops the dialog
	 * reference afterwards.
	 */
	private void showRequestDeleteDialog(Activity context) {
		if (null != mCommonTipDialog) {
			mCommonTipDialog.dismiss();
		}

		mCommonTipDialog = new CommonTipDialog(context, R.style.dialog, context
				.getString(R.string.common_dialog_tips), context
				.getString(R.string.fast_record_delete_one_tip));
		mCommonTipDialog.show();
		mCommonTipDialog.setButtonText(getResources().getString(R.string.sure_str),
				getResources().getString(R.string.btn_cancle_str));
		mCommonTipDialog
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(final CompoundButton arg0,
							final boolean state) {
						PreferenceUtil.getInstance(
								getApplicationContext())
								.setPrefrence(
										"fast_record_delete_flag",
										state);
					}
				});
		mCommonTipDialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				switch (arg0.getId()) {
				case R.id.button_connect:
					delete();
					mCommonTipDialog.dismiss();
					break;
				case R.id.button_cancel:
					mCommonTipDialog.dismiss();
					break;
				default:
					break;
				}
				mCommonTipDialog = null;
			}
		});
	}

	public void setCheckBox(boolean isCheck) {
		mIsCheck = isCheck;
		if (mIsCheck) {
			mCheckBox.setText("取消");
		} else {
			mCheckBox.setText("全选");
		}
	}

	/**
	 * Stores a tab's full counts: count is its total, count2 its selected number, and list is
	 * copied into a new ArrayList so the map does not hold the caller's list object. The
	 * select-all label follows only the tab named by mFlag: 4 of 4 selected shows it checked, 3 of
	 * 4 unchecked, and a tab with no items disables it.
	 */
	public synchronized void modifyInfo(int flag, int count, int count2,
			List<SendFile> list) {
		if (mHashMap != null) {
			FastInfo info = null;
			info = mHashMap.get(String.valueOf(flag));
			if (info == null) {
				info = new FastInfo();
			}
			mArrayList = new ArrayList<SendFile>();
			if (list != null) {
				mArrayList.addAll(list);
			}
			info.setFlag(flag);
			info.setAllCount(count);
			info.setSelectCount(count2);
			info.setList(mArrayList);
			mHashMap.put(String.valueOf(flag), info);
			if (flag == mFlag) {
				if (info.getAllCount() != 0) {
					if (info.getAllCount() == info.getSelectCount()) {
						setCheckBox(true);
					} else {
						setCheckBox(false);
					}
					mCheckBox.setEnabled(true);
				} else {
					setCheckBox(false);
					mCheckBox.setEnabled(false);
				}
			}
		}
	}

	/**
	 * Called on tab change to point the select-all label at the new tab's stored counts, creating
	 * an entry for a tab not seen before.
	 */
	public void modifyInfo(int flag) {
		if (mHashMap != null) {
			FastInfo info = null;
			info = mHashMap.get(String.valueOf(flag));
			if (info == null) {
				info = new FastInfo();
				info.setFlag(flag);
				mHashMap.put(String.valueOf(flag), info);
			}
			if (info.getAllCount() != 0) {
				if (info.getAllCount() == info.getSelectCount()) {
					setCheckBox(true);
				} else {
					setCheckBox(false);
				}
				mCheckBox.setEnabled(true);
			} else {
				setCheckBox(false);
				mCheckBox.setEnabled(false);
			}
		}
	}

	/**
	 * Sums selectCount over all tabs on a background thread. It is handed a copy of the map, so it
	 * never iterates the live map while UI callbacks change it. For example, 2 selected in one tab
	 * and 3 in another give 5, and the button then shows the count in brackets.
	 */
	public void resolveTotalCount() {
		new AsyncTask<HashMap<String, FastInfo>, Void, Integer>() {

			@Override
			protected void onPostExecute(Integer result) {
				mDeleteTotalCount = result;
				if (result > 0) {
					mDeleteButton.setText("删除(" + result + ")");
				} else {
					mDeleteButton.setText("删除");
				}
			}

			@Override
			protected Integer doInBackground(HashMap<String, FastInfo>... arg0) {
				HashMap<String, FastInfo> hashMap = arg0[0];
				int totalCount = 0;
				if (hashMap != null) {
					Set<Map.Entry<String, FastInfo>> entryseSet = hashMap
							.entrySet();
					for (Map.Entry<String, FastInfo> entry : entryseSet) {
						FastInfo fastInfo = entry.getValue();
						totalCount = totalCount + fastInfo.getSelectCount();
					}
				}
				return totalCount;
			}
		}.execute(mHashMap == null ? null : new HashMap<String, FastInfo>(mHashMap));

	}

	@Override
	public void onTabchange(int flag) {
		modifyInfo(flag);
	}

	@Override
	public synchronized void onCountChange(int flag, int allCount,
			int selectCount, List<SendFile> arrayList) {
		modifyInfo(flag, allCount, selectCount, arrayList);
		resolveTotalCount();
	}

	/**
	 * Handles one file being selected or cleared in tab flag. Selecting appends it and adds one to
	 * the count. Clearing removes every list entry with the same record ID and subtracts one per
	 * removal, so a file added twice is removed fully. Unlike modifyInfo, this refreshes the label
	 * whatever mFlag is.
	 */
	@Override
	public void onCountChange(int flag, SendFile mSendFile) {
		if (mSendFile != null) {
			if (mHashMap != null) {
				FastInfo info = null;
				info = mHashMap.get(String.valueOf(flag));
				if (info == null) {
					info = new FastInfo();
				}
				List<SendFile> list = info.getList();
				if (list == null) {
					list = new ArrayList<SendFile>();
				}
				if (mSendFile.isSelect()) {
					list.add(mSendFile);
					info.setSelectCount(info.getSelectCount() + 1);
				} else {
					if (list.contains(mSendFile)) {
						int size = list.size();
						for (int i = size - 1; i >= 0; i--) {
							if (list.get(i).getRecordID() == mSendFile
									.getRecordID()) {
								list.remove(i);
								info.setSelectCount(info.getSelectCount() - 1);
							}
						}
					}
				}
				info.setList(list);
				mHashMap.put(String.valueOf(flag), info);
				if (info.getAllCount() != 0) {
					if (info.getAllCount() == info.getSelectCount()) {
						setCheckBox(true);
					} else {
						setCheckBox(false);
					}
					mCheckBox.setEnabled(true);
				} else {
					setCheckBox(false);
					mCheckBox.setEnabled(false);
				}
			}
			resolveTotalCount();
		}
	}

	/**
	 * Reuses one DeleteDialog per activity and restarts its progress at 0 of the current total.
	 */
	public void showDeleteDialog() {
		if (mDeleteDialog == null) {
			mDeleteDialog = new DeleteDialog(this, R.style.dialog);
		}
		mDeleteDialog.show();
		mDeleteDialog.updateProgress(0, mDeleteTotalCount);
	}

}
