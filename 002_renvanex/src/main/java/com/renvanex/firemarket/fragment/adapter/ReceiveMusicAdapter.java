package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.model.SendFile;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

public class ReceiveMusicAdapter extends BaseAdapter{
	
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private List<SendFile> mArray;
	DisplayImageOptions options;
	private ImageLoader imageLoader;
	PackageManager pm;
	
	public ReceiveMusicAdapter(Context context, List<SendFile> packageInfos, ImageLoader imageLoader) {
		this.mContext = context;
		pm=context.getPackageManager();
		this.mArray = packageInfos;
		mLayoutInflater = LayoutInflater.from(context);
		this.imageLoader=imageLoader;
		// Every image state falls back to logo_bg, and results are cached in memory and on disk
		// and decoded as RGB_565.
		options= new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.logo_bg).showImageForEmptyUri(R.drawable.logo_bg)
		.showImageOnFail(R.drawable.logo_bg)
		.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565).build();
	}
	@Override
	public int getCount() {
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
			view = mLayoutInflater.inflate(R.layout.receive_video_item_layout, null);
			mHolder.mNameText=(TextView)view.findViewById(R.id.send_music_name);
			mHolder.mCountText=(TextView)view.findViewById(R.id.send_music_size);
			mHolder.mCheck=(CheckBox)view.findViewById(R.id.send_music_checkbox);
			mHolder.mPlayBtn=(Button)view.findViewById(R.id.play_btn);
			view.setTag(mHolder);
		}else {
			mHolder = (ViewHolder) view.getTag();
		}
		// Captured by the play listener. Because the listener is replaced on each bind, a recycled
		// row always plays its current file.
		final SendFile info=mArray.get(position);
		mHolder.mNameText.setText(info.getmFileName());
		mHolder.mCountText.setText(Utils.getAppSize(info.getmFileSize()));
		mHolder.mCheck.setChecked(info.isSelect());
				
		
		mHolder.mPlayBtn.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			try {
				String filepath=info.getmFilePath();
				// A null or empty path does nothing and shows no toast.
				if(filepath != null && filepath.length() != 0){
					Intent it = new Intent(Intent.ACTION_VIEW);
					Uri uri = Uri.fromFile(new File(filepath));
					it.setDataAndType(uri, "audio/*");
					mContext.startActivity(it);
				}
			} catch (Exception e) {
				Toast.makeText(mContext, "没有找到可以播放的应用", Toast.LENGTH_SHORT).show();
			}
			}
		});
		return view;
	}
	public class ViewHolder{
		TextView mNameText;
		TextView mCountText;
		public CheckBox mCheck;
		Button mPlayBtn;
	}
}
