/*
 * Lists received music in a ListView, built by looking up the files of a fixed music folder in the
 * MediaStore audio table, and lets the user select entries whose counts are reported to the host
 * activity. A background thread walks the folder, queries MediaStore for each file name and
 * appends the matching rows to mArray, a synchronized list, before sending message 0. mHandler
 * then publishes the totals to ReceiveFileActivity's static mMusicSum and mSelectMusicCount and to
 * the listener, then refreshes the list; any other message removes a deleted path. Selection is
 * kept in each SendFile's flag, mSelectCount and the activity's shared mHashMap keyed by file
 * path.
 */
package com.renvanex.firemarket.fragment;

import com.renvanex.firemarket.acitvity.OnAllSelectListener;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.ReceiveFileActivity;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.fragment.adapter.ReceiveMusicAdapter;
import com.renvanex.firemarket.model.SendFile;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @Description: 接收音乐 
 */
public class ReceiveMusicFragment extends BaseAbListViewFragment implements OnAllSelectListener {
	private ReceiveMusicAdapter mAdapter;
	
	private Button mGotoReceiveBtn;
	private TextView mEmptyText;
	private ListView mListView;
	/**
	 * The host activity, cast in onCreate, using the listener type declared in ReceiveAppFragment.
	 */
	private ReceiveAppFragment.OnSelectChangeListener mFListener;
	
	private List<SendFile> mArray;
	private Thread mThread;						// 加载音乐的线程
	private SendFile file;						// 每条数据源
	private int mAllCount;						// 所有项的数量
	private int mSelectCount;					// 当前选中的数 

