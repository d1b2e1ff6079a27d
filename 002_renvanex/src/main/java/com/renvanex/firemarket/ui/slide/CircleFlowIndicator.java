package com.renvanex.firemarket.ui.slide;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.renvanex.market.R;

/**
 * Row of dots under a ViewFlow, one per picture; the dot of the shown picture is filled with the
 * active colour. Radius, spacing and colours come from the CircleFlowIndicator attributes.
 */
public class CircleFlowIndicator extends View {

	private final Paint mActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mInactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius, mSeparation;
	private int mCount, mCurrent;

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleFlowIndicator);
		mRadius = a.getDimension(R.styleable.CircleFlowIndicator_radius, 4 * getResources().getDisplayMetrics().density);
		mSeparation = a.getDimension(R.styleable.CircleFlowIndicator_circleSeparation, 3 * mRadius);
		mActivePaint.setColor(a.getColor(R.styleable.CircleFlowIndicator_activeColor, 0xFFFFFFFF));
		mInactivePaint.setColor(a.getColor(R.styleable.CircleFlowIndicator_inactiveColor, 0x88FFFFFF));
		a.recycle();
	}

	/** Called by ViewFlow whenever the shown picture changes. */
	void setCurrent(int count, int current) {
		if (count != mCount) {
			requestLayout();
		}
		mCount = count;
		mCurrent = current;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) (mCount * mSeparation + getPaddingLeft() + getPaddingRight());
		int height = (int) (2 * mRadius + getPaddingTop() + getPaddingBottom()) + 1;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The dots are centred in the view.
		float left = (getWidth() - mCount * mSeparation) / 2 + mSeparation / 2;
		float y = getHeight() / 2f;
		for (int i = 0; i < mCount; i++) {
			canvas.drawCircle(left + i * mSeparation, y, mRadius, i == mCurrent ? mActivePaint : mInactivePaint);
		}
	}
}
