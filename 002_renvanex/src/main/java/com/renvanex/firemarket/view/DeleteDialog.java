/*
 * Shows a modal progress dialog for a batch delete. onCreate inflates the layout at screen width
 * minus a margin, and callers then push counts through updateProgress, which moves the bar and
 * rewrites a count caption. updateProgress checks both views for null, so a call made before the
 * dialog has been created does nothing instead of throwing.
 */
package com.renvanex.firemarket.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.market.R;

public class DeleteDialog extends Dialog {
	
private ProgressBar mProgressBar;
	
	private TextView mTextView;
	
	private Context mContext;
	
	private View mView;
	
	
	/**
	 * Keeps the context because onCreate inflates the layout and reads dimensions and strings
	 * through it.
	 */
	public DeleteDialog(Context context, int theme) {
		super(context, theme);
		
		this.mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mView = LayoutInflater.from(mContext).inflate(R.layout.dialog_delete, null);
		
		// Width is the cached window width minus the margin dimension, so 1080 px with a 60 px
		// margin gives 1020 px; height wraps the content.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				(int)(DisplayUtil.Winwidth - mContext.getResources().getDimension(R.dimen.dialog_window_margin)), RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		setContentView(mView, layoutParams);
		
		mProgressBar = (ProgressBar) mView.findViewById(R.id.progress);
		
		mTextView = (TextView) mView.findViewById(R.id.delete_count_tip);
		
	}
	
	/**
	 * Fills the caption's format string with progress first and max second, so 3 and 10 produce
	 * the resource text with 3 and 10 substituted in that order.
	 */
	public void updateProgress(int progress, int max) {
		
		if (mProgressBar != null) {
			mProgressBar.setProgress(progress);
			mProgressBar.setMax(max);
		}
		
		if (mTextView != null) {
			
			mTextView.setText(String.format(mContext.getString(R.string.dialog_delete_count_tip), progress, max));
		}
	}

}
