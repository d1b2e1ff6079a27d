/*
 * Lists audio files from the external media store as selectable rows and reports the total and
 * selected counts to the host activity. onCreate starts a thread that queries the store and keeps
 * files whose size on disk is above zero. It hands them to the main thread through the handler,
 * which then refreshes the list. Row clicks and select-all toggle flags on the shared SendFile
 * objects, track mSelectCount, and add or remove entries keyed by file path in the map held by the
 * sendFileUtils singleton. Counts go out through SendAppFragment's listener interface.
 */
package com.renvanex.firemarket.fragment;

import com.renvanex.firemarket.acitvity.OnSelectListener;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.SelectFileActivity;
import com.renvanex.firemarket.comm.sendFileUtils;
import com.renvanex.firemarket.fragment.adapter.SendMusicAdapter;
import com.renvanex.firemarket.model.SendFile;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SendMusicFragment extends BaseAbListViewFragment implements OnSelectListener{
	//总的歌曲数目
	private int mAllCount;
	
	private ListView mListView;
	private int mSelectCount;
	private SendMusicAdapter mAdapter;
	private sendFileUtils mSendUtils;
	private List<SendFile> mArray;
	/**
	 * Created on the fragment's thread, so handleMessage and posted runnables run there. Each
	 * message copies the counts into SelectFileActivity's static fields before notifying the
	 * listener and refreshing.
	 */
	private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) 
        {
            super.handleMessage(msg);
            SelectFileActivity.mMusicSum = mAllCount;
            SelectFileActivity.mSelectMusicCount = mSelectCount;
            mFListener.onCountChange("SendMusicFragment", SelectFileActivity.mMusicSum,SelectFileActivity.mSelectMusicCount);
            freshViewData();
        }
    };
	
	private SendAppFragment.OnFragmentSelectListener mFListener;
	
	public SendMusicFragment(){
		Bundle b = new Bundle();
		b.putString("tag", "SendMusicFragment");
		this.setArguments(b);
	}

	@Override
	public void initInfoView(View infoView) {
		mListView = (ListView)infoView.findViewById(R.id.send_listview);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				LogManager.d("onItemClick mSelectCount:"+mSelectCount);
				SendFile file = mArray.get(position);
				file.setSelect(!file.isSelect());
				if(file.isSelect()){
					mSelectCount++;
				}else{
					mSelectCount--;
				}
				mHandler.sendEmptyMessage(0);
				
				if(file.isSelect()){
					mSendUtils.mhaHashMap.put(file.getmFilePath(), file);
				}else{
					mSendUtils.mhaHashMap.remove(file.getmFilePath());
				}
				LogManager.d("SelectFileActivity.mhaHashMap :"+mSendUtils.mhaHashMap.size());
			}
		});
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.base_fragment_layout, container,
				false);
		mLoadingStub = (ViewStub) view.findViewById(R.id.viewstub_loading_layout);
		mEmptyStub = (ViewStub) view.findViewById(R.id.viewstub_empty_layout);
		mInfoStub = (ViewStub) view.findViewById(R.id.viewstub_pulllist);
		mInfoStub.setLayoutResource(R.layout.send_music_fragment);
		mEmptyStub.setLayoutResource(R.layout.data_empty_layout);
		showView(0);
		
		loadData();
		return view;
	}
	@Override
	public void initEmptyView(View emptyView) {
		TextView mEmptyText = (TextView)emptyView.findViewById(R.id.empty_text);
		mEmptyText.setText("不会吧，你手机中竟然一首歌曲都没有,无法分享给小伙伴哦。"); 
		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//此单例用于保存一个HashMap<String,Object>,记录已选择的文件
		mSendUtils = sendFileUtils.getInstance(mActivity);
		mArray = new ArrayList<SendFile>();
		// The host activity must implement SendAppFragment.OnFragmentSelectListener or this cast
		// throws.
		mFListener = (SendAppFragment.OnFragmentSelectListener)mActivity;
        // Loading starts in onCreate, before onCreateView builds any view.
        getAudioThumbnail();
	}
	private void getAudioThumbnail() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				String[] projection = new String[] {
						MediaStore.Audio.AudioColumns._ID,
						MediaStore.Audio.AudioColumns.DISPLAY_NAME,
						MediaStore.Audio.AudioColumns.DATA
				};
				ContentResolver cr = mActivity.getContentResolver();
				// No selection filter is given, so every row under the external audio URI is read;
				// the sort order passed is an empty string.
				final Cursor cursor = cr.query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						projection, null, null, "");
				final List<SendFile> found = new ArrayList<SendFile>();
				// A null cursor skips the loop and leaves found empty.
				while (cursor != null && cursor.moveToNext()) {
					long id = cursor
							.getLong(cursor
									.getColumnIndex(MediaStore.Audio.AudioColumns._ID));
					String filename = cursor
							.getString(cursor
									.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME));
					String path = "";
					path = cursor.getString(cursor
							.getColumnIndex(MediaStore.Video.Media.DATA));
					SendFile sendfile = new SendFile();
					sendfile.setmFileName(filename); 
					sendfile.setmFilePath(path);
	            	File file = new File(sendfile.getmFilePath());
	            	long size = file.length();
	            	sendfile.setmFileSize(size);
	            	LogManager.d("getAudioThumbnail size:"+size);
	            	sendfile.setSelect(false);
	            	sendfile.setmType(3);
	            	// Files of length 0 are dropped; File.length returns 0 for a missing path, so
	            	// rows whose file is gone are left out as well.
	            	if(size > 0){
	            		found.add(sendfile);
	            	}
				}
				// The list is only changed on the main thread. This runnable is queued on the same
				// handler before the message below, so the items and mAllCount are in place when
				// handleMessage refreshes.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mArray.addAll(found);
						mAllCount = mArray.size();
					}
				});
						
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				mHandler.sendEmptyMessage(0);
			}
		}).start();
    }
	@Override
	public void initData() {
		super.initData();
	}
	/**
	 * The adapter is made once, and only while the fragment is attached. It wraps the mArray
	 * object, so items added later appear after notifyDataSetChanged. An empty adapter switches to
	 * state 2.
	 */
	public void freshViewData(){
		showView(1);
		if(mAdapter == null){
			if(getActivity()==null){
				return;
			}
			mAdapter = new SendMusicAdapter(getActivity(), mArray, mImageLoader);
			mListView.setAdapter(mAdapter);
		}
		mAdapter.notifyDataSetChanged();
		if(mAdapter.getCount() == 0){
			showView(2);
		}
	}
	
	//全选和取消全选的处理
			@Override
			public void onSelectAllAction(String tag, boolean isSelect) {
				LogManager.d("onSelectAllAction tag:"+tag+",isSelect:"+isSelect);
				if(tag.equals("SendMusicFragment")){
					// Every row's flag is set and its path added to or removed from the shared
					// map. mSelectCount is then set to the full size or to zero rather than
					// adjusted.
					for(int n=0;n<mArray.size();n++){
						SendFile file = mArray.get(n);
						LogManager.d("isselcet :"+file.isSelect());
						file.setSelect(isSelect);
						if(isSelect){
							mSendUtils.mhaHashMap.put(file.getmFilePath(), file);
						}else{
							mSendUtils.mhaHashMap.remove(file.getmFilePath());
						}
					}
					if(isSelect){
						mSelectCount = mArray.size();
					}else{
						mSelectCount = 0;
					}
					mHandler.sendEmptyMessage(0);
				}
			}
}
