/*
 * Binds a list of Evaluation entries to rows showing a title and a cover image stretched to the
 * screen width. Row views are reused through a ViewHolder kept in each view's tag. Covers load
 * through the shared ImageLoader singleton, with a scale type chosen once from the deal_image
 * preference. Pressing a row's cancel button sends a message with what 1 and the row position in
 * arg1 to the Handler from setHandler, if one is set.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.model.Evaluation;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class CollectEvaluationAdapter extends BaseAdapter{
		
	private List<Evaluation> mArray;
	private Context mContext;
	private Handler mHandler;
	private Message mMessage;
	private ImageLoader imageLoader;
	private ImageScaleType mImageScaleType;
	DisplayImageOptions options;
	
	public CollectEvaluationAdapter(Context mContext,List<Evaluation> mArray) {
		this.mContext = mContext;
		this.mArray = mArray;
		imageLoader = ImageLoader.getInstance();
		// An unset deal_image preference counts as true, which selects EXACTLY; false selects
		// IN_SAMPLE_INT.
		if (PreferenceUtil.getInstance(mContext).getBoolean("deal_image", true)) {
			mImageScaleType = ImageScaleType.EXACTLY;
		} else {
			mImageScaleType = ImageScaleType.IN_SAMPLE_INT;
		}
		// With resetViewBeforeLoading, a recycled ImageView is cleared so the previous row's cover
		// is not shown while the new one loads. No loading placeholder is set.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.banner_bg)
				.showImageOnFail(R.drawable.banner_bg) // 解码错误进行显示的图片
				.resetViewBeforeLoading(true) // 确保每次进行加载的时候进行恢复默认图片
				.imageScaleType(mImageScaleType)
				.cacheOnDisc(true) // 是否缓存磁盘上
				.cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.build(); // 构建完成

	}
	
	@Override
	public int getCount() {
		return mArray.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the Evaluation.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int i, View contentView, ViewGroup arg2) {
		ViewHolder mHolder = null;
		
		// Views are inflated only when none is recycled.
		if (contentView == null) {
			mHolder = new ViewHolder();
			contentView = View.inflate(mContext, R.layout.collect_evaluation_layout, null);
			mHolder.mTopicImage = (ImageView) contentView.findViewById(R.id.topic_img);
			mHolder.mTitleText = (TextView) contentView.findViewById(R.id.topic_title);
			mHolder.mCancelBtn = (Button) contentView.findViewById(R.id.apk_cancel_btn);
			contentView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) contentView.getTag();
		}
		
		final Evaluation mEvaInfo = mArray.get(i);
		
		// The height keeps a 380:169 ratio to the width, multiplying before the integer division.
		// For example, a width of 1080 gives 182520 / 380 = 480.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(DisplayUtil.Winwidth, (DisplayUtil.Winwidth*169)/380);
		mHolder.mTopicImage.setLayoutParams(lp);
		// The listener is replaced on each bind, so i always names the row currently shown.
		mHolder.mCancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clicks are dropped until setHandler supplies a Handler.
				if (mHandler != null) {
					mMessage = new Message();
					mMessage.what = 1;
					mMessage.arg1 = i;
					mHandler.sendMessage(mMessage);
				}
			}
		});
		imageLoader.displayImage(mEvaInfo.getCover_url(), mHolder.mTopicImage, options);
		mHolder.mTitleText.setText(mEvaInfo.getTitle());
		return contentView;
	}
	
	
	public void setHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}
	
	private class ViewHolder {
		ImageView mTopicImage;
		TextView mTitleText;
		Button mCancelBtn;
	}
}
