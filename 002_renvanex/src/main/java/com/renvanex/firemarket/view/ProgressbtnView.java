/*
 * Holds a text view and an icon image view for a download, update or open button. The constructors
 * only call LinearLayout's constructors. initView, called separately, stores the context and
 * creates the icon ImageView without adding it to the layout.
 */
package com.renvanex.firemarket.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 开 更新 下载 时，按钮自定义view
 *
 */
public class ProgressbtnView extends LinearLayout{

	/**
	 * 文本 下载  更新 开
	 */
	private TextView mTextView;
	
	/**
	 * 超出部分显示 暂停 正在安装
	 */
	private ImageView mIconImageView;
	
	private Context mContext;
	
	public ProgressbtnView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ProgressbtnView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ProgressbtnView(Context context) {
		super(context);
	}
	
	public void initView(Context context){
		this.mContext = context;
		
		mIconImageView = new ImageView(context);
	}

}
