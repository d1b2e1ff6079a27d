/*
 * Binds a list of ApkInfo search results to pull-to-refresh list rows, each showing an icon, name,
 * rating, download count, size, description, a marking badge, an official icon and a status
 * button. Tapping a row opens ApkDetailsActivity. Tapping a button passes the ApkInfo to the
 * ItemActionListener, using the row index that getView stored on the button. DownloadObserver
 * callbacks update the matching ApkInfo in place, then either redraw one visible row or post a
 * full notifyDataSetChanged through the Handler. setPullListView must be called before row clicks
 * or single-row updates take effect, and posStart shifts list positions past the header rows.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.ApkDetailsActivity;
import com.renvanex.firemarket.apkcontroll.DownloadObserver;
import com.renvanex.firemarket.apkcontroll.ItemActionListener;
import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.StringUtils;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.button.AbsStatusButton;
import com.renvanex.firemarket.download.button.ClickButton;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.ui.MyRatingBar;
import com.renvanex.firemarket.ui.listview.PullToRefreshListView;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 搜索结果列表适配器
 * 
 */
public class SearchResultListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, DownloadObserver {
    private Context mContext;
    private ImageLoader imageLoader;
    DisplayImageOptions options;
    private List<ApkInfo> mArray;
    /**
     * Loading URIs of the icons displayed so far, each added at most once; this class only appends
     * to it.
     */
    private List<String> mUrlList;
    /**
     * Space in pixels for the name plus the official icon; it stays 0 until setWidth is called.
     */
    private int width;

    private boolean isDesHidden;
    private ApkInfo mApkInfo;
    /**
     * Reused on each state change as a lookup key that carries only a package name.
     */
    private ApkInfo mTempApkInfo;
    /**
     * Created in the constructor, so it is bound to the constructing thread's looper; runnableUi
     * is posted to it.
     */
    private Handler mHandler;
    private String mKey;
    private PullToRefreshListView pullListView;
    ListView myListView;
    private ItemActionListener mItemActionlistener;

