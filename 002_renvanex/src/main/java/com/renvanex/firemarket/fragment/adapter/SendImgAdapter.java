/*
 * Fills a grid of image thumbnails for picking images to send, each cell a square image with a
 * checkbox. The cell count comes from the count argument, not the list size, so mArray must hold
 * at least count entries. Checkbox taps change nothing here; they pass the cell position to the
 * SelectImgActivity callback, while the ticked state is read from each SendFile's isSelect flag.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.ContentResolver;
import android.content.Context;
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
import com.renvanex.market.R;

import java.util.List;

public class SendImgAdapter extends BaseAdapter{
    private Context mContext;
    private List<SendFile> mArray;
    private List<SendFile> mSelectArray;
    private LayoutInflater mLayoutInflater;
    private boolean isSelectAll;
    private SelectImgActivity.ImageClickClallback mClallback;
    BitmapFactory.Options options = new BitmapFactory.Options();
    private int count;
    ContentResolver cr; 
    public SendImgAdapter(Context context, List<SendFile> packageInfos,int count,
    		boolean isSelectAll,ContentResolver cr,SelectImgActivity.ImageClickClallback imageClickClallback)
    {
    	mContext = context;
    	mArray = packageInfos;
    	mLayoutInflater = LayoutInflater.from(context);  	
    	this.isSelectAll = isSelectAll;
    	this.count = count;
    	ContentResolver contentResolver = context.getContentResolver(); 
        options = new BitmapFactory.Options();   
        this.cr = contentResolver;
        mClallback = imageClickClallback;
    }

    public void setIsSelectAll(boolean isSelect)
    {
    	this.isSelectAll = isSelect;
    }
    @Override
	public int getCount() {
		return count;
	}
	
	@Override
	public Object getItem(int position) {
		// Returns the position, not the SendFile.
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
			view = mLayoutInflater.inflate(R.layout.send_img_item_layout,null);		
			mHolder.mIconImage = (ImageView)view.findViewById(R.id.apk_icon);
			mHolder.mCheck = (CheckBox)view.findViewById(R.id.send_app_checkbox);
			view.setTag(mHolder);
		}
		else
		{
			mHolder = (ViewHolder) view.getTag();
		}
		// Each cell is a third of the window width less 10 dp: at 1080 pixels wide, with
		// dip2px(10) giving 30, the image is 330 by 330.
		int widthHeight = DisplayUtil.Winwidth / 3 - DisplayUtil.dip2px(10);	
		RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(widthHeight,widthHeight);
		mHolder.mIconImage.setLayoutParams(para);
		SendFile info = mArray.get(position);	
		
		// Shows the bitmap already stored on the SendFile; nothing is loaded here.
		mHolder.mIconImage.setImageBitmap(info.getmIcon());
		mHolder.mCheck.setChecked(info.isSelect());
		// A new listener is set on each bind so a recycled checkbox reports this cell's position.
		mHolder.mCheck.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mClallback != null) {
					mClallback.click(position);
				}
				
			}
		});
		
		return view;
	}
	
	public class ViewHolder{
		public ImageView mIconImage;
		public CheckBox mCheck;
	}
}
