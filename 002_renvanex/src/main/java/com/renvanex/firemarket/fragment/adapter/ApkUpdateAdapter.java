package com.renvanex.firemarket.fragment.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.firemarket.apkcontroll.DownloadObserver;
import com.renvanex.firemarket.apkcontroll.ItemActionListener;
import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.button.AbsStatusButton;
import com.renvanex.firemarket.download.button.ClickButton;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.stats.MobileStats;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Rows for apps with updates. The adapter also observes downloads, writes progress and status into
 * its own list items, and refreshes on the main thread.
 */
public class ApkUpdateAdapter extends BaseAdapter implements DownloadObserver {
    private Context mContext;
    private List<ApkInfo> mArray;
    private List<String> mUrlList;
    ListView myListView;
    private ImageLoader imageLoader;
    private PackageManager pm;
    Callback callback;
    private Handler mHandler;
    private ApkInfo mTempApkInfo;
    private ItemActionListener mItemActionlistener;
    DisplayImageOptions options;
    private String mTag;
    private String mKey;

    /**
     * One listener serves every row's button, and the row is found through the button's extra int,
     * which getView sets on each bind. Each action first stamps mTag, set through setTagKey, onto
     * the item.
     */
    private AbsStatusButton.ButtonStateListener clickButtonListener = new AbsStatusButton.ButtonStateListener() {

        @Override
        public void onDownloadClick(AbsStatusButton actionButton,
                int clickType) {
            if (mItemActionlistener != null) {
                int position = actionButton.getExtraInt();
                ApkInfo apkInfo = mArray.get(position);
                apkInfo.setTag(mTag);
                int[] start_location = new int[2];
                actionButton.getLocationOnScreen(start_location);
                // Only the vertical screen position comes from the button; x is a fixed 35 dp
                // converted to pixels.
                start_location[0] = DisplayUtil.dip2px(35.0f);
                mItemActionlistener.onStartDownload(apkInfo, start_location[0],
                        start_location[1], mTag);
            }
        }

        @Override
        public void onUpdateClick(AbsStatusButton actionButton, int clickType) {
            if (mItemActionlistener != null) {
                int position = actionButton.getExtraInt();
                ApkInfo apkInfo = mArray.get(position);
                if (apkInfo != null) {
                    apkInfo.setTag(mTag);
                    int[] start_location = new int[2];
                    actionButton.getLocationOnScreen(start_location);
                    start_location[0] = DisplayUtil.dip2px(35.0f);
                    mItemActionlistener.onStartUpdate(apkInfo,
                            start_location[0], start_location[1], mTag);
                    MobileStats.onClickEvent(mContext, "app_update", "update");

                }
            }
        }

        @Override
        public void onInstallClick(AbsStatusButton actionButton, int clickType) {

            if (mItemActionlistener != null) {
                int position = actionButton.getExtraInt();
                ApkInfo apkInfo = mArray.get(position);
                if (apkInfo != null) {
                    apkInfo.setTag(mTag);
                    mItemActionlistener.onStartInstall(apkInfo);
                }
            }

        }

        @Override
        public void onStopClick(AbsStatusButton actionButton, int clickType) {
            if (mItemActionlistener != null) {
                int position = actionButton.getExtraInt();
                ApkInfo apkInfo = mArray.get(position);
                if (apkInfo != null) {
                    apkInfo.setTag(mTag);
                    mItemActionlistener.onPauseDownload(apkInfo);

                }
            }
        }

        @Override
        public void onOpenClick(AbsStatusButton actionButton, int clickType) {
            // Unlike the other actions, opening does not require mItemActionlistener and passes it
            // on as it is.
            int position = actionButton.getExtraInt();
            ApkInfo apkInfo = mArray.get(position);
            if (apkInfo != null) {
                Constants.openApp(mContext,apkInfo,mItemActionlistener);
            }
        }
    };

