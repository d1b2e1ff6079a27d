/*
 * Binds a list of ApkInfo records to rows that show a name, an icon, intro text, a progress bar
 * and a status button, and patches those rows in place when download events arrive. Each status
 * button carries its row position, stored by getView, and its callbacks use it to look up the item
 * and forward the action to the ItemActionListener. Progress and state events find the matching
 * item through Utils.getPosition, update its fields, then call updateView, which redraws only the
 * on-screen child. setListView must be called first; until then updateView redraws nothing and row
 * clicks do nothing. If the in-place redraw throws, a full notifyDataSetChanged is posted to the
 * main looper.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.ApkDetailsActivity;
import com.renvanex.firemarket.apkcontroll.DownloadObserver;
import com.renvanex.firemarket.apkcontroll.ItemActionListener;
import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.button.CommClickButton;
import com.renvanex.firemarket.download.button.NewStatusButton;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.view.ChoiceModuleView;
import com.renvanex.firemarket.view.FhProgressBarView;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class GuessLikeListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, DownloadObserver
{
    private Context mContext;
    
    private ListView mListView;
    
    private List<ApkInfo> mArray;
    
    private List<String> mUrlList;
    
    private ApkInfo mTempApkInfo;
    
    private ItemActionListener mItemActionlistener;
    
    DisplayImageOptions options;
    
    private ImageLoader imageLoader;
    
    private ApkInfo mApkInfo;
    
    private Handler mHandler;
    
    private ChoiceModuleView.LoadMoreData mLoadMoreData;
    
    private LayoutInflater mLayoutInflater;
    
    /**
     * One listener shared by every row; each callback turns the button back into an item through
     * the position that getView last wrote with setExtraInt.
     */
    private NewStatusButton.ButtonStateListener clickButtonListener = new NewStatusButton.ButtonStateListener() {
        @Override
        public void onDownloadClick(NewStatusButton actionButton, int clickType) {
            // With no ItemActionListener these clicks are ignored, whereas onOpenClick still runs
            // and hands the null listener to Constants.openApp.
            if (mItemActionlistener == null)
                return;
            int position = actionButton.getExtraInt();
            ApkInfo apkInfo = mArray.get(position);
            int[] start_location = new int[2];
            // The coordinates passed are the new array's default zeros, and no source label is
            // given.
            mItemActionlistener.onStartDownload(apkInfo, start_location[0], start_location[1], null);
        }
        
        public void onUpdateClick(NewStatusButton actionButton, int clickType) {
            if (mItemActionlistener == null)
                return;
            int position = actionButton.getExtraInt();
            ApkInfo apkInfo = mArray.get(position);
            if (apkInfo == null)
                return;
            // Update passes fixed 0, 0 coordinates and a fixed source label string.
            mItemActionlistener.onStartUpdate(apkInfo, 0, 0, "猜你喜欢");
        }
        
        @Override
        public void onInstallClick(NewStatusButton actionButton, int clickType) {
            if (mItemActionlistener == null)
                return;
            int position = actionButton.getExtraInt();
            ApkInfo apkInfo = mArray.get(position);
            if (apkInfo == null)
                return;
            mItemActionlistener.onStartInstall(apkInfo);
        }
        
        @Override
        public void onStopClick(NewStatusButton actionButton, int clickType) {
            if (mItemActionlistener == null)
                return;
            int position = actionButton.getExtraInt();
            ApkInfo apkInfo = mArray.get(position);
            if (apkInfo == null)
                return;
            mItemActionlistener.onPauseDownload(apkInfo);
        }
        
        @Override
        public void onOpenClick(NewStatusButton actionButton, int clickType) {
            // Unlike the other callbacks, this one has no listener check, so opening works even
            // when mItemActionlistener is null.
            int position = actionButton.getExtraInt();
            ApkInfo apkInfo = mArray.get(position);
            if (apkInfo == null)
                return;
            Constants.openApp(mContext, apkInfo, mItemActionlistener);
        }
    };
    
    public GuessLikeListAdapter(Context mContext, List<ApkInfo> mArray, ImageLoader imageLoader,
            ItemActionListener item)
    {
        super();
        this.mContext = mContext;
        this.mArray = mArray;
        this.mItemActionlistener = item;
        this.imageLoader = imageLoader;
        // Bound to the context's main looper, so the fallback refresh posted from updateView runs
        // on the main thread.
        mHandler = new Handler(mContext.getMainLooper());
        // Collects each distinct icon loading URI requested by getView.
        mUrlList = new ArrayList<String>();
        mLayoutInflater = LayoutInflater.from(mContext);
    }
    
    @Override
    public int getCount() {
        return mArray.size();
    }
    
    /**
     * Returns the position boxed as an Integer, not the ApkInfo; code that needs the item reads
     * mArray directly.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    private class ViewHolder
    {
        TextView mNameText;
        
        ImageView mIconImage;
        
        CommClickButton mDownloadBtn;
        
        FhProgressBarView mProgressBar;
        
        TextView mDescLayout;
        
        View mLineView;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder mHolder;
        ApkInfo info = mArray.get(position);
        if (convertView == null)
        {
            mHolder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.apk_guess_like_layout, null);
            mHolder.mDownloadBtn = (CommClickButton) convertView.findViewById(R.id.fh_appinfo_get_button);
            mHolder.mIconImage = (ImageView) convertView.findViewById(R.id.fh_appinfo_app_imageview);
            mHolder.mNameText = (TextView) convertView.findViewById(R.id.fh_appinfo_app_name);
            mHolder.mProgressBar = (FhProgressBarView) convertView.findViewById(R.id.apk_download_progressview);
            mHolder.mDescLayout = (TextView) convertView.findViewById(R.id.fh_appinfo_desc_text);
            mHolder.mLineView = convertView.findViewById(R.id.fh_app_baseline);
            // The holder kept in the tag is what updateView reads back to redraw a visible row
            // without rebinding it.
            convertView.setTag(mHolder);
        }
        else
        {
            mHolder = (ViewHolder) convertView.getTag();
        }
        mHolder.mNameText.setText(info.getApp_name());
        mHolder.mDownloadBtn.resetButtonState(info.getStatus());
        // The position stored here is what the shared clickButtonListener uses to find the item.
        mHolder.mDownloadBtn.setExtraInt(position);
        // A locally held drawable, or the default icon, is shown first; the image loader call
        // below then targets the same ImageView.
        if (info.getIconDrawable() != null)
        {
            mHolder.mIconImage.setImageDrawable(info.getIconDrawable());
        }
        else
        {
            mHolder.mIconImage.setImageResource(R.drawable.fh_new_app_default_icon);
        }
        mHolder.mDownloadBtn.setButtonClickListener(clickButtonListener);
        mHolder.mProgressBar.modifyState(info, mHolder.mDescLayout);
        mHolder.mDescLayout.setText(info.getApp_rec_intro());
        // Icons are fetched from the network on Wi-Fi or when the "setting_showpic" preference is
        // true (default true); otherwise an empty URI is passed instead of the icon URL.
        if (NetUtils.isWifi() || PreferenceUtil.getInstance(mContext).getBoolean("setting_showpic", true))
        {
            imageLoader.displayImage(info.getIcon_url(), mHolder.mIconImage, options);
            // Checking contains before adding keeps the list free of duplicate URIs across
            // rebinds.
            String url = imageLoader.getLoadingUriForView(mHolder.mIconImage);
            if (!mUrlList.contains(url))
            {
                mUrlList.add(url);
            }
        }
        else
        {
            imageLoader.displayImage("", mHolder.mIconImage, options);
        }
        // The divider is hidden only on the last row; with 5 items, position 4 hides it and
        // positions 0 to 3 show it.
        if (position + 1 == mArray.size())
        {
            mHolder.mLineView.setVisibility(View.GONE);
        }
        else
        {
            mHolder.mLineView.setVisibility(View.VISIBLE);
        }
        return convertView;
    }
    
    /**
     * Replaces the list without notifying the ListView; the caller must trigger a refresh, for
     * example with updateCurView.
     */
    public void setmArray(List<ApkInfo> mArray)
    {
        this.mArray = mArray;
        
    }
    
    /**
     * Opens the details screen for the tapped row, passing its package name and app id as extras.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ApkInfo info = mArray.get(position);
        Intent intent = new Intent(mContext, ApkDetailsActivity.class);
        intent.putExtra("apkpkg", info.getApp_pname());
        intent.putExtra("apkid", info.getAppid());
        mContext.startActivity(intent);
    }
    
    @Override
    public void onDownloadProgressed(ApkInfo info) {
        // Index -1 means the app is not in this list, and the event is ignored; otherwise the
        // fields are copied onto the stored item instead of replacing it.
        int index = Utils.getPosition(mArray, info);
        if (index != -1)
        {
            mArray.get(index).setDownSize(info.getDownSize());
            mArray.get(index).setApp_size(info.getApp_size());
            mArray.get(index).setStatus(info.getStatus());
            mArray.get(index).setPatch_size(info.getPatch_size());
            mArray.get(index).setSpeed(info.getSpeed());
            updateView(index);
        }
    }
    
    @Override
    public void onDownloadStateChanged(String apkName, int state) {
        // Builds a probe ApkInfo that holds only the package name, so Utils.getPosition can look
        // it up the same way as in onDownloadProgressed.
        mTempApkInfo = new ApkInfo();
        mTempApkInfo.setApp_pname(apkName);
        int index = Utils.getPosition(mArray, mTempApkInfo);
        if (index != -1)
        {
            // A reset to DOWNLOAD_INIT also clears the downloaded size, so the progress bar does
            // not keep the old amount.
            if (state == Constants.DOWNLOAD_INIT)
            {
                mArray.get(index).setDownSize(0);
            }
            mArray.get(index).setStatus(state);
            updateView(index);
        }
    }
    
    /**
     * Turns the adapter index into a child index by subtracting the first visible position; for
     * example, with row 3 first on screen, index 5 maps to child 2. Rows off screen give a null
     * child and are skipped, since getView binds them again when they scroll in.
     */
    private void updateView(int index) {
        try {
            if (mListView != null)
            {
                int visiblePos = mListView.getFirstVisiblePosition();
                View view = mListView.getChildAt(index - visiblePos);
                if (view != null)
                {
                    ApkInfo info = mArray.get(index);
                    ViewHolder mHolder = (ViewHolder) view.getTag();
                    if (mHolder != null)
                    {
                        mHolder.mProgressBar.modifyState(info, mHolder.mDescLayout);
                        mHolder.mDownloadBtn.resetButtonState(info.getStatus());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure of the in-place redraw, a full notifyDataSetChanged is queued on the
            // main thread instead.
            mHandler.post(runnableUi);
        }
        
    }
    
    int index = 0;
    
    Runnable runnableUi = new Runnable() {
        @Override
        public void run() {
            updateCurView();
        }
    };
    
    public void updateCurView() {
        notifyDataSetChanged();
    }
    
    /**
     * Registers this adapter as the item click handler, which is the only way onItemClick gets
     * wired.
     */
    public void setListView(ListView listView)
    {
        mListView = listView;
        if (mListView != null)
        {
            mListView.setOnItemClickListener(this);
        }
    }
}
