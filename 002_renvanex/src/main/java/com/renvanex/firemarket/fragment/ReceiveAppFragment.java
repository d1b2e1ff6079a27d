/*
 * Lists APK files from a fixed receive folder on external storage in a grid, lets the user toggle
 * entries, and reports the total and selected counts to the host activity. A background thread
 * scans the folder and parses each APK, then hands its results to mHandler, which runs on the
 * Looper of the thread that built the fragment. Message 0 publishes the counts to
 * ReceiveFileActivity's static fields and to the listener, then refreshes the grid; message 1
 * removes a deleted path. Selection is kept in step across each SendFile's flag, mSelectCount and
 * the activity's shared mHashMap keyed by file path. onCreate must run before loading, since it
 * creates the list, PackageManager and listener.
 */
package com.renvanex.firemarket.fragment;

import com.renvanex.firemarket.acitvity.OnAllSelectListener;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.ReceiveFileActivity;
import com.renvanex.firemarket.comm.StringUtils;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.fragment.adapter.ReceiveAppItemAdapter;
import com.renvanex.firemarket.model.SendFile;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 接收应用
 */
public class ReceiveAppFragment extends BaseAbListViewFragment implements OnAllSelectListener {
	/**
	 * The host activity, cast in onCreate; the cast throws ClassCastException if the activity does
	 * not implement this interface.
	 */
	private OnSelectChangeListener mFListener;
	private ReceiveAppItemAdapter mAdapter;

	private Button mGotoReceiveBtn;
	private TextView mEmptyText;
	private GridView mGridView;
 
	/**
	 * Backing list for the adapter; the loader posts its results to the handler, so additions
	 * happen on the handler's thread.
	 */
	List<SendFile> mArray;
	PackageManager pm;
	List<PackageInfo> packageInfos;
	private Thread mThread;					// 加载应用的线程
	/**
	 * Mirrored into ReceiveFileActivity.mAppSum and mSelectAppCount each time message 0 is
	 * handled.
	 */
	private int mAllCount;
	private int mSelectCount;
	
	/**
	 * Created with no Looper, so it binds to the constructing thread; what 0 means the counts
	 * changed, and any other value carries a deleted path in obj.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			
			if (msg.what == 0) {
				ReceiveFileActivity.mAppSum = mAllCount;
				ReceiveFileActivity.mSelectAppCount = mSelectCount;
				mFListener.onCountChange("ReceiveAppFragment", ReceiveFileActivity.mAppSum, ReceiveFileActivity.mSelectAppCount);
				freshViewData();
			} else {
				String path = msg.obj.toString();
				// Builds a probe SendFile with only the path set, so contains and remove find the
				// entry through SendFile's equality.
				SendFile sendFile = new SendFile(); 
				sendFile.setmFilePath(path);
				
				if (mArray != null && mArray.contains(sendFile)) {
					mArray.remove(sendFile);
					freshViewData();
				}
				
				// After a delete the total is recounted from the list and the selected count is
				// reset to zero, even when the path was not in the list.
				mAllCount = mArray.size();
				ReceiveFileActivity.mAppSum = mAllCount;
				mSelectCount = 0;
				ReceiveFileActivity.mSelectAppCount = mSelectCount;
				mFListener.onCountChange("ReceiveAppFragment", ReceiveFileActivity.mAppSum, ReceiveFileActivity.mSelectAppCount);
			}
		};
	};
	
	/**
	 * Stores the tag that onSelectAllAction and onDeleteAction compare against.
	 */
	public ReceiveAppFragment() {
		Bundle b = new Bundle();
		b.putString("tag", "ReceiveAppFragment");
		setArguments(b);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.base_fragment_layout, container, false);