    public ApkUpdateAdapter(Context context, List<ApkInfo> array,
            ItemActionListener item, Callback callback, ImageLoader imageLoader) {
        this.mContext = context;
        this.mArray = array;
        this.mItemActionlistener = item;
        this.callback = callback;
        this.imageLoader = imageLoader;
        mUrlList = new ArrayList<String>();
        pm = context.getPackageManager();
        // Posting to the main looper makes refreshes from download callbacks run on the UI thread,
        // whichever thread reports them.
        mHandler = new Handler(context.getMainLooper());
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.logo_bg)
                .showImageForEmptyUri(R.drawable.logo_bg)
                .showImageOnFail(R.drawable.logo_bg).cacheInMemory(true)
                .cacheOnDisc(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public int getCount() {
        return mArray.size();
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
        ViewHolder mHolder;
        if (convertView == null) {
            mHolder = new ViewHolder();
            convertView = View.inflate(mContext, R.layout.apk_update_item, null);
            mHolder.mIconImage = (ImageView) convertView
                    .findViewById(R.id.apk_imageView);
            mHolder.mNameText = (TextView) convertView
                    .findViewById(R.id.name_textview);
            mHolder.mOldVersionText = (TextView) convertView
                    .findViewById(R.id.old_version_textView);
            mHolder.mNewVersionText = (TextView) convertView
                    .findViewById(R.id.new_version_textView);
            mHolder.mPathSizeText = (TextView) convertView
                    .findViewById(R.id.app_pathch_size);
            mHolder.mSizeText = (TextView) convertView
                    .findViewById(R.id.size_textView);
            mHolder.mUpBtn = (ClickButton) convertView
                    .findViewById(R.id.update_button);
            mHolder.mPathIntroduceText = (TextView) convertView
                    .findViewById(R.id.app_instruction);
            mHolder.mNotReminderBtn = (Button) convertView
                    .findViewById(R.id.no_reminder_button);
            // Set once at inflate, because the listener is shared; only the position changes per
            // bind.
            mHolder.mUpBtn.setButtonClickListener(clickButtonListener);
            convertView.setTag(mHolder);
        } else
            mHolder = (ViewHolder) convertView.getTag();

        final ApkInfo info = mArray.get(position);
        android.content.pm.PackageInfo sinfo = null;
        try {
            sinfo = pm.getPackageInfo(
                    info.getApp_pname(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        {
            mHolder.mNameText.setText(info.getApp_name());
            if (sinfo == null || StringUtils.isBlank(sinfo.versionName))
                mHolder.mOldVersionText.setText("->");
            else
                mHolder.mOldVersionText.setText(sinfo.versionName + "  ->");
            mHolder.mNewVersionText.setText(info.getVersion_name());
            // Button state is restored from the item's status and percent on every bind, since the
            // view is recycled.
            mHolder.mUpBtn.resetButtonState(info.getStatus(),
                    info.getPersent());
            mHolder.mUpBtn.setExtraInt(position);

            if (NetUtils.isWifi() || PreferenceUtil.getInstance(mContext)
                    .getBoolean("setting_showpic", true)) {
                imageLoader.displayImage(info.getIcon_url(),
                        mHolder.mIconImage, options);
                // Records the uri the loader now ties to the view; the contains check keeps each
                // one listed once.
                String url = imageLoader.getLoadingUriForView(mHolder.mIconImage);
                if (!mUrlList.contains(url)) {
                    mUrlList.add(url);
                }
            } else {
                imageLoader.displayImage("", mHolder.mIconImage, options);
            }

            mHolder.mSizeText.setText(Utils.getAppSize(info.getApp_size()));
        }

        String patchPath = info.getPatch();
        if (null != patchPath && patchPath.length() > 0) {
            mHolder.mPathSizeText.setText(Utils.getAppSize(info
                    .getPatch_size()));
            mHolder.mSizeText.setPaintFlags(mHolder.mSizeText.getPaintFlags()
                    | Paint.STRIKE_THRU_TEXT_FLAG);
            mHolder.mPathIntroduceText.setVisibility(View.VISIBLE);
            mHolder.mPathSizeText.setVisibility(View.VISIBLE);
        } else {
            mHolder.mPathIntroduceText.setVisibility(View.INVISIBLE);
            mHolder.mPathSizeText.setVisibility(View.INVISIBLE);
            mHolder.mSizeText.setPaintFlags(mHolder.mSizeText.getPaintFlags()
                    & ~Paint.STRIKE_THRU_TEXT_FLAG);

        }

        // Until the user confirms with the box checked, show_no_update_tip stays false and each
        // click asks first. After that, the row is cancelled at once.
        mHolder.mNotReminderBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!PreferenceUtil.getInstance(mContext).getBoolean(
                        "show_no_update_tip", false)) {
                    showNoUpdateDialog(mContext, position);
                } else {
                    cancelUpdate(position);
                }
            }
        });

        return convertView;
    }

    public interface Callback {
        void cancelUpdate(int appid, String name);

