/*
 * A compound download button, inflated from a layout into this RelativeLayout, that combines a
 * background view, an icon, a text label and a progress bar. reSet stores the state and progress
 * and reconfigures all four child views. The progress bar is shown only while downloading and
 * hidden in every other listed state. Taps on the inner button view pass a 500 ms debounce and go
 * to the nested ButtonStateListener according to the stored state. init gives the views the INIT
 * colours and drawables before the first reSet call.
 */
package com.renvanex.firemarket.download.button;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.firemarket.download.Constants;
import com.renvanex.market.R;

public class NewGameProgressButton extends RelativeLayout implements View.OnClickListener {

	private Context context;

	public NewGameProgressButton(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public NewGameProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}
	
	public NewGameProgressButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}
	
	private View	mButtonView;
	private ProgressBar	mProgressBar;
	private TextView	mTextView;
	private ImageView	mImageView;
	/**
	 * 初始化界面
	 */
	private void init() {
		// Passing this as the root attaches the inflated children to this layout, so view is this
		// layout and the lookups below search its children.
		View view = LayoutInflater.from(context).inflate(R.layout.fh_download_progress_btn_view, this);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progress_barview);
		mButtonView = view.findViewById(R.id.progress_btnview);
		mTextView = (TextView) view.findViewById(R.id.progress_textview);
		mImageView = (ImageView) view.findViewById(R.id.progress_imageview);
		mImageView.setImageResource(R.drawable.fh_newgame_progress_init_icon_normal);
		// The listener goes on the inner button view rather than on this layout, so only taps that
		// view receives reach onClick.
		mButtonView.setOnClickListener(this);
		// normalDrawable is kept in a field so reSet can reapply the same progress drawable each
		// time the downloading state is shown.
		normalDrawable = getResources().getDrawable(R.drawable.fh_newgame_progressbar_download_bg);
		mTextView.setTextColor(getResources().getColor(R.color.white));
		mButtonView.setBackgroundResource(R.drawable.fh_newgame_progress_download_init_bg);
		// With a maximum of 100, the progress passed to reSet acts as a percentage: 37 fills 37
		// percent of the bar.
		mProgressBar.setMax(100);
		mProgressBar.setProgressDrawable(normalDrawable);
	}
	
	/**
	 * 判断是否为短时间内的两次点击
	 */
	private long lastClickTime;
    public boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();   
        long timeD = time - lastClickTime;
        // A rejected tap leaves lastClickTime unchanged, so the 500 ms window runs from the last
        // accepted tap; the first tap compares against 0 and is accepted.
        if ( 0 < timeD && timeD < 500) {   
            return true;   
        }   
        lastClickTime = time;   
        return false;   
    }

	@Override
	public void onClick(View v) {
	    if(!isFastDoubleClick()){
    		// The branch comes from currentState as last stored by reSet. INSTALLING and unlisted
    		// states do nothing, and with no listener a tap still uses up the debounce window but
    		// calls nothing.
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
	
	private int mExtraIntValue;

	/**
	 * A caller-owned int carried with the button and returned unchanged; the class itself never
	 * reads it.
	 */
	public void setExtraInt(int value){
		mExtraIntValue = value;
	}
	
	public int getExtraInt(){
		return mExtraIntValue;
	}
	
	private ButtonStateListener	mStateListener;

	public void setButtonClickListener(ButtonStateListener listener) {
		mStateListener = listener;
	}

	private Drawable	normalDrawable;
	
	private int	currentProgress;
	private int	currentState;
	
	/**
	 * totalSize is shown only in the INIT state; every other state overwrites the label with fixed
	 * text, so the size must be passed again when returning to INIT.
	 */
	public void reSet(int state, int pro, String totalSize) {

		this.currentProgress = pro;
		this.currentState = state;
		switch (currentState) {
		case Constants.DOWNLOAD_INIT:
			mTextView.setText(totalSize);
			mTextView.setTextColor(getResources().getColor(R.color.white));
			mButtonView.setBackgroundResource(R.drawable.fh_newgame_progress_download_init_bg);
			mImageView.setVisibility(View.VISIBLE);
			mImageView.setImageResource(R.drawable.fh_newgame_progress_init_icon_normal);
			// Every listed state except DOWNLOADING hides the bar with GONE, which also removes it
			// from layout.
			mProgressBar.setVisibility(View.GONE);
			break;
		case Constants.DOWNLOADING:
			mTextView.setText("暂停");
			mTextView.setTextColor(getResources().getColor(R.color.white));
			// The button background becomes a transparent drawable while the progress bar is
			// visible; the other states each set their own background again.
			mButtonView.setBackgroundResource(R.drawable.fh_transparent);
			mImageView.setVisibility(View.VISIBLE);
			mImageView.setImageResource(R.drawable.fh_progress_pause_icon_normal);
			mProgressBar.setVisibility(View.VISIBLE);
			// The drawable and progress are applied on every call, so repeated DOWNLOADING calls
			// with 10, 20 and 30 move the bar with no other state in between.
			mProgressBar.setProgressDrawable(normalDrawable);
			mProgressBar.setProgress(currentProgress);
			
			break;
		case Constants.DOWNLOAD_PAUSE:
			mTextView.setText("继续");
			mTextView.setTextColor(getResources().getColor(R.color.white));
			mButtonView.setBackgroundResource(R.drawable.fh_newgame_progress_download_init_bg);
			mImageView.setVisibility(View.VISIBLE);
			mImageView.setImageResource(R.drawable.fh_newgame_progress_init_icon_normal);
			mProgressBar.setVisibility(View.GONE);
			break;
		case Constants.DOWNLOAD_INSTALLED:
			mTextView.setText("打开");
			mTextView.setTextColor(getResources().getColor(R.color.white));
			mButtonView.setBackgroundResource(R.drawable.fh_newgame_progress_download_init_bg);
			mImageView.setVisibility(View.VISIBLE);
			mImageView.setImageResource(R.drawable.fh_newgame_progress_open_icon_normal);
			mProgressBar.setVisibility(View.GONE);
			break;
		case Constants.DOWNLOAD_INSTALL:
			mTextView.setText("安装");
			mTextView.setTextColor(getResources().getColor(R.color.fh_54b0ff));
			mButtonView.setBackgroundResource(R.drawable.fh_progress_download_install_bg);
			mImageView.setVisibility(View.VISIBLE);
			mImageView.setImageResource(R.drawable.fh_progress_install_icon_normal);
			mProgressBar.setVisibility(View.GONE);
			break;
		case Constants.DOWNLOAD_UPDATE:
			mTextView.setText("升级");
			mTextView.setTextColor(getResources().getColor(R.color.white));
			mButtonView.setBackgroundResource(R.drawable.fh_newgame_progress_download_init_bg);
			mImageView.setVisibility(View.VISIBLE);
			mImageView.setImageResource(R.drawable.fh_newgame_progress_update_icon_normal);
			mProgressBar.setVisibility(View.GONE);
			break;
		case Constants.DOWNLOAD_FAIL:
			mTextView.setText("重试");
			mTextView.setTextColor(getResources().getColor(R.color.fh_caced7));
			mButtonView.setBackgroundResource(R.drawable.fh_progress_download_failed_bg);
			mImageView.setVisibility(View.VISIBLE);
			mImageView.setImageResource(R.drawable.fh_progress_failed_icon_normal);
			mProgressBar.setVisibility(View.GONE);
			break;
		case Constants.DOWNLOAD_INSTALLING:
			mTextView.setText("安装中");
			mTextView.setTextColor(getResources().getColor(R.color.fh_b5ddff));
			mButtonView.setBackgroundResource(R.drawable.fh_progress_download_installing_bg);
			mImageView.setVisibility(View.VISIBLE);
			mImageView.setImageResource(R.drawable.fh_progress_installing_icon_normal);
			mProgressBar.setVisibility(View.GONE);
			break;
		case Constants.DOWNLOAD_WATING:
			mTextView.setText("等待");
			mTextView.setTextColor(getResources().getColor(R.color.fh_caced7));
			// WATING reuses FAIL's background and text colour and differs only in its label and
			// icon.
			mButtonView.setBackgroundResource(R.drawable.fh_progress_download_failed_bg);
			mImageView.setVisibility(View.VISIBLE);
			mImageView.setImageResource(R.drawable.fh_progress_wait_icon_normal);
			mProgressBar.setVisibility(View.GONE);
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
         * 当点击安装按钮
         */
        public void onInstallClick(NewGameProgressButton item, int position);

        /**
         * 当点击打开按钮
         */
        public void onOpenClick(NewGameProgressButton item, int position);

        /**
         * 当点击停止
         */
        public void onStopClick(NewGameProgressButton item, int position);

        /**
         * 当点击下载
         */
        public void onDownloadClick(NewGameProgressButton item, int position);

    	/**
    	 * updateCode receives 5 from onClick; the other methods receive 0, 1, 3 or 4 as fixed
    	 * codes, not list positions.
    	 */
    	public void onUpdateClick(NewGameProgressButton guessButton, int updateCode);

    }

}
