/*
 * Shows the images of one gallery folder in a grid so the user can pick which to send. The list
 * comes from the SendPhotoFragment.mhasHashMap cache when present; otherwise MediaStore is queried
 * on a background thread, and thumbnails are then loaded on a second thread. mHandler brings every
 * update back to the main thread. Selected files are mirrored into the map on sendFileUtils keyed
 * by file path. On back, the folder's selected count is returned with result code 100 and the list
 * is cached again for the next visit.
 */
package com.renvanex.firemarket.acitvity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvanex.firemarket.comm.sendFileUtils;
import com.renvanex.firemarket.fragment.SendPhotoFragment;
import com.renvanex.firemarket.fragment.adapter.SendImgAdapter;
import com.renvanex.firemarket.model.SendFile;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SelectImgActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * what 0 only refreshes the grid; what 2 refreshes it and then recomputes the send button and
	 * select-all label.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				freshViewData();
				break;
			case 1:
				setButtonState();
			case 2:
				freshViewData();
				setButtonState();
				break;
			default:
				break;
			}
		}
	};

	private sendFileUtils mSendUtils;
	/**
	 * mAllCount is the selected total passed in by the caller, mCount the folder's item count,
	 * mLastSelectCount the folder's selected count on entry, and mSelectCount the count as it
	 * changes here.
	 */
	private int mAllCount,mCount,mSelectCount,mLastSelectCount;
	private String mFoldName;
	private Button mSendBtn;
	private TextView mSelectAllCB;
	private GridView mGridView;
	
	/** Whether the images start out selected **/
	private boolean isSelect;

	public static interface ImageClickClallback {
		public void click(final int no);
	}

	private View mLoadingView, mEmptyView,mInfoView;

	/**
	 * Values accepted by showView; each picks which of the three stub views is visible.
	 */
	protected final int SHOW_LOADING = 0, SHOW_INFO = 1, SHOW_EMPTY = 2;

	protected ViewStub mLoadingStub, mEmptyStub,mInfoStub;

	private SendImgAdapter mAdapter;

	private List<SendFile> mArray;

	/**
	 * One default Options instance shared by every thumbnail request in getImage.
	 */
	BitmapFactory.Options options = new BitmapFactory.Options();
	ContentResolver cr;

	public SendFile getSendFile(final int pos) {
		return mArray.get(pos);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSendUtils = sendFileUtils.getInstance(this);
		Intent intent = getIntent();
		cr = getContentResolver();
		isSelect = intent.getBooleanExtra("isSelect", false);
		LogManager.d("oncreate: isSelect:"+isSelect);
		// Missing extras default to 0, and a missing "isSelect" defaults to false.
		mAllCount = intent.getIntExtra("sum", 0);
		mCount = intent.getIntExtra("itemsum", 0);
		mLastSelectCount = intent.getIntExtra("selectcount", 0);
		mSelectCount = mLastSelectCount;
		LogManager.d("oncreate: mSelectCount:"+ mSelectCount);
		mFoldName = intent.getStringExtra("foldname");
		// The layout must be set before initMainView looks up the stubs that showView inflates.
		setContentView(getLayoutId());
		initMainView();

		// A cached list skips the MediaStore query and is shown at once through message 2.
		if (SendPhotoFragment.mhasHashMap.containsKey(mFoldName)) {
			mArray = SendPhotoFragment.mhasHashMap.get(mFoldName);
		}

		if (mArray == null) {
			showView(SHOW_LOADING);
			getChildPhoto(mFoldName);
		} else {
			mHandler.sendEmptyMessage(2);
		}
	}

	/**
	 * A ViewStub can be inflated only once, so each inflated view is kept in its field and only
	 * its visibility changes afterwards.
	 */
	public void showView(final int type) {

		switch (type) {
		case SHOW_LOADING:
			if (mLoadingView == null) {
				mLoadingView = mLoadingStub.inflate();
			}
			mLoadingView.setVisibility(View.VISIBLE);
			if (mInfoView != null) {
				mInfoView.setVisibility(View.GONE);
			}
			if (mEmptyView != null) {
				mEmptyView.setVisibility(View.GONE);
			}
			break;

		case SHOW_INFO:
			if (mInfoView == null) {
				mInfoView = mInfoStub.inflate();
				// Until this runs, mSendBtn and mSelectAllCB are null, which is why setButtonState
				// returns early.
				InitInfoView(mInfoView);
			}
			mInfoView.setVisibility(View.VISIBLE);
			if (mLoadingView != null) {
				mLoadingView.setVisibility(View.GONE);
			}
			if (mEmptyView != null) {
				mEmptyView.setVisibility(View.GONE);
			}
			break;

		case SHOW_EMPTY:
			if (mEmptyView == null) {
				mEmptyView = mEmptyStub.inflate();
				initEmptyView(mEmptyView);
			}
			mEmptyView.setVisibility(View.VISIBLE);
			if (mLoadingView != null) {
				mLoadingView.setVisibility(View.GONE);
			}
			if (mInfoView != null) {
				mInfoView.setVisibility(View.GONE);
			}
			break;
		}
	};

	private void initEmptyView(final View view) {

	}

	public void InitInfoView(View view){
		mSelectAllCB = (TextView)view.findViewById(R.id.all_checkbox);
		mSendBtn = (Button)view.findViewById(R.id.send_files_btn); 
		mGridView = (GridView)view.findViewById(R.id.img_grid);
		mSelectAllCB.setOnClickListener(this);
		mSendBtn.setOnClickListener(this);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position,
					long id) {
				SendFile sf = mArray.get(position);
				 try {
                     String filePath = mArray.get(position).getmFilePath();
                     // An empty or null path opens nothing; a missing image viewer ends in the
                     // catch, which shows a toast.
                     if (filePath!= null && filePath.length() != 0) {
                             Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                             i.setDataAndType(Uri.fromFile(new File(filePath)), "image/*");
                             startActivity(i);
                     }
             } catch (Exception exception) {
                     Toast.makeText(getApplicationContext(), "\u6ca1\u6709\u627e\u5230\u53ef\u4ee5\u9884\u89c8\u56fe\u7247\u7684\u5e94\u7528", Toast.LENGTH_SHORT)
                                     .show();
	
             }
			
			}
		});
	};
	
	public void checkInsertHashMap(){
		// Drops the entry keyed by the folder name before syncing every file in the folder by its
		// path.
		if(mSendUtils.mhaHashMap.containsKey(mFoldName)){
			mSendUtils.mhaHashMap.remove(mFoldName);
		}
		for(int i = 0 ;i < mArray.size() ;i++){
			SendFile file = mArray.get(i);
			if(file.isSelect()){
				mSendUtils.mhaHashMap.put(file.getmFilePath(), file);
			}else{
				mSendUtils.mhaHashMap.remove(file.getmFilePath());
			}
		}
	};
	
	protected void initMainView() {
		View backView = findViewById(R.id.back_view);
		backView.setOnClickListener(this);
		
		mLoadingStub = (ViewStub) findViewById(R.id.viewstub_loading_layout);
		mEmptyStub = (ViewStub) findViewById(R.id.viewstub_empty_layout);
		mInfoStub = (ViewStub)findViewById(R.id.viewstub_info);

		loadData();
	}

	private void loadData() {

	}
	
	/**
	 * True while the label shows the text that setCheck(false) writes.
	 */
	public Boolean isChecked(){
		return mSelectAllCB.getText().toString().equals("\u5168\u9009");
	}
	
	public void setCheck(boolean flag){
		if(flag){
			mSelectAllCB.setText("\u53d6\u6d88");
		}else{
			mSelectAllCB.setText("\u5168\u9009");
		}
	}

	@Override
	public void onBackPressed() {
		// The count goes back through setResult(100); the list is also cached under the folder
		// name so reopening the folder skips the query.
		Intent intent = new Intent();
		intent.putExtra("selectcount",mSelectCount);
		SendPhotoFragment.mhasHashMap.put(mFoldName, mArray);
		setResult(100, intent);
		finish();
	}

	@Override
	public void onClick(final View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back_view:
			onBackPressed();
			break;
		case R.id.all_checkbox:
			for (SendFile file : mArray) {
				// The label does not change inside the loop (it is updated later through the
				// handler), so every file gets the same value and mSelectCount ends at mCount or
				// 0.
				file.setSelect(isChecked());
				String filePath = file.getmFilePath();
				// The whole-folder entry (keyed by the folder name, as the photo tab puts it) is
				// dropped before the per-file entry changes.
				String key = mFoldName;
				if (isChecked()) {        
					if (mSendUtils.mhaHashMap.containsKey(key)) {
						mSendUtils.mhaHashMap.remove(key);
					}
					mSendUtils.mhaHashMap.put(filePath, file);
					mSelectCount = mCount;
				} else {
					if (mSendUtils.mhaHashMap.containsKey(key)) {
						mSendUtils.mhaHashMap.remove(key);
					}
					mSendUtils.mhaHashMap.remove(filePath);
					mSelectCount = 0;
				}
			}
			LogManager.d("mhashmap size:"+mSendUtils.mhaHashMap.size());
			mHandler.sendEmptyMessage(2);
			break;
		case R.id.send_files_btn:
			// Example: mAllCount 10, mLastSelectCount 3 and mSelectCount 5 give 10 + (5 - 3) = 12;
			// with mLastSelectCount 0 the result would be 10 + 5 = 15.
			int allCount = mAllCount;
			if(mLastSelectCount > 0 ){
				allCount = allCount + (mSelectCount- mLastSelectCount);
			}else{
				allCount += mSelectCount;
			}
			if(allCount> 0){
				Intent intent = new Intent();
				intent.setClass(SelectImgActivity.this, QRImageActivity.class);
				startActivity(intent);
			}
			break;
		}
	}
	
	public void setButtonState(){
		if (mSendBtn == null) {
			return;
		}
		int allCount = mAllCount;
		if(mLastSelectCount > 0 ){
			allCount += (mSelectCount- mLastSelectCount);
		}else{
			allCount += mSelectCount;
		}
		LogManager.d("setButtonState  mAllCount:"+mAllCount+",mLastSelectCount:"+mLastSelectCount +", mSelectCount:"+mSelectCount);
		if(allCount > 0){
			mSendBtn.setText("\u7acb\u5373\u53d1\u9001("+allCount+")");
		}else{
			mSendBtn.setText("\u7acb\u5373\u53d1\u9001");
		}
		// The checked label is shown only when every item in a non-empty folder is selected.
		if(mSelectCount == mCount && mCount != 0){
			setCheck(true);
		}else{
			setCheck(false);
		}
	}

	public void freshViewData() {
		// An empty list shows the empty view and returns before any adapter is built.
		if (mArray.size() > 0) {
			showView(SHOW_INFO);
		}else{
			showView(SHOW_EMPTY);
			return;
		}
		if (mAdapter == null) {
			// The adapter is built once; later calls only notify it. Its callback toggles one
			// file, adjusts mSelectCount by one, refreshes through message 2 and then resyncs the
			// shared map.
			mAdapter = new SendImgAdapter(this,  mArray, mCount,isSelect,cr, new ImageClickClallback() {
				@Override
				public void click(final int position) {
					SendFile file = mArray.get(position);
					file.setSelect(!file.isSelect());
					if(file.isSelect()){
						mSelectCount++;
					}else{
						mSelectCount--;
					}
					mHandler.sendEmptyMessage(2);
					checkInsertHashMap();
				}
			});

			mGridView.setAdapter(mAdapter);
		}
		mAdapter.notifyDataSetChanged();
	}
	
	public static String sqliteEscape(String keyWord) {
        // Doubles each single quote so the name can sit inside a quoted SQL literal, e.g. O'Neil
        // becomes O''Neil.
        keyWord = keyWord.replaceAll("'", "''");
        return keyWord;
    }

	private void getChildPhoto(String Fname) {
		final String XFname = sqliteEscape(Fname);
		
		LogManager.d("ddd : " + XFname);
		new Thread(new Runnable() {
			@Override
			public void run() {

				String[] projection = new String[] { MediaStore.Images.Media._ID,
						MediaStore.Images.Media.BUCKET_ID,
						MediaStore.Images.Media.DISPLAY_NAME,
						MediaStore.Images.Media.DATA };

				// Matches on the bucket's display name, built into the selection string, so it
				// depends on the escaping done in sqliteEscape.
				String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME
						+ " ='" + XFname + "'";
				Cursor cursor = cr.query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						projection, selection, null, "");
				// Runs off the main thread; an existing list is emptied and refilled in place, not
				// replaced.
				if (mArray == null) {
					mArray = new ArrayList<SendFile>();
				}else{
					mArray.clear();
				}
				while (cursor.moveToNext()) {
					String folderid = cursor.getString(cursor
							.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
					long fileid = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
					String finaName = cursor.getString(cursor
							.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
					String path = cursor.getString(cursor
							.getColumnIndex(MediaStore.Images.Media.DATA));
					SendFile sendfile = new SendFile();
					sendfile.setId(fileid);
					sendfile.setmFid(folderid);
					sendfile.setmFileName(finaName);
					sendfile.setmFilePath(path);
					File file = new File(sendfile.getmFilePath());
					// File.length gives 0 when the file does not exist.
					long filesize = file.length();
					sendfile.setmFileSize(filesize);
					sendfile.setSelect(isSelect);
					sendfile.setmType(1);
					mArray.add(sendfile);
				}
                // The grid refresh is posted before mSelectCount is set; message 1 follows once
                // the count matches the new list.
                mHandler.sendEmptyMessage(0);
                if(isSelect){
                	mSelectCount = mArray.size();
                }else{
                	mSelectCount = 0;
                }
                LogManager.d("getChildPhoto: mSelectCount:"+ mSelectCount);
                mHandler.sendEmptyMessage(1);
				if (cursor != null && !cursor.isClosed()){
					cursor.close();
				}
				// Thumbnails are fetched only after the full list is built, on yet another thread.
				getImage();
			}
		}).start();
	}

	public void getImage() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < mArray.size(); i++) {
					final int pos = i;
					SendFile file = mArray.get(pos);
					// Each file gets a MINI_KIND icon and a MICRO_KIND thumbnail, and a refresh is
					// posted after each file so the grid fills in gradually.
					file.setmIcon(MediaStore.Images.Thumbnails.getThumbnail(cr, file.getId(),
							MediaStore.Images.Thumbnails.MINI_KIND, options));
					file.setThumbnailBitmap(MediaStore.Images.Thumbnails.getThumbnail(cr,
							file.getId(), MediaStore.Images.Thumbnails.MICRO_KIND, options));
					LogManager.d("getImage:"+pos+",file:"+file.getId()+",icon:"+file.getmIcon());
					mHandler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	/**
	 * @return the layout id
	 */
	protected int getLayoutId() {
		// The returned layout must contain back_view and the three stubs that initMainView looks
		// up.
		return R.layout.activity_select_img_layout;
	}
}
