/*
 * Lists installed packages in two pager pages, phone storage at index 0 and SD storage at index 1,
 * and keeps each page's list, empty view and tab count in step. On each resume and on a
 * packageRefresh broadcast, getOnSDOrPhone rebuilds both lists from Utils.getLocalApkInfosMoveApp
 * and splits them by the external-storage flag, then postResult pushes the result to the views and
 * adapters. A move_finish broadcast shifts a single entry between the lists on success, or turns
 * root mode off on failure. The RadioGroup and the ViewPager each update the other when one
 * changes.
 */
package com.renvanex.firemarket.acitvity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.ShellUtils;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.fragment.adapter.MoveApkListAdapter;
import com.renvanex.firemarket.model.MoveAppVO;
import com.renvanex.firemarket.ui.LoadingDialog;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.util.SortByDate;
import com.renvanex.market.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @Description 应用搬家
 */
public class MoveAppActivity extends BaseTitleActivity {

    /**
     * Loading dialog that can be cancelled by back or an outside touch; cancelling it also cancels
     * mStringRequest when one is set.
     */
    private Dialog mDialog;

    private RequestQueue mRequestQueue;
    private StringRequest mStringRequest;

    private ViewPager mPager;//页卡内容
    /**
     * Page order fixes pager positions: index 0 is the phone view and index 1 the SD view, which
     * both the radio and page listeners rely on.
     */
    private List<View> listViews = new ArrayList<View>(); // Tab页面列表

    private View mMobileView;
    private View mSdView;
    private RadioGroup mGroup;
    private RadioButton mSDBtn;
    private RadioButton mMobileBtn;

    private ListView mSDListView;
    private ListView mMobileListView;
    private TextView mMobileTextView;
    private TextView mSDTextView;
    private Button mMobileFindMore;
    private Button mSDFindMore;
    private LinearLayout mMobileEmptyLayout;
    private LinearLayout mSDEmptyLayout;
    //适配器
    private MoveApkListAdapter mSdAdapter;
    private MoveApkListAdapter mMobileAdapter;

    /**
     * These same list instances are handed to the adapters and changed in place, so every change
     * must be followed by postResult to refresh the screen.
     */
    private List<MoveAppVO> mSdList = new ArrayList<MoveAppVO>();
    private List<MoveAppVO> mMobileList = new ArrayList<MoveAppVO>();
    private PreferenceUtil mPreferenceUtil;

