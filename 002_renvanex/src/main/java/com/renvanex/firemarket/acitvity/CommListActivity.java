/*
 * Shows a paged list of apps for one topic or tag, loaded from the server method named in the
 * launching intent. onCreate reads the intent extras into fields before calling super.onCreate.
 * Each loadData call sends at most one NetWorkAsyn request per page. onRequest parses the reply,
 * merges the entries into mApkGroup and calls freshViewData, which builds the adapter once and
 * refreshes it on later pages. mPage, mPages and lastPage coordinate the paging, and the static
 * Constants.NET_REQ_DOWNLOADING flag is raised while a request is out and lowered on reply or
 * destroy.
 */
package com.renvanex.firemarket.acitvity;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.renvanex.firemarket.apkcontroll.ActionListener;
import com.renvanex.firemarket.apkcontroll.ItemActionListener;
import com.renvanex.firemarket.comm.ApkUtils;
import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.StringUtils;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.fragment.adapter.CommListAdapter;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.model.ApkItem;
import com.renvanex.firemarket.stats.MobileStats;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.view.TopicHeadView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommListActivity extends ListTitleBaseActivity implements OnRequestResult
{
    private String   mMethodName;
    private String   mTitle;
    private String   mDesc;
    /**
     * Taken from the "id" extra and sent as the first request parameter for every page.
     */
    private String   Tid;
    private TextView mEmptyTextView;
    /**
     * Read from the "appid" extra and sent as a fourth request parameter only when the method is
     * "Tag-apps".
     */
    private int      appid;
    
    private List<ApkInfo>   mApkGroup;
    private CommListAdapter mAdapter;
    private ImageLoader     mImageLoader;
    private String          mImageUrl;
    private TopicHeadView   mHeaderView;
    private NetWorkAsyn     mAsyn;
    int lastPage;  //记录最后一页加载的值
    /**
     * Set in onDestroy; onRequest checks it so a reply that arrives after the screen is gone is
     * dropped.
     */
    private boolean         mDestroyed;
    private ApkItem         mTopicItem;
    /**
     * Holds only the entries parsed from the latest reply, before they are merged into mApkGroup.
     */
    private List<ApkInfo>   mTempList;
    
    private ItemActionListener mItemActionListener;
    /**
     * From the "show" extra; when false the adapter hides item descriptions.
     */
    private boolean            mShowDes;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Intent intent = getIntent();
        // The launching intent must carry extras, because every field below is read from this
        // bundle without a null check.
        Bundle bundle = intent.getExtras();
        mMethodName = bundle.getString("method");
        mTitle = bundle.getString("title");
        mDesc = bundle.getString("desc");
        Tid = bundle.getString("id");
        mTag = bundle.getString("tag");
        appid = bundle.getInt("appid");
        // When no usable "tag" extra is given, the title becomes the tag used for path logging and
        // for the adapter's tag key.
        if(StringUtils.isBlank(mTag))
        {
            mTag = mTitle;
        }
        mShowDes = bundle.getBoolean("show");
        LogManager.d("mShowDes:" + mShowDes);
        mImageUrl = bundle.getString("image");
        
        mImageLoader = ImageLoader.getInstance();
        mEmptyTextView = new TextView(CommListActivity.this);
        mEmptyTextView.setText("哎哟，没有数据哟");
        sendLog();
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onBackPressed()
    {
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is asked for. If this screen is the only activity in it, the main
        // activity is started with CLEAR_TOP so back does not leave the app. When the list is null
        // the activity stays open.
        List<RunningTaskInfo> currentActivityTask = mActivityManager.getRunningTasks(1);
        if(currentActivityTask != null)
        {
            RunningTaskInfo taskInfo = currentActivityTask.get(0);
            if(taskInfo.numActivities == 1)
            {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(CommListActivity.this, BfMarketMainActivity.class);
                startActivity(intent);
            }
            finish();
        }
    }
    
    private void sendLog()
    {
        try
        {
            // The extras are read on a background thread, and a click is reported only when
            // "from_check_msg" is true and the "id" extra is non-empty.
            new Thread(new Runnable() {
                
                @Override
                public void run()
                {
                    boolean isFromMsg = getIntent().getBooleanExtra(
                            "from_check_msg", false);
                    String id = getIntent().getStringExtra("id");
                    if(isFromMsg && !TextUtils.isEmpty(id))
                    {
                        //老的统计
                        MobileStats.onOldNotice(getApplicationContext(), id,
                                "click");
                    }
                }
            }).start();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        MobileStats.sendPathLog(this,mTag, 0L, "start", mTitle);
    }
    
    @Override
    protected void loadData()
    {
        super.loadData();
        if(NetUtils.isAvailable())
        {
            // The loading view (state 0) is used only for the first page; later pages keep the
            // current list on screen.
            if(mPage == 1)
            {
                showView(0);
            }
            // A page is requested again only after a failed response. lastPage starts at 0, is set
            // to mPage when the request goes out and is reset to 0 on failure, and mPage only moves
            // on after a successful response, so repeated loadData calls for the same page are
            // ignored while it is in flight or loaded.
            if(lastPage!=mPage)
            {
                mAsyn = new NetWorkAsyn(this);
                mAsyn.setmResult(this);
                mAsyn.setMethod(mMethodName);
                Constants.NET_REQ_DOWNLOADING = true;
                // "Tag-apps" requests carry appid as an extra parameter. For example, page 2 with
                // mTotalSize 20 sends (Tid, "2", "20", appid). Utils.isChangeMethod picks between
                // the task's default execute and the shared executor pool.
                if(mMethodName.equals("Tag-apps"))
                {
                    if(Utils.isChangeMethod()){
                        lastPage=mPage;
                        mAsyn.execute(Tid, mPage + "", mTotalSize+"",appid+"");
                    }else{
                        lastPage=mPage;
                        mAsyn.executeOnExecutor(
                                ExecutorServiceUtil.getInstance(),
                                Tid, mPage + "",
                                mTotalSize + "", appid + "");
                    }
                }
                else
                {
                    if(Utils.isChangeMethod()){
                        lastPage=mPage;
                        mAsyn.execute(Tid, mPage + "", mTotalSize+"");
                    }else{
                        lastPage=mPage;
                        mAsyn.executeOnExecutor(
                                ExecutorServiceUtil.getInstance(),
                                Tid, mPage
                                        + "", mTotalSize + "");
                    }
                }
            }
        }
        else
        {
            // When offline, the error view (state 2) is shown and lastPage is cleared so the same
            // page is requested on the next loadData.
            showView(2);
            lastPage=0;
        }
        
    }
    
    @Override
    public void onRequest(String method, int requestCode, String json)
    {
        // The flag is cleared before the mDestroyed check, so it drops even for late replies.
        Constants.NET_REQ_DOWNLOADING = false;
        if(mDestroyed)
        {
            return;
        }
        // On a failed response only the first page switches to the error view; entries from
        // earlier pages stay visible.
        if(requestCode != 0)
        {
            lastPage = 0;
            onRefreshComplete();
            if(mPage == 1)
            {
                showView(2);
            }
        }
        if(requestCode == 0)
        {
            showView(1);
            try
            {
                JSONObject jsonObj = new JSONObject(json);
                JSONObject dataJson = jsonObj.optJSONObject("data");
                mPages = dataJson.optInt("pages");
                if(mApkGroup == null)
                {
                    mApkGroup = new ArrayList<ApkInfo>();
                }
                // A first-page reply replaces the list, so a pull-to-refresh starts from empty.
                if(mPage == 1)
                {
                    mApkGroup.clear();
                }
                // "Tag-apps" entries are parsed from the whole reply. For other methods the data
                // object is read as one topic item, whose image replaces mImageUrl for the header
                // and whose extra field yields the entries.
                if(method.equals("Tag-apps"))
                {
                    mTempList = ApkItem.parseSearchApkInfoList(json);
                }
                else
                {
                    mTopicItem = ApkItem.parseApkItem(dataJson);
                    mImageUrl = mTopicItem.getImage();
                    mTempList = mTopicItem.parseExtra2List();
                }
                // An empty page shows the empty layout only when nothing has been loaded yet;
                // mPage still advances below.
                if(mTempList == null || mTempList.size() == 0)
                {
                    if(mApkGroup.isEmpty())
                    {
                        mListView.setVisibility(View.GONE);
                        mEmptyLayout.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    for(int i = 0; i < mTempList.size(); i++)
                    {
                        ApkInfo apkInfo = mTempList.get(i);
                        // Each entry is passed through ApkUtils.Compare, and the returned object
                        // is stored in place of the parsed one.
                        apkInfo = ApkUtils.getInstance(CommListActivity.this).Compare(apkInfo);
                        mApkGroup.add(apkInfo);
                    }
                }
                LogManager.d("mApkGroup:" + mApkGroup.size());
                onRefreshComplete();
                if(mListView == null)
                {
                    showView(1);
                }
                freshViewData();
                // mPage moves on only after a successful parse, which brings it one past lastPage
                // so the next loadData passes its check.
                mPage++;
            }
            catch(JSONException e)
            {
                e.printStackTrace();
                // A parse error clears lastPage without advancing mPage, so the same page can be
                // requested again.
                lastPage = 0;
                onRefreshComplete();
            }
        }
    }
    
    private void freshHeadView()
    {
        
        // The topic header is added only while the list has exactly one header and an image URL is
        // known, so repeated first-page refreshes do not stack headers.
        if(getHeadViewCount() == 1 && !StringUtils.isBlank(mImageUrl))
        {
            mHeaderView = new TopicHeadView(CommListActivity.this, mImageLoader, mImageUrl,
                    mDesc);
            addHeadView(mHeaderView);
        }
        if(mAdapter != null)
        {
            // The header count is passed to the adapter so it can offset item positions past the
            // headers.
            mAdapter.setPosStart(getHeadViewCount());
            mAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * 刷新界面
     */
    public void freshViewData()
    {
        if(mPage == 1)
        {
            freshHeadView();
        }
        // The adapter is built once over mApkGroup itself, so later pages appended to that list
        // appear after notifyDataSetChanged. It is registered with DownloadManager so it hears
        // download changes.
        if(mAdapter == null)
        {
            if(mItemActionListener == null)
            {
                mItemActionListener = new ActionListener(CommListActivity.this);
            }
            mAdapter = new CommListAdapter(CommListActivity.this, mApkGroup, imageLoader,
                    mItemActionListener);
            mAdapter.setDesHidden(!mShowDes);
            
            mAdapter.setTagKey(mTag, "");
            mListView.setAdapter(mAdapter);
            DownloadManager.getInstance(CommListActivity.this).registerObserver(mAdapter);
        }
        // The start offset is read again on every refresh because freshHeadView may have just
        // added a header.
        int posStart = mListView.getRefreshableView().getHeaderViewsCount();
        mAdapter.setPosStart(posStart);
        mAdapter.setPullListView(mListView);
        mAdapter.notifyDataSetChanged();
        // This runs before onRequest increments mPage. With 3 pages, the third reply reaches here
        // with mPage 3, and 3 >= 3 marks the last page. A pages value of 0 never does.
        if(mPage >= mPages && mPages != 0)
        {
            setLastPage();
        }
    }
    
    @Override
    protected String setTitel()
    {
        return mTitle;
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Marks the screen as gone for any reply still in flight, and clears the shared request
        // flag.
        mDestroyed = true;
        Constants.NET_REQ_DOWNLOADING = false;
        if(mAdapter != null)
            DownloadManager.getInstance(CommListActivity.this).unRegisterObserver(mAdapter);
    }
    
}