	    mLoadingStub = (ViewStub) view.findViewById(R.id.viewstub_loading_layout);
		mEmptyStub = (ViewStub) view.findViewById(R.id.viewstub_empty_layout);
		mInfoStub = (ViewStub) view.findViewById(R.id.viewstub_pulllist);
		// The info and empty stubs get this fragment's layouts; showView(0) stays until the
		// loader's first message 0 arrives.
		mInfoStub.setLayoutResource(R.layout.receive_app_fragment);
		mEmptyStub.setLayoutResource(R.layout.data_empty_layout);
		showView(0);
	    return view;
	}
	
	public void initEmptyView(View view){
		mEmptyText = (TextView) view.findViewById(R.id.empty_text);
		mEmptyText.setText("还没有接收过应用哦,快来体验吧!");
		
		mGotoReceiveBtn = (Button) view.findViewById(R.id.goto_to_receive);
		mGotoReceiveBtn.setVisibility(View.VISIBLE);
		mGotoReceiveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts the receive flow and then closes the current activity.
				Utils.toReceive(getActivity());
				getActivity().finish();
			}
		});
	}
	
	public void initInfoView(View view){
		mGridView = (GridView) view.findViewById(R.id.send_app_gridview); 
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LogManager.d("onItemClick mSelectCount:" + mSelectCount);
				// Toggles the tapped item and moves the selected count by one, then asks the
				// handler to republish counts and redraw.
				SendFile file = mArray.get(position);
				file.setSelect(!file.isSelect());
				
				// 更新选中状态数量 update selectedSendCount
				if (file.isSelect()) {
					mSelectCount++;
				} else {
					mSelectCount--;
				}
				mHandler.sendEmptyMessage(0);
				
				// mhaHashMap 只保存选中的条目
				if(file.isSelect()){
					ReceiveFileActivity.mHashMap.put(file.getmFilePath(), file);
				} else {
					ReceiveFileActivity.mHashMap.remove(file.getmFilePath());
				}
				LogManager.d("ReceiveFileActivity.mhaHashMap :"+ReceiveFileActivity.mHashMap.size());
			}
		});
	}
	
	public void initData(){
		super.initData();
		// Loading starts only after the base class's initData has run.
		getApkFile();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mArray = new ArrayList<SendFile>();
		pm = mActivity.getPackageManager();
		mFListener = (OnSelectChangeListener)mActivity;
	}
	
	/* 在后台线程中读取接收目录下的apk文件 */
	private void getApkFile(){
		try {
			// Each call starts a new thread; a previous one is not stopped.
			mThread = new Thread(checkFiles);
			mThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	Runnable checkFiles = new Runnable() {
		@Override
		public void run() {
			
			// Scans only the top level of the apps folder; listFiles returns null when the folder
			// is missing or unreadable, and then only message 0 is sent so the empty state can
			// show.
			File mfile=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/bf/firefly/apps");
			File[] files=mfile.listFiles();
			
			if(files != null){
				List<File> list = new ArrayList<File>();
				final List<SendFile> found = new ArrayList<SendFile>();
				for(File f : files){
					list.add(f);
				}
				// Processes the listing in reverse: entries returned as a, b, c are parsed, and
				// end up in the grid, as c, b, a.
				Collections.reverse(list);
				for(File f : list){
					String path = f.getPath();
					LogManager.d("checkfile path:"+path);
					// Only names ending in .apk are parsed, and files that fail to parse are
					// dropped.
					if(path.endsWith(".apk")){
						SendFile info = getApkInfo(path);
						if (info != null) {
							found.add(info);
						}
					}
				}
				// The list and count are updated on the handler thread ahead of message 0, so the
				// handler publishes the final count.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mArray.addAll(found);
						mAllCount = mArray.size();
					}
				});
				mHandler.sendEmptyMessage(0);
			}else{
				mHandler.sendEmptyMessage(0);
			}
		}
	};
	
	/**
	 * 读取apk信息
	 * 
	 * @param path apk文件路径
	 * @return apk信息, 无法解析时返回null
	 */
	private synchronized SendFile getApkInfo(String path){
		
		File localFile = null;
		try {
			localFile = new File(path);
			if(localFile == null || !localFile.exists()){
				return null;
			}
			SendFile info = new SendFile();
			// Reads package metadata from the archive without installing it; setting
			// publicSourceDir to the file path lets getApplicationLabel load the label from that
			// APK's own resources.
			PackageInfo pinfo = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
			if(pinfo != null){
				ApplicationInfo localApplicationInfo = pinfo.applicationInfo;
				if (localApplicationInfo != null) {
					localApplicationInfo.publicSourceDir = path;
				}
				
				if (localApplicationInfo != null && pm != null) {
					// Blanks are stripped from the label by StringUtils.replaceBlank; the size is
					// the file length in bytes.
					String name = StringUtils.replaceBlank(pm.getApplicationLabel(localApplicationInfo).toString());
					info.setmFileName(name);
					info.setmFileSize(localFile.length());
					info.setmFilePath(path);
					
					return info;
				} 
			}
			
			return null;
		} catch (Exception e) {
			return null;
		}
		
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
	}
	
	public void freshViewData() {
		// Switches to showView(1), then to showView(2) when the adapter is empty; the adapter is
		// created once on mArray, so later list changes only need notifyDataSetChanged.
		showView(1);
		if(getActivity() != null){
			if (mAdapter == null) {
				mAdapter = new ReceiveAppItemAdapter(getActivity(), mArray);
				mGridView.setAdapter(mAdapter);
			} 
			mAdapter.notifyDataSetChanged();
			if(mAdapter.getCount() == 0){
				showView(2);
			}
		}
	}

	// 全选或取消全选
	@Override
	public void onSelectAllAction(String tag, boolean isSelect) {
		// Calls for other tabs are ignored; on select all, every item is flagged and put in the
		// shared map and the count becomes the list size, so 5 items give 5.
		if(tag.equals("ReceiveAppFragment")){
			for (int i = 0; i < mArray.size(); i++) {
				SendFile file = mArray.get(i);
				file.setSelect(isSelect);
				if(isSelect){
					ReceiveFileActivity.mHashMap.put(file.getmFilePath(), file);
				}else{
					ReceiveFileActivity.mHashMap.remove(file.getmFilePath());
				}
			}
			if (isSelect) {
				mSelectCount = mArray.size();
			} else {
				mSelectCount = 0;
			}
			mHandler.sendEmptyMessage(0);
		}
	}
	
	@Override
	public void onDeleteAction(String tag, String path) {
		if(tag.equals("ReceiveAppFragment")){
			// The removal is queued through the handler so it runs on the handler's thread, like
			// the other list changes.
			Message msg = mHandler.obtainMessage(1);
			msg.obj = path;
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Implemented by the host activity to receive each tab's tag with its total and selected
	 * counts.
	 */
	public interface OnSelectChangeListener {
		public void onCountChange(String tag, int allCount, int selectCount);
	}
	
}
