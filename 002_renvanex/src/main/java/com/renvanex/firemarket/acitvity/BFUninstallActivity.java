/*
 * Lists the installed apps so the user can pick one to uninstall. The list is built on a
 * background AsyncTask: each app label is turned into pinyin with pinyin4j, the entries are sorted
 * by first letter, and the results are copied onto the UI thread into the list shared with the
 * adapter and the letter indicator. initMainView wires the views, registers a refresh broadcast
 * receiver and starts the first load. Each broadcast reloads the list through initData, and
 * onDestroy unregisters the receiver and cancels the task. Tapping a row opens ApkDetailsActivity
 * for that package.
 */
package com.renvanex.firemarket.acitvity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.fragment.adapter.UninstallApkListAdapter;
import com.renvanex.firemarket.model.PkgAndPinyin;
import com.renvanex.firemarket.ui.LetterIndicator;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;

public class BFUninstallActivity extends BaseTitleActivity implements
		AdapterView.OnItemClickListener {
	private List<PkgAndPinyin> mLocalApkInfoList = new ArrayList<PkgAndPinyin>();
	private ListView myListView;
	private UninstallApkListAdapter myAdapter;
	private PackageManager mPM;
	private LinearLayout mEmptyLayout;
	private View subLoading;
	private TextView mEmptyText;
	private Button mFindMore;
	private LetterIndicator liIndicator;
	private FrameLayout flListView;
	private List<String> mData;
	private AsyncTask<Void, Void, List<PkgAndPinyin>> mAsyncTask;

	/**
	 * Passing false leaves every view as it is. Passing true hides the loading view and shows
	 * either the empty layout or the list, with the entry count in the title.
	 */
	public void freshState(boolean isGetDate) {

		if (isGetDate) {
			subLoading.setVisibility(View.GONE);
			if (mLocalApkInfoList == null || mLocalApkInfoList.size() == 0) {
				customSetTitle(0);
				flListView.setVisibility(View.INVISIBLE);
				mEmptyLayout.setVisibility(View.VISIBLE);
			} else { 

				customSetTitle(mLocalApkInfoList.size());
				flListView.setVisibility(View.VISIBLE);
				mEmptyLayout.setVisibility(View.GONE);

				 // Redraws the indicator so it shows the letter string that was just set.
				 liIndicator.invalidate();	

				myAdapter.notifyDataSetChanged();
			}

		}

	}

	@SuppressLint("NewApi")
	@Override
	protected void initMainView() {
		mTag = "应用卸载";
		subLoading = findViewById(R.id.subLoading);
		myListView = (ListView) findViewById(R.id.apk_listview);
		mEmptyLayout = (LinearLayout) findViewById(R.id.empty_layout);
		mEmptyText = (TextView) findViewById(R.id.apk_empty_text);
		mFindMore = (Button) findViewById(R.id.goto_home);
		mFindMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.toHome(BFUninstallActivity.this);
				finish();
			}
		});
		// The adapter keeps this exact list instance, so the load step must clear and refill it in
		// place rather than assign a new list.
		myAdapter = new UninstallApkListAdapter(this, mLocalApkInfoList);

		myListView.setAdapter(myAdapter);
		myListView.setOnItemClickListener(this);
		mPM = this.getPackageManager();
		mData = new ArrayList<String>();

		liIndicator = (LetterIndicator) findViewById(R.id.liIndicator);
	 // The indicator holds the mData reference, which the load step fills with one section letter
	 // per row.
	 liIndicator.setData(myListView, mData);
		flListView = (FrameLayout) findViewById(R.id.flListView);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.renvanex.firemarket.packageRefresh");
		// This registration is undone in onDestroy.
		registerReceiver(mReceiver, intentFilter);
		// Must run last, because both freshState and the load step use the views assigned above.
		initData();
	}
	
	/**
	 * Collapses runs of equal first characters into one string, for example ["#","#","A","B","B"]
	 * gives "#AB". A letter is listed once only if the data is grouped, which the sort provides.
	 */
	private String getIndecator(List<String> data) {
		StringBuffer buffer = new StringBuffer();
		char lastChar = '0';
		for (int i = 0; i < data.size(); i++) {
			char word = data.get(i).charAt(0);
			if (lastChar != word) {
				buffer.append(word);
				lastChar = word;
			}
		}
		return buffer.toString();
	}


	@SuppressLint("NewApi")
	public void initData() {
		freshState(false);
		mAsyncTask = new AsyncTask<Void, Void, List<PkgAndPinyin>>() {

			@Override
			@SuppressLint("DefaultLocale")
			protected List<PkgAndPinyin> doInBackground(Void... params) {
				if (this.isCancelled()) {
					return null;
				}
				List<PkgAndPinyin> result = new ArrayList<PkgAndPinyin>();
				List<PackageInfo> restul = null;
				try {
					restul = Utils
							.getLocalApkInfosTemp(getApplicationContext());
					for (PackageInfo info : restul) {
						StringBuilder sbPinyin = new StringBuilder();
						// An app with an empty label is skipped and never appears in the list.
						String pName = mPM.getApplicationLabel(
								info.applicationInfo).toString().trim();
						if (TextUtils.isEmpty(pName)) {
							sbPinyin.append("");
							continue;
						}
						// For each character, the first pinyin reading is appended if pinyin4j
						// returns one. Otherwise the character itself is kept, so Latin letters
						// and digits pass through unchanged.
						for (int i = 0; i < pName.length(); i++) {
							String[] tmp;
							try {
								tmp = PinyinHelper
										.toHanyuPinyinStringArray(pName
												.charAt(i));
								if (tmp != null && tmp.length > 0) {
									sbPinyin.append(tmp[0]);
								} else {
									sbPinyin.append(pName.charAt(i));
								}
							} catch (Exception e) {
								// If the conversion throws, the whole label is appended in place
								// of this one character.
								sbPinyin.append(pName);
							}

						}

						LogManager.d("apklist:" + pName + "|"
								+ sbPinyin.toString());
						PkgAndPinyin pkg = new PkgAndPinyin();
						pkg.setPackageInfo(info);
						pkg.setPinyin(sbPinyin.toString());
						pkg.setName(pName);
						result.add(pkg);
					}
					// 拼音不以字母开头的排在前面，其余按首字母排序
					Collections.sort(result, new Comparator<PkgAndPinyin>() {
						// Compares only the upper-cased first letter, so two entries with the same
						// letter compare equal. Collections.sort is stable, so such entries keep
						// their fetch order. For example, "wei1xin4" against "Alipay" compares W
						// with A and returns a positive value.
						public int compare(PkgAndPinyin lhs, PkgAndPinyin rhs) {
							if (!isLetter(lhs.getPinyin())) {
								return isLetter(rhs.getPinyin()) ? -1 : 0;
							}
							if (!isLetter(rhs.getPinyin())) {
								return 1;
							}
							lhs.getPinyin();
							rhs.getPinyin();
							String str1 = "",str2 = "";
							try {
								str1 = lhs.getPinyin().toUpperCase()
										.substring(0, 1);
								str2 = rhs.getPinyin().toUpperCase()
										.substring(0, 1);
							} catch (Exception e) {
							}
							return str1
									.compareTo(str2);
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Clears the package list returned by the fetch once its entries have been
					// copied into PkgAndPinyin objects.
					restul.clear();
					restul = null;
				}
				// If an exception stopped the loop, this holds whatever was added before it.
				return result;
			}

			@Override
			protected void onPostExecute(final List<PkgAndPinyin> result) {
				if (this.isCancelled()) {
					return;
				}

				// onPostExecute already runs on the main thread, so this block runs at once.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// Refills the shared list in place, keeping the adapter's reference
							// valid.
							mLocalApkInfoList.clear();
							mLocalApkInfoList.addAll(result);
							mData.clear();
							for (PkgAndPinyin info : mLocalApkInfoList) {
								// The section letter is "#" when the pinyin does not start with a
								// letter, or the upper-cased first letter otherwise. This follows
								// the sort order, so equal letters are adjacent in mData.
								String str = "#";
								if (!isLetter(info.getPinyin())) {
									str = "#";
								} else {
									str = info.getPinyin().toUpperCase()
											.substring(0, 1);
								}
								mData.add(str);

							}
							LogManager.d("mData:" + mData.toString());
							liIndicator.setIndecator(getIndecator(mData));

							freshState(true);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// addAll has already copied the references into mLocalApkInfoList, so
							// clearing result leaves the displayed data intact.
							result.clear();
						}

					}
				});

			}

		};
		// Utils.isChangeMethod decides whether the task runs on AsyncTask's default executor or on
		// the shared executor from ExecutorServiceUtil.
		if (Utils.isChangeMethod()) {
			mAsyncTask.execute((Void) null);
		} else {
			mAsyncTask.executeOnExecutor(ExecutorServiceUtil.getInstance(),
					(Void) null);
		}
	}

	/**
	 * Any broadcast with the refresh action registered in initMainView reloads the whole list.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent) {
			initData();
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.uninstall_apk_layout;
	}

	@Override
	protected String setTitel() {
		// The count shows zero until freshState(true) sets the real one.
		return "应用卸载(0)";
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
		mPM = null;
		if (null != mData) {
			mData.clear();
			mData = null;
		}
		if (null != mLocalApkInfoList) {
			mLocalApkInfoList.clear();
			mLocalApkInfoList = null;
		}
		if (null != mAsyncTask) {

			// A cancelled AsyncTask does not deliver its result to onPostExecute, so the fields
			// nulled above are not refilled.
			mAsyncTask.cancel(true);
		}
		 if (null != mLocalApkInfoList) {
		 mLocalApkInfoList.clear();
		 }
	}

	private void customSetTitle(int size) {
		String title = "应用卸载(";
		title = title + String.valueOf(size);
		title = title + ")";
		setTitle(title);
	}

	/**
	 * Tests only the first character against ASCII letters. For example, "wei1" gives true and
	 * "123" gives false, while null or empty input gives false.
	 */
	public static boolean isLetter(String str) {
		if (str == null || str.length() == 0) {
			return false;
		}
		Pattern pattern = Pattern.compile("[a-zA-Z]+");
		Matcher m = pattern.matcher(str.substring(0, 1));
		return m.matches();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The bounds check ignores a position that is no longer valid after the list has shrunk.
		if (mLocalApkInfoList != null && mLocalApkInfoList.size() > position) {
			PackageInfo packageInfo = mLocalApkInfoList.get(position)
					.getPackageInfo();
			if (packageInfo != null) {
				Intent intent = new Intent(BFUninstallActivity.this,
						ApkDetailsActivity.class);
				// The detail page receives the package name under the "apkpkg" key.
				intent.putExtra("apkpkg", packageInfo.applicationInfo.packageName);
				startActivity(intent);
			}
		}
	}
}
