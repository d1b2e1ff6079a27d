/*
 * Lists received videos with name, formatted size, selection checkbox and thumbnail, plus a play
 * button that hands the file to another app. Each bind reattaches the play listener, so a recycled
 * row plays the path of the file it now shows. The ImageLoader and display options are kept on the
 * adapter, while getView sets the thumbnail bitmap directly.
 */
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.model.SendFile;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

public class ReceiveVideoAdapter extends BaseAdapter{
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private List<SendFile> mArray;
	PackageManager pm;
	private ImageLoader imageLoader;
	DisplayImageOptions options ;
	
	public ReceiveVideoAdapter(Context mContext,List<SendFile> array,ImageLoader loader){
		this.mContext = mContext;
		this.pm = this.mContext.getPackageManager();
		this.mArray = array;
		this.mLayoutInflater = LayoutInflater.from(mContext);
		imageLoader = loader;
		// Display options show logo_bg while loading, for an empty URI and on failure. Images are
		// cached in memory and on disk, EXIF orientation is honoured, and RGB_565 decoding uses 2
		// bytes per pixel instead of 4.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.logo_bg)
		.showImageForEmptyUri(R.drawable.logo_bg).showImageOnFail(R.drawable.logo_bg)
		.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}
	
	@Override
	public int getCount() {
		// A null or empty list gives zero rows.
		if(mArray!=null&&mArray.size()!=0){
			return mArray.size();
		}else{
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the SendFile at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		 ViewHolder mHolder;  
	        // Views are inflated once per new row and cached in the holder through the tag.
	        if(convertView == null){  
	        	mHolder = new ViewHolder();  
	            convertView = mLayoutInflater.inflate(R.layout.receive_video_item_layout, null);
	            mHolder.mNameText = (TextView)convertView.findViewById(R.id.send_music_name);
	            mHolder.mCountText = (TextView)convertView.findViewById(R.id.send_music_size);
	            mHolder.mCheck = (CheckBox)convertView.findViewById(R.id.send_music_checkbox);
	            mHolder.mIconImage = (ImageView)convertView.findViewById(R.id.apk_icon);
	            mHolder.mPlayBtn = (Button)convertView.findViewById(R.id.play_btn);
	            convertView.setTag(mHolder);
	        }else{  
	        	mHolder = (ViewHolder)convertView.getTag();  
	        }
	        // A position outside the list yields a null view instead of an index exception.
	        if(position >= 0 && position < mArray.size()){
		        final SendFile info = mArray.get(position);
		        mHolder.mNameText.setText(info.getmFileName());
				// Size text comes from Utils.getAppSize applied to the stored file size.
				mHolder.mCountText.setText(Utils.getAppSize(info.getmFileSize()));
				// The checkbox only mirrors isSelect; nothing in this adapter changes it.
				mHolder.mCheck.setChecked(info.isSelect());
				mHolder.mPlayBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try{
							String path = info.getmFilePath();
					        // A null or empty path makes the tap do nothing.
					        if(path==null||path.length()==0){
					            return;
					        }else{
					        	Intent intent = new Intent(Intent.ACTION_VIEW);
								// Opens the file through a file URI with a generic video type, so
								// any installed video player may handle it.
								intent.setDataAndType(Uri.fromFile(new File(path)), "video/*");
								mContext.startActivity(intent);
					        }
						}catch(Exception e){
							// Any exception from building or starting the intent, such as no
							// matching activity, ends here with a short toast.
							Toast.makeText(mContext, "没有找到可以播放的应用",Toast.LENGTH_SHORT).show();
						}
					}
				});
				// Uses the preloaded thumbnail, falling back to default_icon_imag when there is
				// none.
				if(info.getThumbnailBitmap()!=null){
		 			mHolder.mIconImage.setImageBitmap(info.getThumbnailBitmap());
		 		}else{
		 			mHolder.mIconImage.setImageResource(R.drawable.default_icon_imag);
		 		}
	        }else{
	        	convertView = null;
	        }
			
	        return convertView;
	}

	public class ViewHolder{
		TextView mNameText;
		TextView mCountText;
		public ImageView mIconImage;
		public CheckBox mCheck;
		Button mPlayBtn;
	}

}
