/*
 * Shows a paged list of items for the topic given by the "tid" and "title" extras, using a
 * GridListAdapter wired to an ActionListener. loadData sends one "Topic20-getList" request per
 * page. onRequest appends the parsed rows and advances mPage, then freshViewData refreshes the
 * adapter and marks the last page. Both a non-zero reply code and a JSON error go through
 * onLoadFailed, which lets the same page be requested again.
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
import com.renvanex.firemarket.fragment.adapter.GridListAdapter;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.model.ApkItem;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.LogManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GridListActivity extends ListTitleBaseActivity implements OnRequestResult {

    private String mTid, mTitle;
    private NetWorkAsyn mAsyn;
    private List<ApkInfo> mTempList;

    private List<ApkItem> mApkGroup;
    private GridListAdapter mAdapter;
    private ItemActionListener mItemActionListener;
    /**
     * Page last requested. It becomes -1 after a failure or while offline, and since -1 matches no
     * page, the next loadData call sends a request.
     */
    int lastPage;

    /**
     * The extras are read before super.onCreate, so mTitle and mTag are set while the base class's
     * onCreate runs.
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
            // lastPage is set to mPage before the request, and the mPage increment after a parsed
            // reply, or the reset after a failed one, lets the next call through. A non-zero code
            // or a JSONException resets lastPage, so that page can be requested again.
            if (lastPage != mPage) {
                Constants.NET_REQ_DOWNLOADING = true;
                mAsyn = new NetWorkAsyn(this);
                mAsyn.setmResult(this);
                mAsyn.setMethod("Topic20-getList");
                // Both branches send topic id, page, mTotalSize and "1". Only the executor
                // differs.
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
            lastPage = -1;
        }

    }

    @Override
    public void onRequest(String method, int code, String json) {
        Constants.NET_REQ_DOWNLOADING = false;
        if (method.equals("Topic20-getList")) {
            if (code == 0) {
                showView(1);

                try {
                    JSONObject object = new JSONObject(json);
                    JSONObject data = object.optJSONObject("data");

                    // optInt gives 0 when "pages" is missing, and freshViewData never marks a last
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

                    // mPage advances even when page 1 has no rows. An empty first page therefore
                    // stays on view 1, and the next load asks for page 2.
                    mPage++;
                    // 列表view隐藏时显示
                    if (mListView == null) {
                        showView(1);
                    }
                    LogManager.d("mApkGroup:" + mApkGroup.size());
                    // 设置分页加载按钮
                    freshViewData();

                } catch (JSONException e) {
                    e.printStackTrace();
                    onLoadFailed();
                }
            } else {
                onLoadFailed();
            }
        }

    }

    /**
     * Calls onRefreshComplete just as a successful reply does. Only page 1 switches to view 2,
     * since on later pages rows from earlier replies are already in the list.
     */
    private void onLoadFailed() {
        lastPage = -1;
        onRefreshComplete();
        if (mPage == 1) {
            showView(2);
        }
    }

    public void freshViewData() {

        // Created once on the first successful reply around the mApkGroup list itself, with mTag
        // as its tag key. Later appends show up through notifyDataSetChanged.
        if (mAdapter == null) {
            if (mItemActionListener == null) {
                mItemActionListener = new ActionListener(this);
            }
            mAdapter = new GridListAdapter(this,
                    mApkGroup, imageLoader, mItemActionListener);

            mAdapter.setTagKey(mTag, "");

            mListView.setAdapter(mAdapter);
        }
        mAdapter.notifyDataSetChanged();
        // Example: with mPages 5, the reply for page 5 raises mPage to 6, so setLastPage is
        // called. A count of 0 never triggers it.
        if (mPage > mPages && mPages != 0) {
            setLastPage();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Constants.NET_REQ_DOWNLOADING = false;
        // The adapter exists only after at least one successful reply, so the release is skipped
        // otherwise.
        if (mAdapter != null) { // 手动释放内存
            mAdapter.unRegister();
        }
    }

    @Override
    protected String setTitel() {
        return mTitle;
    }
}
