/*
 * Draws each download state onto the two text views of AbsStatusButton: every known state sets the
 * title background, the title text and its colour, and the state line below.
 */
package com.renvanex.market.download.button;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

public class ClickButton extends AbsStatusButton{
	
	/**
	 * Assigned only after the superclass constructor returns, so it is null until then.
	 */
	private Resources resources;
	
	public ClickButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		resources = context.getResources();
	}

	@Override
	public void updateView(int state,int p) {
		// Switches on the stored field rather than the argument; both match when called through
		// updateState, which assigns the field first.
		switch (this.state) {
		case 0:
			this.titleText
					.setBackgroundResource(2130837583);
			this.titleText.setText(getContext().getResources().getString(
					2131296347));
			this.titleText.setTextColor(resources.getColor(2131165236));
			this.stateText.setText("");
			break;
		case 1:
			this.titleText
					.setBackgroundResource(2130837583);
			this.titleText.setText(getContext().getResources().getString(
					2131296348));
			this.titleText.setTextColor(resources.getColor(2131165236));
			// States 1 and 2 show progress as a percentage, e.g. 45 becomes "45%"; the other
			// states show fixed text or nothing.
			this.stateText.setText(p + "%");
			break;
		case 2:
			this.titleText
					.setBackgroundResource(2130837644);
			this.titleText.setText(getContext().getResources().getString(
					2131296349));
			this.titleText.setTextColor(resources.getColor(2131165236));
			this.stateText.setText(p + "%");
			break;
		case 3:
			this.titleText
					.setBackgroundResource(2130837667);
			this.titleText.setText(getContext().getResources().getString(
					2131296353));
			this.titleText.setTextColor(resources.getColor(2131165239));
			this.stateText.setText("");
			break;
		case 4:
			this.titleText
					.setBackgroundResource(2130837583);
			this.titleText.setText(getContext().getResources().getString(
					2131296350));
			this.titleText.setTextColor(resources.getColor(2131165236));
			this.stateText.setText("");
			break;
		case 5:
			this.titleText
					.setBackgroundResource(2130837583);
			this.titleText.setText(getContext().getResources().getString(
					2131296354));
			this.titleText.setTextColor(resources.getColor(2131165236));
			this.stateText.setText("");
			break;
		//错误状态
		case 6:
			this.titleText
					.setBackgroundResource(2130837668);
			this.titleText.setText(getContext().getString(
					2131296351));
			this.titleText.setTextColor(resources.getColor(2131165236));
			// States 6, 9 and 10 put a literal Chinese label in the state line instead of a
			// percentage.
			this.stateText.setText("下载失败");
			break;
		case 9:
			this.titleText
					.setBackgroundResource(2130837583);
			this.titleText.setText(getContext().getResources().getString(
					2131296348));
			this.titleText.setTextColor(resources.getColor(2131165236));
			this.stateText.setText("等待中");
			break;
		case 10:
			this.titleText
					.setBackgroundResource(2130837583);
			this.titleText.setText(getContext().getResources().getString(
					2131296371));
			this.titleText.setTextColor(resources.getColor(2131165236));
			this.stateText.setText("安装中");
			break;
		// Any other state leaves both views as they were, though AbsStatusButton has already
		// stored it.
		default:
			break;
		}
	}

}
