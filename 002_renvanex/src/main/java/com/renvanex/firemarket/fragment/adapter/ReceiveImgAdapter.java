/*
 * Shows received images in a three-column grid of square thumbnails, each with a selection box. A
 * thumbnail comes from the bitmap cached on its SendFile or, failing that, from AsyncImageLoader
 * using the file's thumbnail source, and the loaded bitmap is stored back on the SendFile. Tapping
 * a box changes no state here; it reports the position to the SelectImgActivity callback, which
 * owns the selection.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renvanex.firemarket.acitvity.SelectImgActivity;
import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.model.SendFile;
import com.renvanex.firemarket.util.AsyncImageLoader;
import com.renvanex.market.R;

import java.util.List;

/**
 * 图片接收适配器
 */

public class ReceiveImgAdapter extends BaseAdapter{

	private Context mContext;
	private List<SendFile> mArray;
	private LayoutInflater mLayoutInflater;
	private boolean isSelectAll ;
	private int count;
	private AsyncImageLoader mAsyncImageLoader;
	ContentResolver cr;
	BitmapFactory.Options options=new BitmapFactory.Options();

	private List<SendFile> mSelectArray;
	private SelectImgActivity.ImageClickClallback mClallback;
	public ReceiveImgAdapter(Context context, List<SendFile> packageInfos,int count,boolean isSelect,ContentResolver contentResolver,SelectImgActivity.ImageClickClallback ev) {
		this.mContext = context;
		this.mArray = packageInfos;
		mLayoutInflater = LayoutInflater.from(context);
		this.isSelectAll = isSelect;
		this.count = count;
		// the context's resolver is used; the passed-in one is ignored
		cr=context.getContentResolver();
		options= new BitmapFactory.Options();
		mClallback = ev;
		mAsyncImageLoader=new AsyncImageLoader();
	}

	@Override
	public int getCount() {
		// The list must be non-null, since its size is read directly.
		return mArray.size();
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
	public View getView(final int position, View view, ViewGroup viewGroup) {
		ViewHolder mHolder;
		if(view == null){
			mHolder = new ViewHolder();
			view = mLayoutInflater.inflate(R.layout.send_img_item_layout, null);
			mHolder.mIconImage = (ImageView) view.findViewById(R.id.apk_icon);
			mHolder.mCheck = (CheckBox) view.findViewById(R.id.send_app_checkbox);
			view.setTag(mHolder);
		}else{
			mHolder = (ViewHolder) view.getTag();
		}
		if(position>=0&&position<=mArray.size()){
			int space=DisplayUtil.dip2px(28);
			// Subtracting a third of the 28 dp gap keeps three cells per row. With Winwidth 1080
			// and dip2px(28) returning 84, each cell is 360 - 28 = 332 px square.
			int mimgWidth = DisplayUtil.Winwidth/3 - space/3;
			RelativeLayout.LayoutParams para=new RelativeLayout.LayoutParams(mimgWidth, mimgWidth);
			mHolder.mIconImage.setLayoutParams(para);
			SendFile sendFile=mArray.get(position);
			// Cleared first so a recycled cell does not keep the previous image while a new one
			// loads.
			mHolder.mIconImage.setImageDrawable(null);
			if(sendFile.getThumbnailBitmap() !=null){
				mHolder.mIconImage.setImageBitmap(sendFile.getThumbnailBitmap());
			}else  if(sendFile.getThumbnailIcon() !=null){
				mAsyncImageLoader.loadDrawable(sendFile.getThumbnailIcon(), mHolder.mIconImage,sendFile, new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Bitmap bitmap, ImageView imageView, String imageByte,SendFile sendFile) {
						// Caching the bitmap on the SendFile lets the next bind take the first
						// branch without loading again.
						if (imageView !=null&& bitmap!=null) {
							imageView.setImageBitmap(bitmap);
							if(sendFile!=null){
								sendFile.setThumbnailBitmap(bitmap);
							}
						}
					}
				});
			}
			// Shows the stored flag, so any visual toggle from a tap is replaced by isSelect on
			// the next bind.
			mHolder.mCheck.setChecked(sendFile.isSelect());
			mHolder.mCheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mClallback!=null){
						// The callback is optional. When it is null, a tap changes only the
						// checkbox's own visual state.
						mClallback.click(position);
					}
				}
			});
		}else {
			view = null;
		}
		return view;
	}
	public class ViewHolder{
		public CheckBox mCheck;
		public ImageView mIconImage;
	}
}
