/*
 * Shows the apps whose updates the user has ignored, using four screen states: loading, retry,
 * info and empty. Each state's view is inflated from a ViewStub the first time it is needed.
 * onCreate finds the stubs, builds the adapter over the apps list and calls loadData. loadData
 * shows the loading state and starts a GuessLoadTask whose reply goes to a LoadResultCallback.
 * When the info view is first shown, InitInfoView wires the list, the tip area and the
 * unignore-all button. From then on, updateListVisibility swaps between the list and the tip
 * depending on whether apps is empty.
 */
package com.renvanex.market.acitvity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.market.R;
import com.renvanex.market.data.IgnoredAppManager;
import com.renvanex.market.comm.ApkUtils;
import com.renvanex.market.fragment.adapter.ApkNoUpdateAdapter;
import com.renvanex.market.model.ApkInfo;
import com.renvanex.market.ui.listview.PullToRefreshBase.Mode;
import com.renvanex.market.ui.listview.PullToRefreshListView;
import com.renvanex.market.util.GuessLoadTask;
import com.renvanex.market.util.ThreadPools;

import java.util.ArrayList;
import java.util.List;

/**
 * 已忽略更新APP
 */
public class BFApkNoUpdateActivity extends BaseActivity {

	private Button refreshButton;
	private PullToRefreshListView listView;
	private ViewStub loadingStub;// 加载
	private ViewStub retryStub;// 重试
	private ViewStub infoStub; // 信息显示
	private ViewStub emptyStub; // 无内容

	private View loadingView; // 加载
	private View retryView; // 重试
	private View infoView; // 信息显示
	private View emptyView; // 无内容
	private Button emptyButton;

	private GuessLoadTask loadTask; // 数据加载

	ApkNoUpdateAdapter adapter; // 数据适配器

	private LinearLayout tipLayout;

	private TextView tipText;

	private Button actionButton;

	private RelativeLayout bottomLayout;

	/**
	 * This list is shared with the adapter built in onCreate. Any code that changes it must call
	 * notifyDataSetChanged and updateListVisibility, as the unignore-all branch does.
	 */
	List<ApkInfo> apps = new ArrayList<ApkInfo>(); // 显示数据

	IgnoredAppManager ignoreManager; // 忽略数据管理

	/**
	 * State codes for showState. Each code makes its own view visible and hides the other three.
	 */
	private final int STATE_LOADING = 0;
	private final int STATE_INFO = 1;
	private final int STATE_RETRY = 2;
	private final int STATE_EMPTY = 3;

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_unignore_all:
				// Clears the stored ignore entries and the on-screen list together, so the tip
				// text takes the list's place.
				ignoreManager.clearAll();
				apps.clear();
				adapter.notifyDataSetChanged();
				updateListVisibility();
				break;
			case R.id.btn_title_left:
				finish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * A new GuessLoadTask is built on each call because an AsyncTask can be executed only once.
	 * The retry and empty buttons call this again. The argument 12 is passed to the task
	 * unchanged.
	 */
	public void loadData() {
		showState(STATE_LOADING);
		loadTask = new GuessLoadTask(getApplicationContext(),new LoadResultCallback(this));
		// Older platforms use plain execute; newer ones run the task on the shared pool from
		// ThreadPools.
		if (ApkUtils.isPreHoneycomb()) {
			loadTask.execute(12);
		} else {
			loadTask.executeOnExecutor(ThreadPools.getExecutor(), 12);
		}
	}

