/*
 * A footer box that switches between two states. The loading state shows a spinner and loading
 * text; the message state shows a message with the spinner hidden. The loaded flag records which
 * state is showing. A tap retries only from the message state and only when a reload listener is
 * set: it first switches back to loading, then calls that listener.
 */
package com.renvanex.market.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvanex.market.R;

public class ProgressView extends LinearLayout{
	private Context context;
	private TextView messageView;
	private ProgressBar progressBar;
	private LayoutInflater inflater;
	ReLoadingClickListener reloadListener;
	boolean loaded;
	
	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	public ProgressView(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	public void initView() {
		inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.loading_box, null);
		progressBar = (ProgressBar)view.findViewById(R.id.footPbar);
		messageView = (TextView)view.findViewById(R.id.footMessage);
		addView(view);
		
		this.setOnClickListener(new RetryClickListener(this));
	}
	
	public void showMessage(String msg) {
		messageView.setText(msg);
		progressBar.setVisibility(View.GONE);
		// Setting loaded enables a retry on the next tap.
		loaded = true;
	}
	
	public void showLoading() {
		messageView.setText(context.getResources().getString(R.string.loading_more));
		progressBar.setVisibility(View.VISIBLE);
		// Clearing loaded makes taps ignored until showMessage runs again, so repeated taps do not
		// start overlapping reloads.
		loaded = false;
	}
	
	public void show() {
		this.setVisibility(View.VISIBLE);
	}
	
	public void hide() {
		this.setVisibility(View.GONE);
	}

	public void setClickListen(ReLoadingClickListener listener) {
		this.reloadListener = listener;
	}

	static class RetryClickListener implements View.OnClickListener {
		final ProgressView progressView;
		
		RetryClickListener(ProgressView progressView) {
			this.progressView = progressView;
		}

		public void onClick(View v) {
			if(progressView.reloadListener != null && progressView.loaded) {
				// Loading is shown before the callback, so a callback that fails at once can call
				// showMessage and re-enable retry.
				progressView.showLoading();
				progressView.reloadListener.onClick();
			}
		}
	}

	/**
	 * The owner supplies this callback through setClickListen, and it restarts loading.
	 */
	public interface ReLoadingClickListener {
		public abstract void onClick();
	}
}