    /**
     * True only when ShellUtils reports root and the root_message preference is not false; a
     * failed move sets it false for the rest of this activity's life.
     */
    private boolean isRoot;
    private List<PackageInfo> mLocalApkInfosList;
    @Override
    protected void initMainView() {
        mTag = "应用搬家";
        //1.初始化dialog
        mDialog = LoadingDialog.getDefault(this);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setCancelable(true);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(mStringRequest != null){
                    mStringRequest.cancel();
                }
                mDialog.dismiss();
            }
        });
        mPreferenceUtil = PreferenceUtil.getInstance(getApplicationContext());
        //初始化ROOT
        isRoot = ShellUtils.is_root();
        // The preference defaults to true, so root mode is on for a rooted device until a failed
        // move stores false, after which later launches also start without it.
        if (isRoot && !mPreferenceUtil.getBoolean("root_message", true)) {
            isRoot = false;
        }
        LayoutInflater mInflater = getLayoutInflater();
        // The same layout is inflated twice so each page gets its own list, empty layout, text and
        // button.
        mSdView = mInflater.inflate(R.layout.move_apk_layout, null);
        mMobileView = mInflater.inflate(R.layout.move_apk_layout, null);
        listViews.add(mMobileView);
        listViews.add(mSdView);
        mPager = (ViewPager) findViewById(R.id.download_main_layout);
        mGroup = (RadioGroup) findViewById(R.id.download_radio_group);
        // task_radio_btn selects the SD page and history_radio_btn the phone page, as the switch
        // below maps them.
        mSDBtn = (RadioButton) findViewById(R.id.task_radio_btn);
        mMobileBtn = (RadioButton) findViewById(R.id.history_radio_btn);
        mGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup arg0, int arg1) {
                // Maps the checked button to a page; an id outside both cases leaves the page
                // unchanged but still notifies the adapter.
                switch (arg1) {
                    case R.id.task_radio_btn:
                        mPager.setCurrentItem(1);
                        break;
                    case R.id.history_radio_btn:
                        mPager.setCurrentItem(0);
                        break;
                }
                mPager.getAdapter().notifyDataSetChanged();

            }
        });

        mPager.setAdapter(new MyPagerAdapter());
        mPager.setCurrentItem(0);
        // Keeps the radio buttons in step when the user swipes; checking a button also fires the
        // group listener above, which asks for the same page again.
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                switch (arg0) {
                    case 0:
                        mMobileBtn.setChecked(true);
                        mSDBtn.setChecked(false);

                        mPager.setCurrentItem(0);
                        // Refreshes the tab label with the current count each time a page is
                        // selected.
                        customSetTitle(mMobileBtn, getResources().getString(R.string.mobile_str), mMobileList.size());
                        break;
                    case 1:
                        mMobileBtn.setChecked(false);
                        mSDBtn.setChecked(true);
                        mPager.setCurrentItem(1);
                        customSetTitle(mSDBtn, getResources().getString(R.string.sd_str), mSdList.size());
                        break;
                }
                mPager.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // Registered here and unregistered in onDestroy; move_finish reports a single move result
        // and packageRefresh triggers a full rebuild.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.renvanex.firemarket.packageRefresh");
        filter.addAction("com.renvanex.firemarket.move_finish");
        registerReceiver(mReceiver, filter);
        // Runs after isRoot is settled because both adapters receive it at construction.
        initSDView(mSdView);
        initMobileView(mMobileView);
    }

    /**
     * Binds the SD page's widgets and gives its adapter the shared mSdList; the go-home button
     * opens home via Utils.toHome and closes this activity.
     */
    public void initSDView(View view) {
        mSDListView = (ListView) view.findViewById(R.id.apk_listview);
        mSDTextView = (TextView) view.findViewById(R.id.apk_empty_text);
        mSDEmptyLayout = (LinearLayout) view.findViewById(R.id.empty_layout);
        mSDFindMore = (Button)view.findViewById(R.id.goto_home);
        mSDFindMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.toHome(MoveAppActivity.this);
                MoveAppActivity.this.finish();
            }
        });
        //添加Adapter
        mSdAdapter = new MoveApkListAdapter(this, mSdList, isRoot, mSDListView);
        // Notifies right away so the list draws whatever mSdList already holds, which is empty
        // until getOnSDOrPhone first runs in onResume.
        mSDListView.setAdapter(mSdAdapter);
        mSdAdapter.notifyDataSetChanged();
        //设置item点击跳转
        mSDListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against a click position beyond the list, which can happen if the list
                // shrank after the view was drawn.
                if (mSdList == null||mSdList.size()<=position) {
                    return;
                }
                MoveAppVO app = mSdList.get(position);
                if(app!=null){
                    Intent intent = new Intent(MoveAppActivity.this,ApkDetailsActivity.class);
                    intent.putExtra("apkpkg",app.getPackName());
                    startActivity(intent);
                }
            }
        });
    }

    // 初始化手机
    public void initMobileView(View view) {
        // Same setup as initSDView for the phone page, with mMobileList as the data.
        mMobileTextView = (TextView) view.findViewById(R.id.apk_empty_text);
        mMobileEmptyLayout = (LinearLayout) view.findViewById(R.id.empty_layout);
        mMobileTextView = (TextView) view.findViewById(R.id.apk_empty_text);
        mMobileFindMore = (Button)view.findViewById(R.id.goto_home);
        mMobileFindMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.toHome(MoveAppActivity.this);
                MoveAppActivity.this.finish();
            }
        });
        mMobileListView = (ListView) view.findViewById(R.id.apk_listview);
        mMobileAdapter = new MoveApkListAdapter(this, mMobileList, isRoot, mMobileListView);
        // Only the phone-page adapter gets this flag set to true; the SD adapter is left at its
        // default.
        mMobileAdapter.setMoveFlag(true);
        mMobileListView.setAdapter(mMobileAdapter);
        mMobileAdapter.notifyDataSetChanged();
        //设置item点击跳转
        mMobileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mMobileList == null) {
                    return;
                }
                if (mMobileList.size() > position) {
                    MoveAppVO app = mMobileList.get(position);
                    if(app!=null){
                        Intent intent = new Intent(MoveAppActivity.this,ApkDetailsActivity.class);
                        intent.putExtra("apkpkg",app.getPackName());
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Handles the two actions registered in initMainView; any other action is ignored.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.renvanex.firemarket.move_finish")) {//移动完成之后
                // The probe carries only the package name, so indexOf finds an entry only if
                // MoveAppVO equality is decided by that name; state defaults to false when the
                // extra is missing.
                MoveAppVO moveAppVO = new MoveAppVO();
                String pakgname = intent.getStringExtra("pakgname");
                boolean state = intent.getBooleanExtra("state",false);
                moveAppVO.setPackName(pakgname);
                int index = mSdList.indexOf(moveAppVO);
                if(index!=-1){ //当前的pakgname在sdList中
                    MoveAppVO appVO = mSdList.get(index);
                    // On success the entry leaves the SD list, has its in-progress state cleared
                    // and is put at the head of the phone list, so it shows first there.
                    if(state){
                        mSdList.remove(index);
                        appVO.setCurState(false);
                        mMobileList.add(0,appVO);
                    }else{
                        // On failure the entry stays put, root_message is stored as false so later
                        // launches skip root mode, a toast is shown and Utils.openAPKInfo is
                        // called with the package.
                        mSdList.get(index).setCurState(false);
                        mPreferenceUtil.setPrefrence("root_message", false);
                        Toast.makeText(getApplicationContext(), R.string.root_error_message, Toast.LENGTH_SHORT).show();
                        Utils.openAPKInfo(getApplicationContext(), pakgname);
                    }
                }else{
                    // Searched only when the package is not in the SD list; a success here moves
                    // the entry to the head of the SD list.
                    index  = mMobileList.indexOf(moveAppVO);
                    if(index!=-1){ //当前的pakgname在mobileList中
                        MoveAppVO appVO = mMobileList.get(index);
                        if(state){
                            mMobileList.remove(index);
                            appVO.setCurState(false);
                            Utils.getPackageInfoByPackName(context,pakgname);
                            mSdList.add(0,appVO);
                        }else{
                            mMobileList.get(index).setCurState(false);
                            mPreferenceUtil.setPrefrence("root_message", false);
                            Toast.makeText(getApplicationContext(), R.string.root_error_message, Toast.LENGTH_SHORT).show();
                            Utils.openAPKInfo(getApplicationContext(), pakgname);
                        }
                    }
                }
                // Any failed result turns root mode off for both adapters, even when the package
                // was in neither list; postResult then passes the new state on.
                if(!state){
                    isRoot = false;
                }
                postResult();
            } else if (intent.getAction().equals("com.renvanex.firemarket.packageRefresh")) {
                // Rebuilds both lists from the system package data rather than patching them.
                getOnSDOrPhone(getApplicationContext());
            }
        }

    };
    @Override
    protected String setTitel() {
        return "应用搬家";
    }

    // 注册ViewPage
    private class MyPagerAdapter extends PagerAdapter {
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(listViews.get(position));
        }

        @Override
        public void finishUpdate(View container) {

        }

        @Override
        public int getCount() {
            return listViews.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(listViews.get(position));
            return listViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {

        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, so restoreState has nothing to restore.
            return null;
        }

        @Override
        public void startUpdate(View container) {

        }
    }

    // RadioButton
    public void customSetTitle(RadioButton rbt, String title, int size) {
        // Builds labels such as title "X" with size 3 giving "X(3)".
        rbt.setText(title + "(" + size + ")");
    }


    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the lists each time the activity comes back to the front, so changes made
        // outside this screen are picked up.
        getOnSDOrPhone(getApplicationContext());
        if(mPager.getAdapter()!=null){
            mPager.getAdapter().notifyDataSetChanged();
        }
    }

    // 检测结果
    protected void postResult() {
        // An empty list hides its ListView and shows the empty layout with its message; a
        // non-empty list does the reverse. The two pages are handled independently.
        if (mSdList.size() == 0) {
            mSDListView.setVisibility(View.GONE);
            mSDEmptyLayout.setVisibility(View.VISIBLE);
            mSDTextView.setText(getResources().getString(R.string.move_to_sd_empty));
        } else {
            mSDListView.setVisibility(View.VISIBLE);
            mSDEmptyLayout.setVisibility(View.GONE);
        }
        if (mSdAdapter != null) {
            // Hands the adapter the same list instance plus the current root state before
            // redrawing.
            mSdAdapter.setAppList(mSdList);
            mSdAdapter.setRootState(isRoot);
            mSdAdapter.notifyDataSetChanged();
        }
        if (mMobileList.size() == 0) {
            mMobileListView.setVisibility(View.GONE);
            mMobileEmptyLayout.setVisibility(View.VISIBLE);
            mMobileTextView.setText(getResources().getString(R.string.move_to_mobile_empty));
        } else {
            mMobileListView.setVisibility(View.VISIBLE);
            mMobileEmptyLayout.setVisibility(View.GONE);
        }
        if (mMobileAdapter != null) {
            mMobileAdapter.setAppList(mMobileList);
            mMobileAdapter.setRootState(isRoot);
            mMobileAdapter.notifyDataSetChanged();
        }
        // Tab labels are refreshed here for both pages, not only the visible one.
        customSetTitle(mMobileBtn, getResources().getString(R.string.mobile_str), mMobileList.size());
        customSetTitle(mSDBtn, getResources().getString(R.string.sd_str), mSdList.size());
    }

    /**
     * Clears both lists and refills them from the package list, so a call always replaces their
     * whole content rather than adding to it.
     */
    private void getOnSDOrPhone(Context context) {
        mLocalApkInfosList = Utils.getLocalApkInfosMoveApp(getApplicationContext());
        // Sorting before the split means each list keeps the SortByDate order within itself.
        Collections.sort(mLocalApkInfosList, new SortByDate());
        mSdList.clear();
        mMobileList.clear();
        PackageManager pm = getPackageManager();
        for (PackageInfo packageInfo : mLocalApkInfosList) {
            MoveAppVO moveAppVO = new MoveAppVO();
            moveAppVO.setPackName(packageInfo.packageName);
            // Each entry gets its package name, icon, label and size from the PackageManager data
            // of its package.
            moveAppVO.setDrawable(pm.getApplicationIcon(packageInfo.applicationInfo));
            moveAppVO.setName(pm.getApplicationLabel(packageInfo.applicationInfo).toString());
            String fileDir = packageInfo.applicationInfo.sourceDir;
            File file = new File(fileDir);
            // Size is the length of the source APK file only; File.length gives 0 when the file
            // cannot be read.
            moveAppVO.setSize(file.length());
            // The two branches test the flag and its complement, so every package lands in exactly
            // one of the two lists.
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == 0) {
                mMobileList.add(moveAppVO);
                LogManager.e("================手机:" + moveAppVO.getName());
            } else if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                mSdList.add(moveAppVO);
                LogManager.e("================SD:" + moveAppVO.getName());
            }
        }
        // The package list is needed only for this rebuild, so it is cleared and dropped once the
        // entries are built.
        mLocalApkInfosList.clear();
        mLocalApkInfosList = null;
        // Runs after both lists are filled so the empty views and counts reflect the complete
        // split.
        postResult();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in initMainView; the lists are cleared afterwards, and the
        // request and queue are stopped when they are set.
        unregisterReceiver(mReceiver);
        mSdList.clear();
        mMobileList.clear();
        if (mStringRequest != null) {
            mStringRequest.cancel();
        }
        if (mRequestQueue != null) {
            mRequestQueue.stop();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.move_app_layout;
    }
}
