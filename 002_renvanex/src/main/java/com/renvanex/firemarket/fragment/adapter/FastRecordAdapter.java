/*
 * Lists file-transfer records with thumbnail, name, time, size, a label naming the other device,
 * and a selection checkbox. Thumbnails come from AsyncImageLoader. A bitmap it returns directly is
 * shown at once; otherwise a placeholder chosen by file type is set, and the loader's callback
 * sets the image. Checkbox taps flip the record's select flag and report the record, together with
 * mFlag, to FastManager.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.fastutil.FastManager;
import com.renvanex.firemarket.model.SendFile;
import com.renvanex.firemarket.util.AsyncImageLoader;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import java.util.List;

public class FastRecordAdapter extends BaseAdapter {
	private Context mContext;
	private List<SendFile> mList;
	/**
	 * Passed unchanged to FastManager.notifySelectCountChange; setFlag changes it for later
	 * checkbox taps.
	 */
	private int mFlag;
	private LayoutInflater mLayoutInflater;
	private Bitmap mBitmap;

	private AsyncImageLoader mAsyncImageLoader;

	public FastRecordAdapter(Context context, List<SendFile> list, int flag) {
		mContext = context;
		mList = list;
		mFlag = flag;
		mLayoutInflater = LayoutInflater.from(mContext);
		mAsyncImageLoader = new AsyncImageLoader();
	}

	public void setList(List<SendFile> mList) {
		this.mList = mList;
	}

	public void setFlag(int flag) {
		mFlag = flag;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (mList == null) {
			return null;
		}
		HoldView holdView = null;
		if (convertView == null) {
			holdView = new HoldView();
			convertView = mLayoutInflater.inflate(R.layout.fast_record_item,
					null);
			holdView.nameTextView = (TextView) convertView
					.findViewById(R.id.fast_item_name);
			holdView.dateTextView = (TextView) convertView
					.findViewById(R.id.fast_item_date);
			holdView.sizeTextView = (TextView) convertView
					.findViewById(R.id.fast_item_size);
			holdView.iconImageView = (ImageView) convertView
					.findViewById(R.id.fast_item_icon);
			holdView.infoTextView = (TextView) convertView
					.findViewById(R.id.fast_item_info);
			holdView.checkBox = (CheckBox) convertView
					.findViewById(R.id.fast_item_checkbox);
			convertView.setTag(holdView);
		} else {
			holdView = (HoldView) convertView.getTag();
		}

		final SendFile sendFile = mList.get(position);
		if (sendFile == null) {
			return null;
		}
		LogManager.e("=========" + sendFile.getmFileName() + " 是空的");
		// A non-null return is shown immediately. The imageLoaded callback sets whatever bitmap it
		// receives, or default_icon_imag when that bitmap is null.
		mBitmap = mAsyncImageLoader.loadDrawable(
				sendFile.getThumbnailIcon(), holdView.iconImageView,
				sendFile, new AsyncImageLoader.ImageCallback() {

					@Override
					public void imageLoaded(Bitmap imageByte,
							ImageView imageView, String filepath,
							SendFile file) {
						LogManager.e("=====回来===="+file.getmFileName());
						if (imageView == null || imageByte==null) {
							LogManager.e("===="+"错误===="+file.getmFileName());
							imageView.setImageResource(R.drawable.default_icon_imag);
							return;
						} else {
							imageView.setImageBitmap(imageByte);
						}
					}
				});

		if (mBitmap != null) {
			holdView.iconImageView.setImageBitmap(mBitmap);
		} else {
			// mType 2 and 3 select the send_video_front and send_music_img drawables; every other
			// value uses default_icon_imag.
			switch (sendFile.getmType()) {
			case 2:
				holdView.iconImageView
						.setImageResource(R.drawable.send_video_front);
				break;
			case 3:
				holdView.iconImageView
						.setImageResource(R.drawable.send_music_img);
				break;
			default:
				holdView.iconImageView
						.setImageResource(R.drawable.default_icon_imag);
				break;
			}
		}

		holdView.nameTextView.setText(sendFile.getmFileName());
		// Reset from the record on every bind because the row may be recycled from another record.
		holdView.checkBox.setChecked(sendFile.isSelect());
		holdView.dateTextView.setText(Utils.longConvertTime(sendFile.getTime()));
		String mobilename = sendFile.getTarge();
		// The prefix word is chosen by isSend(), followed by the other device name from
		// getTarge().
		if (sendFile.isSend()) {
			holdView.infoTextView.setText("来自" + mobilename);
		} else {
			holdView.infoTextView.setText("发送给" + mobilename);
		}
		holdView.sizeTextView.setText(Utils.getAppSize(sendFile.getmFileSize()));

		// Toggles the record's own flag rather than reading the checkbox, so the model holds the
		// selection; FastManager is then told which record changed.
		holdView.checkBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendFile.setSelect(!sendFile.isSelect());
				FastManager.getInstance(mContext).notifySelectCountChange(mFlag, sendFile);
			}
		});
		return convertView;
	}

	/**
	 * Row view cache stored with setTag so the lookups run once per inflated view.
	 */
	public class HoldView {
		CheckBox checkBox;
		ImageView iconImageView;
		TextView nameTextView;
		TextView dateTextView;
		TextView sizeTextView;
		TextView infoTextView;
	}
}
