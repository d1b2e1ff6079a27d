/*
 * Binds a list of MoveAppVO entries to rows with icon, name, size and a move button, and starts
 * each app's move between internal storage and SD. The shared mMoveFlag sets both the button label
 * and the move target, so every row moves the same way. isRoot chooses between moving directly
 * through ApkMoveUtil and sending the user to the system app info screen. A row with a move under
 * way is drawn the same way by getView and updateView: a greyed, unclickable button and an
 * in-progress label in place of the size.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.model.MoveAppVO;
import com.renvanex.firemarket.util.ApkMoveUtil;
import com.renvanex.firemarket.view.MoveAppDialog;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MoveApkListAdapter extends BaseAdapter {
	
	private List<MoveAppVO> mArray;
	private Activity mContext;
	private ImageLoader imageLoader;
	private MoveAppDialog mMoveAppDialog;
	/**
	 * When true, a button press moves the app itself; when false, the user is sent to the app's
	 * info screen to move it by hand.
	 */
	private boolean isRoot;
	/**
	 * True moves apps out to external storage and labels the button with the move-to-SD text;
	 * false moves them back to internal storage.
	 */
	private boolean mMoveFlag = false;
	PackageManager pm;
	private String mMoveSdStr;
	private String mMoveMobileStr;
	/**
	 * Used only by updateView to find a row's live child view; if it is null, updateView does
	 * nothing.
	 */
	private ListView mListView;
	private int mNormalColor;
	
	public MoveApkListAdapter(Activity context, List<MoveAppVO> array,boolean bool,ListView listView) {
		mContext = context;
		mArray = array;
		pm = context.getPackageManager();
		isRoot = bool;
		mMoveSdStr = context.getResources().getString(R.string.move_to_sd);
		mMoveMobileStr = context.getResources().getString(R.string.move_to_mobile);
		mListView = listView;
		mNormalColor = context.getResources().getColor(R.color.btn_text_normal);
	}

	public void setAppList(List<MoveAppVO> array) {
		mArray = array;
	}

	@Override
	public int getCount() {
		return mArray == null ? 0 : mArray.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}
	public void setRootState(boolean bool){
	   	 isRoot = bool;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	public boolean isMoveFlag() {
		return mMoveFlag;
	}

	public void setMoveFlag(boolean mMoveFlag) {
		this.mMoveFlag = mMoveFlag;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mHolder = null;
		// Rows are recycled through the ViewHolder tag, so every view field below is rewritten on
		// each bind; skipping one would show a stale value from another app.
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = View.inflate(mContext, R.layout.move_apk_item, null);
			mHolder.mIconImage = (ImageView) convertView
					.findViewById(R.id.apk_imageView);
			mHolder.mNameText = (TextView) convertView
					.findViewById(R.id.name_textview);
			mHolder.mSizeText = (TextView) convertView
					.findViewById(R.id.size_version_textView);
			mHolder.mUnintallBtn = (Button) convertView
					.findViewById(R.id.uninstall_button);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		final MoveAppVO moveAppVO = mArray.get(position);

		mHolder.mIconImage.setImageDrawable(moveAppVO.getDrawable());

		mHolder.mNameText.setText(moveAppVO.getName());
		if(mMoveFlag){
			mHolder.mUnintallBtn.setText(mMoveSdStr);
		}else{
			mHolder.mUnintallBtn.setText(mMoveMobileStr);
		}
		if (moveAppVO.isCurState()) {
			mHolder.mUnintallBtn.setClickable(false);
			mHolder.mUnintallBtn.setTextColor(Color.GRAY);
			mHolder.mSizeText.setText("移动中");
		}else{
			mHolder.mUnintallBtn.setTextColor(mNormalColor);
			mHolder.mUnintallBtn.setClickable(true);
			mHolder.mSizeText.setText(Utils.getAppSize(moveAppVO.getSize()));
		}

		// A new listener is set on each bind so it captures this row's VO and position rather than
		// those of the app the recycled view held before.
		mHolder.mUnintallBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps during a move are ignored here, because setOnClickListener makes the button
				// clickable again after the setClickable(false) above.
				if (moveAppVO.isCurState()) {
					return;
				}
				// With root the move is handed to ApkMoveUtil, which answers by the move_finish broadcast.
				if (isRoot) {
					// The state is set before the redraw so updateView greys the row at once,
					// before the move finishes.
					moveAppVO.setCurState(true);
					updateView(position);
					ApkMoveUtil.moveApp(mContext, moveAppVO, mMoveFlag ? ApkMoveUtil.STORE_APP_EXTERNAL_LOCALTION
							: ApkMoveUtil.STORE_APP_INTERNAL_LOCALTION);
					return;
				}
				// When this preference reads true, the tip dialog is skipped and the info screen
				// opens directly.
				boolean moveTip = PreferenceUtil.getInstance(mContext)
						.getBoolean("moveapptip", false);
				if (moveTip) {
					Utils.openAPKInfo(mContext, moveAppVO.getPackName());
				} else {
					mMoveAppDialog = new MoveAppDialog(mContext,
							R.style.dialog, true);
					mMoveAppDialog.show();
					mMoveAppDialog.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Utils.openAPKInfo(mContext, moveAppVO.getPackName());
							if (mMoveAppDialog != null) {
								mMoveAppDialog.dismiss();
							}
						}
					});
				}
			}
		});

		return convertView;
	}

	private class ViewHolder {
		ImageView mIconImage;
		TextView mNameText;
		TextView mSizeText;
		Button mUnintallBtn;
	}

	public void update() {
		notifyDataSetChanged();
	}
	/**
	 * Redraws one row without rebinding the whole list. The child index is the adapter position
	 * minus the first visible position, so position 12 with position 10 at the top is child 2. A
	 * row that is off screen gives a null child and is drawn by getView when it scrolls in. Any
	 * exception falls back to a full notifyDataSetChanged.
	 */
	private void updateView(int index){
		try {
			if(mListView != null){
				int  visiblePos = mListView.getFirstVisiblePosition();
				View view = mListView.getChildAt(index - visiblePos);
				if (view != null) {
					MoveAppVO moveAppVO = mArray.get(index);
					ViewHolder mHolder = (ViewHolder) view.getTag();
					if(mHolder != null){
						if (moveAppVO.isCurState()) {
							mHolder.mUnintallBtn.setClickable(false);
							mHolder.mUnintallBtn.setTextColor(Color.GRAY);
							mHolder.mSizeText.setText("移动中");
						}else{
							mHolder.mUnintallBtn.setTextColor(mNormalColor);
							mHolder.mUnintallBtn.setClickable(true);
							mHolder.mSizeText.setText(Utils.getAppSize(moveAppVO.getSize()));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			update();
		}
	}
	
}
