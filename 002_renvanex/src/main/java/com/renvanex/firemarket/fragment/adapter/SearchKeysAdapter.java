/*
 * Fills rows of search keywords from a HotKey list. Each row shows the keyword text and, when the
 * key has an attached ApkInfo with a non-blank icon URL, that app's icon loaded through the
 * ImageLoader singleton. Rows without an icon hide the ImageView.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.StringUtils;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.model.HotKey;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class SearchKeysAdapter extends BaseAdapter {
    private Context mContext;
    private List<HotKey> array;
    DisplayImageOptions options;

    ImageLoader mImageLoader;

    @Override
    public int getCount() {
        return array.size();
    }

    public SearchKeysAdapter(Context mContext, List<HotKey> array) {
        super();
        this.mContext = mContext;
        this.array = array;
        mImageLoader = ImageLoader.getInstance();
        // Every image state falls back to logo_bg, with memory and disk caching and RGB_565
        // decoding.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.logo_bg).showImageForEmptyUri(R.drawable.logo_bg)
                .showImageOnFail(R.drawable.logo_bg).cacheInMemory(true)
                .cacheOnDisc(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * Unlike getItemId, which returns the position, this returns the HotKey itself.
     */
    @Override
    public Object getItem(int arg0) {
        return array.get(arg0);
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup arg2) {
        // Child views are looked up once when a row is inflated and reused from the tag
        // afterwards.
        Holder mHolder;
        if (convertView == null) {
            convertView = ((LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.key_item, null);
            mHolder = new Holder();
            mHolder.keyText = (TextView) convertView.findViewById(R.id.key_text);
            mHolder.iconImg = (ImageView) convertView
                    .findViewById(R.id.key_icon);
            convertView.setTag(mHolder);
        } else {
            mHolder = (Holder) convertView.getTag();
        }

        HotKey key = array.get(position);
        mHolder.keyText.setText(key.getWord());
        // icon stays null when the key has no app attached, and the blank check below then decides
        // whether the row shows an icon at all.
        String icon = null;
        ApkInfo app = key.getApp();
        if (app != null) {
            icon = app.getIcon_url();
        }
        if (!StringUtils.isBlank(icon)) {
            // Visibility is set in both branches on each bind, because a recycled row may have
            // hidden its icon for a previous key.
            mHolder.iconImg.setVisibility(View.VISIBLE);
            // When the device is off Wi-Fi and the setting_showpic preference (default true) is
            // off, the icon URL is not requested.
            if (!NetUtils.isWifi() && !PreferenceUtil.getInstance(mContext).getBoolean("setting_showpic", true)) {
                mImageLoader.displayImage("", mHolder.iconImg, options);
            } else {
                mImageLoader.displayImage(icon, mHolder.iconImg, options);

            }
        } else {
            mHolder.iconImg.setVisibility(View.GONE);
        }
        return convertView;
    }

    class Holder {
        TextView keyText;
        ImageView iconImg;
    }

}
