/*
 * Shows the user's collected evaluations in a list backed by a local database, reloads them on
 * each resume through a background task, and opens the detail screen when a row is tapped. The
 * loader, the adapter and the handler all work on the one mArray. The loader clears and refills it
 * in place rather than replacing it. The adapter sends a 0x01 message carrying a row index to
 * mHandler to cancel a collection. That deletes the database record, drops the row, and switches
 * to the empty layout once nothing is left.
 */
package com.renvanex.firemarket.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.dao.EvaluationDao;
import com.renvanex.firemarket.fragment.adapter.CollectEvaluationAdapter;
import com.renvanex.firemarket.lucky.EvaluationActivity;
import com.renvanex.firemarket.model.Evaluation;
import com.renvanex.firemarket.stats.MobileStats;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

public class CollectEvaluationFragment extends BaseFragment {

	private EvaluationDao mDao;// 数据库操作类

	private List<Evaluation> mArray;

	private ListView mListView;

	private Button mFindMore;// 去首页

	private TextView mEmptyText;// 数据为空提示文本框

	private LinearLayout mEmptyLayout;// 数据为空界面的布局

	private CollectEvaluationAdapter mAdapter;

	private Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageLoader = ImageLoader.getInstance();
		mDao = new EvaluationDao(mActivity);
		// Created once and handed to the adapter in onCreateView; later loads clear and refill
		// this same object instead of assigning a new list.
		mArray = new ArrayList<Evaluation>();
		// Built here so the handler already exists when onCreateView passes it to the adapter
		// through setHandler.
		createHandler();
		mChineseTag = "收藏应用";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.download_fragment_layout,
				container, false);
		mListView = (ListView) view.findViewById(R.id.download_list_layout);
		mEmptyLayout = (LinearLayout) view.findViewById(R.id.empty_layout);
		mEmptyText = (TextView) view.findViewById(R.id.apk_empty_text);
		mFindMore = (Button) view.findViewById(R.id.goto_home);
		mFindMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.toHome(getActivity());
				// Finishes the host activity after going home, so this screen is closed rather
				// than left behind the home screen.
				getActivity().finish();
			}
		});
		// 快速滑动时暂停加载图片
		mListView.setOnScrollListener(new PauseOnScrollListener(mImageLoader,
				false, true));

		mAdapter = new CollectEvaluationAdapter(mActivity, mArray);
		mAdapter.setHandler(mHandler);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				if (mArray != null) {
					// The tapped position is used directly as an index into mArray, the list the
					// adapter was built over.
					Evaluation item = mArray.get(position);
					Intent intent = new Intent(mActivity,
							EvaluationActivity.class);
					intent.putExtra("info", item.getApp());
					intent.putExtra("url", item.getReview_url());
					intent.putExtra("from", "list");
					intent.putExtra("title", item.getTitle());
					intent.putExtra("conver_url", item.getCover_url());
					intent.putExtra("content", item.getContent());
					startActivity(intent);
				}
			}
		});
		return view;
	}

	public void createHandler() {
		if (mHandler == null) {
			mHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case 0x01:
						int position = msg.arg1;
						// The size check ignores stale indexes: position 2 needs at least 3 items,
						// so with 2 items left the message does nothing.
						if (mArray != null && mArray.size() >= position + 1) {
							// The record is deleted before the row is removed, because the app id
							// is read from the item while it is still in the list.
							mDao.deleteCollect(mArray.get(position).getAppid());
							ToastUtil.show("取消收藏成功");
							mArray.remove(position);
							MobileStats.onClickEvent(mActivity, "favor",
									"cancel");
							mAdapter.notifyDataSetChanged();
							// 删除完收藏数据库信息之后，记录数为0，则显示空数据提示
							if (mArray.size() == 0) {
								mListView.setVisibility(View.GONE);
								mEmptyLayout.setVisibility(View.VISIBLE);
								mEmptyText.setText(getResources().getString(
										R.string.collect_no_evaluation));
							}
						}

						break;

					default:
						break;
					}
				};

			};
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume picks up collections that were added or removed while another
		// screen was shown.
		initData();
	}

	@Override
	public void initData() {

		AsyncTask<Void, Void, List<Evaluation>> asyncTask = new AsyncTask<Void, Void, List<Evaluation>>() {

			@Override
			protected List<Evaluation> doInBackground(Void... arg0) {
				// Runs off the main thread; the views are touched only in onPostExecute.
				List<Evaluation> list = mDao.getCollectList();
				return list;
			}

			@Override
			protected void onPostExecute(List<Evaluation> result) {

				// A null or empty result shows the empty layout and clears the shared list, so
				// rows from an earlier load disappear.
				if (result == null || result.size() == 0) {
					mListView.setVisibility(View.GONE);
					mEmptyLayout.setVisibility(View.VISIBLE);
					mEmptyText.setText(R.string.collect_no_evaluation);
					mArray.clear();
				} else {
					mListView.setVisibility(View.VISIBLE);
					mEmptyLayout.setVisibility(View.GONE);
					mArray.clear();
					mArray.addAll(result);
				}
				mAdapter.notifyDataSetChanged();
			}
		};
		// Utils.isChangeMethod chooses between the plain execute call and the shared pool from
		// ExecutorServiceUtil; the task body is the same either way.
		if (Utils.isChangeMethod()) {
			asyncTask.execute((Void) null);
		} else {
			asyncTask.executeOnExecutor(ExecutorServiceUtil.getInstance(),
					(Void) null);
		}

	}
}
