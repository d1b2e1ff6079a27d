/*
 * Feeds a horizontally scrolling gift strip from a list of ApkInfo entries, making it look endless
 * by reporting Integer.MAX_VALUE rows and wrapping every position back into the list with a
 * modulo. Each row is a GiftModuleView that is built once per recycled view and rebound by giving
 * it the current entry and calling freshData. The activity must be non-null at construction,
 * because the application, inflater and image loader are captured only then; setArrayList swaps
 * the backing list, and the next getView reads from the new one.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renvanex.firemarket.MarketApplication;
import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.view.GiftModuleView;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class GiftHorizontalScrollAdapter extends BaseAdapter {
    private Activity mContext;
    private MarketApplication mMarketApplication;
    private LayoutInflater mInflater;
    private List<ApkInfo> mArray;
    private LinearLayout.LayoutParams mLp;
    private ImageLoader imageLoader;
    DisplayImageOptions options;
    private ImageScaleType mImageScaleType;

    public GiftHorizontalScrollAdapter(Activity context, List<ApkInfo> mFocusList,
            ImageLoader imageLoader) {
        // Every assignment sits inside this check, so a null activity leaves the adapter with no
        // list and no context, and getView then returns null for every row.
        if (context != null) {
            this.mContext = context;
            this.mArray = mFocusList;
            this.mMarketApplication = (MarketApplication)mContext.getApplication();

            options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.banner_bg)
                    .showImageOnFail(R.drawable.banner_bg).cacheInMemory(true).cacheOnDisk(true)
                    .considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
                    .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).build();

            this.imageLoader = imageLoader;
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mLp = new LinearLayout.LayoutParams(DisplayUtil.Winwidth, DisplayUtil.Winwidth * 3 / 8);
        }
    }

    @Override
    public int getCount() {
        // The count is effectively unbounded so the strip can keep scrolling; getItem and getView
        // fold each position back onto the real list.
        return Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int i) {
        // Wraps the position onto the list, e.g. with 3 gifts position 7 maps to 7 % 3 = 1; an
        // empty list yields null rather than taking a modulo by zero, which would throw.
        return (mArray.size() > 0) ? mArray.get(i % mArray.size()) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View itemView = null;
        // With no entries to show, or no activity, the row view is null.
        if (mArray == null || mArray.size() == 0 || mContext == null) {
            return itemView;
        }
        final ApkInfo gift = mArray.get(i % mArray.size());
        GiftViewHolder mgGiftViewHolder = null;
        // A fresh GiftModuleView is itself the row view, with its holder stored as its tag, so a
        // recycled view hands its holder back through getTag.
        if (view == null) {
            mgGiftViewHolder = new GiftViewHolder();
            mgGiftViewHolder.giftModuleView = new GiftModuleView(mContext, mMarketApplication,
                    imageLoader);
            mgGiftViewHolder.giftModuleView.setTag(mgGiftViewHolder);
            view = mgGiftViewHolder.giftModuleView;
        } else {
            mgGiftViewHolder = (GiftViewHolder)view.getTag();
        }
        itemView = view;

        // The entry is set before freshData, and both run on every bind, whether the view is new
        // or recycled.
        mgGiftViewHolder.giftModuleView.setGiftApkInfo(gift);
        mgGiftViewHolder.giftModuleView.freshData();
        return view;
    }

    /**
     * Swapping the list does not notify the adapter, so visible rows keep their old gifts until
     * the host asks for a redraw.
     */
    public void setArrayList(List<ApkInfo> array) {
        this.mArray = array;
    }

    private class ViewHolder {
        ImageView imageView;
    }

    private class GiftViewHolder {
        GiftModuleView giftModuleView;
    }

}
