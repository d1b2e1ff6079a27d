/*
 * Shows a list of SendFile apps, each row with an icon, a shortened name and a checkbox that
 * mirrors the item's selection flag. An icon comes from the SendFile's cached thumbnail first, and
 * otherwise from AppImageLoader, which can return a bitmap at once or later through a callback.
 * ViewHolder.mBoundFile lets that callback tell whether its row still shows the same item.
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

import com.renvanex.firemarket.model.SendFile;
import com.renvanex.firemarket.util.AppImageLoader;
import com.renvanex.firemarket.util.AsyncImageLoader;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import java.io.File;
import java.util.List;

public class SendAppItemAdapter extends BaseAdapter{
    private Context mContext;
    private List<SendFile> mArray;
    private LayoutInflater mLayoutInflater;
    /**
     * Holds only the result of the latest loadDrawable call, read right after that call in the
     * same bind.
     */
    private Bitmap mBitmap;
	private AppImageLoader mAsyncImageLoader;
   
    public SendAppItemAdapter(Context context, List<SendFile> packageInfos)
    {
    	mContext = context;
    	mArray = packageInfos;
    	mLayoutInflater = LayoutInflater.from(context);
		mAsyncImageLoader = new AppImageLoader();
    }
    
	@Override
	public int getCount() {
		if(mArray == null || mArray.size() == 0)
		{
			return 0;
		}
		else 
		{
			return mArray.size();
		}
	}
	
	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the SendFile.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
		ViewHolder mHolder;
		
		if(view == null)
		{
			mHolder = new ViewHolder();
			view = mLayoutInflater.inflate(R.layout.send_app_item_layout,null);		
			mHolder.mIconImage = (ImageView)view.findViewById(R.id.apk_icon);
			mHolder.mNameText = (TextView)view.findViewById(R.id.send_app_name);
			mHolder.mCheck = (CheckBox)view.findViewById(R.id.send_app_checkbox);
			view.setTag(mHolder);
		}
		else
		{
			mHolder = (ViewHolder) view.getTag();
		}
		final SendFile info = mArray.get(position);
		// Recorded on every bind so a late icon callback can compare it with the item it was
		// started for.
		mHolder.mBoundFile = info;
		final ViewHolder holder = mHolder;
	
			// A cached thumbnail skips the loader entirely.
			if(info.getThumbnailBitmap() != null)
			{
				mHolder.mIconImage.setImageBitmap(info.getThumbnailBitmap());
			}
			else
			{
				// A bitmap returned at once is shown and cached. Otherwise the default icon stays
				// until the callback fires with a bitmap. The callback then sets it on the given
				// view if the row still shows this item, and caches it on the SendFile.
				mBitmap = mAsyncImageLoader.loadDrawable(info.getPackageName(),mHolder.mIconImage,mContext,info,
						new AsyncImageLoader.ImageCallback() {
							@Override
							public void imageLoaded(Bitmap bitmap,
									ImageView imageView,String imageByte,SendFile sendFile) {
								if(imageView!=null && bitmap!=null)
								{
									if(holder.mBoundFile == info)
									{
										imageView.setImageBitmap(bitmap);
									}
									if(sendFile!=null){
										sendFile.setThumbnailBitmap(bitmap);
									}
								}
							}
						});
				if(mBitmap != null)
				{
					mHolder.mIconImage.setImageBitmap(mBitmap);
					info.setThumbnailBitmap(mBitmap);
				}
				else
				{
					mHolder.mIconImage.setImageResource(R.drawable.default_icon_imag);
				}
			}
	
		
		String title = info.getmFileName();
		// Names longer than four characters become their first three plus an ellipsis: a
		// five-character name shows three characters and "...", while a four-character name stays
		// whole.
		if(title.length() > 4)
		{
			title = title.substring(0, 3) + "...";
		}
		mHolder.mNameText.setText(title);
		
		
		String fileDir = info.getmFilePath();
		File file = new File(fileDir);
		// The length is read only for the debug log; File.length gives 0 when the path does not
		// exist.
		long size = file.length();
		LogManager.d("app path:"+fileDir+",size:"+size);
		// Set on every bind so a recycled row never keeps another item's tick.
		mHolder.mCheck.setChecked(info.isSelect());
		return view;
	}
	
	class ViewHolder{
		public ImageView  mIconImage;
		public TextView mNameText;
		public CheckBox mCheck;
		public SendFile mBoundFile;
	}
}