        void delItem(int position);

        void stateChange(String packageName, int state);
    }

    /**
     * position must index the current list. The item is read before removal, so the callback still
     * gets its appid and name.
     */
    public void cancelUpdate(int position) {
        ApkInfo apk = mArray.get(position);
        mArray.remove(position);
        callback.cancelUpdate(apk.getAppid(),apk.getApp_name());
        notifyDataSetChanged();
    }

    private class ViewHolder {
        TextView mNameText;
        TextView mOldVersionText;
        TextView mNewVersionText;
        TextView mSizeText;
        TextView mPathSizeText;
        ClickButton mUpBtn;
        TextView mPathIntroduceText;
        ImageView mIconImage;
        Button mNotReminderBtn;

    }

    @Override
    public void onDownloadProgressed(ApkInfo info) {
        // A result of -1 means the app is not in this list, and the report is ignored. Otherwise
        // only downSize, status and patch size are copied into the list's own item.
        int index = Utils.getPosition(mArray, info);
        if (index != -1) {
            mArray.get(index).setDownSize(info.getDownSize());
            mArray.get(index).setStatus(info.getStatus());
            mArray.get(index).setPatch_size(info.getPatch_size());
            mHandler.post(runnableUi);
        }
    }

    @Override
    public void onDownloadStateChanged(String apkName, int state) {
        // A throwaway item holding only the package name serves as the lookup key.
        mTempApkInfo = new ApkInfo();
        mTempApkInfo.setApp_pname(apkName);
        int index = Utils.getPosition(mArray, mTempApkInfo);
        if (index != -1) {
            // state 3 drops the item; state 0 is reported as state 5
            if (state == Constants.DOWNLOAD_INSTALLED) {
               // The list itself is left unchanged here; removing the row is up to the callback.
               callback.delItem(index); 
            } else {
                if(state == Constants.DOWNLOAD_INIT){
                    state = Constants.DOWNLOAD_UPDATE;
                }
                // The caller hears the new state before the row's own status changes.
                callback.stateChange(apkName,state);
                mArray.get(index).setStatus(state);
                mHandler.post(runnableUi);
            }
        }
    }

    /**
     * One runnable is reused for every posted refresh.
     */
    Runnable runnableUi = new Runnable() {
        @Override
        public void run() {
            updateCurView();
        }
    };

    public void updateCurView() {
        notifyDataSetChanged();
    }
    
    public void setTagKey(String tag, String key) {
        mTag = tag;
        mKey = key;
    }

    /**
     * Width is the screen width minus the dialog margin in pixels, truncated: 1080 minus 40.5
     * gives 1039.
     */
    private void showNoUpdateDialog(Context context, final int position) {
        final Dialog delDialog = new Dialog(context, R.style.dialog);
        View mContentView = View.inflate(context,
                R.layout.download_delete_dialog, null);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                (int) (DisplayUtil.Winwidth - mContext.getResources()
                        .getDimension(R.dimen.dialog_window_margin)),
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        delDialog.setContentView(mContentView, layoutParams);

        TextView titleTextView = (TextView) mContentView
                .findViewById(R.id.textView);
        titleTextView.setText("提示");
        TextView contentTextView = (TextView) mContentView
                .findViewById(R.id.content_textView);
        contentTextView.setText("确定不再显示该应用的升级信息吗？");
        final CheckBox check = (CheckBox) mContentView
                .findViewById(R.id.not_tip_next);
        // Checked by default, so confirming without touching it stops future prompts.
        check.setChecked(true);
        Button cancelBtn = (Button) mContentView
                .findViewById(R.id.button_cancel);
        Button okBtn = (Button) mContentView.findViewById(R.id.button_del);
        okBtn.setText("确定");
        // Cancel only closes the dialog; nothing is removed or saved.
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null != delDialog && delDialog.isShowing()) {
                    delDialog.dismiss();
                }
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both branches write the preference, so confirming with the box cleared keeps the
                // prompt on later clicks.
                if (check.isChecked()) {
                    PreferenceUtil
                            .getInstance(mContext)
                            .setPrefrence(
                                    "show_no_update_tip", true);
                } else {
                    PreferenceUtil
                            .getInstance(mContext)
                            .setPrefrence(
                                    "show_no_update_tip", false);
                }
                delDialog.dismiss();
                cancelUpdate(position);
            }
        });
        if (!delDialog.isShowing()) {
            delDialog.show();
        }
    }

}
