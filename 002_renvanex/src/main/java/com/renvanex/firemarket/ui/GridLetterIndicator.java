/*
 * Draws a vertical strip with one TextView per character of INDICATOR and links it both ways to a
 * GridView whose item strings start with letters. Touching the strip maps the finger's y to a
 * letter, highlights it, shows it in an optional popup TextView and jumps the grid to the first
 * matching item. Scrolling the grid highlights the letter of the first visible item. The
 * scrollable flag stops that sync while a finger is down and for 100 ms after. setIndecator and
 * setData must both have run before touch input, since touch handling reads the letter views and
 * mData.
 */
package com.renvanex.firemarket.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvanex.market.R;

import java.util.List;

/**
 * 网格的字母指示器
 */
public class GridLetterIndicator extends LinearLayout implements AbsListView.OnScrollListener{

	//指示文本
	private static String INDICATOR = "";
	//网格视图
	private GridView mGridView;
	//列表数据
	private List<String> mData;
	//当前选中索引
	private int mIndex;
	//主布局容器
	private LinearLayout llMain;
	//当前能否滚动文本
	private boolean scrollable = true;
	//滚动显示文本
	private TextView tvAlert;
	
	public GridLetterIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		//设置子视图按垂直顺序排列
		setOrientation(VERTICAL);
		setBackgroundColor(getResources().getColor(R.color.letter_indicator_background));
		
