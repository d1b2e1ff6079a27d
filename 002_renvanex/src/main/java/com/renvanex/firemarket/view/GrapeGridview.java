/*
 * A grid view that drops move events during touch dispatch but passes down, up and other actions
 * to the standard handling, so taps still reach it.
 */
package com.renvanex.firemarket.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class GrapeGridview extends GridView {

	public GrapeGridview(Context context) {
		super(context);
	}

	public GrapeGridview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GrapeGridview(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	
	// Move events are consumed here, so the grid itself never scrolls
	@Override  
	public boolean dispatchTouchEvent(MotionEvent ev){  
	      if(ev.getAction() == MotionEvent.ACTION_MOVE){  
	          return true;  
	      }  
	      // Any action other than a move, such as down or up, takes the normal path.
	      return super.dispatchTouchEvent(ev);  
	}  
}
