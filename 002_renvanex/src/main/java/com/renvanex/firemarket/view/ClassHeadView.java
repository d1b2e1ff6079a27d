/*
 * Builds a header made of three parts: a sliding picture flow sized from the screen width, a
 * circle indicator over the flow's bottom edge, and a row of up to two recommendation images.
 * initRecInfo fills that row and sends each image tap, by the prefix of its link, to one of
 * several activities. setLayout hands the flow to a LayersLayout, and getViewFlow gives it to the
 * caller.
 */
package com.renvanex.firemarket.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvanex.firemarket.acitvity.GridListActivity;
import com.renvanex.firemarket.acitvity.ModeListActivity;
import com.renvanex.firemarket.acitvity.TopicListActivity;
import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.lucky.BFLuckyActivity;
import com.renvanex.firemarket.model.Picture;
import com.renvanex.firemarket.ui.LayersLayout;
import com.renvanex.firemarket.ui.slide.CircleFlowIndicator;
import com.renvanex.firemarket.ui.slide.ViewFlow;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ClassHeadView extends LinearLayout{
	private ImageLoader mImageLoader;
	private LayersLayout myLayout;
	private LayoutInflater mLayoutInflater;
	private View mHeadView;
	private List<Picture> mFocusList;
	private ViewFlow mFlow;
	private com.renvanex.firemarket.ui.slide.CircleFlowIndicator mIndic;
	private int mFlowTotal;
	private FrameLayout mFlowLayout;
	private LinearLayout mRecLayout;
    private Context mContext;
	public ClassHeadView(Context context,ImageLoader imageLoader) {
		super(context);
		mContext=context;
		mImageLoader=imageLoader;
		
		initLayout();
	}
	
	public void setLayout(LayersLayout layout){
		myLayout=layout;
		if(myLayout!=null){
			myLayout.setView(mFlow);
		}
	}
	public void initLayout(){
		mLayoutInflater=LayoutInflater.from(mContext);
		mHeadView=mLayoutInflater.inflate(R.layout.home_header_layout,null);
		// mHeadView must be assigned before initView runs, because initView finds the rec layout
		// and the indicator through the field, not through its argument.
		initView(mHeadView);
		addView(mHeadView,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	public void initView(View headView){
		mFlowLayout = (FrameLayout)headView.findViewById(R.id.flow_framelayout);
		mRecLayout = (LinearLayout)mHeadView.findViewById(R.id.rec1_layout);
		
		mFlow = (ViewFlow)headView.findViewById(R.id.game_flow);
		// The flow is three eighths of the screen width tall, for example 405 px on a screen 1080
		// px wide.
		FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DisplayUtil.Winwidth * 3/8);
		mFlow.setLayoutParams(lp1);
		
		mIndic = (CircleFlowIndicator)mHeadView.findViewById(R.id.game_flow_circle);
		FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) mIndic.getLayoutParams();
		// Places the indicator 20 dp above the flow's bottom edge, so it overlays the pictures.
		lp2.topMargin = DisplayUtil.Winwidth * 3/8 - DisplayUtil.dip2px(20);
		mIndic.setLayoutParams(lp2);
		
		mFlow.setFlowIndicator(mIndic);
		
	}
	
	@SuppressLint("ResourceAsColor")
    public void initRecInfo(List<Picture> mList){
	    // A null or empty list leaves the previous images and the row's visibility unchanged.
	    if(mList==null) return;
		int size = mList.size();
		if(size<1) return;
		mRecLayout.removeAllViews();
		// Each image is half the screen width minus half of 24 dp for the gap. With Winwidth 1080
		// and dip2px(24) returning 72, the width is 504 and the height is 504 * 54 / 171 = 159.
		int width = (DisplayUtil.Winwidth / 2) - DisplayUtil.dip2px(24)/2;
		int height = width * 54 / 171;
		for(int i=0;i<2 && i<size;i++){
			final Picture pic = mList.get(i);
			ImageView img = new ImageView(mContext);
			LayoutParams lp = new LayoutParams(width,height);
			lp.weight = 1;
			if(i==1){
				lp.leftMargin = DisplayUtil.dip2px(8);
			}
			img.setScaleType(ImageView.ScaleType.FIT_XY);
            img.setBackgroundColor(mContext.getResources().getColor(R.color.gray_d1));
            mImageLoader.displayImage(pic.getUrl(),img);
			mRecLayout.addView(img, lp);
			img.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The link is upper-cased for matching, so prefixes match in any case. The
					// HTTP branch still passes the link in its original case.
					String link = pic.getLink().toUpperCase();
					int type = pic.getType();
					Intent intent = new Intent();
					Bundle b = new Bundle();
					// TL must be tested before T, and AL before A, or the shorter prefixes would
					// catch them. For TL, the text after the prefix becomes tid, and type 1 or 2
					// picks the activity.
					if(link.startsWith("TL")){
						
						switch(type){
						case 1:
							intent.setClass(mContext, GridListActivity.class);
							b.putString("tid", link.substring(2));
							b.putString("title", pic.getIntro());
							break;
						case 2:
							intent.setClass(mContext, ModeListActivity.class);
							b.putString("tid", link.substring(2));
							b.putString("title", pic.getIntro());
							break;
						}
					}else if(link.startsWith("T")){
						
					}else if(link.equals("AL")){
						intent.setClass(mContext, TopicListActivity.class);
						b.putString("title", pic.getIntro());
					}else if(link.startsWith("A")){
						
					}else if(link.startsWith("HTTP")){
						//幸运大转盘
						intent.setClass(mContext, BFLuckyActivity.class);
						intent.putExtra("link",pic.getLink());
						intent.putExtra("adesc", pic.getIntro());
						
					}
					intent.putExtras(b);
					// Links with a bare T or A prefix, TL links of any other type, and anything
					// unmatched set no component, so the tap does nothing.
					if(intent.getComponent()!=null){
						mContext.startActivity(intent);
					}
					
				}
			});
		}
		mRecLayout.setVisibility(View.VISIBLE);
		
	}
	
	public ViewFlow getViewFlow(){
		return mFlow;
	}
	
}
