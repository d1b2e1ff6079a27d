/*
 * Shows a paged hot-search ranking: loadData sends "Search-getHotSK" with the page number and
 * mTotalSize, and onRequest parses the reply into HotKey entries. Only entries that carry an app
 * are kept, after ApkUtils.Compare, and they are appended to mApkGroup. freshViewData binds that
 * list to a single adapter that stays registered with DownloadManager until onDestroy. lastPage
 * blocks a second request for the same page, and failures reset it to -1 so the page can be asked
 * for again. Constants.NET_REQ_DOWNLOADING is set while a request is out and cleared on the reply
 * and on destroy.
 */
package com.renvanex.firemarket.acitvity;

import android.os.Bundle;

import com.renvanex.firemarket.apkcontroll.ActionListener;
import com.renvanex.firemarket.apkcontroll.ItemActionListener;
import com.renvanex.firemarket.comm.ApkUtils;
import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.fragment.adapter.SearchTopListAdapter;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.model.HotKey;
import com.renvanex.firemarket.stats.MobileStats;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.util.SaveAppInfoAsy;
import com.renvanex.firemarket.util.SaveCallBack;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchRankListActivity extends ListTitleBaseActivity implements OnRequestResult {

    SearchTopListAdapter mAdapter;
    /**
     * The page number last sent; -1 after any failure or when offline, so the next load is never
     * blocked.
     */
    int lastPage;

    private NetWorkAsyn mAsyn;

    private List<HotKey> mApkGroup;

    private ImageLoader mImageLoader;

    private ItemActionListener mItemActionListener;

    private SaveAppInfoAsy mSaveAppInfoAsy;

    private List<HotKey> mTempList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mImageLoader = ImageLoader.getInstance();
        mTag = "热搜排行榜";
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobileStats.sendPathLog(this, mTag, 0, "start", "热搜榜");
    }

    @Override
    protected void loadData() {
        super.loadData();
        if (NetUtils.isAvailable()) {
            if (mPage == 1) {
                showView(0);
            }
            // If page 3 is pulled again before its reply, mPage still equals lastPage and no
            // second request goes out; after the reply mPage becomes 4.
            if (lastPage == mPage) {
                // 避免上拉列表重复相同页码请求
            } else {
                mAsyn = new NetWorkAsyn(this);
                mAsyn.setmResult(this);
                mAsyn.setMethod("Search-getHotSK");
                Constants.NET_REQ_DOWNLOADING = true;
                if (Utils.isChangeMethod()) {
                    lastPage = mPage;
                    mAsyn.execute(mPage+"", mTotalSize+"");
                }else {
                    lastPage = mPage;
                    mAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(),mPage+"", mTotalSize+"");
                } 
            }
        } else {
            showView(2);
            lastPage = -1;
        }
    }

    @Override
    public void onRequest(String method, int code, String result) {
        Constants.NET_REQ_DOWNLOADING = false;
        LogManager.d("result:" + result);
        if (code == 0) {
            showView(1);
            try {
                JSONObject object = new JSONObject(result);
                object = object.optJSONObject("data");
                // The total page count from "data.pages", checked against mPage in freshViewData.
                mPages = object.optInt("pages");
                if (mApkGroup == null) {
                    mApkGroup = new ArrayList<HotKey>();
                }
                // Page 1 is a refresh, so earlier pages are dropped before the new ones are added.
                if (mPage == 1) {
                    mApkGroup.clear();
                }
                mTempList = HotKey.parseList(object);
                int length = mTempList.size();
                for (int index = 0; index < length; index++) {
                    HotKey tempHotkey = mTempList.get(index);
                    ApkInfo tempApp = tempHotkey.getApp();
                    // Entries without an app are skipped, so a page can add fewer rows than it
                    // received.
                    if (tempApp != null) {
                        tempApp = ApkUtils.getInstance(this).Compare(tempApp);
                        tempHotkey.setApp(tempApp);
                        mApkGroup.add(tempHotkey);
                    }
                }
                freshViewData();
                // mPage moves on only after a parsed reply; on failure it stays put, so the same
                // page is retried.
                mPage++;
            } catch (JSONException e) {
                e.printStackTrace();
                showView(2);
                lastPage = -1;
            }
        } else if (code == -1 && mPage == 1) {
            if (mListView != null) {
                mListView.onRefreshComplete();
            }
            showView(2);
            lastPage = -1;
        } else if (code == -2 && mPage == 1) {
            if (mListView != null) {
                mListView.onRefreshComplete();
            }
            showView(2);
            lastPage = -1;
        } else {
            if (mListView != null) {
                mListView.onRefreshComplete();
            }
            ToastUtil.show("加载失败，上拉重新加载");
            lastPage = -1;
        }
    }

    /**
     * The adapter is made once over mApkGroup, and later calls only notify it, since the same list
     * is changed in place. With 3 pages, after page 3 loads mPage is still 3 here, because it is
     * incremented after this call, so 3 <= 3 marks the last page.
     */
    public void freshViewData() {
        showView(1);
        if (mItemActionListener == null)
            mItemActionListener = new ActionListener(this);
        if (mAdapter == null) {
            mAdapter = new SearchTopListAdapter(this, mItemActionListener, mApkGroup, mImageLoader);
            mAdapter.setTagKey("热搜排行榜", "");
            mAdapter.setPullListView(mListView);
            mListView.setAdapter(mAdapter);
            DownloadManager.getInstance(this).registerObserver(mAdapter);
        }
        onRefreshComplete();
        mAdapter.notifyDataSetChanged();
        if (mPages <= mPage) {
            setLastPage();
        }
    }

    /***
     * 保存数据到数据库
     * 
     * @param list
     */
    public void saveSQLData(List<ApkInfo> list) {
        // Saves the list with SaveAppInfoAsy using -1; when the save finishes, the callback clears
        // and releases mTempList.
        mSaveAppInfoAsy = new SaveAppInfoAsy(this, -1, new SaveCallBack() {
            @Override
            public void onResult() {
                if (mTempList != null) {
                    mTempList.clear();
                    mTempList = null;
                }
            }
        });
        if (Utils.isChangeMethod()) {
            mSaveAppInfoAsy.execute(list);
        }else {
            mSaveAppInfoAsy.executeOnExecutor(ExecutorServiceUtil.getInstance(),list);
        } 
    }

    @Override
    protected String setTitel() {
        return "热搜榜";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the flag in case the screen closes while a request is still out, and unregisters
        // the adapter from DownloadManager.
        Constants.NET_REQ_DOWNLOADING = false;
        if (mAdapter != null) {
            DownloadManager.getInstance(this).unRegisterObserver(mAdapter);
        }
    }
}
