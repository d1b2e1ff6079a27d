/*
 * Static page-tracking hooks with empty bodies, so calls have no effect; the three time fields
 * start at zero.
 */
package com.renvanex.firemarket.comm;

import android.content.Context;

public class BFMobclickAgent {
	
	
	public static void onPageStart(Context context, String page, String status){
	}
	
	public static void onBackground(Context context, String page, String status){
	}
	
	
    static long residenceTime = 0;
    static long resumeTime = 0;
    static long pauseTime = 0;
	
}
