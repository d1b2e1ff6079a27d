/*
 * Draws five stars for a score where each star is worth 2 points. Whole stars use the lit image.
 * The next star is an inflated RatingBar set to the leftover fraction, and the rest use the unlit
 * image. setRating rebuilds all children each time. getScore relies on rat_num, which initView
 * sets first.
 */
package com.renvanex.firemarket.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.renvanex.market.R;

/** 
 * 描述：新建MyRatingBar继承于LinearLayout
 * 使用setRating(Rating) 计算评分分值并显示
 */
public class MyRatingBar extends LinearLayout {
	private int numStars = 5;                   //最大评分星星数
	private float mScore;
	private float perScore = 2f;                //每个星星代表的分数为2分
	private int rat_num = 0;                    //评价完全星星个数

	public MyRatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MyRatingBar(Context context) {
		super(context);
	}
	
	/**
	 *@return 最后一颗星的部分评分
	 */
	private float getScore() {             //获取不足一颗星的剩余评分
		return (mScore - perScore * rat_num) / perScore;
	}

	 /**
     * 功能：设置评分的分数值
     * @param rating 评分的分数值
     */
	public void setRating(float rating) {
		mScore = rating;
		initView();
	}
	
	private void initView() {
		
		removeAllViews();                   //初始化组件集合
		
		if(mScore != 0f) {
			// Example: a score of 7 gives 3 full stars, then a partial star of (7 - 6) / 2 = 0.5,
			// then one empty star; a score of 10 gives 5 full stars and no partial star.
			rat_num = (int) (mScore / 2f);
		}                                 //获取填充色星星的个数，向下取整
		
		for(int i = 0; i < numStars; i++) {  
			
			// A zero score draws five empty stars, whatever rat_num holds from an earlier call.
			if(mScore == 0){
				addImage(false);
				continue;
			}
			
			if(i < rat_num) {
				addImage(true);
			} else if(i == rat_num) {
				addRatingStar();
			} else {
				addImage(false);
			}
		}
	}
	
	private void addRatingStar() {
		RatingBar rate = (RatingBar) View.inflate(getContext(), R.layout.ratingbar_layout, null);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rate.setRating(getScore());
		lp.rightMargin = 5;
		addView(rate, lp);
	}
	
	
	private void addImage (boolean isLight) { //动态设置星星图片方法
		ImageView img = new ImageView(getContext());
		if (isLight) {
			img.setImageResource(R.drawable.star2);
		} else {
			img.setImageResource(R.drawable.star1);
		}
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.rightMargin = 5;
		addView(img, lp);
	}
	
}
