/*
 * Shows a paged list of items for the topic given by the "tid" and "title" extras. loadData sends
 * a "Topic20-getList" request for mPage through NetWorkAsyn. onRequest parses the reply, appends
 * its rows to mApkGroup and advances mPage, then freshViewData refreshes the adapter and marks the
 * last page. lastPage blocks a second request for a page whose reply is still pending.
 */
package com.renvanex.firemarket.acitvity;

import android.content.Intent;
import android.os.Bundle;

import com.renvanex.firemarket.apkcontroll.ActionListener;
import com.renvanex.firemarket.apkcontroll.ItemActionListener;
import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.fragment.adapter.TopicCommListAdapter;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.model.ApkItem;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.LogManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FhTopicActivity extends ListTitleBaseActivity implements OnRequestResult {

    private String mTid, mTitle;
    private NetWorkAsyn mAsyn;
    private List<ApkInfo> mTempList;

    private List<ApkItem> mApkGroup;
    private TopicCommListAdapter mAdapter;
    private ItemActionListener mItemActionListener;
    /**
     * Page last requested. When page 1 fails or comes back empty it is reset to 0, which no page
     * number here takes since pages start at 1, so that page can be requested again.
     */
    int lastPage;

    /**
     * The extras are read before super.onCreate, so mTid, mTitle and mTag are already set while
     * the base class's onCreate runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        mTid = b.getString("tid");
        mTitle = b.getString("title");
        mTag = mTitle;
        super.onCreate(savedInstanceState);
    }

    public void onResume() {
        super.onResume();
    }

    @Override
    protected void loadData() {
        super.loadData();
        if (NetUtils.isAvailable()) {
            if (mPage == 1) {
                showView(0);
            }
            // For example, a second load for page 2 before its reply arrives finds lastPage
            // already 2 and sends nothing.
            if (lastPage != mPage) {
                Constants.NET_REQ_DOWNLOADING = true;
                mAsyn = new NetWorkAsyn(this);
                mAsyn.setmResult(this);
                mAsyn.setMethod("Topic20-getList");
                // Both branches send the same arguments: topic id, page, mTotalSize and "1".
                // Utils.isChangeMethod only picks between the task's default executor and the
                // shared ExecutorServiceUtil pool.
                if (Utils.isChangeMethod()) {
                    lastPage = mPage;
                    mAsyn.execute(mTid, mPage + "", mTotalSize + "", "1");
                } else {
                    lastPage = mPage;
                    mAsyn.executeOnExecutor(
                            ExecutorServiceUtil.getInstance(), mTid,
                            mPage + "", mTotalSize + "", "1");
                }
            }

        } else {
            showView(2);
            lastPage = 0;
        }

    }

    @Override
    public void onRequest(String method, int code, String json) {
        LogManager.e("method：" + method + "\t  json:" + json);
        Constants.NET_REQ_DOWNLOADING = false;
        if (method.equals("Topic20-getList")) {
            if (code == 0) {
                showView(1);

                try {
                    JSONObject object = new JSONObject(json);
                    JSONObject data = object.optJSONObject("data");

                    // optInt yields 0 when "pages" is absent, and freshViewData never marks a last
                    // page for a count of 0.
                    mPages = data.optInt("pages");

                    if (mApkGroup == null) {
                        mApkGroup = new ArrayList<ApkItem>();
                    }
                    if (mPage == 1) { // 第一页 清空list
                        mApkGroup.clear();
                    }
                    mApkGroup.addAll(ApkItem.parse2List(data.optJSONArray(
                            "rows").toString()));

                    onRefreshComplete(); // 刷新状态

                    if (mPage == 1
                            && (mApkGroup == null || mApkGroup.size() == 0)) {
                        showView(2);
                        lastPage = 0;
                    } else {
                        // Advanced after any parsed reply except an empty first page, so the next
                        // load asks for the following page.
                        mPage++;
                        // 列表view隐藏时显示
                        if (mListView == null) {
                            showView(1);
                        }
                        LogManager.d("mApkGroup:" + mApkGroup.size());
                        // 设置分页加载按钮
                        freshViewData();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if (mPage == 1) {
                        showView(2);
                        lastPage = 0;
                    }

                }
            } else {
                // A failed request changes the view only on page 1. For later pages lastPage stays
                // equal to mPage, so loadData will not send that page again.
                if (mPage == 1) {
                    showView(2);
                    lastPage = 0;
                }
            }
        }

    }

    public void freshViewData() {

        // The adapter is built once around the mApkGroup list itself, so rows that onRequest
        // appends later appear after notifyDataSetChanged without rebinding.
        if (mAdapter == null) {
            if (mItemActionListener == null) {
                mItemActionListener = new ActionListener(this);
            }
            mAdapter = new TopicCommListAdapter(this,
                    mApkGroup, imageLoader);

            mListView.setAdapter(mAdapter);
        }
        mAdapter.notifyDataSetChanged();
        // Example: with 3 pages reported, the reply for page 3 raises mPage to 4, which is past
        // mPages, so setLastPage is called.
        if (mPage > mPages && mPages != 0) {
            setLastPage();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Constants.NET_REQ_DOWNLOADING = false;
    }

    @Override
    protected String setTitel() {
        return mTitle;
    }
}
