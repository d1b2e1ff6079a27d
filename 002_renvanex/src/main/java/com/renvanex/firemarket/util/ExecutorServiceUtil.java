/*
 * One lazily created cached pool is shared by callers; it starts threads when needed and reuses
 * idle ones.
 */
package com.renvanex.firemarket.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorServiceUtil {
	
	private static ExecutorService mExecutorService;
	
	public static ExecutorService getInstance(){
		if(mExecutorService == null){
			mExecutorService = Executors.newCachedThreadPool();
		}
		return mExecutorService;
	}

}