    public SearchResultListAdapter(Context mContext, List<ApkInfo> mArray, ImageLoader imageLoader,
            ItemActionListener item) {
        this.mContext = mContext;
        this.mArray = mArray;
        this.mItemActionlistener = item;
        this.mHandler = new Handler();
        this.mUrlList = new ArrayList<String>();
        this.imageLoader = imageLoader;
        // One placeholder serves for loading, an empty URI and a failure; RGB_565 uses two bytes
        // per pixel, half of ARGB_8888.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.logo_bg)
                .showImageForEmptyUri(R.drawable.logo_bg).showImageOnFail(R.drawable.logo_bg).cacheInMemory(true)
                .cacheOnDisc(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * Caches a row's child views, stored as the row's tag so a recycled row skips findViewById.
     */
    private class ViewHolder {
        ImageView mIconImage;
        TextView mNameText;
        TextView mCountText;
        TextView mDescText;
        MyRatingBar mRatingBar;
        TextView mSizeText;
        ClickButton mDownloadBtn;
        ImageView mOfficial;
        ImageView mMark;
    }

    /**
     * Keeps the inner ListView for updateView's child lookup and registers this adapter for row
     * clicks.
     */
    public void setPullListView(PullToRefreshListView pullListView) {
        this.pullListView = pullListView;
        myListView = pullListView.getRefreshableView();
        pullListView.setOnItemClickListener(this);
    }

    @Override
    public int getCount() {
        return mArray == null ? 0 : mArray.size();
    }

    public void setDesHidden(boolean isDesHidden) {
        this.isDesHidden = isDesHidden;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position boxed as an Integer, not the ApkInfo.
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
            convertView = View.inflate(mContext, R.layout.item_search_result, null);
            mHolder.mIconImage = (ImageView) convertView.findViewById(R.id.apk_icon);
            mHolder.mNameText = (TextView) convertView.findViewById(R.id.apk_name_text);
            mHolder.mCountText = (TextView) convertView.findViewById(R.id.apk_download_count);
            mHolder.mDescText = (TextView) convertView.findViewById(R.id.apk_desc_text);
            mHolder.mRatingBar = (MyRatingBar) convertView.findViewById(R.id.apk_rating_bar);
            mHolder.mSizeText = (TextView) convertView.findViewById(R.id.apk_size_text);
            mHolder.mOfficial = (ImageView) convertView.findViewById(R.id.apk_official_image);
            mHolder.mDownloadBtn = (ClickButton) convertView.findViewById(R.id.apk_download_up_btn);
            // The listener is attached once per inflated row, but setExtraInt runs on every bind,
            // so a recycled button reports its current position.
            mHolder.mDownloadBtn.setButtonClickListener(clickButtonListener);
            mHolder.mMark = (ImageView) convertView.findViewById(R.id.app_mark_img);

            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        ApkInfo info = mArray.get(position);
        mHolder.mNameText.setText(info.getApp_name());
        // Measured with the TextView's own paint, so the official-icon fit check below uses the
        // real rendered width.
        int textwidth = DisplayUtil.getStringWidth(info.getApp_name(), mHolder.mNameText.getPaint());
        mHolder.mRatingBar.setRating(info.getApp_vote_show());
        mHolder.mCountText.setText(info.getDown_count_str());
        // 按照状态显示，第一个参数是状态，第二个是进度
        mHolder.mDownloadBtn.resetButtonState(info.getStatus(), info.getPersent());
        mHolder.mDownloadBtn.setExtraInt(position);

        // Icons load on Wi-Fi or when the setting_showpic preference is true, which is the
        // default; otherwise the empty URI shows the placeholder and clears a recycled row's old
        // icon.
        if (NetUtils.isWifi()
                || PreferenceUtil.getInstance(mContext).getBoolean("setting_showpic", true)) {
            imageLoader.displayImage(info.getIcon_url(), mHolder.mIconImage, options);
            String url = imageLoader.getLoadingUriForView(mHolder.mIconImage);
            if (!mUrlList.contains(url)) {
                mUrlList.add(url);
            }
        } else {
            imageLoader.displayImage("", mHolder.mIconImage, options);
        }

        mHolder.mSizeText.setText(info.getApp_size_str());
        mHolder.mDescText.setText(info.getApp_rec_intro());

        String mark = info.getMarking();
        // Blank or unrecognised markings set resource 0, so a recycled row does not keep an
        // earlier badge.
        if (StringUtils.isBlank(mark)) {
            mHolder.mMark.setImageResource(0);
        } else {
            if (mark.equals("gift")) {
                mHolder.mMark.setImageResource(R.drawable.mark_gift);
            } else if (mark.equals("golden")) {
                mHolder.mMark.setImageResource(R.drawable.mark_golden);
            } else if (mark.equals("first")) {
                mHolder.mMark.setImageResource(R.drawable.mark_first);
            } else if (mark.equals("promotion")) {
                mHolder.mMark.setImageResource(R.drawable.mark_promotion);
            } else {
                mHolder.mMark.setImageResource(0);
            }
        }

        if (isDesHidden) {
            mHolder.mDescText.setVisibility(View.GONE);
        } else {
            mHolder.mDescText.setVisibility(View.VISIBLE);
        }

        LogManager.e("=============官方标志：" + info.getIs_official());
        if (info.getIs_official()) {
            int w = mContext.getResources().getDrawable(R.drawable.icon_official).getIntrinsicWidth();
            // Example: width 300, name 260, icon 40 and 7dp as 14px at density 2 give 314 > 300,
            // so the name is fixed at 300-40-14 = 246 to leave room for the icon.
            if (textwidth + w + DisplayUtil.dip2px(7.0f) > width) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHolder.mNameText.getLayoutParams();
                lp.width = width - w - DisplayUtil.dip2px(7.0f);
                mHolder.mNameText.setLayoutParams(lp);
            } else {
                // -2 is WRAP_CONTENT; the reset is needed because a recycled row may still have a
                // fixed name width.
                mHolder.mNameText.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
            }
            mHolder.mOfficial.setVisibility(View.VISIBLE);
        } else {
            mHolder.mNameText.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
            mHolder.mOfficial.setVisibility(View.GONE);
        }
        return convertView;
    }

    public void setmArray(List<ApkInfo> mArray) {
        this.mArray = mArray;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions include the header rows; with posStart 2, position 2 maps to item 0, and
        // taps on headers or trailing rows do nothing.
        if (position - posStart < mArray.size() && position >= posStart) {
            ApkInfo info = mArray.get(position - posStart);
            Intent intent = new Intent(mContext, ApkDetailsActivity.class);
            intent.putExtra("apkpkg", info.getApp_pname());
            intent.putExtra("apkid", info.getAppid());
            mContext.startActivity(intent);
        }
    }

    // 具有head的特殊处理
    private int posStart = 2;

    /**
     * Must equal the number of rows placed before the data; onItemClick and updateView both
     * subtract or add it.
     */
    public void setPosStart(int start) {
        posStart = start;
    }

    /**
     * Each callback reads the row index from the button's extra and, except open, first tags the
     * ApkInfo with the search label and current key before delegating.
     */
    private AbsStatusButton.ButtonStateListener clickButtonListener = new AbsStatusButton.ButtonStateListener() {

        @Override
        public void onDownloadClick(AbsStatusButton v, int type) {
            if (mItemActionlistener != null) {
                int position = v.getExtraInt();
                ApkInfo info = mArray.get(position);
                int[] start_location = new int[2];
                v.getLocationInWindow(start_location);
                info.setTag("搜索");
                info.setKey(mKey);
                // Passes the button's window coordinates, with x shifted 500 pixels left.
                mItemActionlistener.onStartDownload(info, start_location[0] - 500, start_location[1], "搜索");
            }
        }

        @Override
        public void onUpdateClick(AbsStatusButton v, int type) {
            if (mItemActionlistener != null) {
                int position = v.getExtraInt();
                ApkInfo info = mArray.get(position);
                if (info != null) {
                    info.setTag("搜索");
                    info.setKey(mKey);
                    int[] start_location = new int[2];
                    v.getLocationInWindow(start_location);
                    mItemActionlistener.onStartUpdate(info, start_location[0] - 500, start_location[1], "搜索");
                }
            }
        }

        @Override
        public void onInstallClick(AbsStatusButton v, int type) {
            if (mItemActionlistener != null) {
                int position = v.getExtraInt();
                ApkInfo info = mArray.get(position);
                if (info != null) {
                    info.setTag("搜索");
                    info.setKey(mKey);
                    mItemActionlistener.onStartInstall(info);
                }
            }
        }

        @Override
        public void onStopClick(AbsStatusButton v, int type) {
            if (mItemActionlistener != null) {
                int position = v.getExtraInt();
                ApkInfo info = mArray.get(position);
                if (info != null) {
                    info.setTag("搜索");
                    info.setKey(mKey);
                    mItemActionlistener.onPauseDownload(info);
                }
            }
        }

        @Override
        public void onOpenClick(AbsStatusButton v, int type) {
            // Unlike the other callbacks, this one runs even when the listener is null and passes
            // it on as is.
            int position = v.getExtraInt();
            ApkInfo info = mArray.get(position);
            if (info != null) {
                Constants.openApp(mContext, info, mItemActionlistener);
            }
        }

    };

    @Override
    public void onDownloadProgressed(ApkInfo mApkInfo) {
        // Utils.getPosition returns -1 when the item is absent; otherwise the progress fields are
        // copied into the stored instance that getView reads.
        int index = Utils.getPosition(mArray, mApkInfo);
        if (index != -1) {
            mArray.get(index).setDownSize(mApkInfo.getDownSize());
            mArray.get(index).setApp_size(mApkInfo.getApp_size());
            mArray.get(index).setStatus(mApkInfo.getStatus());
            mArray.get(index).setPatch_size(mApkInfo.getPatch_size());
            updateView(index);
        }
    }

    @Override
    public void onDownloadStateChanged(String apkName, int state) {
        // The update is posted rather than applied directly, so notifyDataSetChanged runs on the
        // Handler's thread.
        mTempApkInfo = new ApkInfo();
        mTempApkInfo.setApp_pname(apkName);
        int index = Utils.getPosition(mArray, mTempApkInfo);
        if (index != -1) {
            mArray.get(index).setStatus(state);
            mHandler.post(runnableUi);
        }
    }

    private void updateView(int index) {
        try {
            if (myListView != null) {
                int visiblePos = myListView.getFirstVisiblePosition();
                // Children exist only for visible rows, and the first visible position counts
                // headers. Example: index 5, posStart 2, first visible 4 gives child 3; rows off
                // screen give null and are skipped.
                View view = myListView.getChildAt(index - visiblePos + posStart);
                if (view != null) {
                    ApkInfo info = mArray.get(index);
                    ViewHolder mHolder = (ViewHolder) view.getTag();
                    if (mHolder != null)
                        mHolder.mDownloadBtn.resetButtonState(info.getStatus(), info.getPersent());
                }
            }
        } catch (Exception e) {
            // On any failure, falls back to a full redraw posted through the Handler.
            e.printStackTrace();
            mHandler.post(runnableUi);
        }
    }

    public void updateCurView() {
        notifyDataSetChanged();
    }

    int index = 0;
    /**
     * Posted to the Handler to redraw every row after a state change or a failed single-row
     * update.
     */
    Runnable runnableUi = new Runnable() {
        @Override
        public void run() {
            updateCurView();
        }
    };

    public void setWidth(int width) {
        this.width = width;
    }

    public void setKey(String key) {
        // Stored and attached to each ApkInfo when a button action is handed on.
        this.mKey = key;
        LogManager.d("mKey:" + mKey);
    }

    /**
     * Unlike setmArray, this also redraws the list.
     */
    public void setData(List<ApkInfo> mApkGroup) {
        this.mArray = mApkGroup;
        notifyDataSetChanged();
    }
}
