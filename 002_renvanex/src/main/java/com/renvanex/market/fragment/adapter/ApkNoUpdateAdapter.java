/*
 * Binds a list of ApkInfo records to rows of an update list, each showing the name, the installed
 * and new version, the icon, the full size, an optional patch size and an ignore button. getView
 * reuses row views through a view holder kept in the row's tag, then fills the holder from the
 * record at that position. Pressing ignore removes the record from the list passed to the
 * constructor, which is kept rather than copied, so the caller sees the removal. It then redraws
 * and passes the app id to the callback. Icons are loaded through the supplied ImageLoader with
 * display options built once in the constructor.
 */
package com.renvanex.market.fragment.adapter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvanex.market.R;
import com.renvanex.market.comm.ApkUtils;
import com.renvanex.market.comm.NetworkUtils;
import com.renvanex.market.comm.SharedPrefs;
import com.renvanex.market.model.ApkInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ApkNoUpdateAdapter extends BaseAdapter {
	
	private Context context;
	List<ApkInfo> apkList;
	
	/**
	 * Set through setCallback; the ignore handler calls it after every removal, so it has to be
	 * set before any row's button can be pressed.
	 */
	ApkRemoveCallback callback;
	
	public void setCallback(ApkRemoveCallback callback) {
		this.callback = callback;
	}
	
	public ApkNoUpdateAdapter(Context context,
			List<ApkInfo> apkList, ImageLoader imageLoader) {
		super();
		this.context = context;
		this.apkList = apkList;
		this.imageLoader = imageLoader;
		this.packageManager = context.getPackageManager();
		// The default icon stands in while loading, for an empty URI and on failure, which is what
		// the empty-string load in getView relies on. Images are cached in memory and on disk,
		// downsampled by powers of two and decoded as RGB_565.
		displayOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.default_icon)
		.showImageForEmptyUri(R.drawable.default_icon)
		.showImageOnFail(R.drawable.default_icon)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	}

	@Override
	public int getCount() {
		// Follows the list directly, so the count drops by one each time ignore removes a record.
		return apkList.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ApkNoUpdateViewHolder vh = null;
		// Only a freshly inflated row looks up its child views; a recycled row gets its holder
		// back from the tag.
		if(null == convertView){
			vh = new ApkNoUpdateViewHolder(this);
			convertView = View.inflate(context, R.layout.item_app_no_update, null);
			vh.appIcon = (ImageView)convertView.findViewById(R.id.img_app_icon);
			vh.appName = (TextView)convertView.findViewById(R.id.tv_app_name);
			vh.oldVersion = (TextView)convertView.findViewById(R.id.tv_app_old_ver);
			vh.newVersion = (TextView)convertView.findViewById(R.id.tv_app_new_ver);
			vh.patchSize = (TextView)convertView.findViewById(R.id.tv_size_patch);
			vh.appSize = (TextView)convertView.findViewById(R.id.tv_size);
			vh.sizeTip = (TextView)convertView.findViewById(R.id.tv_size_tip);
			vh.ignoreButton = (Button)convertView.findViewById(R.id.btn_ignore);
			
			convertView.setTag(vh);
		}else{
			vh = (ApkNoUpdateViewHolder)convertView.getTag();
		}
		
		final ApkInfo info = apkList.get(position);
		// The listener is replaced on every bind because a recycled row still carries the one from
		// its previous position; it captures this bind's record and position.
		vh.ignoreButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				// The id is read from the captured record so it can still be reported after the
				// record has left the list.
				int app_id = info.getAppid();
				apkList.remove(position);
				notifyDataSetChanged();
				
				callback.onRemove(app_id);
				
			}});
		
		try {
			// If the package is not installed, the exception skips only the installed version
			// lookup at the end of this block, while the patch section below still runs.
			vh.appName.setText(info.getApp_name());
			vh.newVersion.setText(info.getVersion_name());//新版本号
			// The icon is fetched on Wi-Fi, or on any network when "setting_showpic" is on
			// (default true); otherwise the empty URI shows only the default icon.
			if (NetworkUtils.isWifi() || SharedPrefs.getInstance(context).getBoolean("setting_showpic", true))
				imageLoader.displayImage(info.getIcon_url(), vh.appIcon, displayOptions);//图片
			else
				imageLoader.displayImage("", vh.appIcon, displayOptions);//图片
			vh.appSize.setText(ApkUtils.formatSize(info.getApp_size()));//新版大小
			PackageInfo pi = packageManager.getPackageInfo(info.getApp_pname(), 0);
			// A blank installed version shows just the arrow; versionName "1.2" shows "1.2  ->".
			if(StringUtils.isBlank(pi.versionName)){
				vh.oldVersion.setText("->");
			}else{
				vh.oldVersion.setText(pi.versionName + "  ->");//旧版本号
			}
			
		} catch (PackageManager.NameNotFoundException e) {
			vh.oldVersion.setText("->");
			e.printStackTrace();
		}
		
		
		String patchName = info.getPatch();
		
		// A null or empty patch name means no patch, so the patch size and tip are hidden and the
		// full size loses its strike-through.
		if(patchName!=null && patchName.length()>0){
			vh.patchSize.setText(ApkUtils.formatSize(info.getPatch_size()));//差量大小
			// Only the strike-through flag is toggled, here and below; other paint flags are kept.
			vh.appSize.setPaintFlags(vh.appSize.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);//给文字加删除线
			vh.sizeTip.setVisibility(TextView.VISIBLE);
			vh.patchSize.setVisibility(TextView.VISIBLE);
		}else{
			// INVISIBLE rather than GONE, so the row keeps the same layout with or without a
			// patch.
			vh.sizeTip.setVisibility(TextView.INVISIBLE);
			vh.patchSize.setVisibility(TextView.INVISIBLE);
			vh.appSize.setPaintFlags(vh.appSize.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);//取消给文字加删除线
		}
		
		return convertView;
	}
	
	DisplayImageOptions displayOptions;
	private ImageLoader imageLoader;
	private PackageManager packageManager;
}
