/*
 * Lists received files as rows with an icon, name, selection box and install button. An icon
 * already cached on the SendFile is shown directly. Otherwise the row is cleared and
 * ReceiveImageLoader loads the icon from the file path, and its callback stores the icon back on
 * the SendFile so later binds skip the load. The holder records which SendFile it currently shows,
 * so a late callback does not paint a recycled row. Tapping install passes the file at that path
 * to Utils.installApk.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.model.SendFile;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.util.ReceiveImageLoader;
import com.renvanex.market.R;

import java.io.File;
import java.util.List;

public class ReceiveAppItemAdapter  extends BaseAdapter{

	private Context mContext;
	private List<SendFile> mArray;
	private LayoutInflater mLayoutInflater;
	private ReceiveImageLoader mImageLoader;
	
	
	public ReceiveAppItemAdapter(Context context, List<SendFile> packageInfos) {
		this.mContext = context;
		this.mArray = packageInfos;
		mLayoutInflater = LayoutInflater.from(context);
		mImageLoader=new ReceiveImageLoader();
	}

	@Override
	public int getCount() {
		// A null list and an empty list both report zero rows.
		return mArray == null || mArray.size() == 0 ? 0 : mArray.size();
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
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder mHolder;
		if(view==null){
			mHolder = new ViewHolder();
			view = mLayoutInflater.inflate(R.layout.receive_app_item_layout, null);
			mHolder.mIconImage = (ImageView) view.findViewById(R.id.apk_icon);
			mHolder.mNameText = (TextView)view.findViewById(R.id.send_app_name);
			mHolder.mCheck = (CheckBox) view.findViewById(R.id.send_app_checkbox);
			mHolder.mInstallBtn = (Button) view.findViewById(R.id.install_btn);
			view.setTag(mHolder);
		}else {
			mHolder = (ViewHolder) view.getTag();
		}
		if(position>=0&&position<=mArray.size()){
			final SendFile info = mArray.get(position);
			// Recorded before any async load so the callback below can tell whether this view has
			// since been rebound to another file.
			mHolder.mBoundFile = info;
			final ViewHolder holder = mHolder;
			if (info.getmAppIcon() != null) {
				mHolder.mIconImage.setImageDrawable(info.getmAppIcon());
			} else {
				// Cleared first so a recycled row does not keep showing the previous file's icon
				// while the new one loads.
				mHolder.mIconImage.setImageDrawable(null);
				mImageLoader.loadDrawable(info.getmFilePath(), mHolder.mIconImage, mContext, info, new ReceiveImageLoader.ImageCallback() {			
					@Override
					public void imageLoaded(Drawable imageDrawable, ImageView imageView, String imageByte,Context context,SendFile sendFile) {
						if (imageDrawable != null && imageView != null) {
							// Paints only when the holder still shows this file, but caches the
							// icon on the SendFile either way so the next bind uses it directly.
							if (holder.mBoundFile == info) {
								imageView.setImageDrawable(imageDrawable);
							}
							info.setmAppIcon(imageDrawable);
						}
					}
				});
			}
			mHolder.mNameText.setText(info.getmFileName());
			String fileDir=info.getmFilePath();
			final File file= new File(fileDir);
			// File.length() returns 0 for a path that does not exist. The size is only logged
			// here.
			long filesize=file.length();
			LogManager.d("app path:"+fileDir+",size:"+filesize);
			// Reflects the stored flag. No listener is set on the box in this adapter, so changes
			// are not written back here.
			mHolder.mCheck.setChecked(info.isSelect());

			mHolder.mInstallBtn.setOnClickListener(new  View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Utils.installApk(mContext, file);
				}
			});
		}else {
			view = null;
		}
		return view;
	}
	public class ViewHolder{
		public ImageView mIconImage;
		public TextView mNameText;
		public CheckBox mCheck;
		public Button mInstallBtn;
		public SendFile mBoundFile;
	}
}
