/*
 * One lazily created pool of eight threads is shared by all callers, so at most eight downloads
 * run at once and the rest wait in a queue.
 */
package com.renvanex.firemarket.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载线程池，目的是为了控制同时下载的最多的任务数。
 *
 */
public class DownloadExecutorServiceUtil {
	private static ExecutorService mExecutorService;
	public static ExecutorService getInstance(){
		if(mExecutorService==null){
			mExecutorService=Executors.newFixedThreadPool(8);
		}
		return mExecutorService;
	}
}
