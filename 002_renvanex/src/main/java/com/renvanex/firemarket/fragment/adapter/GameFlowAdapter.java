/*
 * Supplies an endless, looping banner: every position maps onto the picture list by remainder, and
 * each item is a full-width ImageView loaded through the passed ImageLoader. Tapping an item hands
 * its Picture to TopicOnClickListener.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvanex.firemarket.apkcontroll.TopicOnClickListener;
import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.model.Picture;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class GameFlowAdapter  extends BaseAdapter {
    private List<Picture> mArray = null;

    DisplayImageOptions options;
    private Context mContext;
    private ImageScaleType mImageScaleType;
    private ImageLoader imageLoader;
    private LayoutInflater mInflater;

    private LinearLayout.LayoutParams mLp;

    /**
     * With a null context nothing is set up, so getView returns no view for any position.
     */
    public GameFlowAdapter(Context context, List<Picture> mFocusList,
            ImageLoader mLoader) {
        if (context != null) {
            mContext = context;
            mArray = mFocusList;
            // Empty or failed URLs show banner_bg. Images are cached in memory and on disk and
            // decoded as RGB_565.
            options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.banner_bg)
            .showImageOnFail(R.drawable.banner_bg)
            .cacheInMemory(true).cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).build();

            imageLoader = mLoader;
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Items are as wide as the window and 3/8 as tall, so a window 720 wide gives 720 by
            // 270.
            mLp = new LinearLayout.LayoutParams(DisplayUtil.Winwidth,
                     DisplayUtil.Winwidth*3/8);
        }
    }

    @Override
    public int getCount() {
        // effectively endless so the pictures scroll in a loop
        return Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int i) {
        // Positions map by remainder: with 3 pictures, position 7 gives 7 % 3 = 1, the second
        // picture. An empty list gives null.
        return mArray.size() > 0 ?mArray.get(i % mArray.size()) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View ret = null;
        // An empty or missing list, or no context, yields no view.
        if (mArray == null || mArray.size() == 0 || mContext == null) {
            return ret;
        }
        Picture info = mArray.get(i % mArray.size());
        System.out.println();
        ViewHolder mHolder;
        if (view == null) {
            mHolder = new ViewHolder();
            view = mInflater.inflate(R.layout.viewflow_image_item, null);
            mHolder.imageView = (ImageView) view.findViewById(R.id.imgView);
            // The size is set only when a view is inflated, and recycled views keep it.
            mHolder.imageView.setLayoutParams(mLp);
            view.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) view.getTag();
        }
        // The image and click listener are rebound on every call because a recycled view may have
        // shown another picture.
        imageLoader.displayImage(info.getUrl(), mHolder.imageView, options);
        mHolder.imageView.setOnClickListener(new TopicOnClickListener(mContext, info));
        ret = view;
        return ret;
    }

    private class ViewHolder {
        ImageView imageView;
    }
}
