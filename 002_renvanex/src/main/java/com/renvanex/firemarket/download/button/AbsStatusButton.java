/*
 * A two-line status button for downloads: a vertical LinearLayout with a fixed-size title TextView
 * above a smaller state TextView, which turns a tap into one listener callback chosen by the
 * current download state. Subclasses supply resetLayout to paint both texts for a state. Callers
 * drive it through resetButtonState, which stores the state and progress, calls resetLayout, then
 * re-enables the view. Taps pass a 500 ms debounce before dispatch, and nothing is dispatched
 * until a listener is set through setButtonClickListener.
 */
package com.renvanex.firemarket.download.button;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvanex.firemarket.download.Constants;
import com.renvanex.market.R;

public abstract class AbsStatusButton extends LinearLayout implements
		View.OnClickListener {

	private ButtonStateListener		mStateListener;
	private String					mKey;
	private String					mTag;
	public int						currentState;
	public TextView					stateText;
	public TextView					buttonText;
	public int						currentPogress;

	private LayoutInflater			mLayoutInflater;

	private int						mExtraIntValue;

	public AbsStatusButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLayoutInflater = LayoutInflater.from(context);
		// Registering itself as its own click listener sends every tap on the whole layout to
		// onClick below.
		setOnClickListener(this);
		initLayout();
	}

	/**
	 * type is a View visibility constant such as View.VISIBLE or View.GONE, passed straight to the
	 * state line.
	 */
	public void setStateTextVisible(int type) {
		stateText.setVisibility(type);
	}

	/**
	 * 初始化界面
	 */
	private void initLayout() {

		this.setOrientation(VERTICAL);
		this.setGravity(Gravity.CENTER);

		buttonText = new TextView(getContext());
		buttonText.setTextColor(0xffffffff);
		buttonText.setGravity(Gravity.CENTER);
		// The size is read with getDimensionPixelSize and applied as COMPLEX_UNIT_PX, so the
		// dimension's density conversion is used once and not scaled again as sp.
		buttonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
				.getDimensionPixelSize(R.dimen.download_btn_title_size));
		buttonText.setWidth(((int) getResources().getDimension(
				R.dimen.download_btn_width)));
		buttonText.setHeight(((int) getResources().getDimension(
				R.dimen.download_btn_height)));
		addView(buttonText, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		stateText = new TextView(getContext());
		stateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
				.getDimensionPixelSize(R.dimen.download_btn_statues_size));
		stateText.setTextColor(getResources().getColor(
				R.color.download_statues_color));
		stateText.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.topMargin = (int) getResources().getDimension(
				R.dimen.download_btn_statues_top);
		addView(stateText, lp);

	}

	public int getState() {
		return currentState;
	}

	public void setExtraInt(int value){
		mExtraIntValue = value;
	}
	
	public int getExtraInt(){
		return mExtraIntValue;
	}
	
	public void resetButtonState(int state, int progress) {
		// The fields are set before resetLayout because a subclass such as ClickButton switches on
		// currentState rather than its argument; reversing the order would paint the previous
		// state.
		currentState = state;
		currentPogress = progress;
		resetLayout(state, progress);
		// Re-enabling here undoes any freezeButton call, so every state change leaves the button
		// clickable.
		unfreezeButton();
	}

	public void setProgress(int progress) {
		// Only stores the value; nothing is redrawn until resetButtonState runs.
		currentPogress = progress;
	}

	public void freezeButton() {
		// A disabled view stops delivering taps to onClick until unfreezeButton or
		// resetButtonState enables it again.
		this.setEnabled(false);
	}

	public void unfreezeButton() {
		this.setEnabled(true);
	}
	
	/**
	 * 判断是否为短时间内的两次点击
	 */
	private long lastClickTime;
    public boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();   
        long timeD = time - lastClickTime;
        // A tap less than 500 ms after the last accepted one is rejected without moving
        // lastClickTime, so the window runs from the accepted tap: accepted at 1000, a tap at 1300
        // is dropped (gap 300) and one at 1600 passes (gap 600). The first tap compares against 0
        // and passes, as does a zero or negative gap.
        if ( 0 < timeD && timeD < 500) {   
            return true;   
        }   
        lastClickTime = time;   
        return false;   
    }
    
	@Override
	public void onClick(View v) {
	    // INSTALLING and any unlisted state fall to default, so taps in those states do nothing; a
	    // tap rejected by the debounce reaches no case.
	    if(!isFastDoubleClick()){
    		switch (currentState) {
    		case Constants.DOWNLOAD_INIT:
    		case Constants.DOWNLOAD_PAUSE:
    		case Constants.DOWNLOAD_FAIL:
    			if (mStateListener != null) {
    				mStateListener.onDownloadClick(this, 0);
    			}
    			break;
    		case Constants.DOWNLOADING:
    		case Constants.DOWNLOAD_WATING:
    			if (mStateListener != null) {
    				mStateListener.onStopClick(this, 1);
    			}
    			break;
    		case Constants.DOWNLOAD_INSTALLED:
    			if (mStateListener != null) {
    				mStateListener.onOpenClick(this, 1);
    			}
    			break;
    		case Constants.DOWNLOAD_INSTALL:
    			if (mStateListener != null) {
    				mStateListener.onInstallClick(this, 4);
    			}
    			break;
    		case Constants.DOWNLOAD_UPDATE:
    			if (mStateListener != null) {
    				mStateListener.onUpdateClick(this, 5);
    			}
    			break;
    		default:
    			break;
    		}
	    }
	}

	public void setButtonClickListener(ButtonStateListener listener) {
		mStateListener = listener;
	}

	/**
	 * 对外公开的重置的方法
	 */
	public abstract void resetLayout(int state, int pro);

    /**
     * 按钮点击接口
     */
    public interface ButtonStateListener{

    	public void onDownloadClick(AbsStatusButton item, int position);

    	public void onInstallClick(AbsStatusButton item, int position);

    	public void onOpenClick(AbsStatusButton item, int position);

    	public void onStopClick(AbsStatusButton item, int position);

    	public void onUpdateClick(AbsStatusButton item, int updateCode);

    }

}
