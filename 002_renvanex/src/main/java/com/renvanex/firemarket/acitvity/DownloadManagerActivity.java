/*
 * A two-tab download screen that shows a task fragment and a history fragment in a ViewPager. A
 * RadioGroup mirrors the current page: checking a button moves the pager, and swiping the pager
 * checks the matching button. Both paths, and onResume, call notifyDataSetChanged on the pager
 * adapter so the fragments refresh. Pressing back returns to the main activity when this screen is
 * alone in its task.
 */
package com.renvanex.firemarket.acitvity;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.renvanex.firemarket.fragment.HistoryFragment;
import com.renvanex.firemarket.fragment.TaskFragment;
import com.renvanex.firemarket.fragment.adapter.DownFragmentPagerAdapter;
import com.renvanex.market.R;

import java.util.ArrayList;
import java.util.List;

public class DownloadManagerActivity extends BaseActivity
{
    private static final String    TASK_TAB           = "task_tab";
    private static final String    HISTORY_TAB        = "history_tab";
    private static final String    TAG                = "DownloadManagerActivity";
    
    private ViewPager              mPager;
    private RadioGroup             mGroup;
    /**
     * Obtained in the constructor and handed to the pager adapter in init.
     */
    private FragmentManager        mFm;
    private ArrayList<Fragment>    mFragmentList;
    private RadioButton            mHistoryBtn;
    private RadioButton            mTaskBtn;
    
    public DownloadManagerActivity()
    {
        mFm = getSupportFragmentManager();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_manage_layout);
        mTag = "下载管理";

        mPager = (ViewPager) findViewById(R.id.download_main_layout);
        mGroup = (RadioGroup) findViewById(R.id.download_radio_group);
        mTaskBtn = (RadioButton) findViewById(R.id.task_radio_btn);
        mHistoryBtn = (RadioButton) findViewById(R.id.history_radio_btn);

        mGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Button ids map to pager pages: task is 0 and history is 1. Any other id only
                // triggers the adapter refresh.
                switch (checkedId)
                {
                case R.id.task_radio_btn:
                    mPager.setCurrentItem(0);
                    break;
                case R.id.history_radio_btn:
                    mPager.setCurrentItem(1);
                    break;
                }
                mPager.getAdapter().notifyDataSetChanged();
            }
        });
        init(TASK_TAB);
        
        findViewById(R.id.apk_icon_layout).setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });
        
        findViewById(R.id.search_layout).setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View view)
            {
                DownloadManagerActivity.this.startActivity(new Intent(DownloadManagerActivity.this, SearchHintActivity.class));
            }
        });
    }
    
    private void init(String type)
    {
        mFragmentList = new ArrayList<Fragment>();
        // List order fixes the page indexes that the radio and page listeners rely on:
        // TaskFragment is page 0 and HistoryFragment is page 1.
        mFragmentList.add(new TaskFragment());
        mFragmentList.add(new HistoryFragment());
        
        mPager.setAdapter(new DownFragmentPagerAdapter(mFm, mFragmentList));
        mPager.setCurrentItem(0);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            
            @Override
            public void onPageSelected(int position)
            {
                // Checking a button here also fires the RadioGroup listener, which sets the same
                // page again and refreshes the adapter a second time.
                switch (position)
                {
                case 0:
                    mTaskBtn.setChecked(true);
                    mHistoryBtn.setChecked(false);
                    mPager.setCurrentItem(0);
                    break;
                case 1:
                    mTaskBtn.setChecked(false);
                    mHistoryBtn.setChecked(true);
                    mPager.setCurrentItem(1);
                    break;
                }
                mPager.getAdapter().notifyDataSetChanged();
            }
            
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                
            }
            
            @Override
            public void onPageScrollStateChanged(int state)
            {
                
            }
        });
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed()
    {
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);    
        // Only the top task is inspected. If it holds just this activity, the main activity is
        // started with CLEAR_TOP before finishing.
        List<RunningTaskInfo> currentActivityTask  = mActivityManager.getRunningTasks(1);
        if (currentActivityTask  != null)    
        {        
            RunningTaskInfo taskInfo = currentActivityTask.get(0);        
            if (taskInfo.numActivities == 1)    
            {            
               Intent intent = new Intent();
               intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               intent.setClass(DownloadManagerActivity.this, BfMarketMainActivity.class);
               startActivity(intent);
            }        
       }  
        // Unlike the null check above, finish always runs here, so back closes the screen even
        // when no task info is returned.
        finish();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // The adapter is set in init during onCreate; the check only guards the refresh.
        if(mPager.getAdapter() != null)
        {
            mPager.getAdapter().notifyDataSetChanged();
        }
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    
}
