/*
 * Shows a paged list of new game entries loaded from the "Home-getNewList" server method. Each
 * loadData call sends at most one request per page through NetWorkAsyn. onRequest parses Picture
 * entries from the data object, appends them to mApkGroup, calls freshViewData to build or update
 * the adapter, and then advances mPage. lastPage blocks duplicate requests for a page and is
 * cleared on any failure so that page can be retried. The static Constants.NET_REQ_DOWNLOADING
 * flag is raised while a request is out.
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
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.fragment.adapter.NewGameCommListAdapter;
import com.renvanex.firemarket.model.Picture;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.LogManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FhNewGameActivity extends ListTitleBaseActivity implements OnRequestResult
{
    private List<Picture>        mApkGroup;         //保存数据的集合
    private NewGameCommListAdapter mAdapter;
    private NetWorkAsyn          mAsyn;
    /**
     * Page of the last request sent; 0 after a failure or when offline, so the next loadData asks
     * for that page again.
     */
    int                          lastPage;
    
    private ItemActionListener   mItemActionListener;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Intent intent = getIntent();
        intent.getExtras();
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    protected void loadData()
    {
        super.loadData();
        if(NetUtils.isAvailable())
        {
            if(mPage == 1)
            {
                showView(0);
            }
            // Only a page that is not already in flight or loaded is requested, because mPage
            // advances only after a successful reply.
            if(lastPage!=mPage)
            {
                Constants.NET_REQ_DOWNLOADING = true;
                mAsyn = new NetWorkAsyn(this);
                mAsyn.setmResult(FhNewGameActivity.this);
                mAsyn.setMethod("Home-getNewList");
                if(Utils.isChangeMethod()){
                    lastPage=mPage;
                    // Parameters are page, page size and a constant "1". For example, page 2 with
                    // mTotalSize 20 sends ["2", "20", "1"].
                    mAsyn.execute(new String[]{mPage+ "", mTotalSize+"", "1"});
                }else{
                    lastPage=mPage;
                    mAsyn.executeOnExecutor(
                            ExecutorServiceUtil.getInstance(),
                            mPage + "",
                            mTotalSize + "", "1");
                }
            }
        }
        else
        {
            showView(2);
            lastPage=0;
        }
    }
    
    @Override
    public void onRequest(String method, int requestCode, String json)
    {
        LogManager.e("method："+method+"\t  json:" + json);
        Constants.NET_REQ_DOWNLOADING = false;
        // Replies for any other method are ignored apart from the flag cleared above.
        if(method.equals("Home-getNewList"))
        {
            if(requestCode == 0) {
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    JSONObject dataJson = jsonObj.optJSONObject("data");
                    // A missing "data" object makes this call throw, and the exception lands in
                    // the catch below like any other parse failure.
                    mPages = dataJson.optInt("pages");
                    if(mApkGroup == null) {
                        mApkGroup = new ArrayList<Picture>();
                    }
                    // A first-page reply replaces the list, so a refresh starts from empty.
                    if(mPage == 1) {
                        mApkGroup.clear();
                    }
                    List<Picture> newList = Picture.parsePicList(dataJson);
                    mApkGroup.addAll(newList);
                    onRefreshComplete();
                    // An empty first page is shown as the error view and allows a retry. An empty
                    // later page still goes through the refresh and advances mPage.
                    if(mPage == 1 && (mApkGroup == null || mApkGroup.size() == 0)) {
                        showView(2);
                        lastPage=0;
                    } else {
                        if(mListView == null)
                        {
                            showView(1);
                        }
                        LogManager.d("mApkGroup:" + mApkGroup.size());
                        freshViewData();
                        mPage++;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A failure on the first page shows the error view; on later pages it only
                    // ends the refresh spinner. Both clear lastPage so the page is retried.
                    if(mPage == 1) {
                        showView(2);
                        lastPage=0;
                    } else {
                        lastPage=0;
                        onRefreshComplete();
                    }
                }
            } else {
                if(mPage == 1) {
                    showView(2);
                    lastPage=0;
                } else {
                    lastPage=0;
                    onRefreshComplete();
                }
            }
        }
    }
    
    public void freshViewData()
    {
        // The listener is created from mContext before the adapter is built, so the adapter
        // receives it.
        if(mItemActionListener == null)
        {
            mItemActionListener = new ActionListener(mContext);
        }
        if(mAdapter == null)
        {
            if(mItemActionListener == null)
            {
                mItemActionListener = new ActionListener(FhNewGameActivity.this);
            }
            // Built once. It is given the list view and registered with DownloadManager so it
            // hears download changes.
            mAdapter = new NewGameCommListAdapter(FhNewGameActivity.this, mApkGroup, imageLoader,mItemActionListener);
            mListView.setAdapter(mAdapter);
            mAdapter.setListView(mListView);
            DownloadManager.getInstance(getApplicationContext()).registerObserver(mAdapter);
        }else {
            // On later refreshes the adapter is handed the current list reference again.
            mAdapter.setmArray(mApkGroup);
        }
        mAdapter.notifyDataSetChanged();
        // This check runs before mPage is incremented, so with 3 pages the third reply has mPage 3
        // and marks the last page. A pages value of 0 never does.
        if(mPage >= mPages && mPages != 0)
        {
            setLastPage();
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Constants.NET_REQ_DOWNLOADING = false;
        // The adapter is unregistered from DownloadManager and the list reference is dropped, but
        // only when an adapter was ever created.
        if(mAdapter != null) {
            DownloadManager.getInstance(getApplicationContext()).unRegisterObserver(mAdapter);
            mApkGroup = null;
        }
        
    }
    
    @Override
    protected String setTitel()
    {
        return "新游首发";
    }
    
}
