/*
 * Lists photo folders as rows, each with an icon, a name and a selected/total count, and lets the
 * user toggle a whole folder at once. A row tap flips the folder's check state and adjusts the
 * running selectCount. It then updates the shared selection map in sendFileUtils, which is keyed
 * by folder name, and marks every photo listed under that folder in SendPhotoFragment.mhasHashMap.
 * The new total is copied to SelectFileActivity.mSelectPhotoCount and reported through the
 * fragment listener together with allCount, which setSelectCount seeds.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.SelectFileActivity;
import com.renvanex.firemarket.comm.sendFileUtils;
import com.renvanex.firemarket.fragment.SendAppFragment;
import com.renvanex.firemarket.fragment.SendPhotoFragment;
import com.renvanex.firemarket.model.SendFile;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import java.util.List;

public class SendPhotoFileAdapter extends BaseAdapter {
	private Context mContext;
	private List<SendFile> mArray;
	private LayoutInflater mLayoutInflater;
	private SendAppFragment.OnFragmentSelectListener mFListener;
	PackageManager pm;
	ContentResolver cr;
	/**
	 * Running number of selected photos across all folders; it is seeded by setSelectCount and
	 * changed by row taps.
	 */
	private int selectCount;
	/**
	 * Total photo count, passed back unchanged in every onCountChange call.
	 */
	private int allCount;

	BitmapFactory.Options options = new BitmapFactory.Options();
	private sendFileUtils mSendUtils;

	public SendPhotoFileAdapter(Context context, List<SendFile> array,
			SendAppFragment.OnFragmentSelectListener pListener, ContentResolver cResolver) {
		mContext = context;
		pm = mContext.getPackageManager();
		mArray = array;
		mFListener = pListener;

		mLayoutInflater = LayoutInflater.from(context);
		this.cr = cResolver;
		mSendUtils = sendFileUtils.getInstance(context);

	}

	@Override
	public int getCount() {
		int count = 0;
		if (mArray != null && mArray.size() != 0) {
			count = mArray.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View contentView, ViewGroup parent) {
		ViewHolder mHolder;
		if (contentView == null) {
			mHolder = new ViewHolder();
			contentView = mLayoutInflater.inflate(R.layout.send_photo_file_layout,
					null);
			mHolder.mIconImage = (ImageView) contentView
					.findViewById(R.id.apk_icon);
			mHolder.mNameText = (TextView) contentView
					.findViewById(R.id.send_photo_name);
			mHolder.mCountText = (TextView) contentView
					.findViewById(R.id.send_photo_count);
			mHolder.mCheckLayout = (LinearLayout) contentView
					.findViewById(R.id.send_photo_file_layout);
			mHolder.mCheck = (CheckBox) contentView
					.findViewById(R.id.send_photo_file_checkbox);

			contentView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) contentView.getTag();
		}
		final SendFile file = mArray.get(position);

		// Folders without a decoded cover bitmap fall back to the logo_bg drawable.
		if (file.getmIcon() == null) {
			mHolder.mIconImage.setImageResource(R.drawable.logo_bg);
		} else {
			mHolder.mIconImage.setImageBitmap(file.getmIcon());
		}
		mHolder.mNameText.setText(file.getmFileName());
		// A folder with picks shows "selected/total", e.g. "3/10张"; otherwise it shows only the
		// total, e.g. "10张".
		if (file.getSelectCount() > 0) {
			mHolder.mCountText.setText(file.getSelectCount() + "" + "/"
					+ file.getCount() + "张");
		} else {
			mHolder.mCountText.setText(file.getCount() + "" + "张");
		}
		mHolder.mCheck.setChecked(file.isSelect());

		final ViewHolder holder = mHolder;
		// The listener sits on the row layout, not on the CheckBox, so the box changes state only
		// through the code below.
		mHolder.mCheckLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read before toggling: false here means the folder is being selected, and true
				// means it is being deselected.
				boolean ischeck = holder.mCheck.isChecked();
				LogManager.d("ischeck:" + ischeck + ",filepath:"
						+ file.getmFilePath());
				file.setSelect(ischeck);
				if (!ischeck) { // 选中
					// Selecting adds the whole folder but subtracts photos already counted. With
					// selectCount 3 and a 10-photo folder holding those 3 picks, the result is 3 +
					// 10 - 3 = 10.
					selectCount += file.getCount();
					mSendUtils.mhaHashMap.put(file.getmFileName(), file);
					if (file.getSelectCount() > 0) {
						selectCount -= file.getSelectCount();
					}
				} else { // 未选中
					// Deselecting subtracts the full folder count, because selecting the folder
					// counted every photo in it.
					selectCount -= file.getCount();
					mSendUtils.mhaHashMap.remove(file.getmFileName());
					LogManager.d("file name:"
							+ file.getmFileName()
							+ ",contants:"
							+ SendPhotoFragment.mhasHashMap
									.containsKey(file.getmFileName()));
					if (SendPhotoFragment.mhasHashMap.containsKey(file
							.getmFileName())) {

						// Per-photo entries in the shared map are keyed by file path, so a worker
						// thread removes each photo of the folder one by one.
						new Thread(new Runnable() {

							@Override
							public void run() {
								List<SendFile> mList = SendPhotoFragment.mhasHashMap
										.get(file.getmFileName());
								LogManager.d("contants size:" + mList.size());
								for (SendFile sendFile : mList) {
									mSendUtils.mhaHashMap.remove(sendFile
											.getmFilePath());
								}
							}
						}).start();
					}
				}
				// Pushes the new state to every photo object of the folder so that the per-photo
				// view agrees with the folder row.
				setPhotoState(file.getmFileName(), !ischeck);
				SelectFileActivity.mSelectPhotoCount = selectCount;
				holder.mCheck.setChecked(!ischeck);
				file.setSelect(ischeck ? false : true);
				if (!ischeck) {
					// A selected folder counts as fully picked, and deselecting it clears its
					// partial count as well.
					file.setSelectCount(file.getCount());
				} else {
					file.setSelectCount(0);
				}
				if (file.getSelectCount() > 0) {
					holder.mCountText.setText(file.getSelectCount() + "" + "/"
							+ file.getCount() + "张");
				} else {
					holder.mCountText.setText(file.getCount() + "" + "张");
				}
				// Reports under the key "SendPhotoFragment" so the listener can tell which tab
				// changed.
				mFListener.onCountChange("SendPhotoFragment", allCount,
						selectCount);

				SendPhotoFileAdapter.this.notifyDataSetChanged();
			}
		});
		return contentView;
	}

	/**
	 * folder_path is used as the key into SendPhotoFragment.mhasHashMap; a folder absent from that
	 * map is left alone.
	 */
	private void setPhotoState(String folder_path, boolean ischeck) {
		if (SendPhotoFragment.mhasHashMap.containsKey(folder_path)) {
			List<SendFile> mList = SendPhotoFragment.mhasHashMap
					.get(folder_path);
			for (SendFile sendFile : mList) {
				sendFile.setSelect(ischeck);
			}
		}
	}

	/**
	 * Call this before any row is tapped, so that increments start from the current selection and
	 * allCount is reported correctly.
	 */
	public void setSelectCount(int count, int all) {
		LogManager.d("count:" + count + ",all:" + all);
		selectCount = count;
		allCount = all;
	}

	public int getSelectCount() {
		return selectCount;
	}

	private class ViewHolder {
		ImageView mIconImage;
		TextView mNameText;
		TextView mCountText;
		LinearLayout mCheckLayout;
		CheckBox mCheck;
	}

}
