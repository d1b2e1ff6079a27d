/*
 * Shows a download action as a full-size button stacked over two horizontal progress bars, one for
 * download progress and one shown only in state 6. setState records the state and progress, then
 * picks the button text, background and visible bar; onClick routes the recorded state to a
 * ProgressButtonListener callback after a 500 ms rapid-click filter. The state numbers and click
 * mapping match AbsStatusButton, except that opening passes 3 as the second argument.
 */
package com.renvanex.market.download.button;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * @Description: 带进度条的按钮
 */
public class ProgressButton extends RelativeLayout implements View.OnClickListener{


	private Button actionButton;

	private ProgressBar progressBar;
	
	private ProgressBar installProgressBar;
	
	private ProgressButtonListener clickListener;

	private Drawable progressDrawable;
	
	private Drawable installProgressDrawable;

	private Context context;
	
	
	private long lastClickTime;
	
	/**
	 * Set only by setState and read by onClick, so a button whose setState was never called has
	 * state 0 and offers download.
	 */
	private int state;

	private int progress;

	public ProgressButton(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	public ProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}

	public ProgressButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initViews();
	}

	/**
	 * 初始化
	 */
	private void initViews() {
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		installProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		actionButton = new Button(context);
		// The single-argument setTextSize takes scaled pixels.
		actionButton.setTextSize(18.7f);
		actionButton.setTextColor(Color.WHITE);
		// All three children fill the layout, so they overlap exactly.
		RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		this.addView(installProgressBar,progressBarParams);
		// Added after the install bar, so it draws above it; both bars sit under the button.
		this.addView(progressBar,progressBarParams);
		this.addView(actionButton,progressBarParams);
		// Keeps the button on top so it receives every click and its text covers the bars.
		actionButton.bringToFront();
		
		actionButton.setOnClickListener(this);
		progressDrawable = getResources().getDrawable(
				2130837567);
		installProgressDrawable = getResources().getDrawable(
				2130837566);
		progressBar.setProgressDrawable(progressDrawable);
		installProgressBar.setProgressDrawable(installProgressDrawable);
		// Starts hidden and only state 6 shows it; the download bar stays visible by default until
		// the first setState.
		installProgressBar.setVisibility(View.GONE);
	}
	
	/**
	 * Same debounce as AbsStatusButton: clicks within 500 ms of the last accepted one are dropped
	 * and do not move lastClickTime.
	 */
	public boolean isRapidClick(){
		long currentTime = System.currentTimeMillis();
		long offtime = currentTime - lastClickTime;
		if ((0 < offtime) && (offtime < 500)){
			return true;
		}else{
			lastClickTime = currentTime;
			return false;
		}
	}
	

	@Override
	public void onClick(View v) {
		if(isRapidClick()){ //防止快速点击
			return;
		}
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
				clickListener.onOpenClick(this, 3);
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
	
	public void setButtonClickListener(ProgressButtonListener clickListener){
		this.clickListener = clickListener;
	}


	

	/**
	 * max sets the bar's range, so progress 30 with max 200 fills 15% of the bar; progress is
	 * applied only in states 1, 2, 9 and 6.
	 */
	public void setState(int state,int progress,int max) {
		this.progress = progress;
		this.state = state;
		// A state without a case, such as 7, is still stored but leaves every view unchanged, and
		// onClick then ignores it.
		switch (this.state) {
		case 0:
			actionButton.setBackgroundResource(2130837583);
			actionButton.setText(getContext().getResources().getString(2131296347));
			actionButton.setText(getContext().getResources().getString(2131296347));
			actionButton.setTextColor(getResources().getColor(2131165236));
			progressBar.setVisibility(View.GONE);
			installProgressBar.setVisibility(View.GONE);
			break;
		case 1:
		case 9:
			installProgressBar.setVisibility(View.GONE);
			// A transparent background lets the progress bar beneath show through the button.
			actionButton.setBackgroundColor(0);
			actionButton.setText(getContext().getResources().getString(2131296348));
			actionButton.setTextColor(getResources().getColor(2131165236));
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgressDrawable(progressDrawable);
			// setMax comes before setProgress so the new progress is not clamped against the old
			// range.
			progressBar.setMax(max);
			progressBar.setProgress(this.progress);
			break;
		case 2:
			installProgressBar.setVisibility(View.GONE);
			actionButton.setBackgroundColor(0);
			actionButton.setText(getContext().getResources().getString(2131296349));
			actionButton.setTextColor(getResources().getColor(2131165236));
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgressDrawable(progressDrawable);
			progressBar.setMax(max);
			progressBar.setProgress(this.progress);
			break;
		case 3:
			actionButton.setBackgroundResource(2130837667);
			actionButton.setText(getContext().getResources().getString(2131296353));
			actionButton.setTextColor(getResources().getColor(2131165239));
			progressBar.setVisibility(View.GONE);
			installProgressBar.setVisibility(View.GONE);
			break;
		case 4:
			actionButton.setBackgroundResource(2130837583);
			actionButton.setText(getContext().getResources().getString(2131296350));
			actionButton.setTextColor(getResources().getColor(2131165236));
			progressBar.setVisibility(View.GONE);
			installProgressBar.setVisibility(View.GONE);
			break;
		case 5:
			actionButton.setBackgroundResource(2130837583);
			actionButton.setText(getResources().getString(2131296354));
			actionButton.setTextColor(getResources().getColor(2131165236));
			progressBar.setVisibility(View.GONE);
			installProgressBar.setVisibility(View.GONE);
			break;
		// Swaps to the install bar and hides the download bar; its drawable is applied again each
		// time.
		case 6:
			actionButton.setTextColor(getResources().getColor(2131165236));
			actionButton.setBackgroundColor(0);
			actionButton.setText(2131296352);
			installProgressBar.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			installProgressBar.setProgressDrawable(installProgressDrawable);
			installProgressBar.setMax(max);
			installProgressBar.setProgress(this.progress);
			break;
		case 10:
			actionButton.setBackgroundResource(2130837583);
			actionButton.setText(getContext().getResources().getString(2131296371));
			actionButton.setTextColor(getResources().getColor(2131165236));
			progressBar.setVisibility(View.GONE);
			installProgressBar.setVisibility(View.GONE);
			break;
		}
	}

}
