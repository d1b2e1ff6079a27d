package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 不需要更新的适配器
 */
public class ApkNoUpdateAdapter extends BaseAdapter {
    private Context mContext;
    private List<ApkInfo> mArray;
    private ImageLoader imageLoader;
    private PackageManager pm;
    Callback mcallback;
    DisplayImageOptions options;

    private ApkInfo mTempApkInfo;

    /**
     * The list is kept, not copied; the cancel button removes rows from it, so the caller's list
     * shrinks too.
     */
    public ApkNoUpdateAdapter(Context context, List<ApkInfo> array,
            ImageLoader imageLoader) {
        this.mContext = context;
        this.mArray = array;
        this.imageLoader = imageLoader;
        pm = context.getPackageManager();
        // The logo_bg placeholder covers loading, an empty uri and a failed load, so the empty uri
        // below shows it. RGB_565 uses two bytes per pixel instead of four.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.logo_bg)
                .showImageForEmptyUri(R.drawable.logo_bg)
                .showImageOnFail(R.drawable.logo_bg).cacheInMemory(true)
                .cacheOnDisc(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    public void setCallback(Callback callback) {
        mcallback = callback;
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
            convertView = View.inflate(mContext, R.layout.apk_no_update_item,
                    null);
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
            mHolder.mPathIntroduceText = (TextView) convertView
                    .findViewById(R.id.app_instruction);
            mHolder.mNotReminderBtn = (Button) convertView
                    .findViewById(R.id.cancel_button);

            convertView.setTag(mHolder);
        } else
            mHolder = (ViewHolder) convertView.getTag();
        final ApkInfo info = mArray.get(position);
        // The listener is replaced on every bind because views are recycled, so it must capture
        // this bind's position and item. setCallback must be called first, since mcallback is used
        // without a null check.
        mHolder.mNotReminderBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The appid is read before the row is removed, and the callback runs only after
                // the list and view have been updated.
                int appid = info.getAppid();
                mArray.remove(position);
                notifyDataSetChanged();
                mcallback.cancel(appid);
            }
        });

        // The installed version is read from the package; if the lookup throws, only the arrow is
        // shown. Name, new version, icon and size are set on every bind.
        mHolder.mNameText.setText(info.getApp_name());
        try {
            android.content.pm.PackageInfo sinfo = pm.getPackageInfo(
                    info.getApp_pname(), 0);
            // An installed version name that is null or blank shows only the arrow.
            if (StringUtils.isBlank(sinfo.versionName))
                mHolder.mOldVersionText.setText("->");
            else
                mHolder.mOldVersionText.setText(sinfo.versionName + "  ->");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            mHolder.mOldVersionText.setText("->");
        }
        mHolder.mNewVersionText.setText(info.getVersion_name());
        // Icons load on Wi-Fi, and on other networks unless the setting_showpic preference is
        // turned off; it defaults to true.
        if (NetUtils.isWifi() || PreferenceUtil.getInstance(mContext)
                .getBoolean("setting_showpic", true)) {
            imageLoader.displayImage(info.getIcon_url(),
                    mHolder.mIconImage, options);
        } else {
            imageLoader.displayImage("", mHolder.mIconImage, options);
        }

        mHolder.mSizeText.setText(Utils.getAppSize(info.getApp_size()));

        // With a patch, its size is shown and the full size is struck through. Both branches set
        // the strike flag alone, so a recycled row never keeps the strike and the text keeps its
        // other paint flags. INVISIBLE keeps the layout space.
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

        return convertView;
    }

    /**
     * Receives the appid of the row that was just removed.
     */
    public interface Callback {
        void cancel(int appid);
    }

    private class ViewHolder {
        TextView mNameText;
        TextView mOldVersionText;
        TextView mNewVersionText;
        TextView mSizeText;
        TextView mPathSizeText;
        TextView mPathIntroduceText;
        ImageView mIconImage;
        Button mNotReminderBtn;
    }

}