	/**
	 * A ViewStub can be inflated only once, so each view is inflated on first use and kept in its
	 * field. The null checks skip views that have never been inflated.
	 */
	public void showState(int state) {

		switch (state) {
		case STATE_LOADING:
			if (loadingView == null) {
				loadingView = loadingStub.inflate();
			}
			loadingView.setVisibility(View.VISIBLE);

			if (infoView != null)
				infoView.setVisibility(View.GONE);
			if (retryView != null)
				retryView.setVisibility(View.GONE);
			if (emptyView != null)
				emptyView.setVisibility(View.GONE);
			break;
		case STATE_INFO:
			if (infoView == null) {
				infoView = infoStub.inflate();
				// This runs only on the first inflate, so the list and button wiring happens once.
				InitInfoView(infoView);
			}
			infoView.setVisibility(View.VISIBLE);
			updateListVisibility();

			if (loadingView != null)
				loadingView.setVisibility(View.GONE);
			if (retryView != null)
				retryView.setVisibility(View.GONE);
			if (emptyView != null)
				emptyView.setVisibility(View.GONE);
			break;

		case STATE_EMPTY:
			if (emptyView == null) {
				emptyView = emptyStub.inflate();
				initEmptyView(emptyView);
			}
			emptyView.setVisibility(View.VISIBLE);

			if (loadingView != null)
				loadingView.setVisibility(View.GONE);
			if (infoView != null)
				infoView.setVisibility(View.GONE);
			if (retryView != null)
				retryView.setVisibility(View.GONE);
			break;

		case STATE_RETRY:
			if (retryView == null) {
				retryView = retryStub.inflate();
				retryView.findViewById(R.id.retry).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								loadData();
							}
						});
			}
			retryView.setVisibility(View.VISIBLE);

			if (loadingView != null)
				loadingView.setVisibility(View.GONE);
			if (infoView != null)
				infoView.setVisibility(View.GONE);
			if (emptyView != null)
				emptyView.setVisibility(View.GONE);
			break;
		}
	}

	public void initEmptyView(View emptyView) {
		emptyButton = (Button)emptyView.findViewById(R.id.retry);
		emptyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				loadData();
			}
		});
	}
	/**
	 * listView is looked up inside the inflated info layout, while the tip, action and bottom
	 * views are looked up across the whole activity. updateListVisibility reads listView,
	 * tipLayout and tipText, which are set here, so it must not run before this method.
	 */
	public void InitInfoView(View infoView) {

		listView = (PullToRefreshListView) infoView.findViewById(R.id.listview);
		tipLayout = (LinearLayout) findViewById(R.id.ln_tip);
		tipText = (TextView) findViewById(R.id.text_tip);
		actionButton = (Button) findViewById(R.id.btn_tip_action);
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ApkUtils.openHomePage(BFApkNoUpdateActivity.this);
				finish();
			}
		});

		// DISABLED turns off pull-to-refresh for this list.
		listView.setMode(Mode.DISABLED);
		
		bottomLayout = (RelativeLayout) findViewById(R.id.bottom_layout);
		refreshButton = (Button)findViewById(R.id.btn_unignore_all);
		refreshButton.setOnClickListener(clickListener);
		updateListVisibility();
		listView.setAdapter(adapter);
	}

	/**
	 * When apps is empty, the tip text replaces the list and the bottom bar is hidden; otherwise
	 * the reverse happens. bottomLayout is null-checked, but tipLayout and listView are not.
	 */
	public void updateListVisibility() {
		if (apps.size() == 0) {
			listView.setVisibility(View.GONE);
			tipText.setText("没有应用被忽略哦，去别处看看吧");
			tipLayout.setVisibility(View.VISIBLE);
			if(bottomLayout != null){
				bottomLayout.setVisibility(View.GONE);
			}
		} else {
			tipLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			if(bottomLayout != null){
				bottomLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		findViewById(R.id.btn_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		ignoreManager = new IgnoredAppManager(this.getApplicationContext());

		loadingStub = (ViewStub) findViewById(R.id.loading_stub);
		retryStub = (ViewStub) findViewById(R.id.retry_stub);
		infoStub = (ViewStub) findViewById(R.id.layout_stub);
		emptyStub = (ViewStub)findViewById(R.id.empty_stub);

		// The adapter wraps the same apps list, so filling or clearing apps changes what it shows.
		adapter = new ApkNoUpdateAdapter(this, apps, imageLoader);
		adapter.setCallback(new AdapterCallback(this));
		loadData();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the rows each time the screen comes back to the front.
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Empties the shared list as the screen is destroyed.
		if (apps != null) {
			apps.clear();
		}
	}

	/**
	 * Overridable hook that supplies the content layout used in onCreate.
	 */
	protected int getLayoutId() {
		return R.layout.apkupdate_noupdate_list;
	}

	@Override
	public void onBackPressed() {
		finish();
	}

}
