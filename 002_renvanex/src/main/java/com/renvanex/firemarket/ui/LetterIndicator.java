package com.renvanex.firemarket.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.renvanex.market.R;

import java.util.List;

/**
 * Letter index beside a list: the letters are drawn top to bottom, and touching one highlights it
 * and scrolls the list to the first row whose index letter (an entry of the data list) is that
 * letter.
 */
public class LetterIndicator extends View {

	//指示文本
	private String mIndicator = "";
	private ListView mListView;
	//每行的首字母，与列表行一一对应
	private List<String> mData;
	//当前按下的字母，-1为无
	private int mIndex = -1;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LetterIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(getResources().getColor(R.color.letter_indicator_background));
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * 设置指示器文本，如"#ABC"
	 */
	public void setIndecator(String indecator) {
		mIndicator = indecator;
		mIndex = -1;
		invalidate();
	}

	/**
	 * 设置关联列表和数据；数据列表可在之后填充
	 */
	public void setData(ListView listView, List<String> data) {
		mListView = listView;
		mData = data;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = mIndicator.length();
		if (count == 0) {
			return;
		}
		float letterHeight = (float) getHeight() / count;
		mPaint.setTextSize(Math.min(letterHeight * 0.8f, getResources().getDimension(R.dimen.letter_indicator_text_size)));
		for (int i = 0; i < count; i++) {
			mPaint.setColor(getResources().getColor(i == mIndex ? R.color.letter_indicator_text_select
					: R.color.letter_indicator_text_normal));
			canvas.drawText(String.valueOf(mIndicator.charAt(i)), getWidth() / 2f,
					letterHeight * i + (letterHeight + mPaint.getTextSize()) / 2, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int count = mIndicator.length();
		if (count == 0 || mListView == null) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			int index = Math.max(0, Math.min(count - 1, (int) (event.getY() * count / getHeight())));
			if (index != mIndex) {
				mIndex = index;
				String letter = String.valueOf(mIndicator.charAt(index));
				for (int i = 0; mData != null && i < mData.size(); i++) {
					if (mData.get(i).startsWith(letter)) {
						mListView.setSelection(i + mListView.getHeaderViewsCount());
						break;
					}
				}
				invalidate();
			}
			break;
		default:
			mIndex = -1;
			invalidate();
			break;
		}
		return true;
	}
}
