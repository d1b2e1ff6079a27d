/*
 * Shows scanned photo folders as rows with cover, name, photo count and a checkbox, and toggles a
 * whole folder's selection when its row is tapped. A tap marks the folder's photos listed in
 * SendPhotoFragment.mhasHashMap and adds or removes entries in the shared sendFileUtils map. It
 * also adjusts the running selectCount, writes it to SelectFileActivity.mSelectPhotoCount and
 * reports it through the fragment listener. Call setSelectCount before any tap, since it is the
 * only place allCount is set and it seeds selectCount.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.SelectFileActivity;
import com.renvanex.firemarket.comm.sendFileUtils;
import com.renvanex.firemarket.fragment.SendAppFragment;
import com.renvanex.firemarket.fragment.SendPhotoFragment;
import com.renvanex.firemarket.model.SendFile;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import java.util.List;

/**<p>说明：扫描到的共享照片文件适配器 </p>
 */
public class ReceivePhotoFileAdapter extends BaseAdapter{
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private List<SendFile> mArray;
	private SendAppFragment.OnFragmentSelectListener mFListener;
	PackageManager pm;
	BitmapFactory.Options options = new BitmapFactory.Options();
	ContentResolver cr;
	private sendFileUtils mSendUtils;
	/**
	 * Running number of selected photos across all folders; each row tap changes it and
	 * setSelectCount overwrites it.
	 */
	private int selectCount;
	/**
	 * Total photo count, set only by setSelectCount and passed unchanged to onCountChange.
	 */
	private int allCount ;
	
	public ReceivePhotoFileAdapter(Context mContext,List<SendFile> array,SendAppFragment.OnFragmentSelectListener listener,ContentResolver cr){
		this.mContext = mContext;
		this.pm = this.mContext.getPackageManager();
		this.mArray = array;
		this.mFListener = listener;
		this.mLayoutInflater = LayoutInflater.from(mContext);
		this.cr = cr;
		// The adapter records selections in this object's mhaHashMap: a whole folder under its
		// folder name, single photos under their file path.
		mSendUtils = sendFileUtils.getInstance(mContext);
		
	}
	
	@Override
	public int getCount() {
		// A null or empty list gives zero rows, so no row views are requested.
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
	        // Views are inflated once per new row and cached in the holder through the tag, so
	        // recycled rows skip findViewById.
	        if(convertView == null){  
	        	mHolder = new ViewHolder();  
	            convertView = mLayoutInflater.inflate(R.layout.send_photo_file_layout, null);
	            mHolder.mIconImage = (ImageView)convertView.findViewById(R.id.apk_icon);
	            mHolder.mNameText = (TextView)convertView.findViewById(R.id.send_photo_name);
	            mHolder.mCountText = (TextView)convertView.findViewById(R.id.send_photo_count);
	            mHolder.mCheckLayout = (LinearLayout)convertView.findViewById(R.id.send_photo_file_layout);
	            mHolder.mCheck = (CheckBox)convertView.findViewById(R.id.send_photo_file_checkbox);
	            convertView.setTag(mHolder);
	        }else{  
	        	mHolder = (ViewHolder)convertView.getTag();  
	        }
	        final SendFile file = mArray.get(position);
	        // Folders without a cover bitmap show the logo_bg drawable.
	        if(file.getmIcon()==null){
	        	mHolder.mIconImage.setImageResource(R.drawable.logo_bg);
	        }else{
	        	mHolder.mIconImage.setImageBitmap(file.getmIcon());
	        }
	        mHolder.mNameText.setText(file.getmFileName());
	        // Partial selections show as selected/total, e.g. 3 of 10 chosen gives "3/10张";
	        // otherwise only the total is shown, "10张".
	        if(file.getSelectCount()>0){
	        	mHolder.mCountText.setText(file.getSelectCount()+"/"+file.getCount()+"张");
	        }else{
	        	mHolder.mCountText.setText(file.getCount()+"张");
	        }
	        mHolder.mCheck.setChecked(file.isSelect());
	        // Final copy so the click listener, which is re-created on every bind, acts on this
	        // row's views and this file.
	        final ViewHolder holder = mHolder;
	        mHolder.mCheckLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The checkbox still shows the state from before this tap, so ischeck true
					// means the folder is being deselected.
					boolean ischeck = holder.mCheck.isChecked();
					LogManager.d("ischeck:"+ischeck+",filepath:"+file.getmFilePath());
					file.setSelect(ischeck);
					if(!ischeck){
						// Selecting adds the folder total, then removes photos already counted one
						// by one: with 10 photos and 3 already chosen, selectCount rises by 10 - 3
						// = 7.
						selectCount += file.getCount();
						mSendUtils.mhaHashMap.put(file.getmFileName(), file);
						if(file.getSelectCount()>0){
							selectCount -= file.getSelectCount();
						}
					}else{
						// Deselecting subtracts the full folder total and drops the folder entry
						// keyed by its name.
						selectCount -= file.getCount();
						mSendUtils.mhaHashMap.remove(file.getmFileName());
						LogManager.d("file name:"+file.getmFileName()+",contants:"+SendPhotoFragment.mhasHashMap.containsKey(file.getmFileName()));
						if(SendPhotoFragment.mhasHashMap.containsKey(file.getmFileName())){
							// The folder's single photos, keyed by path, are removed on a new
							// thread while the UI update below continues.
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									List<SendFile> mList = SendPhotoFragment.mhasHashMap.get(file.getmFileName());
									LogManager.d("contants size:"+mList.size());
									for(SendFile s : mList){
										mSendUtils.mhaHashMap.remove(s.getmFilePath());
									}
								}
							}).start();
						}
					}
					// Gives every photo in the folder the new state, so the photo-level selection
					// matches the folder.
					setPhotoState(file.getmFileName(),!ischeck);
					SelectFileActivity.mSelectPhotoCount = selectCount;
					holder.mCheck.setChecked(!ischeck);
					file.setSelect(!ischeck);
					// After a tap the folder is either fully selected or not selected at all, so
					// its select count becomes the total or 0.
					if(!ischeck){
						file.setSelectCount(file.getCount());
					}else{
						file.setSelectCount(0);
					}
					if(file.getSelectCount()>0){
						holder.mCountText.setText(file.getSelectCount()+"/"+file.getCount()+"张");
					}else{
						holder.mCountText.setText(file.getCount()+"张");
					}
					// Reports the new running count to the owner, then redraws all rows.
					mFListener.onCountChange("SendPhotoFragment", allCount, selectCount);
					notifyDataSetChanged();
				}
			});
	        return convertView;
	}

	/**<p>说明：设置照片选择状态 </p>
	 * @param str  图片夹名称
	 */
	private void setPhotoState(String str,boolean select){
		// Folders with no entry in SendPhotoFragment.mhasHashMap are left unchanged.
		if(SendPhotoFragment.mhasHashMap.containsKey(str)){
			List<SendFile> mList = SendPhotoFragment.mhasHashMap.get(str);
			for(SendFile s : mList){
				s.setSelect(select);
			}
		}
	}
	/**
	 * Seeds the running count and the total, e.g. when photos were already chosen elsewhere; call
	 * this before the first tap.
	 */
	public void setSelectCount(int count,int allcount){
		LogManager.d("count:"+count+",all:"+allcount);
		this.selectCount = count;
		this.allCount = allcount;
	}
	public int getSelectCount(){
		return selectCount;
	}
	private class ViewHolder{
		ImageView mIconImage;
		TextView mNameText;
		TextView mCountText;
		CheckBox mCheck;
		LinearLayout mCheckLayout;
	}

}
