package com.renvanex.firemarket.ui.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvanex.market.R;

/**
 * Wraps a scrollable view between a header and a footer loading view. Dragging down while the
 * view is at its top, or up while it is at its end, shows the matching loading view; letting go
 * after more than 48dp starts a refresh and calls the listener, until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		DISABLED, PULL_DOWN_TO_REFRESH, PULL_UP_TO_REFRESH
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private T mRefreshableView;
	private View mHeaderView, mFooterView;
	private Mode mMode = Mode.PULL_DOWN_TO_REFRESH;
	private OnRefreshListener2<T> mListener;
	private boolean mRefreshing;
	/** 1 while pulling down from the top, -1 while pulling up from the end, 0 otherwise. */
	private int mPullDir;
	private float mDownY;
	private final int mTouchSlop, mReleaseDistance;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mReleaseDistance = (int) (48 * getResources().getDisplayMetrics().density);
		mHeaderView = inflate(context, R.layout.pull_to_refresh_header_vertical, null);
		mFooterView = inflate(context, R.layout.pull_to_refresh_header_vertical, null);
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mHeaderView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addView(mFooterView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mHeaderView.setVisibility(GONE);
		mFooterView.setVisibility(GONE);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mListener = listener;
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		mHeaderView.setVisibility(GONE);
		mFooterView.setVisibility(GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mMode == Mode.DISABLED || mRefreshing) {
			return false;
		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
			mPullDir = 0;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && mPullDir == 0) {
			float dy = ev.getY() - mDownY;
			if (dy > mTouchSlop && mMode != Mode.PULL_UP_TO_REFRESH && isReadyForPullStart()) {
				mPullDir = 1;
			} else if (dy < -mTouchSlop && mMode != Mode.PULL_DOWN_TO_REFRESH && isReadyForPullEnd()) {
				mPullDir = -1;
			}
		}
		return mPullDir != 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mMode == Mode.DISABLED || mRefreshing) {
			return false;
		}
		// Also reached from ACTION_DOWN when nothing below took the touch (e.g. an empty list).
		if (!onInterceptTouchEvent(ev)) {
			return ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_MOVE;
		}
		boolean release = (ev.getY() - mDownY) * mPullDir > mReleaseDistance;
		View loading = mPullDir > 0 ? mHeaderView : mFooterView;
		TextView label = (TextView) loading.findViewById(R.id.pull_to_refresh_text);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (mPullDir > 0) {
				label.setText(release ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
			} else {
				label.setText(release ? R.string.pull_to_refresh_from_bottom_release_label
						: R.string.pull_to_refresh_from_bottom_pull_label);
			}
			loading.findViewById(R.id.pull_to_refresh_progress).setVisibility(GONE);
			loading.setVisibility(VISIBLE);
			break;
		case MotionEvent.ACTION_UP:
			if (release && mListener != null) {
				mRefreshing = true;
				label.setText(mPullDir > 0 ? R.string.pull_to_refresh_refreshing_label
						: R.string.pull_to_refresh_from_bottom_refreshing_label);
				loading.findViewById(R.id.pull_to_refresh_progress).setVisibility(VISIBLE);
				if (mPullDir > 0) {
					mListener.onPullDownToRefresh(this);
				} else {
					mListener.onPullUpToRefresh(this);
				}
			} else {
				onRefreshComplete();
			}
			mPullDir = 0;
			break;
		case MotionEvent.ACTION_CANCEL:
			onRefreshComplete();
			mPullDir = 0;
			break;
		}
		return true;
	}
}
