/*
 * A FrameLayout that decides per gesture whether touches go to a linked ViewFlow or to its own
 * children. When setStopTouch is on, it intercepts and consumes everything. If the down point lies
 * in the flow's vertical band, it sets the flow's onTouch flag. A clear sideways drag is then
 * intercepted, and onTouchEvent hands those events to the flow.
 */
package com.renvanex.firemarket.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.renvanex.firemarket.ui.slide.ViewFlow;

public class LayersLayout extends FrameLayout {
	private String TAG = "MyViewFlow";
	private ViewFlow viewFlow;
	private boolean mStopTouch;

	public boolean onHorizontal=false;
	float x=0.0f;
	float y=0.0f;

	public LayersLayout(Context context) {
		super(context);
	}

	public LayersLayout(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public void setStopTouch(boolean stop){
		mStopTouch = stop;
	}

	public void setView(ViewFlow viewFlow) {
		this.viewFlow = viewFlow;
	}

	public boolean getTouch() {
		if (viewFlow == null)
			return false;
		return viewFlow.onTouch;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(mStopTouch){
			return true;
		}
		boolean flag = true;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			onHorizontal = false;
			x=ev.getX();
			y=ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			onHorizontal = false;
			break;
		}

		//判断触摸点是否落在轮播区域内
		if(viewFlow!=null)
		{
			int[] location=new int[2];
			viewFlow.getLocationOnScreen(location);
			int[] ownLocation=new int[2];
			getLocationOnScreen(ownLocation);
			int left=location[0]-ownLocation[0];
			int top=location[1]-ownLocation[1];
			// Uses the y of the last down event, so one choice holds for the whole gesture.
			if(y>top && y<=(top + viewFlow.getHeight()))
				viewFlow.onTouch=true;
			else
				viewFlow.onTouch=false;
		}
		
		if(viewFlow!=null&&viewFlow.onTouch)
		{
			float distanceX = Math.abs((ev.getX()-x));
			// Once the finger drifts more than 10 px sideways from the down point, flag stays true
			// and the gesture is taken and passed to the flow.
			if(distanceX>10){
				onHorizontal=true;
			}
			if(!onHorizontal)
				flag = super.onInterceptTouchEvent(ev);

		}
		else
		{
			flag = super.onInterceptTouchEvent(ev);
		}
		return flag;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(mStopTouch){
			return true;
		}
		if (viewFlow == null) {
			return super.onTouchEvent(event);
		} else {
			if(viewFlow.onTouch)
				return viewFlow.onTouchEvent(event);
			else
				return super.onTouchEvent(event);
		}

	}

}
