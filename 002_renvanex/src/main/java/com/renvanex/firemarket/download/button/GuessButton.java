/*
 * A single Button that shows a download state through its own background, text and text colour,
 * and reports taps to its own nested ButtonStateListener. resetButtonState stores the state and
 * progress and repaints. After a 500 ms debounce, onClick reads the stored state to pick which
 * listener method to call. It repeats the dispatch and debounce logic of AbsStatusButton without
 * belonging to that hierarchy, so its listener type is separate.
 */
package com.renvanex.firemarket.download.button;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import com.renvanex.firemarket.download.Constants;
import com.renvanex.market.R;

public class GuessButton extends Button implements View.OnClickListener{

	private Context context;

	public GuessButton(Context context) {
		super(context);
		this.context = context;
		init();
		// mResources is assigned after init, which works because only resetButtonState reads it.
		mResources = context.getResources();
	}
	
	public GuessButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
		mResources = context.getResources();
	}
	
	public GuessButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
		mResources = context.getResources();
	}
	
	/**
	 * 初始化界面
	 */
	private void init() {
		// The white text and fixed width and height use the same dimensions as AbsStatusButton's
		// title line, so both kinds of button come out the same size.
		this.setTextColor(0xffffffff);
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
				.getDimensionPixelSize(R.dimen.download_btn_title_size));
		this.setWidth(((int) getResources().getDimension(
				R.dimen.download_btn_width)));
		this.setHeight(((int) getResources().getDimension(
				R.dimen.download_btn_height)));
		// The button listens to itself; a later setOnClickListener from outside would replace this
		// and stop all listener dispatch.
		setOnClickListener(this);
	}

	private long lastClickTime;
    public boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();   
        long timeD = time - lastClickTime;
        // Same 500 ms window as the other buttons: a rejected tap keeps the old lastClickTime, so
        // a tap 300 ms after an accepted one is dropped and one 600 ms after it passes.
        if ( 0 < timeD && timeD < 500) {   
            return true;   
        }   
        lastClickTime = time;   
        return false;   
    }
    
    private int mExtraIntValue;

	/**
	 * An int the caller attaches and reads back; nothing in this class uses it.
	 */
	public void setExtraInt(int value){
		mExtraIntValue = value;
	}
	
	public int getExtraInt(){
		return mExtraIntValue;
	}
    
	@Override
	public void onClick(View v) {
	    if(!isFastDoubleClick()){
    		// INSTALLING has no case, so a button showing the installing label ignores taps.
    		// INSTALLED passes 3 here, where AbsStatusButton passes 1.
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
    				mStateListener.onOpenClick(this, 3);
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
	
	private ButtonStateListener	mStateListener;

	public void setButtonClickListener(ButtonStateListener listener) {
		mStateListener = listener;
	}

	private Resources	mResources;
	
	private int	currentProgress;
	private int	currentState;

	/**
	 * pro is stored, but only the state changes what is drawn; no text shows the progress.
	 */
	public void resetButtonState(int state, int pro) {

		this.currentProgress = pro;
		this.currentState = state;
		switch (currentState) {
		case Constants.DOWNLOAD_INIT:
			this.setBackgroundResource(R.drawable.green_btn_selector);
			this.setText(getContext().getResources().getString(
					R.string.btn_download_str));
			// The text colour is set in every case because INSTALLED switches to a different
			// colour, which would otherwise persist after the next state change.
			this.setTextColor(mResources.getColor(R.color.btn_text_normal));
			break;
		case Constants.DOWNLOADING:
			this.setBackgroundResource(R.drawable.green_btn_selector);
			this.setText(getContext().getResources()
					.getString(R.string.btn_pause_str));
			this.setTextColor(mResources.getColor(R.color.btn_text_normal));
			break;
		case Constants.DOWNLOAD_PAUSE:
			this.setBackgroundResource(R.drawable.light_btn_selector);
			this.setText(getContext().getResources().getString(
					R.string.btn_cotinue_str));
			this.setTextColor(mResources.getColor(R.color.btn_text_normal));
			break;
		case Constants.DOWNLOAD_INSTALLED:
			this.setBackgroundResource(R.drawable.open_btn_selector);
			this.setText(getContext().getResources().getString(R.string.btn_open_str));
			this.setTextColor(mResources.getColor(R.color.btn_green_press));
			break;
		case Constants.DOWNLOAD_INSTALL:
			this.setBackgroundResource(R.drawable.green_btn_selector);
			this.setText(getContext().getResources().getString(
					R.string.btn_install_str));
			this.setTextColor(mResources.getColor(R.color.btn_text_normal));
			break;
		case Constants.DOWNLOAD_UPDATE:
			this.setBackgroundResource(R.drawable.green_btn_selector);
			this.setText(getContext().getResources().getString(
					R.string.btn_update_str));
			this.setTextColor(mResources.getColor(R.color.btn_text_normal));
			break;
		case Constants.DOWNLOAD_FAIL:
			// FAIL uses an orange selector and PAUSE a light one; the remaining states, apart from
			// INSTALLED, share the green selector.
			this.setBackgroundResource(R.drawable.orange_btn_selector);
			this.setText(getContext().getString(R.string.btn_try_again_str));
			this.setTextColor(mResources.getColor(R.color.btn_text_normal));
			break;
		case Constants.DOWNLOAD_INSTALLING:
			this.setBackgroundResource(R.drawable.green_btn_selector);
			this.setText(getContext().getResources().getString(R.string.download_installing));
			this.setTextColor(mResources.getColor(R.color.btn_text_normal));
			break;
		case Constants.DOWNLOAD_WATING:
			this.setBackgroundResource(R.drawable.green_btn_selector);
			this.setText(getContext().getResources().getString(
					R.string.btn_pause_str));
			this.setTextColor(mResources.getColor(R.color.btn_text_normal));
			break;
		default:
			break;
		}

	}

    /**
     * 按钮点击接口
     */
    public interface ButtonStateListener{
    	
    	/**
    	 * onClick passes fixed codes here and in the sibling methods: 0 for download, 1 for stop,
    	 * 3 for open, 4 for install and 5 for update.
    	 */
    	public void onInstallClick(GuessButton item, int position);

    	public void onOpenClick(GuessButton item, int position);

    	public void onStopClick(GuessButton item, int position);

    	public void onDownloadClick(GuessButton item, int position);

    	public void onUpdateClick(GuessButton guessButton, int updateCode);

    }
}
