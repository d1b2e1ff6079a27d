/*
 * Lists the photos received into the bf/firefly/images folder on external storage as a selectable
 * grid. initData starts checkFiles on a worker thread, which looks up each file name in
 * MediaStore, fills mArray, posts message 0 and then starts getImage to load bitmaps in the
 * background. mHandler is the only route from those threads back to the views: message 0 publishes
 * totals to ReceiveFileActivity's static photo counters and the host's OnSelectChangeListener and
 * redraws, while any other message removes a deleted path. Selected files are mirrored into
 * ReceiveFileActivity.mHashMap keyed by file path, and loading relies on onCreate having set
 * mArray, cr and mFListener first.
 */
package com.renvanex.firemarket.fragment;

import com.renvanex.firemarket.acitvity.OnAllSelectListener;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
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
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvanex.firemarket.acitvity.ReceiveFileActivity;
import com.renvanex.firemarket.acitvity.SelectImgActivity;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.fragment.adapter.ReceiveFileAdapter;
import com.renvanex.firemarket.fragment.adapter.ReceiveImgAdapter;
import com.renvanex.firemarket.model.SendFile;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implementing OnAllSelectListener lets the host drive select-all and delete, but only calls
 * tagged "ReceivePhotoFragment" are acted on.
 */
public class ReceivePhotoFragment extends BaseAbListViewFragment implements OnAllSelectListener{
	
	/**
	 * Rows shown by the grid; the adapter holds this same list, so edits appear after
	 * notifyDataSetChanged. It is filled on the checkFiles thread and changed on the handler
	 * thread.
	 */
	private List<SendFile> mArray;
	ReceiveFileAdapter.onButtonClick mButtonClick;
	private ReceiveImgAdapter mAdapter;
	/**
	 * One Options instance shared by every thumbnail request, including those from the parallel
	 * getImage threads.
	 */
	BitmapFactory.Options options = new BitmapFactory.Options();
	ContentResolver cr;
	private TextView mEmptyText;
	private Button mGotoReceiveBtn;
	private Thread mThread;
	private GridView mGridView;
	
	/**
	 * Number of selected rows, kept in step by the grid click callback, select-all and delete, and
	 * reported as the selected count.
	 */
	private int mSelectCount;
	/**
	 * Total reported to the activity; set from mArray.size() after a scan or a delete.
	 */
	private int mAllCount;
	
	private ReceiveAppFragment.OnSelectChangeListener mFListener;
	
	/**
	 * The "tag" argument is the same string the handler passes to onCountChange and that
	 * onSelectAllAction and onDeleteAction compare against.
	 */
	public ReceivePhotoFragment(){
		Bundle b = new Bundle();
		b.putString("tag", "ReceivePhotoFragment");
		setArguments(b);
	}
	
