/*
 * Shows incoming file transfers, one row each with name, progress bar, percentage, status text and
 * an action button. getView maps each SendFile's state code to a button label and status, then
 * asks AsyncImageLoader for a thumbnail, falling back to a placeholder chosen by file type. Button
 * taps are not handled here: the row position goes to the onButtonClick callback given to the
 * constructor, which decides what cancel, open or retry do.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvanex.firemarket.model.SendFile;
import com.renvanex.firemarket.util.AsyncImageLoader;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import java.util.List;

public class ReceiveFileAdapter extends BaseAdapter{
	
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private List<SendFile> mArray;
	/**
	 * Overwritten with the current row's file on every getView call, so it holds only the most
	 * recently bound item.
	 */
	SendFile info;
	private AsyncImageLoader mAsyncImageLoader;
	private Bitmap mBitmap;
	PackageManager pm;
	
	/**
	 * Receives the row position when a row's button is tapped.
	 */
	onButtonClick mButtonClick;
	
	public ReceiveFileAdapter(Context context, List<SendFile> packageInfos,onButtonClick buttonClick) {
		this.mContext = context;
		pm=context.getPackageManager();
		this.mArray = packageInfos;
		mLayoutInflater = LayoutInflater.from(context);
		mAsyncImageLoader=new AsyncImageLoader();
		mButtonClick=buttonClick;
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
	public View getView( final int position, View view, ViewGroup viewGroup) {
		LogManager.d("getview position:"+position);
		ViewHolder mHolder;
		if(view==null){
			mHolder = new ViewHolder();
			view = mLayoutInflater.inflate(R.layout.receive_file_item, null);
			mHolder.mNameText=(TextView)view.findViewById(R.id.file_name);
			mHolder.mIcon=(ImageView)view.findViewById(R.id.apk_icon);
			mHolder.mButton=(Button)view.findViewById(R.id.reveive_btn);
			mHolder.mProgText=(TextView)view.findViewById(R.id.receive_100progress);
			mHolder.mStateText=(TextView)view.findViewById(R.id.apk_download_status);
			mHolder.mProgressBar=(ProgressBar)view.findViewById(R.id.reveive_progress);
			view.setTag(mHolder);
		}else {
			mHolder = (ViewHolder) view.getTag();
		}
		info=mArray.get(position);
		// Lets the thumbnail callback skip views that have been rebound to another file.
		mHolder.mBoundFile = info;
		final ViewHolder holder = mHolder;
		if (info.getmFileName()!=null)
		{
			mHolder.mNameText.setText(info.getmFileName());
		}
		// Both values are in the same byte units, so the bar fills as the received bytes approach
		// the file size.
		mHolder.mProgressBar.setMax((int)info.getmFileSize());
		mHolder.mProgressBar.setProgress((int)info.getReceiveSize());
		// Float division, then scaling: 512 of 2048 bytes gives 0.25 * 100 = 25, shown as "25%".
		int Pro=(int)(info.getReceiveSize()/(float)info.getmFileSize()*100);
		LogManager.d("precent:"+Pro);
		mHolder.mProgText.setText(new StringBuilder().append(Pro).append("%").toString());
		// State 1 shows Cancel and receiving, 2 shows Open and received, and 3 shows Retry with
		// the orange style and failed. Any other value shows Cancel and waiting.
		switch (info.getmState()) {
		case 1:
			mHolder.mButton.setText("取消");
			mHolder.mStateText.setText("接收中");
			mHolder.mButton.setBackgroundResource(R.drawable.green_btn_selector);
			break;
		case 2:
			mHolder.mButton.setText("打开");
			mHolder.mStateText.setText("接收成功");
			mHolder.mButton.setBackgroundResource(R.drawable.green_btn_selector);
			break;
		case 3:
			mHolder.mButton.setText("重试");
			mHolder.mStateText.setText("接收失败");
			mHolder.mButton.setBackgroundResource(R.drawable.orange_btn_selector);
			break;
		default:
			mHolder.mButton.setText("取消");
			mHolder.mStateText.setText("等待中");
			mHolder.mButton.setBackgroundResource(R.drawable.green_btn_selector);
			break;
		}
		// A non-null return is shown at once below. Otherwise the callback sets the bitmap later,
		// provided the holder still points at the same file.
		mBitmap=mAsyncImageLoader.loadDrawable(info.getThumbnailIcon(), mHolder.mIcon,info, new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Bitmap bitmap, ImageView imageView,String imageByte,SendFile info) {
				if (imageView !=null&& bitmap!=null && holder.mBoundFile == info) {
					imageView.setImageBitmap(bitmap);
				}
			}
		});
		if (mBitmap!=null) {
			mHolder.mIcon.setImageBitmap(mBitmap);
		}else {
			// Types 0 and 1 share the default icon, 2 uses the video image and 3 the music image.
			// Any other type sets no image here.
			switch (info.getmType()) {
			case 0:
				mHolder.mIcon.setImageResource(R.drawable.default_icon_imag);
				break;
			case 1:
				mHolder.mIcon.setImageResource(R.drawable.default_icon_imag);
				break;
			case 2:
				mHolder.mIcon.setImageResource(R.drawable.send_video_front);
				break;
			case 3:
				mHolder.mIcon.setImageResource(R.drawable.send_music_img);
				break;
			default:
				break;
			}
		}
		mHolder.mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the final position captured for this bind, so a recycled view reports the
				// row it currently shows.
				mButtonClick.onButtonClick(position);
			}
		});
		return view;
	}
	
	public class ViewHolder{
		public ImageView mIcon;
		public Button mButton;
		TextView mNameText;
		public TextView mProgText;
		public TextView mStateText;
		public ProgressBar mProgressBar;
		public SendFile mBoundFile;
	}
	public interface onButtonClick{
		public void onButtonClick(int pos);
	}
}
