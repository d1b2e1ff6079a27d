/*
 * Lists download tasks read from ApkInfoDao, swapping the list for an empty layout with a retry
 * button when there are none. Setup is split across the lifecycle: onCreate gets the image loader,
 * the DAO and a broadcast receiver, onCreateView finds the views, and onActivityCreated builds the
 * adapter, registers it with DownloadManager and does the first load. Each matching broadcast
 * calls loadApks again. onDestroy undoes both registrations and evicts the tasks' cached bitmaps.
 */
package com.renvanex.market.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanex.market.R;
import com.renvanex.market.apkcontroll.ActionDialog;
import com.renvanex.market.comm.AppUtils;
import com.renvanex.market.dao.ApkInfoDao;
import com.renvanex.market.download.DownloadManager;
import com.renvanex.market.model.ApkInfo;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class TaskFragment extends BaseFragment {

	private Activity activity;
	/** 这里的 context作用是在给listview设置适配器用的 */
	private Context context;
	private ListView listView;
	private LinearLayout emptyLayout;
	private TextView emptyView;
	private Button retryButton;
	private com.renvanex.market.fragment.adapter.TaskListAdapter adapter;
	private List<ApkInfo> apkList;
	private FreshBrocastReceiver freshReceiver;

	/** The manager of the apk */
	private ApkInfoDao downloadManager;
	/** image manager */
	private ImageLoader imageLoader;

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragemnt_task, container, false);
		listView = (ListView) view.findViewById(R.id.task_list);
		
		emptyLayout = (LinearLayout) view.findViewById(R.id.task_empty); 
		emptyView = (TextView) view.findViewById(R.id.task_empty_tips);
		retryButton = (Button) view.findViewById(R.id.task_retry);
		retryButton.setOnClickListener(new FindMoreClickListener(this));
		// With pauseOnScroll false and pauseOnFling true, image loading pauses only during a
		// fling; imageLoader is already set because onCreate runs before onCreateView.
		listView.setOnScrollListener(new PauseOnScrollListener(imageLoader,
				false, true));
		return view;
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pagePath = "下载任务";
		MobclickAgent.onError(getActivity());
		imageLoader = ImageLoader.getInstance();
		context = getActivity();
		activity = getActivity();
		
		// This DAO is what loadApks queries; it is a separate object from the DownloadManager
		// singleton the adapter observes.
		downloadManager = new ApkInfoDao(activity);
		
		freshReceiver = new FreshBrocastReceiver(this);
		// Registered on the host activity, so onDestroy must unregister it through getActivity()
		// before super.onDestroy.
		IntentFilter form = new IntentFilter("com.bianfng.new.dow n_action");
		getActivity().registerReceiver(freshReceiver, form);
	}

	/**
	 * The non-empty branch calls the adapter, so this only works once onActivityCreated has
	 * created it.
	 */
	final void refreshVisibility(){
		if(apkList == null || apkList.size() == 0){
			listView.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
		}else{
			emptyLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ActionDialog controllorView = new ActionDialog(activity);
		TaskActionListener clickListener = new TaskActionListener(this);
		// Starts with an empty list so the adapter can be built; loadApks then replaces apkList
		// with the list from queryTasks and hands it over with setData.
		apkList = new ArrayList<ApkInfo>();
		adapter = new com.renvanex.market.fragment.adapter.TaskListAdapter(context, apkList,
				controllorView, clickListener);
		// Paired with removeObserver in onDestroy.
		DownloadManager.getInstance(context).addObserver(adapter);
		adapter.setListView(listView);
		listView.setAdapter(adapter);
		adapter.setData(apkList);
		adapter.notifyDataSetChanged();
		loadApks();
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void loadApks () {
		// If queryTasks returns null or an empty list, the empty layout is shown and setData is
		// skipped, so the adapter keeps whatever data it held before.
		apkList = downloadManager.queryTasks();
		if (apkList != null && apkList.size() > 0) {
			emptyLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// Guards calls made before onActivityCreated has created the adapter.
			if (adapter != null) {
				adapter.setData(apkList);
				adapter.notifyDataSetChanged();
			}
		} else {
			listView.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
		}
	}

	

	@Override
	public void onDestroy () {
	
		// Both checks skip cleanup for steps that never ran.
		if(adapter != null){
			DownloadManager.getInstance(context).removeObserver(adapter);
		}
		if(freshReceiver != null){
			getActivity().unregisterReceiver(freshReceiver);
		}
		// For each task, the bitmap returned for its download URL is recycled unless already
		// recycled, and the URL is then passed to getMemoryCache().remove().
		if(apkList != null){
			int size = apkList.size();
			Bitmap bitmap;
			for(int i = 0 ; i < size ; i++){
				bitmap = imageLoader.getMemoryCache().get(apkList.get(i).getDown_url());
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
				imageLoader.getMemoryCache().remove(apkList.get(i).getDown_url());
			}
			// Cleared only after the loop, since the loop reads each task's download URL from this
			// list.
			apkList.clear();
		}
		super.onDestroy();
	}

	@Override
	public void onPause () {
	
		super.onPause();
	}

	@Override
	public void onStop () {
		
		super.onStop();
	}

	/**
	 * Handler for the empty-state retry button: hands the click to AppUtils with the host
	 * activity, then finishes that activity.
	 */
	static class FindMoreClickListener implements View.OnClickListener {
		final TaskFragment fragment;

		FindMoreClickListener(TaskFragment fragment) {
			this.fragment = fragment;
		}
		public void onClick(View view) {
			AppUtils.handleEmptyTaskClick(fragment.getActivity());
			fragment.getActivity().finish();
		}
	}

	public static class FreshBrocastReceiver extends
				BroadcastReceiver {
		final TaskFragment fragment;

		public FreshBrocastReceiver(
				TaskFragment fragment) {
			this.fragment = fragment;
		}
		/**
		 * The action is checked again before reloading, so any other intent delivered here is
		 * ignored.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bianfng.new.dow n_action".equals(action)) {
				fragment.loadApks();
			}
		}
	}
}
