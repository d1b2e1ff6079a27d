package com.renvanex.firemarket.ui.slide;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal banner flow: shows one adapter view at a time, keeps its neighbours beside it, and
 * moves to the next or previous view on a swipe or, once started, on the auto-flow timer.
 * mSideBuffer is the number of distinct pictures, which the indicator shows as dots; an
 * endless adapter repeats them.
 */
public class ViewFlow extends ViewGroup {

	/** Set by LayersLayout while a touch lies over this flow. */
	public boolean onTouch;

	private Adapter mAdapter;
	private int mCurrent, mFirst;
	private int mSideBuffer;
	private long mTimeSpan = 3000;
	private boolean mAutoFlow, mDragging;
	private float mDownX, mLastX;
	private CircleFlowIndicator mIndicator;
	private final Scroller mScroller;
	private final int mTouchSlop;

	private final Runnable mAutoFlowRunnable = new Runnable() {
		@Override
		public void run() {
			if (!mDragging && mAdapter != null && mCurrent + 1 < mAdapter.getCount()) {
				snapTo(mCurrent + 1);
			}
			postDelayed(this, mTimeSpan);
		}
	};

	public ViewFlow(Context context) {
		this(context, null);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		setSelection(0);
	}

	public void setSelection(int position) {
		mScroller.forceFinished(true);
		scrollTo(0, 0);
		setCurrent(position);
	}

	public void setmSideBuffer(int sideBuffer) {
		mSideBuffer = sideBuffer;
	}

	public void setFlowIndicator(CircleFlowIndicator indicator) {
		mIndicator = indicator;
	}

	public void setTimeSpan(long timeSpan) {
		mTimeSpan = timeSpan;
	}

	public void startAutoFlowTimer() {
		mAutoFlow = true;
		removeCallbacks(mAutoFlowRunnable);
		postDelayed(mAutoFlowRunnable, mTimeSpan);
	}

	public void stopAutoFlowTimer() {
		mAutoFlow = false;
		removeCallbacks(mAutoFlowRunnable);
	}


	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mAutoFlow) {
			startAutoFlowTimer();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mAutoFlowRunnable);
		super.onDetachedFromWindow();
	}

	/** Makes position the shown view and rebuilds the children for it and its two neighbours. */
	private void setCurrent(int position) {
		mCurrent = position;
		List<View> recycled = new ArrayList<View>();
		for (int i = 0; i < getChildCount(); i++) {
			recycled.add(getChildAt(i));
		}
		removeAllViews();
		if (mAdapter != null && mAdapter.getCount() > 0) {
			mCurrent = Math.max(0, Math.min(position, mAdapter.getCount() - 1));
			mFirst = Math.max(0, mCurrent - 1);
			int last = Math.min(mAdapter.getCount() - 1, mCurrent + 1);
			for (int p = mFirst; p <= last; p++) {
				addView(mAdapter.getView(p, recycled.isEmpty() ? null : recycled.remove(0), this));
			}
		}
		if (mIndicator != null) {
			mIndicator.setCurrent(mSideBuffer, mSideBuffer > 0 ? mCurrent % mSideBuffer : 0);
		}
	}

	/** Switches to position at once and scrolls the old view out of sight. */
	private void snapTo(int position) {
		int width = getWidth();
		int startX = getScrollX() - (position - mCurrent) * width;
		setCurrent(position);
		scrollTo(startX, 0);
		mScroller.startScroll(startX, 0, -startX, 0, 400);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
			height = Math.max(height, child.getMeasuredHeight());
		}
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int left = (mFirst + i - mCurrent) * width;
			child.layout(left, 0, left + width, child.getMeasuredHeight());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = mLastX = ev.getX();
			mDragging = false;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
			mDragging = true;
			mLastX = ev.getX();
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.forceFinished(true);
			mDownX = mLastX = x;
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(x - mDownX) > mTouchSlop) {
				mDragging = true;
				mLastX = x;
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			}
			if (mDragging) {
				scrollBy((int) (mLastX - x), 0);
				mLastX = x;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				int threshold = getWidth() / 4;
				if (getScrollX() > threshold && mAdapter != null && mCurrent + 1 < mAdapter.getCount()) {
					snapTo(mCurrent + 1);
				} else if (getScrollX() < -threshold && mCurrent > 0) {
					snapTo(mCurrent - 1);
				} else {
					snapTo(mCurrent);
				}
			}
			mDragging = false;
			break;
		}
		return true;
	}
}
