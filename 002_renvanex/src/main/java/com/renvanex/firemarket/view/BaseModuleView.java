/*
 * Serves as the base for home-page module views. A subclass inflates its layout and passes it to
 * initModuleTopView, which finds the title, the more view and the icon. The subclass then sets
 * mCommandVO and calls fresModuleView to show the title and wire up the more view. Each method
 * checks its views for null, so a call made before initModuleTopView does nothing.
 */
package com.renvanex.firemarket.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvanex.firemarket.apkcontroll.TopicOnClickListener;
import com.renvanex.firemarket.model.ReCommandVO;
import com.renvanex.market.R;

public class BaseModuleView extends LinearLayout{

	protected TextView mTitleTextView;
	/**
	 * Never assigned in this class; a subclass must set it, or fresModuleView leaves the more view
	 * without a listener.
	 */
	protected Context mContext;
    protected ImageView mImageView;
    protected ReCommandVO mCommandVO;
    private  View mMoreView;
    
	
	public BaseModuleView(Context context) {
		super(context);
	}

	public void initModuleTopView(View view){
    	mTitleTextView=(TextView) view.findViewById(R.id.fh_module_top_titleview);
    	mMoreView=view.findViewById(R.id.fh_module_top_more_view);
    	mImageView=(ImageView) view.findViewById(R.id.fh_module_top_imageview);
    }
    
    public void fresModuleView(){
    	fresModuleView(null);
    }
    
	public void fresModuleView(OnClickListener onClickListener) {
		if (mCommandVO != null) {
			if (mTitleTextView != null) {
				mTitleTextView.setText(mCommandVO.getTitle());
			}
			if (mMoreView != null && mContext != null) {
				// With no listener given, tapping more uses a TopicOnClickListener built for the
				// current mCommandVO.
				if (onClickListener == null) {
					mMoreView.setOnClickListener(new TopicOnClickListener(
							mContext, mCommandVO));
				} else {
					mMoreView.setOnClickListener(onClickListener);
				}
			}
		}
	}
	
	public void hiddleMoreView(){
		if(mMoreView!=null){
			mMoreView.setVisibility(View.GONE);
		}
	}
	

    public void showImageViewIcon(int res){
        if(mImageView!=null){
            mImageView.setVisibility(View.VISIBLE);
            mImageView.setImageResource(res);
        }
    }
    
    
}
