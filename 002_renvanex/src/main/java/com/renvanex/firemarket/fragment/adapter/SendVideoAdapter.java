/*
 * Shows videos as rows, each with a MediaStore mini thumbnail, a name and a formatted size.
 * Selection is not handled here. A checkbox tap only passes the row position to the fragment's
 * ClickClallback, and the box is redrawn from SendFile.isSelect() on the next getView. Tapping the
 * thumbnail hands the file path to an installed player through an ACTION_VIEW intent.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.fragment.SendVideoFragment;
import com.renvanex.firemarket.model.SendFile;
import com.renvanex.market.R;

import java.io.File;
import java.util.List;

public class SendVideoAdapter extends BaseAdapter{
	private Context mContext;
	private List<SendFile> mArray;
	BitmapFactory.Options options = new BitmapFactory.Options();
	private LayoutInflater mLayoutInflater;
	ContentResolver cr;
/**
 * May be null, in which case checkbox taps are ignored.
 */
private SendVideoFragment.ClickClallback mClallback;
	
	
	public SendVideoAdapter(Context context,List<SendFile> array ,ContentResolver cResolver,SendVideoFragment.ClickClallback mClallback){
		this.mContext=context;
		this.mArray=array;
		this.mLayoutInflater=LayoutInflater.from(context);
	this.mClallback    =mClallback;
		this.cr=cResolver;
		
	}

	@Override
	public int getCount() {
		int count=0;
		// A null list and an empty list both yield zero rows.
		if(null!=mArray&&0!=mArray.size()){
			count=mArray.size();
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
	public class ViewHolder{
		ImageView mIconImage;
		TextView mNameText ;
		TextView mSizeText;
		public CheckBox mCheck;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder;
		if(convertView==null){
			mHolder=new ViewHolder();
			convertView=mLayoutInflater.inflate(R.layout.send_video_item_layout, null);
			mHolder.mIconImage=(ImageView) convertView.findViewById(R.id.apk_icon);
			mHolder.mNameText=(TextView) convertView.findViewById(R.id.send_video_name);
			mHolder.mSizeText=(TextView) convertView.findViewById(R.id.send_video_size);
			mHolder.mCheck=(CheckBox) convertView.findViewById(R.id.send_video_checkbox);
			convertView.setTag(mHolder);
		}else{
			mHolder=(ViewHolder) convertView.getTag();
		}
		SendFile info=mArray.get(position);
		// The thumbnail is fetched synchronously by media id on every bind, using the shared
		// default Options.
		mHolder.mIconImage.setImageBitmap(MediaStore.Video.Thumbnails.getThumbnail(cr, info.getId(), MediaStore.Video.Thumbnails.MINI_KIND, options));
		mHolder.mNameText.setText(info.getmFileName());
		mHolder.mSizeText.setText(Utils.getAppSize(info.getmFileSize()));
		// Resets the recycled checkbox from the model, because a reused view would otherwise keep
		// the previous row's check state.
		mHolder.mCheck.setChecked(info.isSelect());
	
		mHolder.mCheck.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mClallback!=null){
					mClallback.click(position);
				}
				
			}
		});
		mHolder.mIconImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					// Reads the item again at click time through the captured position; rows
					// without a path do nothing.
					String path = mArray.get(position).getmFilePath();
					if (path == null || path.length() == 0) {
						return;
					}
					Intent intent = new Intent(Intent.ACTION_VIEW);
		        	Uri data = Uri.fromFile(new File(path));
		        	intent.setDataAndType(data, "video/*");
		        	mContext.startActivity(intent);
		        	
		        }catch(Exception e){
		        	// Any exception, including the case where no app handles the intent, ends in a
		        	// short toast instead of a crash.
		        	Toast.makeText(mContext, "没有找到可以播放的应用", Toast.LENGTH_SHORT).show();
		        }
				
				
			}
		});
		return convertView;
	}
	

}
