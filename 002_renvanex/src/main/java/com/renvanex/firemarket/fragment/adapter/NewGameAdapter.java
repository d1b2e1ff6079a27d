/*
 * Shows a grid of apps, each with an icon, a name and a progress download button, and sends
 * download, update, install, pause and open actions from that button to an ItemActionListener.
 * Every button keeps its row position as an extra int set at bind time, and the shared button
 * listener uses it to fetch the ApkInfo. Download callbacks update the matching ApkInfo in place
 * and redraw only that cell's button. setListView must be called first, so that cell clicks open
 * the details screen and targeted redraws can find the grid.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.ApkDetailsActivity;
import com.renvanex.firemarket.apkcontroll.DownloadObserver;
import com.renvanex.firemarket.apkcontroll.ItemActionListener;
import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.button.NewProgressButton;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class NewGameAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,DownloadObserver {

	private Context mContext;
	private List<ApkInfo> mArray;
	private LayoutInflater mLayoutInflater;
	private ImageLoader imageLoader;
	DisplayImageOptions options;
    private Handler mHandler;
    private GridView mGridView;
    private ApkInfo mTempApkInfo;
    private ItemActionListener mItemActionlistener;


    /**
     * One listener is shared by every cell and identifies the row only through the button's extra
     * int. paddingData resets that value on every bind, so a recycled button always points at its
     * current position.
     */
    private NewProgressButton.ButtonStateListener clickButtonListener = new NewProgressButton.ButtonStateListener() {
        @Override
        public void onDownloadClick(NewProgressButton actionButton, int clickType) {
            if(mItemActionlistener !=null) {
                int position = actionButton.getExtraInt();
                ApkInfo apkInfo = mArray.get(position);
                if(apkInfo !=null) {
                    // The start point is the button's screen position.
                    int[] start_location = new int[2];
                    actionButton.getLocationOnScreen(start_location);
                    mItemActionlistener.onStartDownload(apkInfo, start_location[0], start_location[1], null);
                }
            }
        }

        @Override
        public void onUpdateClick(NewProgressButton actionButton, int clickType) {
            if(mItemActionlistener!=null) {
                int position = actionButton.getExtraInt();
                ApkInfo apkInfo =  mArray.get(position);
                if(apkInfo !=null){
                    int[] start_location = new int[2];
                    actionButton.getLocationOnScreen(start_location);
                    // The x coordinate is replaced by a fixed 35 dp converted to pixels, while y
                    // stays at the button's screen position.
                    start_location[0] = DisplayUtil.dip2px(35f);
                    mItemActionlistener.onStartUpdate(apkInfo,start_location[0],start_location[1],null);
                }
            }
        }

        @Override
        public void onInstallClick(NewProgressButton actionButton, int clickType) {
            if(mItemActionlistener!=null) {
                int position = actionButton.getExtraInt();
                ApkInfo apkInfo =  mArray.get(position);
                if(apkInfo!=null) {
                    mItemActionlistener.onStartInstall(apkInfo);
                }
            }
        }

        @Override
        public void onStopClick(NewProgressButton actionButton, int clickType) {
            if(mItemActionlistener!=null) {
                int position = actionButton.getExtraInt();
                ApkInfo apkInfo =  mArray.get(position);
                if(apkInfo!=null) {
                    mItemActionlistener.onPauseDownload(apkInfo);
                }
            }
        }

        @Override
        public void onOpenClick(NewProgressButton actionButton, int clickType) {
            int position = actionButton.getExtraInt();
            ApkInfo apkInfo =  mArray.get(position);
            if(apkInfo !=null){
                Constants.openApp(mContext,apkInfo,mItemActionlistener);
            }
        }
    };


	public NewGameAdapter(Context mContext, List<ApkInfo> mArray, ImageLoader imageLoader,ItemActionListener itemActionlistener) {
        mItemActionlistener = itemActionlistener;
		this.mContext = mContext;
		this.mArray = mArray;
		this.imageLoader = imageLoader;
        // Bound to the context's main looper, so the fallback refresh runs on the UI thread no
        // matter which thread reports download events.
        mHandler = new Handler(mContext.getMainLooper());
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.logo_bg) //
		.showImageForEmptyUri(R.drawable.logo_bg) //
		.showImageOnFail(R.drawable.logo_bg) //
		.cacheInMemory(true) //
		.cacheOnDisc(true) //
		.considerExifParams(true) //
		.bitmapConfig(Bitmap.Config.RGB_565) //
		.build();
		mLayoutInflater = LayoutInflater.from(mContext);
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

	/**
	 * Recycles cells through the holder kept in the tag; paddingData runs on every bind because a
	 * reused cell still shows the previous app.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ApkInfo apkInfo = mArray.get(position);
		ViewHolder mHolder = null;
		if(convertView==null){
			mHolder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.fh_newgame_item_view, null);
            initView(mHolder, convertView);
            convertView.setTag(mHolder);
		}else{
			mHolder = (ViewHolder) convertView.getTag();
        }
		paddingData(mHolder,apkInfo,position);
        return convertView;

	}

    public void initView(ViewHolder mHolder,View convertView){
        mHolder.mIconImage = (ImageView) convertView.findViewById(R.id.fh_rank_app_imageview);
        mHolder.mNameText = (TextView) convertView.findViewById(R.id.fh_rank_app_name);
        mHolder.mDownloadBtn = (NewProgressButton) convertView.findViewById(R.id.fh_rank_download_btn);
    }

    /**
     * reSet rebuilds the button from the stored status, percent and size text, so a rebound cell
     * shows the current download progress rather than the state of the app it last displayed.
     */
    public void paddingData(ViewHolder mHolder,ApkInfo apkInfo,int postion){
        mHolder.mNameText.setText(apkInfo.getApp_name());
        mHolder.mDownloadBtn.reSet(apkInfo.getStatus(), apkInfo.getPersent(), apkInfo.getProgressApp_size_str());
        mHolder.mDownloadBtn.setExtraInt(postion);
        imageLoader.displayImage(apkInfo.getIcon_url(), mHolder.mIconImage, options);
        mHolder.mDownloadBtn.setButtonClickListener(clickButtonListener);
    }


	public void setmArray(List<ApkInfo> mArray) {
		this.mArray = mArray;
	}

    private class ViewHolder{
        ImageView mIconImage;
        TextView mNameText;
        NewProgressButton mDownloadBtn;
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LogManager.e("=-========点击的啦");
        // Equivalent to position < size, so a click position past the end of the list does
        // nothing.
        if (position + 1 <= mArray.size()) {
            ApkInfo info = mArray.get(position);
            if (info != null) {
                Intent intent = new Intent(mContext, ApkDetailsActivity.class);
                // The package name and app id are passed to ApkDetailsActivity under the keys
                // "apkpkg" and "apkid".
                intent.putExtra("apkpkg", info.getApp_pname());
                intent.putExtra("apkid", info.getAppid());
                mContext.startActivity(intent);
            }
        }
    }

    /**
     * Registers this adapter as the grid's item click handler and keeps the grid for updateView.
     * Until this is called, download callbacks update the data but redraw nothing.
     */
    public void setListView(GridView pullListView) {
        this.mGridView = pullListView;
        this.mGridView.setOnItemClickListener(this);
    }

    @Override
    public void onDownloadProgressed(ApkInfo info) {
        // Utils.getPosition returns -1 when no entry matches. The progress fields are copied into
        // the stored entry instead of swapping in the incoming object.
        int index = Utils.getPosition(mArray,info);
        if (index != -1) {

            mArray.get(index).setDownSize(info.getDownSize());
            mArray.get(index).setApp_size(info.getApp_size());
            mArray.get(index).setStatus(info.getStatus());
            mArray.get(index).setPatch_size(info.getPatch_size());
            LogManager.e("=============进度条:"+info.getApp_name()+"\t  "+info.getDownSize()+"\t "+info.getPersent());
            updateView(index);
        }
    }

    @Override
    public void onDownloadStateChanged(String apkName, final int state) {
        mTempApkInfo = new ApkInfo();
        mTempApkInfo.setApp_pname(apkName);
        int index = Utils.getPosition(mArray,mTempApkInfo);
        if(index!=-1){
            // A DOWNLOAD_INIT state also zeroes the downloaded size, so the stored progress starts
            // again from zero.
            if(state==Constants.DOWNLOAD_INIT){
                mArray.get(index).setDownSize(0);
            }
            mArray.get(index).setStatus(state);
            updateView(index);
        }
    }
    /**
     * The child index is the index minus the first visible position, with no header offset; for
     * example, index 10 with first visible 8 is child 2. Off-screen cells are skipped and pick up
     * the new state on their next bind. On any exception, the whole grid is rebound through the
     * main-looper handler.
     */
    private  void updateView(int index) {
        try {
            if (mGridView != null) {
                int visiblePos = mGridView.getFirstVisiblePosition();
                View view = mGridView.getChildAt(index - visiblePos );

                if (null != view) {
                    final ApkInfo info = mArray.get(index);
                    ViewHolder mHolder = (ViewHolder) view.getTag();
                    if(mHolder!=null){
                        mHolder.mDownloadBtn.reSet(info.getStatus(), info.getPersent(), info.getProgressApp_size_str());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.post(runnableUi);
        }

    }

    /**
     * Posted only from updateView's failure path; it rebinds every visible cell from mArray.
     */
    Runnable runnableUi = new Runnable() {
        @Override
        public void run() {
            updateCurView();

        }
    };

    int index=0;
    public void updateCurView(){
        notifyDataSetChanged();
    }
}
