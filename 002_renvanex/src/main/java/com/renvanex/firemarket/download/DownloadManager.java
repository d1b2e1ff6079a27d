/*
 * Keeps one process-wide hub for download events. It holds two observer lists; the state
 * notifications first write a global record through ApkUtils and then pass the event to each
 * registered DownloadObserver. Count notifications go only to CountContentObserver instances. The
 * static methods do no work themselves: each sends an Intent with an action string and the ApkInfo
 * to DownloadService or AutoDownloadService.
 */
package com.renvanex.firemarket.download;

import android.content.Context;
import android.content.Intent;

import com.renvanex.firemarket.MarketApplication;
import com.renvanex.firemarket.apkcontroll.CountContentObserver;
import com.renvanex.firemarket.apkcontroll.DownloadObserver;
import com.renvanex.firemarket.comm.ApkUtils;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.util.LogManager;

import java.util.ArrayList;
import java.util.List;

public class DownloadManager {
	/**
	 * Each list holds no duplicates and is guarded by its own monitor, which is also held while
	 * its callbacks run.
	 */
	private List<DownloadObserver> mObservers = new ArrayList<DownloadObserver>();
	private List<CountContentObserver> mCountObservers = new ArrayList<CountContentObserver>();
	
	
	private static DownloadManager instance;
	private Context mContext;
	private DownloadManager(Context context) {
		this.mContext = context;
		
	}
	
