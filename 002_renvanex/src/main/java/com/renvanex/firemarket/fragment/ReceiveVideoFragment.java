/*
 * Lists videos received into bf/firefly/videos on external storage as a selectable list, following
 * the same flow as the photo tab. initData starts checkFiles on a worker thread; each file name is
 * resolved to MediaStore video rows, each row also getting a MINI thumbnail during the lookup,
 * then message 0 shows the rows and getImage reloads icon and thumbnail one by one on a single
 * thread. mHandler publishes totals to ReceiveFileActivity's video counters and the host's
 * OnSelectChangeListener, and handles delete messages. Tapping a row toggles its selection and
 * mirrors it in ReceiveFileActivity.mHashMap keyed by file path.
 */
package com.renvanex.firemarket.fragment;

import com.renvanex.firemarket.acitvity.OnAllSelectListener;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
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
import com.renvanex.firemarket.fragment.adapter.ReceiveVideoAdapter;
import com.renvanex.firemarket.model.SendFile;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReceiveVideoFragment extends BaseAbListViewFragment implements OnAllSelectListener{

	/**
	 * Rows shown by the list; the adapter is bound to this same list. Filled on the checkFiles
	 * thread and changed on the handler thread.
	 */
	private List<SendFile> mArray;
	private ReceiveVideoAdapter mAdapter;
	BitmapFactory.Options options = new BitmapFactory.Options();
	ContentResolver cr;
	private TextView mEmptyText;
	private Button mGotoReceiveBtn;
	private Thread mThread;

	private ListView mListView;
	/**
	 * Selected rows, updated by row taps, select-all and delete.
	 */
	private int mSelectCount;
	/**
	 * Total reported to the activity, taken from mArray.size() after a scan or a delete.
	 */
	private int mAllCount;
	
	private ReceiveAppFragment.OnSelectChangeListener mFListener;
	
	/**
	 * The "tag" argument matches the string used in onCountChange and in the tag checks of the
	 * listener methods.
	 */
	public ReceiveVideoFragment() {
		Bundle b = new Bundle();
		b.putString("tag", "ReceiveVideoFragment");
		setArguments(b);
	}

	@Override
	public void initInfoView(View view) {

		mListView = (ListView) view.findViewById(R.id.send_listview);
		// A tap toggles selection rather than opening the video; selecting and then unselecting
		// the same row returns mSelectCount to its earlier value, and the path is added to or
		// removed from the shared map to match.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				LogManager.d("onItemClick mSelectCount:"+mSelectCount);
				SendFile file = mArray.get(position);
				file.setSelect(!file.isSelect());
				if (file.isSelect()) {
					mSelectCount++;
				} else {
					mSelectCount--;
				}
				mHandler.sendEmptyMessage(0);
				if (file.isSelect()) {
					ReceiveFileActivity.mHashMap.put(file.getmFilePath(), file);
				} else {
					ReceiveFileActivity.mHashMap.remove(file.getmFilePath());
				}
				LogManager.d("ReceiveFileActivity.mhaHashMap :"+ReceiveFileActivity.mHashMap.size());
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The info stub uses R.layout.send_music_fragment, which has to contain send_listview for
		// initInfoView to find the list.
		View view = inflater.inflate(R.layout.base_fragment_layout, container,
				false);
		mLoadingStub = (ViewStub) view
				.findViewById(R.id.viewstub_loading_layout);
		mEmptyStub = (ViewStub) view.findViewById(R.id.viewstub_empty_layout);
		mInfoStub = (ViewStub) view.findViewById(R.id.viewstub_pulllist);
		mInfoStub.setLayoutResource(R.layout.send_music_fragment);
		mEmptyStub.setLayoutResource(R.layout.data_empty_layout);
		showView(0);
		return view;
	}

	@Override
	public void initEmptyView(View view) {
		mEmptyText = (TextView) view.findViewById(R.id.empty_text);
		mEmptyText.setText("还没有接收过视频哦,快来体验吧!");
		mGotoReceiveBtn = (Button) view.findViewById(R.id.goto_to_receive);
		mGotoReceiveBtn.setVisibility(View.VISIBLE);
		// The empty-state button calls Utils.toReceive and then finishes the host activity.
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
		mArray = new ArrayList<SendFile>();
		cr = mActivity.getContentResolver();
		// This cast throws ClassCastException unless the host activity implements
		// ReceiveAppFragment.OnSelectChangeListener.
		mFListener = (ReceiveAppFragment.OnSelectChangeListener) mActivity;
	}

	/**
	 * Adds one SendFile per MediaStore video row whose display name equals filename, taking name,
	 * path, id and a size from File.length. Unlike the photo lookup it fetches a MINI thumbnail at
	 * once, on the calling worker thread, and leaves mAllCount alone.
	 */
	private void getVideoThumbnail(String filename) {

		String[] projection = { "_id", "bucket_id", "bucket_display_name",
				"_display_name", "_data" };
		String selection = "_display_name = ?"; 
		Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				projection, selection, new String[] { filename }, ""); 
		// A local Options shadows the field for this lookup only.
		BitmapFactory.Options options = new BitmapFactory.Options();
		while (cursor != null && (cursor.moveToNext())) { 
			String folderId = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID));
			String folder =cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
			long fileId = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
			String filename1 = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
			String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
			SendFile sendfile = new SendFile();
			sendfile.setmFileName(filename1);
			sendfile.setmFilePath(path);
			sendfile.setId(fileId);
			File file = new File(sendfile.getmFilePath());
			long size = file.length();
			sendfile.setmFileSize(size);
			sendfile.setThumbnailBitmap(MediaStore.Video.Thumbnails.getThumbnail(cr, sendfile.getId(), MediaStore.Images.Thumbnails.MINI_KIND, options));
			sendfile.setSelect(false);
			sendfile.setmType(2);
			mArray.add(sendfile);
		}
		if ((cursor != null) && (!cursor.isClosed()))
			cursor.close();
	}

	/**
	 * Built by a field initializer, so it runs on the looper of the thread that constructs the
	 * fragment; worker threads touch the views only through it.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// what 0 republishes the totals and redraws; any other value is a delete whose path is
			// in obj.
			if(msg.what == 0){
				LogManager.d("allcount:"+mAllCount);
				ReceiveFileActivity.mVideoSum = mAllCount;
				ReceiveFileActivity.mSelectVideoCount = mSelectCount;
				mFListener.onCountChange("ReceiveVideoFragment",
						ReceiveFileActivity.mVideoSum,
						ReceiveFileActivity.mSelectVideoCount);
				freshViewData();
			}else{
				String path = msg.obj.toString();
				SendFile sendFile = new SendFile();
				sendFile.setmFilePath(path);
				// The probe carries only a path, so a match depends on how SendFile defines
				// equals.
				if (mArray != null && mArray.contains(sendFile)){
					mArray.remove(sendFile);
					freshViewData();
				}			
				mAllCount = mArray.size();
				ReceiveFileActivity.mVideoSum = mAllCount;
				// After a delete the selected count is reported as zero.
				mSelectCount = 0;
				ReceiveFileActivity.mSelectVideoCount = mSelectCount;
				mFListener.onCountChange("ReceiveVideoFragment",
						ReceiveFileActivity.mVideoSum,
						ReceiveFileActivity.mSelectVideoCount);
			}

		}
		
	};
	
	/**
	 * Copies mArray so later removals do not affect the loop, then loads bitmaps on one thread in
	 * list order. Since order is fixed, refreshes follow positions: with 14 rows pos%6==5 fires at
	 * 5 and 11 and pos+1==size at 13; with 6 rows both tests hit pos 5 and one message is sent. An
	 * empty list sends none.
	 */
	public void getImage(){
		final List<SendFile> list = new ArrayList<SendFile>(mArray);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				for(int i =0;i<list.size();i++){					
				final int pos = i;
				SendFile file = list.get(pos);
				file.setmIcon(MediaStore.Video.Thumbnails.getThumbnail(cr, file.getId(), MediaStore.Images.Thumbnails.MINI_KIND, options));
				file.setThumbnailBitmap(MediaStore.Video.Thumbnails.getThumbnail(cr, file.getId(), MediaStore.Images.Thumbnails.MICRO_KIND, options));
				LogManager.d("getImage:"+pos+",file:"+file.getId()+",icon:"+file.getmIcon());
				// refresh the view every six thumbnails and after the last one
				if(pos%6 == 5||pos+1 == list.size())
					mHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}
	@Override
	public void initData() {
		super.initData();
		getVideoFile();
	}
	
	private void getVideoFile() {
		try {
			mThread = new Thread(checkFiles);
			mThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Lookups run in the reverse of listFiles' order; a null listing, from a missing or unreadable
	 * folder, sends only message 0 with zero totals.
	 */
	Runnable checkFiles = new Runnable() {

		public void run() {
			File myFile = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/bf/firefly/videos");
			File fs[] = myFile.listFiles();
			if (fs != null) {
				List<File> list = new ArrayList<File>();
				for (File file : fs) {
					list.add(file);
				}
				Collections.reverse(list);
				for (File file : list) {
					String name = file.getName();
					getVideoThumbnail(name);
				}
				mAllCount = mArray.size();
				LogManager.d("check mAllCount:"+mAllCount);
				// Sent before getImage so rows appear first and are redrawn as bitmaps arrive.
				mHandler.sendEmptyMessage(0);
				getImage();
			}else{
				mHandler.sendEmptyMessage(0);
			}
		}
	};
	
	/**
	 * Shows index 1, creates the adapter once with mImageLoader when an activity is attached, and
	 * otherwise only notifies; with no activity on the first call it returns before any adapter
	 * exists.
	 */
	public void freshViewData() {
		showView(1);
		if (mAdapter == null) {
			if(getActivity()==null){
				return;
			}
			mAdapter = new ReceiveVideoAdapter(mActivity, mArray,mImageLoader);
			mListView.setAdapter(mAdapter);
		}
		mAdapter.notifyDataSetChanged();
		
		// Emptiness is judged from the adapter's count rather than mArray.size().
		if (mAdapter.getCount() == 0) {
			showView(2);
		}
	}

	/**
	 * Applies isSelect to every row and mirrors it in ReceiveFileActivity.mHashMap; the count
	 * becomes the list size on select or 0 on clear.
	 */
	@Override
	public void onSelectAllAction(String tag, boolean isSelect) {
		
		if (tag.equals("ReceiveVideoFragment")) {
			for(int i = 0;i<mArray.size();i++){
				SendFile file = mArray.get(i);
				LogManager.d("isselcet :"+file.isSelect());
				file.setSelect(isSelect);
				if (isSelect) {
					ReceiveFileActivity.mHashMap.put(file.getmFilePath(), file);
				} else {
					ReceiveFileActivity.mHashMap.remove(file.getmFilePath());
				}
			}
			if (isSelect ) {
				mSelectCount = mArray.size();
			} else {
				mSelectCount = 0;
			}
			mHandler.sendEmptyMessage(0);
		}
		
	}

	/**
	 * Forwards the path as message 1 so removal, redraw and the count reset happen on the
	 * handler's thread.
	 */
	@Override
	public void onDeleteAction(String tag, String path) {
		
		if (tag.equals("ReceiveVideoFragment")) {
			Message msg = mHandler.obtainMessage(1);
			msg.obj = path;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Callback carrying the position of a clicked row.
	 */
	public interface ClickClallback {
		void click(int position);
	}

}