	/**
	 * Bound to the Looper of the thread that constructs the fragment; what 0 republishes counts
	 * and redraws, and other values carry a deleted path in obj.
	 */
	private Handler mHandler = new Handler(){
		
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			LogManager.d("handler msg:"+msg.what);
			if(msg.what == 0){
				ReceiveFileActivity.mMusicSum = mAllCount;
				ReceiveFileActivity.mSelectMusicCount = mSelectCount;
				mFListener.onCountChange("ReceiveMusicFragment", ReceiveFileActivity.mMusicSum, ReceiveFileActivity.mSelectMusicCount);
				
				freshViewData();
			} else {
				String path = msg.obj.toString();
				// A probe SendFile with only the path set lets contains and remove find the entry
				// through SendFile's equality.
				SendFile sendFile = new SendFile(); 
				sendFile.setmFilePath(path);
				
				if (mArray != null && mArray.contains(sendFile)) {
					mArray.remove(sendFile);
					freshViewData();
				}
				
				// After a delete the total is recounted from the list and the selected count is
				// reset to zero.
				mAllCount = mArray.size();
				ReceiveFileActivity.mMusicSum = mAllCount;
				mSelectCount = 0;
				ReceiveFileActivity.mSelectMusicCount = mSelectCount;
				mFListener.onCountChange("ReceiveMusicFragment", ReceiveFileActivity.mMusicSum, ReceiveFileActivity.mSelectMusicCount);
			}
		}
	};
	
	
	public ReceiveMusicFragment() {
		Bundle b = new Bundle();
		b.putString("tag", "ReceiveMusicFragment");
		setArguments(b);
	}

	public void initInfoView(View view){
		mListView = (ListView) view.findViewById(R.id.send_listview);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				LogManager.d("onItemClick mSelectCount:" + mSelectCount);
				SendFile file = mArray.get(position);
				// Toggles the tapped entry and moves the count by one; message 0 then refreshes
				// the counts and the views.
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
				}else{
					ReceiveFileActivity.mHashMap.remove(file.getmFilePath());
				}
				LogManager.d("ReceiveFileActivity.mhaHashMap :"+ReceiveFileActivity.mHashMap.size());
			}
		});
	}
	
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.base_fragment_layout, container, false);

	    mLoadingStub = (ViewStub) view.findViewById(R.id.viewstub_loading_layout);
		mEmptyStub = (ViewStub) view.findViewById(R.id.viewstub_empty_layout);
		mInfoStub = (ViewStub) view.findViewById(R.id.viewstub_pulllist);
		// The info stub uses the send_music_fragment layout; showView(0) stays until the first
		// message 0 arrives.
		mInfoStub.setLayoutResource(R.layout.send_music_fragment);

		mEmptyStub.setLayoutResource(R.layout.data_empty_layout);
		showView(0);
	    return view;
	}
    
	public void initEmptyView(View view){
		mEmptyText = (TextView) view.findViewById(R.id.empty_text);
		mEmptyText.setText("还没有接收过音乐哦,快来体验吧!");
		mGotoReceiveBtn = (Button) view.findViewById(R.id.goto_to_receive);
		mGotoReceiveBtn.setVisibility(View.VISIBLE);
		mGotoReceiveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.toReceive(getActivity());
				getActivity().finish();
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Synchronized because the loader thread appends to the list while the UI thread reads and
		// iterates it.
		mArray = Collections.synchronizedList(new ArrayList<SendFile>());
		mFListener = (ReceiveAppFragment.OnSelectChangeListener) mActivity;
	}

	// 获取音乐文件信息- 显示
	private void getAudioThumbnail(String filename) {
		long trackid = 0;
		String trackuri = "";
		String[] projection = {
		        MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA
		    };
		// Rows are matched by display name only, so a name shared by several MediaStore rows adds
		// one entry per row, each with its own DATA path; a file not yet indexed adds nothing.
		String selection = MediaStore.Audio.Media.DISPLAY_NAME + " = ?";
		String[] selectionArgs = { filename };
		ContentResolver cr =mActivity.getContentResolver();
		// An empty string is passed as the sort order; the loop below also tolerates a null
		// cursor.
		Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, "");
		
		while (cursor != null && cursor.moveToNext()) {
			trackid = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
			trackuri = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));

			SendFile sendfile = new SendFile();
            sendfile.setmFileName(filename);
            sendfile.setmFilePath(trackuri);
            // The size is read from the file at the MediaStore path and is 0 if that file does not
            // exist; entries here are tagged with type 3.
            File file = new File(sendfile.getmFilePath());
            long size  = file.length();
            sendfile.setmFileSize(size);
		    LogManager.d("getAudioThumbnail size:"+size);
            sendfile.setSelect(false);
            sendfile.setmType(3);
            mArray.add(sendfile);
		}
		// The total is set on the background thread after each query.
		mAllCount = mArray.size();
		if(cursor != null && !cursor.isClosed()) cursor.close();
	}
	
	public void initData(){
        super.initData();
        getMusicFile();
    }
	
	private void getMusicFile(){
		try {
			mThread = new Thread(checkFiles);
			mThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	Runnable checkFiles = new Runnable() {
		public void run() {
			
    		// Reads only the top level of the music folder; a null listing sends message 0 alone
    		// so the empty view can appear.
    		File mfile=new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/bf/firefly/musics");
    		File[] files=mfile.listFiles();
    		
    		if(files != null){
    			List<File> list = new ArrayList<File>();
    			for(File f : files){
    				list.add(f);
    			}
    			// Reverses the listing, so files a, b, c are queried and appended as c, b, a.
    			Collections.reverse(list);
    			
    			for(File f : list){
        			// Only the bare name is passed, since the lookup is by DISPLAY_NAME.
        			String filepath = f.getName();
        			getAudioThumbnail(filepath);   				
    			}
    			mAllCount = mArray.size();
        		mHandler.sendEmptyMessage(0);
    		}else{
    			mHandler.sendEmptyMessage(0);
    		}
		 }
	};
	public void freshViewData() {
        // Shows state 1, or state 2 when the adapter is empty; the adapter is built once on mArray
        // with the base class's mImageLoader.
        showView(1);
        if (mAdapter == null) {
            mAdapter = new ReceiveMusicAdapter(getActivity(), mArray, mImageLoader);
            mListView.setAdapter(mAdapter);
        } 
        mAdapter.notifyDataSetChanged();
        if(mAdapter.getCount() == 0){
            showView(2);
        }
    }
	
	// 全选或取消全选
	@Override
	public void onSelectAllAction(String tag, boolean isSelect) {
		LogManager.d("onSelectAllAction tag:"+tag+",isSelect:"+isSelect);
		if(tag.equals("ReceiveMusicFragment")){
			// Holds the list's lock while iterating, as a synchronizedList requires for manual
			// iteration, so loader appends wait until all flags and map entries are set.
			synchronized (mArray) {
			for (int i = 0; i < mArray.size(); i++) {
				SendFile file = mArray.get(i);
				LogManager.d("isselcet :"+file.isSelect());
				file.setSelect(isSelect);
				if(isSelect){
					ReceiveFileActivity.mHashMap.put(file.getmFilePath(), file);
				}else{
					ReceiveFileActivity.mHashMap.remove(file.getmFilePath());
				}
			}
			// After select all the count equals the list size, so 4 items give 4; after clearing
			// it is 0.
			if (isSelect) {
				mSelectCount = mArray.size();
			} else {
				mSelectCount = 0;
			}
			}
			mHandler.sendEmptyMessage(0);
		}
	}
	
	@Override
	public void onDeleteAction(String tag, String path) {
		if(tag.equals("ReceiveMusicFragment")){
			// The deletion is handed to the handler as what 1, so it runs on the handler's thread.
			Message msg = mHandler.obtainMessage(1);
			msg.obj = path;
			mHandler.sendMessage(msg);
		}
	}
}
