/*
 * Lists history entries, each with an open button and a bottom panel that holds delete and details
 * actions; at most one panel is expanded at a time, tracked by openId. Tapping a row toggles its
 * panel and, if the row plus panel would run past the window bottom, scrolls it into view. Delete
 * either asks for confirmation or, once the user ticks "don't ask again", deletes at once;
 * deleting cancels the download, drops the entry and notifies the callback when the list becomes
 * empty. As a download observer it ignores progress and acts only on the installed and init
 * states.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.ApkDetailsActivity;
import com.renvanex.firemarket.apkcontroll.DownloadObserver;
import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class HistoryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, DownloadObserver
{
    private Context mContext;
    
    private List<ApkInfo> mArray;
    
    DisplayImageOptions options;
    
    private ImageLoader imageLoader;
    
    private DownloadManagerAdapter.Callback callback;
    
    /**
     * Position of the row whose bottom panel is expanded, or -1 when none is.
     */
    private int openId = -1;
    
    private ListView mListView;
    
    public HistoryAdapter(Context mContext, List<ApkInfo> mArray, ImageLoader imageLoader,
            DownloadManagerAdapter.Callback callback)
    {
        super();
        this.mContext = mContext;
        this.mArray = mArray;
        this.imageLoader = imageLoader;
        // logo_bg is shown while loading, for an empty URI and on failure, and icons are cached in
        // memory and on disk as RGB_565 bitmaps.
        options =
            new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.logo_bg).showImageForEmptyUri(R.drawable.logo_bg)
                    .showImageOnFail(R.drawable.logo_bg).cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565).build();
        this.callback = callback;
    }
    
    @Override
    public int getCount() {
        // A null list is treated as empty.
        return mArray == null ? 0 : mArray.size();
    }
    
    @Override
    public Object getItem(int position) {
        return position;
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    public void setList(List<ApkInfo> array)
    {
        // Replaces the list without calling notifyDataSetChanged, so the caller must refresh.
        this.mArray = array;
    }
    
    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        
        ViewHolder mHolder;
        if (view == null)
        {
            view = View.inflate(mContext, R.layout.history_item_layout, null);
            mHolder = new ViewHolder();
            mHolder.mNameText = (TextView) view.findViewById(R.id.apk_history_name);
            mHolder.mIconImage = (ImageView) view.findViewById(R.id.apk_history_icon);
            mHolder.mOpenBtn = (Button) view.findViewById(R.id.apk_history_btn);
            mHolder.mStatusText = (TextView) view.findViewById(R.id.apk_history_status);
            mHolder.mDelText = (LinearLayout) view.findViewById(R.id.apk_history_delete);
            mHolder.mInfoText = (LinearLayout) view.findViewById(R.id.apk_history_info);
            mHolder.mBottomLayout = (LinearLayout) view.findViewById(R.id.apk_history_layout);
            view.setTag(mHolder);
        }
        else
        {
            mHolder = (ViewHolder) view.getTag();
        }
        // Item and position are captured as finals; the listeners are recreated on every bind, so
        // a reused view always acts on the item it currently shows.
        final ApkInfo mInfo = mArray.get(position);
        mHolder.mNameText.setText(mInfo.getApp_name());
        mHolder.mOpenBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Constants.openApp(mContext, mInfo, null);
            }
        });
        
        if (openId == position)
        {
            mHolder.mBottomLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            mHolder.mBottomLayout.setVisibility(View.GONE);
        }
        mHolder.mDelText.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The "show_del_history" flag, written by the dialog's checkbox, skips the
                // confirmation once it is true.
                if (PreferenceUtil.getInstance(mContext).getBoolean("show_del_history", false))
                {
                    DelItem(mInfo, position);
                }
                else
                {
                    showDeleteDialog(mContext, mInfo, position);
                }
            }
        });
        
        mHolder.mInfoText.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ApkDetailsActivity.class);
                intent.putExtra("apkpkg", mInfo.getApp_pname());
                intent.putExtra("apkid", mInfo.getAppid());
                mContext.startActivity(intent);
            }
        });
        if (NetUtils.isWifi() || PreferenceUtil.getInstance(mContext).getBoolean("setting_showpic", true))
        {
            imageLoader.displayImage(mInfo.getIcon_url(), mHolder.mIconImage, options);
        }
        else
        {
            imageLoader.displayImage("", mHolder.mIconImage, options);
        }
        return view;
    }
    
    /**
     * Builds a confirmation dialog whose delete button removes the entry and can store the "don't
     * ask again" choice.
     */
    private void showDeleteDialog(final Context context, final ApkInfo info, final int pos) {
        final Dialog delDialog = new Dialog(context, R.style.dialog);
        View mContentView = View.inflate(context, R.layout.download_delete_dialog, null);
        delDialog.setContentView(mContentView);
        TextView mContent = (TextView) mContentView.findViewById(R.id.content_textView);
        
        mContent.setText("确定要删除本条历史记录么？删除之后不会对应用的使用造成影响。");
        final CheckBox check = (CheckBox) mContentView.findViewById(R.id.not_tip_next);
        check.setChecked(false);
        Button cancelBtn = (Button) mContentView.findViewById(R.id.button_cancel);
        final Button downloadBtn = (Button) mContentView.findViewById(R.id.button_del);
        
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (delDialog != null && delDialog.isShowing())
                {
                    delDialog.dismiss();
                }
            }
        });
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                int[] start_location = new int[2];
                downloadBtn.getLocationInWindow(start_location);
                // Deletion runs only while the dialog is showing, so a second tap after dismissal
                // does nothing.
                if (delDialog != null && delDialog.isShowing())
                {
                    DelItem(info, pos);
                    if (check.isChecked())
                    {
                        PreferenceUtil.getInstance(mContext).setPrefrence("show_del_history", true);
                    }
                    delDialog.dismiss();
                }
            }
        });
        if (!delDialog.isShowing())
        {
            delDialog.show();
        }
        
    }
    
    /**
     * Cancels the download for the entry, removes it by position, refreshes, collapses any open
     * panel, and reports an empty list to the callback.
     */
    public void DelItem(ApkInfo info, int pos)
    {
        DownloadManager.cancelDownload(info, mContext);
        mArray.remove(pos);
        notifyDataSetChanged();
        openId = -1;
        if (getCount() == 0)
        {
            callback.handleClearEvent();
        }
    }
    
    class ViewHolder
    {
        TextView mNameText, mOpenText, mStatusText;
        
        ImageView mIconImage;
        
        Button mOpenBtn;
        
        LinearLayout mDelText, mInfoText, mBottomLayout;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // Tapping the expanded row collapses it; tapping any other row expands that one instead.
        if (openId == position)
        {
            openId = -1;
        }
        else
        {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            // y is the row's bottom edge on screen; dip2px(40) is added only when no row is
            // currently expanded, and the window height is then subtracted. Example: bottom 1800,
            // an extra 120 px and a window height of 1900 give y = 20, so the row is scrolled to.
            int y = location[1] + view.getHeight();
            if (openId == -1)
            {
                y += DisplayUtil.dip2px(40.0F);
            }
            y = y - DisplayUtil.Winheight;
            openId = position;
            if (y > 0)
            {
                // The 50 ms delay lets setSelection run after the notifyDataSetChanged below has
                // been posted.
                mListView.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        mListView.setSelection(position);
                    }
                }, 50);
            }
        }
        notifyDataSetChanged();
    }
    
    public void setListView(ListView mListView)
    {
        this.mListView = mListView;
        // mListView is dereferenced without a check, so a null ListView throws here.
        this.mListView.setOnItemClickListener(this);
    }
    
    @Override
    public void onDownloadProgressed(ApkInfo info) {
        
    }
    
    @Override
    public void onDownloadStateChanged(String apkName, int state) {
        // An install event only asks the callback to clear or reload, without touching the list.
        if (state == Constants.DOWNLOAD_INSTALLED)
        {
            if (callback != null)
            {
                callback.handleClearEvent();
            }
            return;
        }
        // Only the first entry with a matching package name is handled; a DOWNLOAD_INIT removes
        // it, and other states leave the list unchanged.
        for (int i = 0; i < mArray.size(); i++)
        {
            if (mArray.get(i).getApp_pname().equals(apkName))
            {
                if (state == Constants.DOWNLOAD_INIT)
                {
                    mArray.remove(i);
                    notifyDataSetChanged();
                    if (getCount() == 0)
                    {
                        if (callback != null)
                        {
                            callback.handleClearEvent();
                        }
                    }
                }
                break;
            }
        }
        
    }
}
