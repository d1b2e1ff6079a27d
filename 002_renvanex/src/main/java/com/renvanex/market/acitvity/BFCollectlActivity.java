/*
 * Lists the user's favourite apps, read through ApkDatabaseHelper. initMainView, getLayoutId and
 * setTitel are overrides of BaseTitleActivity hooks that supply the view setup, layout and title.
 * The adapter is built over the apkList instance, and LoadCollectTask reloads it every time the
 * screen resumes. CollectHandler receives the adapter's callbacks, and updateTitle shows a count
 * in the title.
 */
package com.renvanex.market.acitvity;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanex.market.R;
import com.renvanex.market.db.ApkDatabaseHelper;
import com.renvanex.market.comm.AppUtils;
import com.renvanex.market.fragment.adapter.ApkListAdapter2;
import com.renvanex.market.model.ApkInfo;
import com.renvanex.market.util.ThreadPool;

import java.util.ArrayList;
import java.util.List;

public class BFCollectlActivity extends BaseTitleActivity {
	List<ApkInfo> apkList;
	ApkListAdapter2 adapter;
	ListView listView;
	TextView emptyText;
	LinearLayout emptyLayout;
	private Button backButton;
	ApkDatabaseHelper collectDao;
	private Handler handler;

	@Override
	protected void initMainView() {
		collectDao = new ApkDatabaseHelper(getApplicationContext());
		// The handler must exist before adapter.setHandler below, or the adapter would get null.
		initHandler();
		mTag = "收藏";
		listView = (ListView) findViewById(R.id.listview);
		// The same list instance is handed to the adapter, so its contents are what the list
		// shows.
		apkList = new ArrayList<ApkInfo>();
		emptyLayout = (LinearLayout) findViewById(R.id.list_empty);
		emptyText = (TextView) findViewById(R.id.empty_text);
		backButton = (Button) findViewById(R.id.left_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.handleBack(BFCollectlActivity.this);
				finish();
			}
		});
		adapter = new ApkListAdapter2(this, imageLoader, apkList);
		listView.setAdapter(adapter);
		adapter.setHandler(handler);
		listView.setOnItemClickListener(new ApkItemClickListener(this));
	}

	/**
	 * 读取收藏列表
	 */
	@SuppressLint("NewApi")
	public void loadFavorites() {
		AsyncTask<Void, Void, List<ApkInfo>> task = new LoadCollectTask(this);
		// Below Honeycomb, execute is used directly; otherwise the task runs on the shared
		// ThreadPool executor instead of the default serial one.
		if (AppUtils.isBelowHoneycomb()) {
			task.execute((Void) null);
		} else {
			task.executeOnExecutor(ThreadPool.getExecutor(), (Void) null);
		}
	}

	/**
	 * 监听一些适配器的回调事件
	 */

	public void initHandler() {
		// Created only once; later calls keep the existing handler.
		if (handler == null) {
			handler = new CollectHandler(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, including the first display after creation, so changes made on
		// other screens show up.
		loadFavorites();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared after super.onDestroy; the null check guards a destroy that happens before
		// initMainView ran.
		if (apkList != null) {
			apkList.clear();
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_bfcollect;
	}

	@Override
	protected String setTitel() {
		return "我的收藏";
	}

	/**
	 * 收藏的标题内容
	 */
	final void updateTitle(int count) {
		// With a count of 3, the title becomes the base title followed by "(3)".
		String titleStr = "我的收藏";
		String backTitleStr = titleStr;
		backTitleStr += "(" + String.valueOf(count);
		backTitleStr += ")";
		setTitle(backTitleStr);
	}
}
