/*
 * Hosts two ranking pages, games then apps, in a view pager, with a radio group acting as its
 * tabs. onCreate fills the tab adapter, and onCreateView binds it to the pager. onCreateView also
 * keeps the radio selection and the current page in step in both directions. Each page selection
 * stores that page's name as the current analytics path, logs it and passes the page index to the
 * adapter's isInitData.
 */
package com.renvanex.firemarket.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.renvanex.firemarket.MarketApplication;
import com.renvanex.firemarket.fragment.adapter.ActionTabsAdapter;
import com.renvanex.firemarket.stats.MobileStats;
import com.renvanex.firemarket.ui.MyViewPager;
import com.renvanex.market.R;

public class TopFragment extends BaseAbListViewFragment {

    private ActionTabsAdapter mActionTabsAdapter;
    private View rootView;
    private RadioGroup mRadioGroup;
    private MyViewPager pager;

    @Override
    protected void loadData() {
        super.loadData();
    }

    public TopFragment() {
        mTag = "TopFragment";
        mChineseTag = "榜单";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActionTabsAdapter = new ActionTabsAdapter(getFragmentManager(), getActivity());
        Bundle aBundle = new Bundle();
        aBundle.putInt("flag" , 2);
        // The game ranking tab gets flag 2 and the app ranking tab gets flag 1. The pager shows
        // them in the order they are added.
        mActionTabsAdapter.addTab(RankFragment.class , aBundle , "GameRankFragment");

        Bundle bBundle = new Bundle();
        bBundle.putInt("flag" , 1);
        mActionTabsAdapter.addTab(RankFragment.class , bBundle , "AppRankFragment");
    }

    public void loadingData() {
        super.loadingData();

    }

    public void initData() {
        super.initData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater , ViewGroup container ,
                    Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout parameters are not resolved against a
        // container.
        rootView = inflater.inflate(R.layout.top_main_fragment , null);
        mRadioGroup = (RadioGroup)rootView.findViewById(R.id.top_radio_group);

        pager = (MyViewPager)rootView.findViewById(R.id.top_pagerview);
        pager.setAdapter(mActionTabsAdapter);
        pager.setCurrentItem(0);
        // With only two pages, a limit of one keeps the other page alive as well.
        pager.setOffscreenPageLimit(1); // 不销毁
        
        // The radio child index is used as the page index. The group's children must therefore be
        // ordered game then app to match the tabs.
        for(int i = 0;i < mRadioGroup.getChildCount();i++) {
            final View radio = mRadioGroup.getChildAt(i);
            final int position = i;
            radio.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View arg0) {
                    mRadioGroup.check(radio.getId());
                    pager.setCurrentItem(position);
                }
            });
        }
        
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
            @Override
            public void onPageSelected(int arg0) { 
                // Positions other than 0 and 1 leave the radio selection unchanged.
                if(arg0 == 0) {
                    mRadioGroup.check(R.id.top_game_radio_btn);
                } else if(arg0 == 1) {
                    mRadioGroup.check(R.id.top_app_radio_btn);
                }
                TopFragment.this.sendPath(arg0);
                mActionTabsAdapter.isInitData(arg0);
            }

            @Override
            public void onPageScrolled(int arg0 , float arg1 , int arg2) {
                // Called repeatedly while a swipe is in progress, with the index of the leftmost
                // visible page.
                mActionTabsAdapter.isInitData(arg0);                
            }

            @Override
            public void onPageScrollStateChanged(int arg0) { 
                
            }
        });
 
        
        return rootView;
    }

    /**
     * Left empty without calling super, so the base class's handling of visibility changes does
     * not run here.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    }
    
    /**
     * Sets both global tags for page 0 or 1 and then logs a "start" path event with mCurrentTag.
     * For any other position, whatever tag was set before is logged.
     */
    protected void sendPath(int position) {     
            switch (position) {
            case 0:
                MarketApplication.mTopCurrentTag = "游戏排行榜";
                MarketApplication.mCurrentTag = "游戏排行榜";
                pager.setCurrentItem(0);
                break;
            case 1:
                MarketApplication.mTopCurrentTag = "软件排行榜";
                MarketApplication.mCurrentTag = "软件排行榜";
                pager.setCurrentItem(1);
                break;
            default:
                break;
        }
        MobileStats.sendPathLog(getActivity() , MarketApplication.mCurrentTag , 0L , "start" , "");
    }

}
