/*
 * Lists titled sections, each holding a small grid of apps built from the section's ApkItem
 * through parseExtra2List. Each section gets its own GridItemAdapter, created on first bind and
 * cached by position in mAdapter, then reattached to the row's GridView, given the current tag and
 * key, and registered with DownloadManager so it receives download updates. Cell taps open the
 * details screen, and a tap on the title bar opens the section's full list. unRegister detaches
 * the cached grid adapters from DownloadManager again, so a host should call it when the list goes
 * away.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.ApkDetailsActivity;
import com.renvanex.firemarket.acitvity.CommListActivity;
import com.renvanex.firemarket.apkcontroll.ItemActionListener;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.model.ApkItem;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:Fragment 列表使用的adapter
 * 
 */
public class GridListAdapter extends BaseAdapter {

    private Context mContext;

    private String mTag;

    private String mKey;

    private LayoutInflater mLayoutInflater;

    private ItemActionListener mItemActionlistener;

    private List<ApkItem> mArray;

    /**
     * Per-section grid adapters indexed by list position; slots that have not been bound yet hold
     * null.
     */
    ArrayList<GridItemAdapter> mAdapter;

    private ImageLoader imageLoader;

    DisplayImageOptions options;

    /**
     * The section list is kept as given, not copied, so getCount and the click handlers see later
     * changes to it.
     */
    public GridListAdapter(Context mContext, List<ApkItem> mArray, ImageLoader imageLoader,
            ItemActionListener item) {
        this.mContext = mContext;
        this.mArray = mArray;
        this.mItemActionlistener = item;
        mAdapter = new ArrayList<GridItemAdapter>();

        this.imageLoader = imageLoader;
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.logo_bg) // 设置图片在下载期间显示的图片
                .showImageForEmptyUri(R.drawable.logo_bg)// 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.logo_bg) // 设置图片加载/解码过程中错误时候显示的图片
                .cacheInMemory(true)// 设置下载的图片是否缓存在内存中
                .cacheOnDisc(true)// 设置下载的图片是否缓存在SD卡中
                .considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        mLayoutInflater = LayoutInflater.from(this.mContext);
    }

    public void registerObser() {
    }

    @Override
    public int getCount() {
        return mArray.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the ApkItem.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder mHolder = null;
        if (convertView == null) {
            mHolder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.grid_list_item, null);
            mHolder.mTopLayout = (RelativeLayout)convertView.findViewById(R.id.title_layout);
            mHolder.mTitleText = (TextView)convertView.findViewById(R.id.title_text);
            mHolder.mGridView = (GridView)convertView.findViewById(R.id.apk_grid);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder)convertView.getTag();
        }
        final ApkItem item = mArray.get(position);
        mHolder.mTitleText.setText(item.getTitle());
        // The section position is stored on the grid view so the cell click handler finds the
        // right section even after the row view is recycled for another one.
        mHolder.mGridView.setTag(position);
        // The list is padded with nulls up to position, so sections may be bound in any order.
        if (mAdapter.size() <= position || mAdapter.get(position) == null) {
            while (mAdapter.size() <= position) {
                mAdapter.add(null);
            }
            // Created once per position and reused on later binds, so a grid keeps the download
            // state it has gathered while its row scrolls away and back.
            mAdapter.set(position, new GridItemAdapter(mContext, item.parseExtra2List(), imageLoader,
                    mItemActionlistener));
        }

        // Tag and key are pushed again on every bind, so a later setTagKey reaches grids created
        // earlier once their rows are rebound.
        mAdapter.get(position).setTagKey(mTag, mKey);
        mHolder.mGridView.setAdapter(mAdapter.get(position));
        // Registration runs on every bind of the row, not only when the grid adapter is first
        // created.
        DownloadManager.getInstance(mContext).registerObserver(mAdapter.get(position));
        final ViewHolder holder = mHolder;
        // This listener takes the place of the grid adapter's own onItemClick, so cell positions
        // here are used directly, without the posStart offset.
        mHolder.mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                int fPos = Integer.parseInt(holder.mGridView.getTag().toString());
                // The section's entries are parsed again from the ApkItem, so the clicked index
                // follows that freshly parsed list rather than the grid adapter's copy.
                ApkInfo item = mArray.get(fPos).parseExtra2List().get(arg2);
                Intent intent = new Intent(mContext, ApkDetailsActivity.class);
                intent.putExtra("apkpkg", item.getApp_pname());
                intent.putExtra("apkid", item.getAppid());
                mContext.startActivity(intent);
            }
        });

        // A title-bar tap opens CommListActivity for the whole section, passing its id, title and
        // image with method "Topic20-getTopic", show set to true and the current tag.
        mHolder.mTopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(mContext, CommListActivity.class);
                intent.putExtra("id", item.getId());
                intent.putExtra("title", item.getTitle());
                intent.putExtra("method", "Topic20-getTopic");
                intent.putExtra("image", item.getImage());
                intent.putExtra("show", true);
                intent.putExtra("tag", mTag);
                mContext.startActivity(intent);

            }
        });
        return convertView;
    }

    /**
     * Stores the tag and key that getView hands to each grid adapter it binds from now on.
     */
    public void setTagKey(String tag, String key) {
        this.mTag = tag;
        this.mKey = key;
    }

    private class ViewHolder {
        RelativeLayout mTopLayout;

        TextView mTitleText;

        GridView mGridView;
    }

    public void unRegister() {
        // Unregisters each cached grid adapter whose position is within the current section count;
        // slots past getCount or still null are skipped.
        for (int i = 0; i < getCount(); i++) {
            if (mAdapter.size() > i && mAdapter.get(i) != null) {
                DownloadManager.getInstance(mContext).unRegisterObserver(mAdapter.get(i));
            }
        }

    }

}
