/*
 * Shows text with a run of spaces in front of the first line and cuts it to a line limit (three by
 * default), ending it with "...". Whenever the text or the line limit changes, the view marks
 * itself stale. The next onDraw then calls resetText, which measures the text with a StaticLayout,
 * trims it and sets the shortened string. Because programmaticChange is set around that call,
 * onTextChanged keeps fullText as the untruncated string. An optional Callback is told whether the
 * text fit and whether it was cut.
 */
package com.renvanex.firemarket.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

public class EllipsisTextView extends TextView {
	private final String TAG = "EllipsizingTextView";

	private static final String ELLIPSIS = "...";

	public interface Callback {
		void handTextEllipsized(boolean enoughToEllipsize,
				boolean ellipsizedText);
	}

	private Callback callbalk;

	private String indent;
	private int firstLineIndentCount;
	private int maxLines = -1;
	private String fullText;
	private boolean isEllipsized;
	private boolean isEnough;
	private boolean isStale;
	private boolean programmaticChange;
	private float lineSpacingMultiplier = 1.0f;
	private float lineAdditionalVerticalPadding = 0.0f;

	public void setCallBack(Callback callbalk) {
		this.callbalk = callbalk;
	}

	public boolean isEllipsized() {
		return isEllipsized;
	}

	public EllipsisTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Every constructor starts with an indent of 4 steps and a three-line limit; setMaxLines
		// also marks the text stale.
		firstLineIndentCount = 4;
		this.setMaxLines(3);
	}

	public EllipsisTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		firstLineIndentCount = 4;
		this.setMaxLines(3);
	}

	public EllipsisTextView(Context context) {
		super(context);
		firstLineIndentCount = 4;
		this.setMaxLines(3);
	}

	public void setFirstLineIndent(int indentCount) {
		firstLineIndentCount = indentCount;
	}

	public void setTextUseIndent(String text) {

		super.setText(getIndent() + text.toString());
	}

	/**
	 * Builds two spaces per indent step, so the default of 4 gives eight leading spaces.
	 */
	private String getIndent() {

		if (indent == null || indent.length() != firstLineIndentCount) {
			indent = "";
			for (int i = 0; i < firstLineIndentCount; i++) {
				indent += "  ";
			}
		}
		return indent;
	}

	@Override
	public void setMaxLines(int maxlines) {
		this.maxLines = maxlines;
		isStale = true;
		super.setMaxLines(maxlines);
	}

	@Override
	public int getMaxLines() {
		return maxLines;
	}

	@Override
	public void setLineSpacing(float add, float mult) {
		this.lineAdditionalVerticalPadding = add;
		this.lineSpacingMultiplier = mult;

		super.setLineSpacing(add, mult);
	}

	/**
	 * Ignored: truncation is done by resetText, and onDraw turns the built-in ellipsize off.
	 */
	@Override
	public void setEllipsize(TextUtils.TruncateAt where) {

	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before,
			int after) {
		super.onTextChanged(text, start, before, after);
		// Text set by resetText arrives with programmaticChange true and is skipped here, so
		// fullText keeps the untruncated string.
		if (!programmaticChange) {
			fullText = text.toString();
			isStale = true;
			isEllipsized = false;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (isStale) {
			resetText();
			super.setEllipsize(null);
		} else if (callbalk != null) {
			// Runs only on draws where nothing is stale, so it reports the flags left by the last
			// resetText.
			callbalk.handTextEllipsized(isEnough, isEllipsized);
		}

		super.onDraw(canvas);
	}

	private void resetText() {

		int maxLines = getMaxLines();
		String workingText = getIndent() + fullText.trim();


		// -1 means no line limit: only the indent is added, and isEnough keeps its old value.
		if (maxLines != -1) {
			StaticLayout layout = createWorkingLayout(workingText + ELLIPSIS);
			int lineCount = layout.getLineCount();

			if (lineCount > maxLines) {
				try {
					// 文本超出最大行数
					isEnough = false;
					// Keeps everything up to the end of the last allowed line; trim also strips
					// the leading indent, which is why the indent is added back.
					int lineEndIndex = layout.getLineEnd(maxLines - 1);
					if (workingText.length() > lineEndIndex) {
						workingText = workingText.substring(0, lineEndIndex)
								.trim();
						workingText = getIndent() + workingText;
					}

					layout = createWorkingLayout(workingText + ELLIPSIS);

					// The appended ellipsis can still wrap onto one more line, so that line's
					// length is cut from the end. For example, with maxLines 3 and a fourth line
					// of 5 characters, 5 more characters are removed.
					if (layout.getLineCount() > maxLines) {
						lineEndIndex = layout.getLineEnd(maxLines);
						int lineStartIndex = layout.getLineStart(maxLines);
						lineEndIndex = lineEndIndex - lineStartIndex;
						int cupIndex = workingText.length() - lineEndIndex;
						workingText = workingText.substring(0, cupIndex)
								.trim();

						workingText = getIndent() + workingText;
					}
					workingText = workingText + ELLIPSIS;
					isEllipsized = true;
				} catch (Exception e) {
					Log.w(TAG, e);
					workingText = getIndent() + fullText.trim();
					isEllipsized = false;
				}
			} else {
				isEnough = true;
			}

		}

		if (!workingText.equals(getText())) {
			// The flag is set only for this call, and finally clears it even if setText throws.
			programmaticChange = true;
			try {
				setText(workingText);
			} finally {
				programmaticChange = false;
			}
		}
		isStale = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// On this exception the text is set again as a plain String, which drops any spans, and
		// then measured once more; setGravity and setText below use the same retry.
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} catch (ArrayIndexOutOfBoundsException e) {

			// 出错时改用纯文本后重新测量
			setText(getText().toString());

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void setGravity(int gravity) {
		try {
			super.setGravity(gravity);
		} catch (ArrayIndexOutOfBoundsException e) {
			// 出错时改用纯文本后重新设置
			setText(getText().toString());
			super.setGravity(gravity);
		}
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		try {

			super.setText(text, type);
		} catch (ArrayIndexOutOfBoundsException e) {
			// 出错时改用纯文本
			setText(text.toString());
		}
	}

	/**
	 * Uses the spacing recorded by setLineSpacing and the view's content width, so its line breaks
	 * match what is drawn.
	 */
	public StaticLayout createWorkingLayout(String workingText) {

		return new StaticLayout(workingText, getPaint(), getWidth()
				- getPaddingLeft() - getPaddingRight(),
				Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier,
				lineAdditionalVerticalPadding, false);

	}

}
