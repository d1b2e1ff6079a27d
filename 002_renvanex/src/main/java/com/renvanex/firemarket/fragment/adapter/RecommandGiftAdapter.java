/*
 * Supplies fixed-height rows for a list of recommended gift packs held as FhGiftVO. getView
 * inflates fh_recommand_gift_item_view once per new row and caches its icon, name, content and
 * button views in a holder on the tag. Recycled rows are returned as they are. setList swaps the
 * list reference.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.model.FhGiftVO;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * <p>说明：推荐礼包 </p>
 */
public class RecommandGiftAdapter extends BaseAdapter{
	private Context mContext;
	ImageLoader mImageLoader;
	List<FhGiftVO> mList;
	DisplayImageOptions options;
	
	public RecommandGiftAdapter(Context mContext,List<FhGiftVO> list,ImageLoader imageLoader){
		this.mContext = mContext;
		this.mList = list;
		this.mImageLoader = imageLoader;
		// Gift images fall back to rec_define_img for an empty URI or a failed load, are cached in
		// memory and on disk, and decode as RGB_565.
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.rec_define_img)
		.showImageOnFail(R.drawable.rec_define_img)
		.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).build();
	}
	@Override
	public int getCount() {
		// A null list gives zero rows.
		return mList == null?0:mList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the FhGiftVO at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			ViewHolder mHolder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.fh_recommand_gift_item_view, null);
			mHolder.mIconImage = (ImageView)convertView.findViewById(R.id.fh_recommand_gift_app_imageview);
			mHolder.mNameText = (TextView)convertView.findViewById(R.id.fh_recommand_gift_app_name);
			mHolder.mContentText = (TextView)convertView.findViewById(R.id.fh_recommand_gift_content_text);
			mHolder.mButton = (Button)convertView.findViewById(R.id.fh_recommand_gift_get_button);
			convertView.setTag(mHolder);
			// Each new row is set to full width and a 75dp height, converted to pixels by
			// DisplayUtil.dip2px; recycled rows keep these params.
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(75.0F));
			convertView.setLayoutParams(lp);
		}else{
			ViewHolder mHolder = (ViewHolder)convertView.getTag();
		}
		return convertView;
	}
	
	/**
	 * Replaces the list without notifying the view; call notifyDataSetChanged afterwards so
	 * getCount and the rows reflect the new list.
	 */
	public void setList(List<FhGiftVO> list){
		mList = list;
	}
	
	private class ViewHolder{
		ImageView mIconImage;
		TextView mNameText;
		TextView mContentText;
		Button mButton;
	}
}
