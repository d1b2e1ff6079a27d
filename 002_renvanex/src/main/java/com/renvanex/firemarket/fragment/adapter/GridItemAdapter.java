/*
 * Backs one small grid of apps, showing at most the first three entries with icon, name, size and
 * a status button, and mirrors download progress into those rows. The constructor passes each
 * given ApkInfo through ApkUtils.Compare into a private list, which every later method reads and
 * updates. As a DownloadObserver it receives progress and state callbacks, patches the matching
 * entry in place, and posts runnableUi to the main looper so notifyDataSetChanged runs there.
 * Button taps go through one shared listener that reads the row index stored on the button and
 * forwards the entry to ItemActionListener under the tag set by setTagKey.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.ApkDetailsActivity;
import com.renvanex.firemarket.apkcontroll.DownloadObserver;
import com.renvanex.firemarket.apkcontroll.ItemActionListener;
import com.renvanex.firemarket.comm.ApkUtils;
import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.button.AbsStatusButton;
import com.renvanex.firemarket.download.button.ClickButton;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Function:fragment中使用的grid使用的adapter
 */
public class GridItemAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, DownloadObserver {

    /**
     * Receives download, update, install, pause and open requests from the status buttons; when it
     * is null, every tap except open does nothing, and open still passes it along.
     */
    private ItemActionListener mItemActionlistener;

    private Context mContext;

    /**
     * Scratch probe for onDownloadStateChanged, which is given only a package name.
     */
    private ApkInfo mTempApkInfo;

    private LayoutInflater mLayoutInflater;

    private List<ApkInfo> mArray;

    /**
     * Loading URIs of the icons shown so far, each recorded once.
     */
    private List<String> mUrlList;

    private String mTag;

    private String mKey;

    /**
     * Bound to the context's main looper so download callbacks can hand UI refreshes to the main
     * thread.
     */
    private Handler mHandler;

    private ImageLoader imageLoader;

    DisplayImageOptions options;

    /**
     * The default offset of 2 makes clicked list position 2 the first entry; see onItemClick.
     */
    private int posStart = 2;

    /**
     * Sets the offset subtracted from a clicked position before looking up the item.
     * 
     * @param start offset of the first item
     */
    public void setPosStart(int start) {
        posStart = start;
    }

    /**
     * The given list is not kept; each entry is passed through ApkUtils.Compare and the result
     * goes into a new list, so adding or removing entries in the caller's list is not seen here.
     */
    public GridItemAdapter(Context mContext, List<ApkInfo> mArray, ImageLoader mImageLoader,
            ItemActionListener item) {
        this.mContext = mContext;
        this.mArray = new ArrayList<ApkInfo>();
        for (int i = 0; i < mArray.size(); i++) {
            ApkInfo apkinfo = ApkUtils.getInstance(mContext).Compare(mArray.get(i));
            this.mArray.add(apkinfo);
        }
        this.mItemActionlistener = item;
        mHandler = new Handler(mContext.getMainLooper());
        mUrlList = new ArrayList<String>();

        this.imageLoader = mImageLoader;
        // These options show logo_bg while loading, for an empty URI and on failure; the
        // no-picture branch in getView relies on the empty-URI case.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.logo_bg) // 设置图片在下载期间显示的图片
                .showImageForEmptyUri(R.drawable.logo_bg)// 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.logo_bg) // 设置图片加载/解码过程中错误时候显示的图片
                .cacheInMemory(true)// 设置下载的图片是否缓存在内存中
                .cacheOnDisc(true)// 设置下载的图片是否缓存在SD卡中
                .considerExifParams(true) // 是否考虑JPEG图像EXIF参数（旋转，翻转）
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        mLayoutInflater = LayoutInflater.from(this.mContext);

    }