		// Letters go into an inner vertical column of the configured width and full height;
		// initView fills it.
		llMain = new LinearLayout(getContext());
		llMain.setOrientation(VERTICAL);
		llMain.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		
		int width = (int) getResources().getDimension(R.dimen.letter_indicator_width);
		addView(llMain,width, LayoutParams.MATCH_PARENT);
	}
	
	public GridLetterIndicator(Context context) {
		this(context, null);
	}
	
	/**
	 * 设置指示器,可以自定义式样 如加"#"
	 * @param indecator 指示器文本
	 */
	public void setIndecator(String indecator) {
		// INDICATOR is static, so every instance shares this string.
		INDICATOR = indecator;
		initView();
	}
	
	/**
	 * 设置数据
	 * @param gridView 关联列表
	 * @param data 数据
	 */
	public void setData(GridView gridView, List<String> data) {
		setData(gridView, data, null);
	}

	/**
	 * 设置数据
	 * @param gridView 关联列表
	 * @param data 数据
	 * @param tvAlert 悬浮显示文本
	 */
	@SuppressLint("DefaultLocale")
	public void setData(GridView gridView, List<String> data, TextView tvAlert) {
		mGridView = gridView;
		mData = data;
		this.tvAlert = tvAlert;
		
		// Items are upper-cased in place in the caller's list so they compare with the letters.
		// The old highlight is cleared and index 0 becomes current; null data leaves the scroll
		// listener unset.
		if(mData != null){
			//统一处理为大写
			for(int i=0 ; i<mData.size() ; i++){
				String item = mData.get(i);
				mData.set(i, item.toUpperCase());
			}
			mGridView.setOnScrollListener(this);
			TextView tvOld = (TextView) llMain.getChildAt(mIndex);
			if(tvOld != null){
				tvOld.setTextColor(getResources().getColor(R.color.letter_indicator_text_normal));
			}
			mIndex = 0;
		}
	}

	/**
	 * 主要实现指示器的文本式样设置,视图元素的布置
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Runs on every layout pass; initView rebuilds the letters only when their count changes.
		initView();
	}

	private void initView(){
		int childCount = llMain.getChildCount();
		//如果现有视图元素个数等于可以显示的
		if(childCount == INDICATOR.length()){
			//重绘现有的视图元素
			llMain.invalidate();
			return;
		}else{
			llMain.removeAllViews();
			//获取主布局容器的高度
			int llHeight = llMain.getHeight();
			//获取可以显示的指示字行内文本的最大高度
			int textMax = (int) getResources().getDimension(R.dimen.letter_indicator_width) - 8;
			
			// Sizes each letter so the strip holds its length plus 6 rows. For example, a height
			// of 600 with 27 letters gives 600/33 = 18 px, capped at the column width minus 8.
			int letterHeight = (int) Math.floor(llHeight/(INDICATOR.length()+6));
			if(letterHeight > textMax){
				letterHeight = textMax;
			}
			
			// Before the column is measured its height is 0, which gives 0 here, so half the
			// column width is used instead.
			if(letterHeight == 0){
				letterHeight = (int) getResources().getDimension(R.dimen.letter_indicator_width)/2;
			}
			
			LinearLayout.LayoutParams llpText = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			//加入对应数量的视图元素
			for(int i=0 ; i<INDICATOR.length() ; i++){
				String letter = String.valueOf(INDICATOR.charAt(i));
				TextView tvIndicator = new TextView(getContext());
				tvIndicator.setText(letter);
				tvIndicator.setIncludeFontPadding(false);
				tvIndicator.setTextSize(TypedValue.COMPLEX_UNIT_PX, letterHeight);
				tvIndicator.setTextColor(getResources().getColor(R.color.letter_indicator_text_normal));
				llMain.addView(tvIndicator, llpText);
			}
		}
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		int action = ev.getAction();
		// Every event is consumed, since true is returned below, so child views never receive
		// touches.
		switch(action){
		//按下或移动
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			//进入手动滚动阶段，此时不可被OnScroll置为自动滚动
			scrollable = false;
			//获取当前坐标y
			float currY = ev.getY();
			//从上至下遍历指示器,判断是否在某一指示内
			int index = 0;
			// A y in a gap between letters or above the first letter leaves index at 0.
			for(int i=0 ; i<INDICATOR.length() ; i++){
				TextView view = (TextView) llMain.getChildAt(i);
				
				float top = view.getTop();
				int textHeight = view.getHeight();
				if(top < currY&&top+textHeight > currY){
					index = i;
					break;
				}
			}
			
			TextView tView = (TextView) llMain.getChildAt(INDICATOR.length()-1);
			//如果在最底部的指示字符的下方，强制置为最底部指示字符
			if(currY>tView.getTop()){
				index = INDICATOR.length()-1;
			}
			//滚动
			changeIndicatorColor(index);
			char indexIndicator = INDICATOR.charAt(index);
			//如果是非英文字符模式
			if(indexIndicator < 'A'){
				mGridView.setSelection(0);
				break;
			}
			//依次遍历数据，若数据中首字符在此指示范围之下，即设此数据为第一项
			for(int i=0 ; i<mData.size() ; i++){
				if(mData.get(i).charAt(0) >= indexIndicator){
					mGridView.setSelection(i);
					break;
				}
			}
			break;
		//弹起
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Sync from onScroll stays off for 100 ms after release, so scrolling caused by the
			// jump does not move the highlight.
			postDelayed(new Runnable() {
				
				@Override
				public void run() {
					//结束滚动
					scrollable = true;
				}
			}, 100);
			showText("", false);
			break;
		}
		
		return true;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		try {
			//如果是非手动滚动
			if(scrollable&&mData!=null&&mData.size()!=0&&mData!=null){
				char indicator = mData.get(firstVisibleItem).charAt(0);
				//如果是英文字符
				if(indicator >= 'A'){
					// The search starts at 1, leaving slot 0 for non-letter items; a letter
					// missing from INDICATOR leaves the highlight unchanged.
					for(int i=1 ; i<INDICATOR.length() ; i++){
						if(INDICATOR.charAt(i)==indicator){
							changeIndicatorColor(i);
							break;
						}
					}
				}else{//非英文字符,强制置为最上部
					changeIndicatorColor(0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 改变指示器的颜色
	 */
	private void changeIndicatorColor(int index){
		// Repeats are skipped except for index 0, which is repainted and shown in the popup again
		// each time.
		if(mIndex!=0&&mIndex==index){
			return;
		}
		TextView tv = (TextView) llMain.getChildAt(mIndex);
		tv.setTextColor(getResources().getColor(R.color.letter_indicator_text_normal));
		TextView tvSelected = (TextView) llMain.getChildAt(index);
		tvSelected.setTextColor(getResources().getColor(R.color.letter_indicator_text_select));
		mIndex = index;
		showText(String.valueOf(INDICATOR.charAt(mIndex)), true);
	}

	//悬浮显示的文本
	private void showText(String text, boolean isShow){
		if(tvAlert != null){
			tvAlert.setText(text);
			tvAlert.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
		}
	}
}
