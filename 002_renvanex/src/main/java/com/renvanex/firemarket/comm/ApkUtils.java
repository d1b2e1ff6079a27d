/*
 * Tracks each app's download or install state in memory, in maps keyed by package name: unfinished
 * downloads, auto-downloads and pending updates loaded from DownloadDao, plus installed apps from
 * Utils. The maps are filled once, when the singleton is built. Compare then picks a single status
 * for a package by a fixed priority, while addRefer and the remove methods keep the maps in step
 * as states change. removeAllUpdate drops every update entry and reports each affected package's
 * recomputed state to DownloadManager. The maps are plain HashMaps with no locking.
 */
package com.renvanex.firemarket.comm;

import android.content.Context;

import com.renvanex.firemarket.dao.DownloadDao;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.model.LocalApkInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApkUtils {
	/**
	 * Static scratch slot shared by every addRefer branch; after a call it holds the entry stored
	 * last.
	 */
	private static ApkInfo mApkInfo;
    private static ApkUtils mInstance;
    /**
     * Each map holds one entry per package name, so a later entry with the same name replaces an
     * earlier one.
     */
    private final Map<String, ApkInfo> mDownloadReferList = new HashMap<String, ApkInfo>();
    private final Map<String, ApkInfo> mAutoReferList = new HashMap<String, ApkInfo>();
    
    private final Map<String, LocalApkInfo> mLocalReferList = new HashMap<String, LocalApkInfo>();
    
    private final Map<String, ApkInfo> mUpdateReferList = new HashMap<String, ApkInfo>();
    /**
     * The update list is kept beside its map so removeAllUpdate can still reach each update entry
     * after the map is cleared.
     */
    private List<ApkInfo> mUpdateArray; 
    
    private Context mContext;
    private DownloadDao mDownloadDao;
    
    /**
     * Selectors for addRefer's referType; any other value makes addRefer do nothing.
     */
    public static final int REFRE_TYPE_DOWNLOAD = 1;
    public static final int REFRE_TYPE_LOCAL = 2;
    public static final int REFRE_TYPE_AUTO = 3;
    public static final int REFRE_TYPE_UPDATE = 4;
    
    private ApkUtils(Context context){
    	mContext = context;
    	collecDownloadList();
    }

    /**
     * Lazy singleton without synchronization; only the context from the first call is kept, and
     * later contexts are ignored.
     */
    public static ApkUtils getInstance(Context context){
    	if(mInstance == null){
    		mInstance = new ApkUtils(context);
    	}
    	return mInstance;
    }
    
    /**
     * With a null context every map stays empty. Installed apps are stamped DOWNLOAD_INSTALLED
     * before they are stored.
     */
    private void collecDownloadList(){
    	if(mContext != null){
    		if(mDownloadDao == null){
        		mDownloadDao = new DownloadDao(mContext);
        	}
    		
        	List<ApkInfo> infoArray = mDownloadDao.getNoDownloadedCompleteList();
        	List<ApkInfo> autoArray = mDownloadDao.getAutoDownloadedInstallList();
        	// 7: update status
        	mUpdateArray = mDownloadDao.getAppList(7);       
        	List<LocalApkInfo> localInfoArray = Utils.getLocalApkInfos(mContext);
        	
        	for(int i = 0; i < infoArray.size(); i++){
        		ApkInfo downInfo = infoArray.get(i);
        		mDownloadReferList.put(downInfo.getApp_pname(), downInfo);
        	}
        	
        	for(int i = 0; i < autoArray.size(); i++){
        		ApkInfo downInfo = autoArray.get(i);
        		mAutoReferList.put(downInfo.getApp_pname(), downInfo);
        	}
        	
        	for(int i = 0; i < mUpdateArray.size(); i++){
        		ApkInfo downInfo = mUpdateArray.get(i);
        		mUpdateReferList.put(downInfo.getApp_pname(), downInfo);
        	}
        	
        	for(int i = 0; i < localInfoArray.size(); i++){
        		LocalApkInfo localInfo = localInfoArray.get(i);
        		localInfo.setStatus(Constants.DOWNLOAD_INSTALLED);
        		mLocalReferList.put(localInfo.getPkgName(), localInfo);
        	}
        	
        	// Only the temporary lists are emptied; the map values still refer to their items.
        	// mUpdateArray is not cleared because removeAllUpdate needs it.
        	infoArray.clear();
        	autoArray.clear();
        	localInfoArray.clear();
    	}
    }

    /**
     * Wraps the name in a bare ApkInfo so the lookup follows the same priority as
     * Compare(ApkInfo), then returns only the status.
     */
    public int Compare(String pkgName){
    	ApkInfo info = new ApkInfo();
    	info.setApp_pname(pkgName);
    	return Compare(info).getStatus();
    }
    
    /**
     * Sets the status on the caller's object and returns that same object; a null input returns
     * null. An auto-download entry wins over everything else, then a pending download, then an
     * update, then an installed app, otherwise DOWNLOAD_INIT.
     */
    public ApkInfo Compare(ApkInfo info){
    	if(info == null){
    		info = null;
    	}else{
    		int state = Constants.DOWNLOAD_INIT;
    		String pkgName = info.getApp_pname();
    		ApkInfo rDownload = mDownloadReferList.get(pkgName);
    		LocalApkInfo rLocal = mLocalReferList.get(pkgName);
    		ApkInfo aDownload = mAutoReferList.get(pkgName);
    		ApkInfo rUpdate = mUpdateReferList.get(pkgName);
    		
    		if(rDownload != null){
    			if(aDownload != null){
    				state = aDownload.getStatus();
    			}else{
    				state = rDownload.getStatus();
    				// Patch and downSize are copied only from a pending download that has no auto
    				// entry. For example, a package in both lists gets the auto status and keeps
    				// its own downSize.
    				if(rDownload.getPatch() != null && rDownload.getPatch().length() > 0){
    					info.setPatch(rDownload.getPatch());
    					info.setPatch_size(rDownload.getPatch_size());
    				}
    				info.setDownSize(rDownload.getDownSize());
    			}
    		}else{
    			if(aDownload != null){
    				state = aDownload.getStatus();
    			}else if(rUpdate != null){
    				state = rUpdate.getStatus();
    			}else if(rLocal != null){
    				state = rLocal.getStatus();
    			}
    		}
    		info.setStatus(state);
    	}
    	return info;
    }
    
    public void removeLocalRefer(String pkgName){
    	if(pkgName != null){
    		mLocalReferList.remove(pkgName);
    	}
    }
    
    public void removeDownloadRefer(String pkgName){
    	if(pkgName != null){
    		mDownloadReferList.remove(pkgName);
    	}
    }
    
    public void removeAutoRefer(String pkgName){
    	if(pkgName != null){
    		mAutoReferList.remove(pkgName);
    	}
    }
    
    
    /**
     * Always stores DOWNLOAD_PAUSE, whatever status apkInfo carries.
     */
    public void addRefer(ApkInfo apkInfo, int referType){
    	addRefer(apkInfo.getApp_pname(), apkInfo.getVersion_code(), Constants.DOWNLOAD_PAUSE, apkInfo.getDownSize(), referType);
    }
    

    public void addRefer(String pkgName, int versionCode, int apkState, int referType){
    	// A downSize of -1 means the stored size is left unchanged.
    	addRefer(pkgName, versionCode, apkState, -1, referType);
    }
    
    /**
     * For download, auto and update, an existing entry is reused and only its status changes, so
     * its version code stays as it was; a local entry is always replaced.
     */
    public void addRefer(String pkgName, int versionCode, int  apkState, int downSize, int referType){
    	switch(referType){
    	case REFRE_TYPE_DOWNLOAD:
    		mApkInfo = new ApkInfo();
			mApkInfo.setApp_pname(pkgName);
			mApkInfo.setVersion_code(versionCode);
			mApkInfo.setStatus(apkState);
			
			if(mDownloadReferList.containsKey(pkgName)){
				mApkInfo = mDownloadReferList.get(pkgName);
				mApkInfo.setStatus(apkState);
			}
			
			if(downSize != -1){
				mApkInfo.setDownSize(downSize);
			}
			
			mDownloadReferList.put(pkgName, mApkInfo);
    		break;
    		
    	case REFRE_TYPE_LOCAL:
    		LocalApkInfo linfo = new LocalApkInfo();
    		linfo.setPkgName(pkgName);
    		linfo.setVersionCode(versionCode);
    		linfo.setStatus(apkState);
    		mLocalReferList.put(pkgName, linfo);
    		break;
    		
    	case REFRE_TYPE_AUTO:
    		mApkInfo = new ApkInfo();
			mApkInfo.setApp_pname(pkgName);
			mApkInfo.setVersion_code(versionCode);
			mApkInfo.setStatus(apkState);
			
			if(mAutoReferList.containsKey(pkgName)){
				mApkInfo = mAutoReferList.get(pkgName);
				mApkInfo.setStatus(apkState);
			}
			
			if(downSize != -1){
				mApkInfo.setDownSize(downSize);
			}
			
			mAutoReferList.put(pkgName, mApkInfo);
    		break;
    		
    	case REFRE_TYPE_UPDATE:
    		mApkInfo = new ApkInfo();
			mApkInfo.setApp_pname(pkgName);
			mApkInfo.setVersion_code(versionCode);
			mApkInfo.setStatus(apkState);
			
			if(mUpdateReferList.containsKey(pkgName)){				
				mApkInfo = mUpdateReferList.get(pkgName);
				mApkInfo.setStatus(apkState);
			}
			
			if(downSize != -1){
				mApkInfo.setDownSize(downSize);
			}
			
			mUpdateReferList.put(pkgName, mApkInfo);
    		break;
    		
    	default:
    		break;
    	}
    }
   
    
    /**
     * The map is cleared before the loop, so Compare no longer sees update entries. For example, a
     * package in both the update and installed lists is then reported as DOWNLOAD_INSTALLED.
     */
    public void removeAllUpdate(){
    	if(mUpdateReferList != null){
    		mUpdateReferList.clear();
    		
    		if(mUpdateArray != null){
    			int size = mUpdateArray.size();
    			
    			for(int i = 0; i < size; i++){
    				ApkInfo apkInfo = mUpdateArray.get(i);
    				// Compare writes the new status into the list's own entries before each
    				// notification.
    				apkInfo = Compare(apkInfo);
    				
    				DownloadManager.getInstance(mContext).notifyDownloadStateChanged(apkInfo.getApp_pname(), apkInfo.getStatus());
    			}
    			
    			mUpdateArray.clear();
    		}
    	}
    }
}
