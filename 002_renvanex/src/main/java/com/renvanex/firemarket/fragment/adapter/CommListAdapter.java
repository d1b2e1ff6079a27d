/*
 * Binds a list of ApkInfo entries to a pull-to-refresh list and picks one of three row layouts per
 * entry. An entry with a picture gets a banner ad row, an entry with a guess list gets a
 * guess-like row, and any other entry gets a plain app row. Download buttons in ad and app rows
 * store their data index as an extra int, so the shared button listener can map a click back to
 * mArray and forward it, with the current tag and key, to the ItemActionListener. As a
 * DownloadObserver, the adapter writes progress and state into the matching entry and redraws only
 * that row's button through updateView. setPullListView must be called before item clicks and
 * single-row updates take effect.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.ApkDetailsActivity;
import com.renvanex.firemarket.acitvity.ClassyActivity;
import com.renvanex.firemarket.apkcontroll.DownloadObserver;
import com.renvanex.firemarket.apkcontroll.ItemActionListener;
import com.renvanex.firemarket.apkcontroll.TopicOnClickListener;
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
import com.renvanex.firemarket.util.CommonUtil;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.view.GuessLikeView;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class CommListAdapter extends BaseAdapter implements
        AdapterView.OnItemClickListener, DownloadObserver {
    /**
     * View type ids returned by getItemViewType; with getViewTypeCount returning 3 they must stay
     * within 0..2.
     */
    private static final int TYPE_AD = 0;
    private static final int TYPE_APKINFO = 1;
    private static final int TYPE_GUESSLIKE = 2;
    private static final int TYPE_COUNT = 3;
    /**
     * Count of list positions before the first data entry, used by onItemClick and updateView to
     * convert between list positions and mArray indexes; with the default 2, list position 5 is
     * mArray index 3.
     */
    private int posStart = 2;

    private Context mContext;
    /**
     * The caller's list reference is stored as is, so download callbacks change the caller's
     * entries in place.
     */
    private List<ApkInfo> mArray;
    private LayoutInflater mLayoutInflater;
    /**
     * Tag and key set by setTagKey and stamped onto an entry before download, update and stop
     * actions are forwarded.
     */
    private String mTag;
    private String mKey;
    /**
     * Scratch entry that carries only a package name, used by onDownloadStateChanged to look an
     * entry up.
     */
    private ApkInfo mTempApkInfo;
    DisplayImageOptions options;
    DisplayImageOptions adOptions;
    private ImageLoader imageLoader;
    private Handler mHandler;
    private int mCurrentType;
    private boolean isDesHidden;
    /**
     * Icon URLs gathered in getView, each added once.
     */
    private List<String> mUrlList;
    private ApkInfo mApkInfo;
    private PullToRefreshListView pullListView;
    /**
     * Inner ListView of the pull list, needed by updateView to find on-screen rows; null until
     * setPullListView runs.
     */
    ListView myListView;
    private ItemActionListener mItemActionlistener;
    /**
     * One listener is shared by every download button; each callback reads the row's data index
     * from getExtraInt, which getView sets on each bind.
     */
    private AbsStatusButton.ButtonStateListener clickButtonListener = new AbsStatusButton.ButtonStateListener() {

        @Override
        public void onDownloadClick(AbsStatusButton actionButton, int clickType) {

            if (null != mItemActionlistener) {
                int position = actionButton.getExtraInt();
                ApkInfo apkInfo = mArray.get(position);
                apkInfo.setTag(mTag);
                apkInfo.setKey(mKey);
                LogManager.d("ondownload click tag:" + mTag);
                int[] start_location = new int[2];// 一个整型数组，用来存储按钮的在屏幕的X、Y坐标
                actionButton.getLocationOnScreen(start_location);// 获取按钮在屏幕的X、Y坐标
                // The x coordinate is replaced with a fixed 35 dp converted to pixels, while y
                // keeps the button's on-screen position; both are passed on as the start point.
                start_location[0] = DisplayUtil.dip2px(35);
                mItemActionlistener.onStartDownload(apkInfo, start_location[0],
                        start_location[1], mTag);
            }
        }

        @Override
        public void onUpdateClick(AbsStatusButton actionButton, int clickType) {
            if (null != mItemActionlistener) {
                int position = actionButton.getExtraInt();
                ApkInfo apkInfo = mArray.get(position);
                apkInfo.setTag(mTag);
                apkInfo.setKey(mKey);
                if (null != apkInfo) {
                    int[] start_location = new int[2];// 一个整型数组，用来存储按钮的在屏幕的X、Y坐标
                    actionButton.getLocationOnScreen(start_location);// 获取按钮在屏幕的X、Y坐标
                    start_location[0] = DisplayUtil.dip2px(35);
                    mItemActionlistener.onStartUpdate(apkInfo,
                            start_location[0], start_location[1], mTag);
                }
            }
        }

        @Override
        public void onInstallClick(AbsStatusButton actionButton, int clickType) {
            if (null != mItemActionlistener) {
                int position = actionButton.getExtraInt();
                ApkInfo apkInfo = mArray.get(position);
                if (null != apkInfo) {
                    mItemActionlistener.onStartInstall(apkInfo);
                }
            }
        }

        @Override
        public void onStopClick(AbsStatusButton actionButton, int clickType) {
            if (null != mItemActionlistener) {
                int position = actionButton.getExtraInt();
                ApkInfo apkInfo = mArray.get(position);
                apkInfo.setTag(mTag);
                apkInfo.setKey(mKey);
                if (null != apkInfo) {
                    mItemActionlistener.onPauseDownload(apkInfo);
                }
            }
        }

        // Unlike the other callbacks, this one does not check for a listener; Constants.openApp
        // receives mItemActionlistener whatever its value.
        @Override
        public void onOpenClick(AbsStatusButton actionButton, int clickType) {
            int position = actionButton.getExtraInt();
            ApkInfo apkInfo = mArray.get(position);
            if (null != apkInfo) {
                Constants.openApp(mContext, apkInfo, mItemActionlistener);
            }
        }
    };
    int index = 0;
    /**
     * Posted by updateView after a failure so that the whole list is redrawn on the main thread.
     */
    Runnable runnableUi = new Runnable() {

        @Override
        public void run() {
            updateCurView();
        }
    };

    /**
     * Builds a main-looper Handler and two image option sets that differ only in placeholder: app
     * icons use logo_bg and ad banners use load_ad_bg, and both cache in memory and on disk as
     * RGB_565.
     */
    public CommListAdapter(Context context, List<ApkInfo> apkInfoList,
                           ImageLoader imageLoader, ItemActionListener listener) {
        mContext = context;
        mArray = apkInfoList;
        mItemActionlistener = listener;

        mHandler = new Handler(context.getMainLooper());
        mUrlList = new ArrayList<String>();
        this.imageLoader = imageLoader;

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.logo_bg)
                .showImageForEmptyUri(R.drawable.logo_bg)
                .showImageOnFail(R.drawable.logo_bg).cacheInMemory(true)
                .cacheOnDisc(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        adOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.load_ad_bg)
                .showImageForEmptyUri(R.drawable.load_ad_bg)
                .showImageOnFail(R.drawable.load_ad_bg).cacheInMemory(true)
                .cacheOnDisc(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * Stores the inner ListView for updateView and registers this adapter as the item click
     * listener; until this runs, updateView does nothing and row taps are not handled.
     */
    public void setPullListView(PullToRefreshListView view) {
        pullListView = view;

        myListView = pullListView.getRefreshableView();
        pullListView.setOnItemClickListener(this);
    }

    /**
     * Picture is checked first, so an entry that has both a picture and a guess list is shown as
     * an ad; a position outside mArray throws.
     */
    @Override
    public int getItemViewType(int position) {
        ApkInfo mApkInfo = mArray.get(position);
        if (mApkInfo.getPicture() != null)
            return TYPE_AD;
        else if (mApkInfo.getGuessList() != null)
            return TYPE_GUESSLIKE;
        else
            return TYPE_APKINFO;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public int getCount() {
        return mArray.size();
    }

    public void setDesHidden(boolean isDesHidden) {
        this.isDesHidden = isDesHidden;
    }

    /**
     * Returns the position itself, not the ApkInfo entry.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates or reuses a view for the row type and rebinds every field on each call, because
     * recycled views still show the previous entry's state.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        AdViewHolder adViewHolder = null;
        ViewHolder mHolder = null;
        GuessViewHolder mGuessHolder = null;
        final ApkInfo info = mArray.get(position);
        mCurrentType = getItemViewType(position);
        if (mCurrentType == TYPE_AD) {
            // 初始化广告模块
            if (convertView == null) {
                adViewHolder = new AdViewHolder();
                convertView = mLayoutInflater
                        .inflate(R.layout.ad_list_item, null);
                adViewHolder.mAdImageView = (ImageView) convertView
                        .findViewById(R.id.ad_image_layout);
                adViewHolder.mAdMark = (ImageView) convertView
                        .findViewById(R.id.ad_mark_img);
                adViewHolder.mAdNameText = (TextView) convertView
                        .findViewById(R.id.ad_apk_name_text);
                adViewHolder.mAdCountText = (TextView) convertView
                        .findViewById(R.id.ad_apk_download_count);
                adViewHolder.mAdSizeText = (TextView) convertView
                        .findViewById(R.id.ad_apk_size_text);
                adViewHolder.mAdThemNameText = (TextView) convertView
                        .findViewById(R.id.ad_theme_name_text);
                adViewHolder.mAdThemContentText = (TextView) convertView
                        .findViewById(R.id.ad_theme_content);
                adViewHolder.mAdAppLayout = (RelativeLayout) convertView
                        .findViewById(R.id.ad_app_layout);
                adViewHolder.mAdThemeLayout = (RelativeLayout) convertView
                        .findViewById(R.id.ad_theme_layout);

                adViewHolder.mAdDownloadBtn = (ClickButton) convertView
                        .findViewById(R.id.ad_apk_download_btn);
                adViewHolder.mAdDownloadBtn
                        .setButtonClickListener(clickButtonListener);
                adViewHolder.mAdLayout = (LinearLayout) convertView
                        .findViewById(R.id.ad_layout);
                convertView.setTag(adViewHolder);
            } else {
                adViewHolder = (AdViewHolder) convertView.getTag();
            }
            // Hides the button's status text on ad rows only.
            adViewHolder.mAdDownloadBtn.setStateTextVisible(View.GONE);
            // The image is shown through the view and also loaded separately below, so that it can
            // be set as the view's background.
            imageLoader.displayImage(info.getPicture().getImg(),
                    adViewHolder.mAdImageView, adOptions);

            final AdViewHolder holder = adViewHolder;
            final String imgUrl = info.getPicture().getImg();
            // Records which URL this holder currently shows; when the view is recycled this value
            // is overwritten, so a late callback for an older URL fails the equals check below and
            // is dropped.
            holder.mAdImgUrl = imgUrl;
            imageLoader.loadImage(imgUrl,
                    new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri,
                                                    View view, FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri,
                                                      View view, Bitmap loadedImage) {
                            if (null != loadedImage && imgUrl != null
                                    && imgUrl.equals(holder.mAdImgUrl)) {
                                // setBackground exists from API 16; older devices use
                                // setBackgroundDrawable.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    holder.mAdImageView
                                            .setBackground(new BitmapDrawable(
                                                    loadedImage));
                                } else {
                                    holder.mAdImageView
                                            .setBackgroundDrawable(new BitmapDrawable(
                                                    loadedImage));
                                }
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri,
                                                       View view) {
                        }
                    });

            adViewHolder.mAdLayout.setOnClickListener(new TopicOnClickListener(
                    mContext, info.getPicture(), true));
            // A null link becomes empty and is upper-cased, so prefix checks ignore case; for
            // example "t12" becomes "T12" and takes the theme branch.
            String Ulink = info.getPicture().getLink();

            if (Ulink == null) {
                Ulink = "";
            }
            Ulink = Ulink.toUpperCase();

            // Theme ads show the title only, with the content text hidden.
            if (Ulink.startsWith("T")) {
                adViewHolder.mAdThemeLayout.setVisibility(View.VISIBLE);
                adViewHolder.mAdAppLayout.setVisibility(View.GONE);
                adViewHolder.mAdMark.setImageResource(R.drawable.ad_theme_icon);
                adViewHolder.mAdThemContentText.setVisibility(View.GONE);
                adViewHolder.mAdThemNameText.setText(info.getPicture()
                        .getTitle());
            } else if (Ulink.equals("AL") || Ulink.startsWith("A")) {
                adViewHolder.mAdThemeLayout.setVisibility(View.VISIBLE);
                adViewHolder.mAdAppLayout.setVisibility(View.GONE);
                adViewHolder.mAdThemContentText.setVisibility(View.VISIBLE);
                adViewHolder.mAdThemNameText.setText(info.getPicture()
                        .getTitle());
                adViewHolder.mAdThemContentText.setText(Html.fromHtml(info
                        .getPicture().getIntro()));
                adViewHolder.mAdMark
                        .setImageResource(R.drawable.ad_evaluation_icon);
            } else if (CommonUtil.isNumber(Ulink)) {
                adViewHolder.mAdMark.setImageResource(R.drawable.ad_app_icon);
                adViewHolder.mAdThemeLayout.setVisibility(View.GONE);
                adViewHolder.mAdAppLayout.setVisibility(View.VISIBLE);
                adViewHolder.mAdSizeText.setText(info.getApp_size_str());
                String name = info.getApp_name();
                // Names longer than 6 characters are cut to 6 and get "..." added; "FireMarketApp"
                // becomes "FireMa...".
                if (null != name && name.length() > 6) {
                    name = name.substring(0, 6) + "...";
                }
                adViewHolder.mAdNameText.setText(name);
                adViewHolder.mAdCountText.setText(info.getAdDown_count_str());
                adViewHolder.mAdDownloadBtn.resetButtonState(info.getStatus(),
                        info.getPersent());
                adViewHolder.mAdDownloadBtn.setExtraInt(position);
            } else {
                adViewHolder.mAdThemeLayout.setVisibility(View.GONE);
                adViewHolder.mAdAppLayout.setVisibility(View.GONE);
                adViewHolder.mAdMark
                        .setImageResource(R.drawable.ad_events_icon);
            }
        } else if (mCurrentType == TYPE_GUESSLIKE) {
            // 初始化猜你喜欢模块
            if (convertView == null) {
                // The GuessLikeView itself serves as the row view, with its holder stored as its
                // tag for reuse.
                mGuessHolder = new GuessViewHolder();
                mGuessHolder.guessLikeView = new GuessLikeView(mContext,
                        imageLoader, null);
                mGuessHolder.guessLikeView.setTag(mGuessHolder);
                convertView = mGuessHolder.guessLikeView;

            } else {
                mGuessHolder = (GuessViewHolder) convertView.getTag();
            }
            mGuessHolder.guessLikeView.setList(info.getGuessList(), imageLoader);
            mGuessHolder.guessLikeView.freshListView();

        } else {
            if (convertView == null) {
                mHolder = new ViewHolder();
                convertView = mLayoutInflater.inflate(R.layout.comm_list_item,
                        null);
                mHolder.mApkFrameLayout = (FrameLayout) convertView
                        .findViewById(R.id.apk_info_layout);
                mHolder.mIconImage = (ImageView) mHolder.mApkFrameLayout
                        .findViewById(R.id.apk_icon);
                mHolder.mNameText = (TextView) mHolder.mApkFrameLayout
                        .findViewById(R.id.apk_name_text);
                mHolder.mCountText = (TextView) mHolder.mApkFrameLayout
                        .findViewById(R.id.apk_download_count);
                mHolder.mDescText = (TextView) mHolder.mApkFrameLayout
                        .findViewById(R.id.apk_desc_text);
                mHolder.mRatingBar = (MyRatingBar) mHolder.mApkFrameLayout
                        .findViewById(R.id.apk_rating_bar);
                mHolder.mSizeText = (TextView) mHolder.mApkFrameLayout
                        .findViewById(R.id.apk_size_text);
                mHolder.descLayout = (RelativeLayout) mHolder.mApkFrameLayout
                        .findViewById(R.id.apk_desc_layout);
                mHolder.mDownloadBtn = (ClickButton) mHolder.mApkFrameLayout
                        .findViewById(R.id.apk_download_up_btn);
                mHolder.mDownloadBtn.setButtonClickListener(clickButtonListener);
                mHolder.mMark = (ImageView) mHolder.mApkFrameLayout
                        .findViewById(R.id.app_mark_img);
                mHolder.mClassText = (TextView) mHolder.mApkFrameLayout
                        .findViewById(R.id.apk_classify_text);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            mHolder.mNameText.setText(info.getApp_name());
            mHolder.mRatingBar.setRating(info.getApp_vote_show());
            mHolder.mCountText.setText(info.getDown_count_str());
            // Button state and data index are reset on each bind so that a recycled button shows
            // this entry's status and forwards clicks for this entry.
            mHolder.mDownloadBtn.resetButtonState(info.getStatus(),
                    info.getPersent());
            mHolder.mDownloadBtn.setExtraInt(position);
            // Icons load on Wi-Fi, or on any network while the "setting_showpic" preference is
            // true (its default); otherwise no icon URL is passed.
            if (NetUtils.isWifi()
                    || PreferenceUtil.getInstance(mContext).getBoolean(
                    "setting_showpic", true)) {
                imageLoader.displayImage(info.getIcon_url(), mHolder.mIconImage,
                        options);
                // Records the URI the loader now binds to this view, skipping duplicates.
                String url = imageLoader.getLoadingUriForView(mHolder.mIconImage);
                if (!mUrlList.contains(url)) {
                    mUrlList.add(url);
                }
            } else {
                imageLoader.displayImage("", mHolder.mIconImage, options);
            }
            mHolder.mSizeText.setText(info.getApp_size_str());
            mHolder.mDescText.setText(info.getApp_rec_intro());

            // Known marking values map to badge drawables; a blank or unknown value sets resource
            // 0, which clears a badge left over from recycling.
            String mark = info.getMarking();
            if (StringUtils.isBlank(mark)) {
                mHolder.mMark.setImageResource(0);
            } else if (mark.equals("gift")) {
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

            if (isDesHidden) {
                mHolder.descLayout.setVisibility(View.GONE);
            } else {
                mHolder.descLayout.setVisibility(View.VISIBLE);
            }

            // The click listener is rebuilt on each bind so that it uses this row's info; the
            // category id goes into both "id" and "sid", and the category name into both "title"
            // and "ctitle".
            if (!StringUtils.isBlank(info.getApp_cate())) {
                mHolder.mClassText.setVisibility(View.VISIBLE);
                mHolder.mClassText.setText(info.getApp_cate() + ">");
                mHolder.mClassText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(mContext, ClassyActivity.class);
                        intent.putExtra("id", info.getApp_category());
                        intent.putExtra("sid", info.getApp_category());
                        intent.putExtra("title", info.getApp_cate());
                        intent.putExtra("ctitle", info.getApp_cate());
                        intent.putExtra("from", 1);
                        mContext.startActivity(intent);
                    }
                });
            } else {
                mHolder.mClassText.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Replaces the list without notifying; the caller must call notifyDataSetChanged for the list
     * to redraw.
     */
    public void setmArray(List<ApkInfo> mArray) {
        this.mArray = mArray;
    }

    /**
     * Turns a list position into a data index by subtracting posStart; with posStart 2 and 10
     * entries, positions 0–1 and 12 or more are ignored, and position 5 opens entry 3. Only plain
     * app entries open the details screen.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (position - posStart >= mArray.size() || position < posStart) {
            return;
        }
        ApkInfo info = mArray.get(position - posStart);
        if (info.getPicture() == null && info.getGuessList() == null) {
            Intent intent = new Intent(mContext, ApkDetailsActivity.class);
            intent.putExtra("apkpkg", info.getApp_pname());
            intent.putExtra("apkid", info.getAppid());
            mContext.startActivity(intent);
        }
    }

    public void setPosStart(int pos) {
        posStart = pos;
    }

    /**
     * Utils.getPosition returns -1 when the entry is not in the list; otherwise size, status and
     * patch size are copied onto the list's own entry before its row is redrawn.
     */
    @Override
    public void onDownloadProgressed(final ApkInfo info) {
        int index = Utils.getPosition(mArray, info);
        if (index != -1) {
            mArray.get(index).setDownSize(info.getDownSize());
            mArray.get(index).setApp_size(info.getApp_size());
            mArray.get(index).setStatus(info.getStatus());
            mArray.get(index).setPatch_size(info.getPatch_size());
            updateView(index);
        }
    }

    /**
     * Looks the entry up by package name alone; DOWNLOAD_INIT also resets the downloaded size to 0
     * before the new state is stored.
     */
    @Override
    public void onDownloadStateChanged(final String apkName, final int state) {
        mTempApkInfo = new ApkInfo();
        mTempApkInfo.setApp_pname(apkName);
        int index = Utils.getPosition(mArray, mTempApkInfo);
        if (index != -1) {
            if (state == Constants.DOWNLOAD_INIT) {
                mArray.get(index).setDownSize(0);
            }
            mArray.get(index).setStatus(state);
            updateView(index);
        }
    }

    /**
     * Redraws only the download button of an on-screen row. The child index is data index minus
     * first visible position plus posStart; for index 7, first visible 3 and posStart 2, that is
     * child 6. Off-screen rows return null and are skipped, since getView rebinds them later, and
     * guess-like rows are never touched. Any exception, such as a tag of another holder type,
     * falls back to a full refresh posted to the main thread.
     */
    private void updateView(int index) {
        try {
            if (null != myListView) {
                int visiblePos = myListView.getFirstVisiblePosition();
                View view = myListView.getChildAt(index - visiblePos + posStart);
                if (view != null) {
                    ApkInfo info = mArray.get(index);
                    int currentType = getItemViewType(index);
                    if (currentType == TYPE_AD) {
                        AdViewHolder adViewHolder = (AdViewHolder) view
                                .getTag();
                        if (adViewHolder != null) {
                            adViewHolder.mAdDownloadBtn.resetButtonState(
                                    info.getStatus(), info.getPersent());
                        }
                    } else if (currentType == TYPE_APKINFO) {
                        ViewHolder mHolder = (ViewHolder) view.getTag();
                        if (mHolder != null) {
                            mHolder.mDownloadBtn.resetButtonState(
                                    info.getStatus(), info.getPersent());
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.post(runnableUi);
        }
    }

    public void updateCurView() {
        notifyDataSetChanged();
    }

    /**
     * Must be called before download actions for entries to carry the right tag and key.
     */
    public void setTagKey(String tag, String key) {
        LogManager.d("set tag:" + tag);
        mTag = tag;
        mKey = key;
    }

    /**
     * Cached child views of a plain app row, stored as the row view's tag.
     */
    private class ViewHolder {
        FrameLayout mApkFrameLayout;
        ImageView mIconImage;
        TextView mNameText;
        TextView mCountText;
        ClickButton mDownloadBtn;
        TextView mDescText;
        MyRatingBar mRatingBar;
        TextView mSizeText;
        RelativeLayout descLayout;
        ImageView mMark;
        TextView mClassText;
    }

    /**
     * Cached child views of an ad row; mAdImgUrl holds the banner URL last bound to this holder.
     */
    private class AdViewHolder {
        ImageView mAdImageView;
        TextView mAdNameText;
        TextView mAdCountText;
        ClickButton mAdDownloadBtn;
        RelativeLayout mAdAppLayout;
        TextView mAdSizeText;
        RelativeLayout mAdThemeLayout;
        TextView mAdThemNameText;
        TextView mAdThemContentText;
        ImageView mAdMark;
        String mAdImgUrl;

        LinearLayout mAdLayout;
    }

    /**
     * Holder for a guess-like row, stored as the tag of the GuessLikeView itself.
     */
    private class GuessViewHolder {
        GuessLikeView guessLikeView;
    }

}
