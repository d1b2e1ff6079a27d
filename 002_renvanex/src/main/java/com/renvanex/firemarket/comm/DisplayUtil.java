package com.renvanex.firemarket.comm;

import android.content.res.Resources;
import android.text.TextPaint;

/**
 * Screen size and density, set by the activities from their DisplayMetrics (BaseActivity).
 * Until then the system metrics are used.
 */
public class DisplayUtil {
	public static int Winwidth = Resources.getSystem().getDisplayMetrics().widthPixels;
	public static int Winheight = Resources.getSystem().getDisplayMetrics().heightPixels;
	private static float mDensity = Resources.getSystem().getDisplayMetrics().density;
	private static float mScaledDensity = Resources.getSystem().getDisplayMetrics().scaledDensity;

	public static void setDensity(float density) {
		mDensity = density;
	}

	public static void setScaledDensity(float scaledDensity) {
		mScaledDensity = scaledDensity;
	}

	public static void setWinSize(int width, int height) {
		Winwidth = width;
		Winheight = height;
	}

	/** Rounded to the nearest pixel, e.g. 10dp at density 1.5 gives 15. */
	public static int dip2px(float dip) {
		return (int) (dip * mDensity + 0.5f);
	}

	public static int sp2px(int sp) {
		return (int) (sp * mScaledDensity + 0.5f);
	}

	/** Width in pixels of text drawn with paint. */
	public static int getStringWidth(String text, TextPaint paint) {
		return (int) paint.measureText(text);
	}
}
