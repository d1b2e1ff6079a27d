/*
 * A process-wide broadcaster that passes tab switches, selection-count changes, select-all toggles
 * and refresh requests to registered listeners. Listeners sit in one of two lists, data listeners
 * or tab listeners. Each notify method walks its list while holding that list's lock and calls
 * every listener on the caller's thread. getInstance builds the single instance from the first
 * context it receives; later contexts are ignored.
 */
package com.renvanex.firemarket.fastutil;

import android.content.Context;

import com.renvanex.firemarket.model.SendFile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 通知 Fragment 显示的是第几个 tab 及数据变化
 */
public class FastManager {

	/**
	 * Created lazily by getInstance and never reset here, so the first caller's context is the one
	 * kept.
	 */
	private static FastManager  instance = null;
	
	private Context mContext;
	
	/**
	 * Tab listeners; this list object is also the lock for registering, removing and notifying
	 * them.
	 */
	private List<FastTabChangListen> mTabObservers = new ArrayList<FastTabChangListen>();
	
	private List<FastDataChangListen> mObservers = new ArrayList<FastDataChangListen>();
	
	private FastManager(Context context){
		mContext = context;
	}
	
	public synchronized static FastManager getInstance(Context context){
		if(instance==null){
			instance = new FastManager(context);
		}
		return instance;
	}
	
	/**
	 * 注册数据监听刷新者
	 */
	public void registerObserver(FastDataChangListen observer){
		// The contains check keeps a listener from being added twice, so each notification reaches
		// it at most once.
		synchronized (mObservers) {
			if (!mObservers.contains(observer))
				mObservers.add(observer);
		}
	}
	
	/**
	 * 注册标签监听
	 */
	public void registerTabObserver(FastTabChangListen observer){
		synchronized (mTabObservers) {
			if (!mTabObservers.contains(observer))
				mTabObservers.add(observer);
		}
	}

	public void unRegisterObserver(FastDataChangListen obse) {
		synchronized (mObservers) {
			// Removing a listener that was never registered does nothing.
			if (mObservers.contains(obse))
				mObservers.remove(obse);
		}
	}
	
	public void unTabRegisterObserver(FastTabChangListen obse) {
		synchronized (mTabObservers) {
			if (mTabObservers.contains(obse))
				mTabObservers.remove(obse);
		}
	}
	
	/**
	 * 
     * 同步通知所有注册的data Observer 数据选中状态已更改
	 * @param fastdatachangNoselect
	 * @param selectAll
	 */
	public void notifySeclectStateChange(int fastdatachangNoselect,boolean selectAll) {

		// Holding the lock for the whole loop makes another thread's register or unregister wait
		// until every listener has been called.
		synchronized (mObservers) {
			Iterator<FastDataChangListen> iter = mObservers.iterator();
			while(iter.hasNext()){
				FastDataChangListen listenter  = iter.next();
				listenter.onSelectAll(fastdatachangNoselect, selectAll);
			}
		}
	}
	
	public void notifyFresh() {

		synchronized (mObservers) {
			Iterator<FastDataChangListen> iter = mObservers.iterator();
			while(iter.hasNext()){
				FastDataChangListen listenter  = iter.next();
				listenter.fresh();
			}
		}
	}
	
	/**
	 * 同步通知所有注册的 tab Observer  是第几个tab
	 * @param i , 哪个tab 
	 */
	public void notifyTabChange(int i) {
		
		// Listeners are called in registration order, on whatever thread calls this method.
		synchronized (mTabObservers) {
			Iterator<FastTabChangListen> iter = mTabObservers.iterator();
			while(iter.hasNext()){
				FastTabChangListen listenter  = iter.next();
				listenter.onTabchange(i);
			}
		}
	}

	/**
	 * 同步通知所有注册的 tab Observer  选择的文件数量
	 * @param i  在哪个tab中
	 */
	public void notifySelectCountChange(int i,SendFile file) {

		// This overload reaches onCountChange with one file; the next passes the total, the
		// selected count and the file list.
		synchronized (mTabObservers) {
			Iterator<FastTabChangListen> iter = mTabObservers.iterator();
			while(iter.hasNext()){
				FastTabChangListen listenter  = iter.next();
				listenter.onCountChange(i, file);
			}
		}
	}
	
	/**
	 * 同步通知所有注册的 tab Observer  选择的文件数量
	 * @param i  在哪个tab中
	 */
	public void notifySelectCountChange(int i,int allCount,int selectCount, List<SendFile> settings) {

		synchronized (mTabObservers) {
			Iterator<FastTabChangListen> iter = mTabObservers.iterator();
			while(iter.hasNext()){
				FastTabChangListen listenter  = iter.next();
				listenter.onCountChange(i,allCount, selectCount, settings);
			}
		}
	}
}
