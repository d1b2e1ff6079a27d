/*
 * Lists evaluation entries page by page under a title taken from the intent, on top of
 * ListTitleBaseActivity's paging list. loadData sends a Review-getList request with the page index
 * and size. onRequest parses the rows of the returned data object into evaluations, replacing the
 * list on page 1, appending on later pages, and advancing pageIndex after each parsed page.
 * refreshList creates the adapter once, keeps its header count in step with the list view, and
 * marks the end once pageIndex passes totalPages.
 */
package com.renvanex.market.acitvity;

import android.os.Bundle;
import android.widget.ListView;

import com.renvanex.market.R;
import com.renvanex.market.comm.AppUtils;
import com.renvanex.market.comm.NetworkUtil;
import com.renvanex.market.comm.ToastUtil;
import com.renvanex.market.comm.http.RequestListener;
import com.renvanex.market.comm.http.RequestTask;
import com.renvanex.market.fragment.adapter.EvaluationAdapter;
import com.renvanex.market.model.Evaluation;
import com.renvanex.market.stats.MobileStats;
import com.renvanex.market.util.Logger;
import com.renvanex.market.util.ThreadPool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicListActivity extends ListTitleBaseActivity implements
		RequestListener {

	List<Evaluation> evaluations;
	private RequestTask requestTask;
	private EvaluationAdapter evaluationAdapter;
	String title;

	@Override
	protected String setTitel() {
		return title;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Bundle bundle = this.getIntent().getExtras();
		// Assigned before super.onCreate, so the title and mTag are already set when the base
		// class's creation code runs.
		title = bundle.getString("title");
		this.mTag = title;
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobileStats.sendActivityPath(this, title, 0L, "start", "");
	}

	@Override
	protected void loadData() {
		super.loadData();
		if (NetworkUtil.isNetworkAvailable()) {
			// Only the first page switches the whole screen to state 0; later pages load while the
			// current list stays visible.
			if (pageIndex == 1) {
				this.showState(0);
			}
			requestTask = new RequestTask(this);
			requestTask.setListener(this);
			requestTask.setMethod("Review-getList");
			// From Honeycomb on, the request runs on the shared ThreadPool executor; the page
			// index and page size are passed as string parameters.
			if (AppUtils.isAtLeastHoneycomb()) {
				requestTask.executeOnExecutor(ThreadPool.getExecutor(),
						pageIndex + "", pageSize + "");
			} else {
				requestTask.execute(pageIndex + "", pageSize + "");
			}
		} else {
			// 显示失败状态
			showState(2);
			ToastUtil.show(getResources().getString(R.string.network_error));
		}
	}

	@Override
	public void onRequest(String method, int errorCode, String content) {
		// Any other error code shows the empty state on page 1 and ends the pull on later pages.
		if (method.equals("Review-getList")) {
			if (errorCode == 0) {
				showState(1);
				try {
					JSONObject jsonObject = new JSONObject(content)
							.optJSONObject("data");
					// totalPages comes from the "pages" field and is used by refreshList to detect
					// the last page.
					totalPages = jsonObject.optInt("pages");
					if (evaluations == null) {
						evaluations = new ArrayList<Evaluation>();
					}
					// Page 1 replaces what is shown, for example on a refresh, and later pages
					// append to it.
					if (pageIndex == 1) {
						evaluations.clear();
					}
					List<Evaluation> temp = Evaluation
							.parse2List(jsonObject.optJSONArray("rows")
									.toString());
					evaluations.addAll(temp);
					Logger.d("mApkGroup:" + evaluations.size());
					postLayoutUpdate();
					// pageIndex advances only after a page parses, so a failed page is requested
					// again with the same index.
					pageIndex++;
					if (listView == null) {
						showState(1);
					}
					refreshList();
				} catch (JSONException e) {
					e.printStackTrace();
					// A parse failure switches to state 2 only on the first page; later pages keep
					// the entries already shown.
					if (pageIndex == 1) {
						showState(2);
					}
				}
			} else if (pageIndex == 1) {
				showState(2);
			} else {
				listView.onRefreshComplete();
			}
		}
	}

	public void refreshList() {
		if (evaluationAdapter == null) {
			evaluationAdapter = new EvaluationAdapter(this, evaluations,
					imageLoader);
			listView.setAdapter(evaluationAdapter);
			listView.setOnItemClickListener(new TopicItemClickListener(this));
		}
		// The header count is read from the wrapped ListView on every refresh and handed to the
		// adapter.
		int headerCount = ((ListView) listView.getRefreshableView())
				.getHeaderViewsCount();
		evaluationAdapter.setHeaderCount(headerCount);
		evaluationAdapter.notifyDataSetChanged();
		// After page 3 of 3 loads, pageIndex is 4 > 3 and the end is marked; a totalPages of 0
		// never marks the end.
		if (pageIndex > totalPages && totalPages != 0) {
			markEnd();
		}
	}
}