    @Override
    public int getCount() {
        // Caps the grid at three cells, e.g. 5 entries show 3 and 2 entries show 2; a null or
        // empty list shows none.
        if ((mArray == null || mArray.size() == 0)) {
            return 0;
        } else {
            return (mArray.size() > 3) ? 3 : mArray.size();
        }
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the ApkInfo, so callers that want the entry must index
        // the list.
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
            convertView = mLayoutInflater.inflate(R.layout.grid_apk_item, null);
            mHolder.mIconImage = (ImageView)convertView.findViewById(R.id.apk_icon);
            mHolder.mNameText = (TextView)convertView.findViewById(R.id.apk_name_text);
            mHolder.mSizeText = (TextView)convertView.findViewById(R.id.apk_size_text);
            mHolder.mDownloadBtn = (ClickButton)convertView.findViewById(R.id.apk_download_up_btn);
            // The single shared clickButtonListener is attached once per inflated view and tells
            // rows apart by the extra int set on each bind.
            mHolder.mDownloadBtn.setButtonClickListener(clickButtonListener);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder)convertView.getTag();
        }

        ApkInfo info = mArray.get(position);
        mHolder.mNameText.setText(info.getApp_name());
        // Button state is reset from the entry's status and percent on every bind, so a recycled
        // view shows this entry's download state rather than the last one's.
        mHolder.mDownloadBtn.resetButtonState(info.getStatus(), info.getPersent());
        mHolder.mDownloadBtn.setExtraInt(position);
        // Icons load over Wi-Fi, or on any network when the "setting_showpic" preference is true,
        // which it is by default; otherwise the empty URI makes the loader show the logo_bg
        // placeholder.
        if (NetUtils.isWifi()
                || PreferenceUtil.getInstance(mContext).getBoolean(
                        "setting_showpic", true)) {
            imageLoader.displayImage(info.getIcon_url(), mHolder.mIconImage, options);
            // Records the URI the loader now has pending for this view, skipping duplicates.
            String uri = imageLoader.getLoadingUriForView(mHolder.mIconImage);
            if (!mUrlList.contains(uri)) {
                mUrlList.add(uri);
            }
        } else {
            imageLoader.displayImage("", mHolder.mIconImage, options);
        }
        mHolder.mSizeText.setText(info.getApp_size_str());
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
        // Maps a clicked position to an entry by subtracting posStart; with the default 2,
        // position 5 opens entry 3 if it exists, while positions below 2 or past the list are
        // ignored.
        if ((position - posStart) < mArray.size() && position >= posStart) {
            ApkInfo item = mArray.get(position - posStart);
            // The details screen receives the package name under "apkpkg" and the id under
            // "apkid".
            Intent intent = new Intent(mContext, ApkDetailsActivity.class);
            intent.putExtra("apkpkg", item.getApp_pname());
            intent.putExtra("apkid", item.getAppid());
            mContext.startActivity(intent);
        }
    }

    int index = 0;

    @Override
    public void onDownloadProgressed(ApkInfo info) {

        // Utils.getPosition returns -1 when the reported app is not in this grid, and such
        // callbacks are ignored.
        int index = Utils.getPosition(mArray, info);
        if (index != -1) {
            // Copies downloaded size, total size and status onto the stored entry so the next bind
            // shows them.
            mArray.get(index).setDownSize(info.getDownSize());
            mArray.get(index).setApp_size(info.getApp_size());
            mArray.get(index).setStatus(info.getStatus());

            // 增加补丁size
            mArray.get(index).setPatch_size(info.getPatch_size());
            // notifyDataSetChanged must run on the main thread, so the refresh is posted rather
            // than called directly.
            mHandler.post(runnableUi);
        }

    }

    @Override
    public void onDownloadStateChanged(String apkName, int state) {

        // A new probe is built on each call with only its package name set, so the lookup can
        // match on nothing but the package name.
        mTempApkInfo = new ApkInfo();
        mTempApkInfo.setApp_pname(apkName);
        int index = Utils.getPosition(mArray, mTempApkInfo);
        if (index != -1) {
            // On DOWNLOAD_INIT the downloaded size is reset to 0 before the state is stored, so
            // stale progress does not carry over into a new download.
            if (state == Constants.DOWNLOAD_INIT) {
                mArray.get(index).setDownSize(0);
            }
            mArray.get(index).setStatus(state);
            mHandler.post(runnableUi);
        }
    }

    /**
     * Shared by both download callbacks; posting it several times queues several refreshes.
     */
    Runnable runnableUi = new Runnable() {
        @Override
        public void run() {
            updateCurView();
        }
    };

    /**
     * Rebinds every visible cell from mArray; call it only on the main thread.
     */
    public void updateCurView() {
        // UI更新UI的代码
        notifyDataSetChanged();
    }

    private class ViewHolder {
        ImageView mIconImage;

        TextView mNameText;

        TextView mSizeText;

        ClickButton mDownloadBtn;
    }

    /**
     * One listener serves every cell; each handler reads the row index from button.getExtraInt,
     * set in getView, to pick its entry.
     */
    private AbsStatusButton.ButtonStateListener clickButtonListener = new AbsStatusButton.ButtonStateListener() {
        @Override
        public void onDownloadClick(AbsStatusButton button, int lastStatus) {
            if (mItemActionlistener != null) {
                int position = button.getExtraInt();
                ApkInfo apkInfo = mArray.get(position);
                apkInfo.setTag(mTag);
                int[] start_location = new int[2];
                // The button's on-screen position is passed along with the entry and the tag.
                button.getLocationOnScreen(start_location);
                mItemActionlistener.onStartDownload(apkInfo, start_location[0], start_location[1],
                        mTag);
            }
        }

        @Override
        public void onUpdateClick(AbsStatusButton button, int lastStatus) {
            if (mItemActionlistener != null) {
                int position = button.getExtraInt();
                ApkInfo apkInfo = mArray.get(position);
                apkInfo.setTag(mTag);
                if (apkInfo != null) {
                    int[] start_location = new int[2];
                    button.getLocationOnScreen(start_location);
                    // For updates the x coordinate is replaced by a fixed 35 dp converted to
                    // pixels, while y stays the button's own.
                    start_location[0] = DisplayUtil.dip2px(35.0F);
                    mItemActionlistener.onStartUpdate(apkInfo, start_location[0], start_location[1],
                            mTag);
                }
            }
        }

        @Override
        public void onInstallClick(AbsStatusButton button, int lastStatus) {
            if (mItemActionlistener != null) {
                int position = button.getExtraInt();
                ApkInfo apkInfo = mArray.get(position);
                if (apkInfo != null) {
                    mItemActionlistener.onStartInstall(apkInfo);
                }
            }
        }

        @Override
        public void onStopClick(AbsStatusButton button, int lastStatus) {
            if (mItemActionlistener != null) {
                int position = button.getExtraInt();
                ApkInfo apkInfo = mArray.get(position);
                apkInfo.setTag(mTag);
                if (apkInfo != null) {
                    mItemActionlistener.onPauseDownload(apkInfo);
                }
            }
        }

        @Override
        public void onOpenClick(AbsStatusButton button, int lastStatus) {
            // Unlike the other handlers, open is forwarded even when the action listener is null.
            int position = button.getExtraInt();
            ApkInfo apkInfo = mArray.get(position);

            if (apkInfo != null) {
                Constants.openApp(mContext, apkInfo, mItemActionlistener);
            }
        }
    };

    /**
     * mTag is stamped onto entries and passed with download and update requests; mKey is only
     * stored.
     */
    public void setTagKey(String tag, String key) {
        this.mTag = tag;
        this.mKey = key;
    }

}