	/**
	 * Only the first caller's context is kept; contexts passed in later calls are ignored.
	 */
	public synchronized static DownloadManager getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadManager(context);
		}
		return instance;
	}
	
	public void registerObserver(DownloadObserver observer) {
		synchronized (mObservers) {
			// The contains check uses equals, so registering the same observer twice has no
			// effect.
			if (!mObservers.contains(observer)) {
				mObservers.add(observer);
			}
		}
	}
	
	/**
	 * The parameter shadows the field, so the field is reached through this.
	 */
	public void registerCountObserver(CountContentObserver mCountObservers) {
		synchronized (this.mCountObservers) {
			if (!this.mCountObservers.contains(mCountObservers)) {
				this.mCountObservers.add(mCountObservers);
			}
		}
	}
	
	public void unRegisterObserver(DownloadObserver observer) {
		synchronized (mObservers) {
			if (mObservers.contains(observer)) {
				mObservers.remove(observer);
			}
		}
	}
	
	public void unRegisterCountObserver(CountContentObserver observer) {
		synchronized (mCountObservers) {
			if (mCountObservers.contains(observer)) {
				mCountObservers.remove(observer);
			}
		}
	}
	
	
	/**
	 * Writes the global record before informing observers, but observers get the ApkInfo
	 * unchanged, even when the record step computed a different state.
	 */
	public void notifyDownloadProgressed(ApkInfo info) {
		
		// 更新全局下载任务信息
		int state = info.getStatus();
		int size = info.getDownSize();
		updateRefer(info.getApp_pname(), info.getVersion_code(), state, size);

		synchronized(mObservers){
			for (DownloadObserver observer : mObservers) {
				observer.onDownloadProgressed(info);
			}
		}
	}

	/**
	 * @param pname
	 * @param state
	 */
	public void notifyDownloadStateChanged(String pname, int version ,int state,int currentSize) {
		// newState can differ from state: for DOWNLOAD_INIT it is recomputed by Compare. Observers
		// get newState, but the broadcast below carries the original state.
		int newState = updateRefer(pname,version,state,currentSize);
		//通知web下载页面
		Intent intent = new Intent("com.renvanex.firemarket.update_web_state");
		intent.putExtra("pname", pname);
		intent.putExtra("state", state);
		MarketApplication.mApp.sendBroadcast(intent);
		synchronized(mObservers){
			for (DownloadObserver observer : mObservers) {
				observer.onDownloadStateChanged(pname, newState);
			}
		}
	}

	public void notifyDownloadStateChanged(ApkInfo info) {

		notifyDownloadStateChanged(info.getApp_pname(),
				info.getVersion_code(), info.getStatus(), info.getDownSize());
	}

	/**
	 * 只通知观察者，不更新全局数据
	 * **/
	public void notifyDownloadStateChanged(String pname, int state) {
		// Only informs observers; it writes no record and sends no broadcast.
		synchronized(mObservers){
			for (DownloadObserver observer : mObservers) {
				observer.onDownloadStateChanged(pname, state);
			}
		}
	}

	
	/**
	 *  更新全局数据
	 * @param pname
	 * @param state
	 * @param currentSize
	 */
	public int updateRefer(String pname ,int version ,int state ,int currentSize){
		// INIT drops the download record and asks Compare for a fresh state. INSTALLED swaps the
		// download record for a local one. UPDATE adds an update record. Any other state stores a
		// download record with the current size.
		switch (state) {
		case Constants.DOWNLOAD_INIT:
			ApkUtils.getInstance(mContext).
			removeDownloadRefer(pname);
			state = ApkUtils.getInstance(mContext).Compare(pname);
			break;
		case Constants.DOWNLOAD_INSTALLED:
		    ApkUtils.getInstance(mContext).removeDownloadRefer(pname);
			ApkUtils.getInstance(mContext).addRefer(pname, version, state, ApkUtils.REFRE_TYPE_LOCAL);
			break;
		case Constants.DOWNLOAD_UPDATE:
			ApkUtils.getInstance(mContext).addRefer(pname, version, state, ApkUtils.REFRE_TYPE_UPDATE);
			break;
		default:
			ApkUtils.getInstance(mContext).addRefer(pname, version, 
					state,currentSize,ApkUtils.REFRE_TYPE_DOWNLOAD);
			break;
		}
		// Returned unchanged unless the INIT case replaced it.
		return state ;
	}
	
	public void updateRefer(ApkInfo info ) {
		// The state that the other overload returns is discarded here.
		updateRefer(info.getApp_pname(), info.getVersion_code(), info.getStatus(), info.getDownSize());
	}

	public void notifyCountChange(String msg ,int what ,int index,String tag) {
		synchronized(mCountObservers){
			for (CountContentObserver observer : mCountObservers) {
				observer.getDownloadCount(msg,what,index,tag);
			}
		}
	}

	public void notifyCountChange() {
		synchronized(mCountObservers){
			for (CountContentObserver observer : mCountObservers) {
				observer.getDownloadCount();
			}
		}
	}

	/**
	 * 开始下载
	 * @param apkinfo
	 * @param tag
	 * @param mContext
	 */

	public static void startDownload(ApkInfo apkinfo,int PointX,int PointY,String tag, Context mContext) {
		// The tap coordinates and the tag travel as extras with the ApkInfo; DownloadService tells
		// the request apart by its action.
		Intent Intent = new Intent();
		LogManager.d("downloadTag startDownload:"+tag);
		Intent.setAction("startDownload");
		Intent.putExtra("apkinfo", apkinfo);
		Intent.putExtra("PointX",PointX);
		Intent.putExtra("PointY",PointY);
		Intent.putExtra("tag", tag); 
		Intent.setClass(mContext, DownloadService.class);
		mContext.startService(Intent);
	}
	
	/**
	 * Same request without coordinates or a tag, so those extras are absent.
	 */
	public static void startDownload(ApkInfo apkinfo ,Context mContext){
	   Intent Intent = new Intent();
	   Intent.setAction("startDownload");
	   Intent.putExtra("apkinfo", apkinfo);
	   Intent.setClass(mContext,DownloadService.class) ;
	   mContext.startService(Intent);
	}

	/**
	 * 自动更新下载
	 * @param apkinfo
	 * @param mContext
	 */
	public static void autoStartDownload(ApkInfo apkinfo, Context mContext) {
		Intent Intent = new Intent();
		Intent.setAction("autoStartDownload");
		Intent.putExtra("apkinfo", apkinfo);
		// Automatic updates go to AutoDownloadService rather than DownloadService.
		Intent.setClass(mContext, AutoDownloadService.class);
		mContext.startService(Intent);
	}

	
	/**
	 * Stop and cancel reach the same service and differ only in the action string.
	 */
	public static void stopDownload(ApkInfo apkinfo ,Context mContext) {
		Intent Intent = new Intent();
		Intent.setAction("stopDownload");
		Intent.putExtra("apkinfo", apkinfo);
		Intent.setClass(mContext, DownloadService.class);
		mContext.startService(Intent);
	}
	
	
	public static void cancelDownload(ApkInfo apkinfo, Context mContext) {
		Intent Intent = new Intent();
		Intent.setAction("cancelDownload");
		Intent.putExtra("apkinfo", apkinfo);
		Intent.setClass(mContext, DownloadService.class);
		mContext.startService(Intent);
	}

}
