/*
 * Base for status buttons: builds a vertical pair of title and state TextViews in code, stores the
 * current download state and progress, and on click routes that state to a StatusClickListener
 * callback; subclasses supply only updateView to draw a state.
 */
package com.renvanex.market.download.button;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract  class AbsStatusButton extends LinearLayout implements View.OnClickListener {

	
	private StatusClickListener clickListener;
	
	public TextView titleText;
	
	public TextView stateText;
	
	public int progress;
	
	public int state;
	
	private long lastClickTime;
	
	private int extraInt;
	
	private LayoutInflater inflater;
	
	/**
	 * initViews runs here, before any subclass field is assigned, so updateState must not be
	 * called from the constructor.
	 */
	public AbsStatusButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflater = LayoutInflater.from(context);
		setOnClickListener(this);
	    initViews();
	}
	
	/**
	 * 设置进度百分比文字的可见性
	 */
	public void setStateTextVisible(int v){
		stateText.setVisibility(v);
	}
	
	private void initViews(){
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		titleText = new TextView(getContext());
		titleText.setTextColor(0xffffffff);
		titleText.setGravity(Gravity.CENTER);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(2131230858));
        LayoutParams titleLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        titleText.setWidth((int)getResources().getDimension(2131230860));
        titleText.setHeight((int)getResources().getDimension(2131230861));
        addView(titleText,titleLayoutParams);
        stateText = new TextView(getContext());
        stateText.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(2131230859));
        stateText.setTextColor(getResources().getColor(2131165251));
        stateText.setGravity(Gravity.CENTER);
        LayoutParams stateLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        stateLayoutParams.topMargin = (int)getResources().getDimension(2131230862);
        addView(stateText,stateLayoutParams);
	}
	
	
	public int getState(){
		return state;
	}
	
	public void setExtraInt(int extraInt){
		this.extraInt = extraInt;
	}
	
	public int getExtraInt() {
		return this.extraInt;
	}
	
	
	/**
	 * State and progress are stored before updateView runs, so subclasses may read either the
	 * fields or the arguments; the view is then re-enabled.
	 */
	public void updateState(int state,int p) {
		this.state = state;
		this.progress = p;
		updateView(state, p);
		enableView();
	}
	
	public abstract void updateView(int state,int p);

	/**
	 * Only stores the value; nothing is redrawn until the next updateState.
	 */
	public void setProgress(int p) {
		this.progress = p;
	}
	
	public void enableView(){
		setEnabled(true);
	}
	
	/**
	 * A click less than 500 ms after the last accepted click is ignored without moving
	 * lastClickTime; e.g. accepted at 1000, ignored at 1300, accepted at 1600. A gap of zero or a
	 * negative gap counts as accepted.
	 */
	public boolean isRapidClick(){
		long currentTime = System.currentTimeMillis();
		long offtime = currentTime - lastClickTime;;
		if ((0 < offtime) && (offtime < 500)){
			return true;
		}else{
			lastClickTime = currentTime;
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		
		if(isRapidClick()){
			return;
		}
		// States 0, 2 and 6 trigger download, 1 and 9 stop, 3 open, 4 install and 5 update; any
		// other state, such as 10, triggers nothing.
		switch (state) {
		case 0:
		case 2:
		case 6:
			if(clickListener!=null){
				clickListener.onDownloadClick(this, 0);
			}
			break;
		case 1:
		case 9:
			if(clickListener!=null){
				clickListener.onStopClick(this, 1);
			}
			break;
		case 3:
			if(clickListener!=null){
				clickListener.onOpenClick(this, 1);
			}
			break;
		case 4:
			if(clickListener!=null){
				clickListener.onInstallClick(this, 4);
			}
			break;
		case 5:
			if(clickListener!=null){
				clickListener.onUpdateClick(this, 5);
			}
			break;
		}
	}
	
	public void setButtonClickListener(StatusClickListener clickListener){
		this.clickListener = clickListener;
	}

}