	@Override
	public void initInfoView(View view) {
		
		mGridView = (GridView) view.findViewById(R.id.send_app_gridview);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				SendFile file = mArray.get(position);
				
				try {
					String path = mArray.get(position).getmFilePath();
					if (path != null && path.length() != 0) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(new File(path)),
								"image/*");
						startActivity(intent);
					}
				} catch (Exception e) {
					Toast.makeText(mActivity, "没有找到可以预览图片的应用",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Points the shared base layout's stubs at the photo grid and the empty-state layout
		// before showing index 0 and starting the load.
		View view = inflater.inflate(R.layout.base_fragment_layout, container,
				false);
		mLoadingStub = (ViewStub) view
				.findViewById(R.id.viewstub_loading_layout);
		mEmptyStub = (ViewStub) view.findViewById(R.id.viewstub_empty_layout);
		mInfoStub = (ViewStub) view.findViewById(R.id.viewstub_pulllist);
		mInfoStub.setLayoutResource(R.layout.receive_photo_fragment);
		mEmptyStub.setLayoutResource(R.layout.data_empty_layout);
		showView(0);
		loadData();
		return view;
	}
	
	/**
	 * The scan runs off the main thread because it makes one MediaStore query per file in the
	 * folder.
	 */
	private void getPhotoFile() {
		try {
			mThread = new Thread(checkFiles);
			mThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void initEmptyView(View view) {
		mEmptyText = (TextView) view.findViewById(R.id.empty_text);
		mEmptyText.setText("还没有接收过照片哦,快来体验吧!");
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
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void initData() {
		super.initData();
		getPhotoFile();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mArray = new ArrayList<SendFile>();
		cr = mActivity.getContentResolver();
		// This cast throws ClassCastException unless the host activity implements
		// ReceiveAppFragment.OnSelectChangeListener.
		mFListener = (ReceiveAppFragment.OnSelectChangeListener) mActivity;
	}
	
	/**
	 * Adds one SendFile per MediaStore image row whose display name equals filename, so a name
	 * with no row adds nothing and a name shared by two rows adds two; the size comes from
	 * File.length, which is 0 for a missing file.
	 */
	private void getPhotoThumbnail(String filename) {
		String[] projection = { "_id","bucket_id", "_display_name", "_data" };
		String selection = "_display_name = ?"; 
		Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection, selection, new String[] { filename }, ""); 
		// Zeroed on every lookup; checkFiles sets the real total from mArray.size() once all names
		// are done.
		mAllCount = 0;
		while (cursor != null && (cursor.moveToNext())) { 
			String folderId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
			String folder =cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
			long fileId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
			String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			SendFile sendfile = new SendFile();
			sendfile.setId(fileId);
			sendfile.setmFid(folderId);
			sendfile.setmFileName(folder);
			sendfile.setmFilePath(path);
			File file = new File(sendfile.getmFilePath());
			long size = file.length();
			sendfile.setmFileSize(size);
			sendfile.setSelect(false);
			sendfile.setmType(4);
			mArray.add(sendfile);
		}
		// The query may return null, so the cursor is closed only when one exists.
		if ((cursor != null) && (!cursor.isClosed()))
		cursor.close();
	}
	
	/**
	 * Built by a field initializer, so it runs on the looper of the thread that constructs the
	 * fragment; worker threads reach the views only through it.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// what 0 republishes the totals and redraws; any other value is handled as a delete
			// whose path is in obj.
			if(msg.what == 0){
				ReceiveFileActivity.mPhotoSum = mAllCount;
				ReceiveFileActivity.mSelectPhotoCount = mSelectCount;
				mFListener.onCountChange("ReceivePhotoFragment",
						ReceiveFileActivity.mPhotoSum,
						ReceiveFileActivity.mSelectPhotoCount);
				freshViewData();
			}else{
				String path = msg.obj.toString();
				SendFile sendFile = new SendFile();
				sendFile.setmFilePath(path);
				// The probe holds only a path, so whether it matches a row depends on how SendFile
				// defines equals.
				if (mArray != null && mArray.contains(sendFile)){
					mArray.remove(sendFile);
					freshViewData();
				}			
				// After a delete the reported total is taken from the list size.
				mAllCount = mArray.size();
				ReceiveFileActivity.mPhotoSum = mAllCount;
				// After a delete the selected count is reported as zero.
				mSelectCount = 0;
				ReceiveFileActivity.mSelectPhotoCount = mSelectCount;
				mFListener.onCountChange("ReceivePhotoFragment",
						ReceiveFileActivity.mPhotoSum,
						ReceiveFileActivity.mSelectPhotoCount);
			}

		}
		
	};
	
	/**
	 * Starts one thread per entry. Each loads a MINI icon and a MICRO thumbnail. A refresh is
	 * keyed on completion order: with 14 entries, refreshes follow the 6th, 12th and 14th
	 * thumbnail to finish.
	 */
	public void getImage(){
		// Works on a snapshot array so later removals from mArray do not disturb the loop, while
		// each thread writes bitmaps into the same SendFile objects the adapter shows.
		final SendFile[] files = mArray.toArray(new SendFile[0]);
		// Shared across the threads; incrementAndGet hands each one a distinct completion number.
		final AtomicInteger done = new AtomicInteger();
		for(int i =0;i<files.length;i++){
			final int pos = i;
			final SendFile file = files[i];
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					file.setmIcon(MediaStore.Images.Thumbnails.getThumbnail(cr, file.getId(), MediaStore.Images.Thumbnails.MINI_KIND, options));
					file.setThumbnailBitmap(MediaStore.Images.Thumbnails.getThumbnail(cr, file.getId(), MediaStore.Images.Thumbnails.MICRO_KIND, options));
					LogManager.d("getImage:"+pos+",file:"+file.getId()+",icon:"+file.getmIcon());
					// refresh the view every six thumbnails and after the last one
					int n = done.incrementAndGet();
					if(n%6 == 0||n == files.length)
					mHandler.sendEmptyMessage(0);
				}
			}).start();
		}
	}
	
	/**
	 * Lookups run in the reverse of the order listFiles returned, so rows appear in that reversed
	 * order. listFiles yields null when the folder is missing or unreadable, and then only message
	 * 0 is sent, reporting zero totals and showing the empty view.
	 */
	Runnable checkFiles = new Runnable() {
		public void run() {
			File mfile = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/bf/firefly/images");
			File fs[] = mfile.listFiles();
			if (fs != null) {
				List<File> list = new ArrayList<File>();
				for (File file : fs) {
					list.add(file);
				}
				Collections.reverse(list);
				for (File file : list) {
					String name = file.getName();
					getPhotoThumbnail(name);
				}
				mAllCount = mArray.size();
				// Message 0 goes out before any bitmap exists, so rows show first and getImage's
				// later messages redraw them with thumbnails.
				mHandler.sendEmptyMessage(0);
				getImage();
			}else{
				mHandler.sendEmptyMessage(0);
			}
		}
	};
	
	/**
	 * The adapter is created once, on the first call that finds an attached activity, and is bound
	 * to mArray itself; later calls only notify it.
	 */
	public void freshViewData() {
		showView(1);
		if(getActivity()==null){
			return;
		}
		if (mAdapter == null) {
			if(getActivity()==null){
				return;
			}
			mAdapter = new ReceiveImgAdapter(mActivity, mArray,0, false, cr,new SelectImgActivity.ImageClickClallback() {

						@Override
						public void click(int position) {
							
							// Each tap moves mSelectCount by one: selecting three cells and then
							// unselecting one reports 2. The map entry keyed by path is added or
							// removed to match.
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
						}
					});
			mGridView.setAdapter(mAdapter);
		}
		mAdapter.notifyDataSetChanged();
		// An empty list switches to index 2 after index 1 was shown above.
		if (mArray.size() == 0) {
			showView(2);
		}
	}

	/**
	 * Applies isSelect to every row and mirrors it in ReceiveFileActivity.mHashMap; the count
	 * becomes the list size on select, e.g. 5 rows gives 5, or 0 on clear.
	 */
	@Override
	public void onSelectAllAction(String tag, boolean isSelect) {

		if (tag.equals("ReceivePhotoFragment")) {
			for(int i = 0;i<mArray.size();i++){
				SendFile file = mArray.get(i);
				file.setSelect(isSelect);
				if (isSelect) {
					ReceiveFileActivity.mHashMap.put(file.getmFilePath(), file);
				} else {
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

	/**
	 * Forwards the path as message 1 so removal, redraw and the count reset run on the handler's
	 * thread rather than the caller's.
	 */
	@Override
	public void onDeleteAction(String tag, String path) {
		if (tag.equals("ReceivePhotoFragment")) {
			Message msg = mHandler.obtainMessage(1);
			msg.obj = path;
			mHandler.sendMessage(msg);
		}
	}

}
