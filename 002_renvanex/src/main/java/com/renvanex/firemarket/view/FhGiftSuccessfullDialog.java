/*
 * A dialog shown after a gift is claimed: it displays the gift code, copies it to the clipboard on
 * request, and offers a download button for the gift's app. onCreate inflates the layout and fills
 * in the code. It then refreshes the app's download state through ApkUtils and wires the button's
 * callbacks to one ActionListener, and each callback that acts then dismisses the dialog. The
 * close and copy buttons share the dialog's onClick. onCreate reads mFhGiftVO, so the dialog needs
 * the constructor that takes the gift.
 */
package com.renvanex.firemarket.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvanex.firemarket.apkcontroll.ActionListener;
import com.renvanex.firemarket.comm.ApkUtils;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.button.ProgressButton;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.model.FhGiftVO;
import com.renvanex.market.R;

/**
 * 领取礼包成功弹出框
 **/
public class FhGiftSuccessfullDialog extends Dialog implements android.view.View.OnClickListener{
	
	private FhGiftVO mFhGiftVO;
	private Context mContext;
	private View mView;
	private ProgressButton mDownLoadButton;
	private ImageView mCloseImageView;
	private ApkInfo mApkInfo;
	private ActionListener itemActionListener;
	private TextView mContentTextView;
	private Button mCopyButton;
	private TextView mPromptTextView;
	
	public FhGiftSuccessfullDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}
	
	public FhGiftSuccessfullDialog(Context context, int theme,FhGiftVO mFhGiftVO) {
		super(context, theme);
		mContext = context;
		this.mFhGiftVO = mFhGiftVO;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mView = LayoutInflater.from(mContext).inflate(R.layout.fh_gift_getsuccessfull_dialog, null);
		mDownLoadButton = (ProgressButton) mView.findViewById(R.id.fh_detail_download_btn);
		mCloseImageView = (ImageView) mView.findViewById(R.id.fh_close_btn);
		mPromptTextView = (TextView) mView.findViewById(R.id.fh_dialog_content_prompt_textView);
		mContentTextView = (TextView) mView.findViewById(R.id.fh_dialog_content_textView);
		mContentTextView.setText(mFhGiftVO.getCode());
		mCopyButton = (Button) mView.findViewById(R.id.fh_copy_btn);
		mApkInfo = mFhGiftVO.getApkInfo();
		itemActionListener = new ActionListener(mContext);
		if (mApkInfo != null) {
			// The gift's ApkInfo is replaced by what ApkUtils.Compare returns, and that object's
			// status and downloaded size then drive the button.
			mApkInfo = ApkUtils.getInstance(mContext).Compare(mApkInfo);
			// A positive patch size is used as the progress total; otherwise the full app size is
			// used. For example, a patch size of 0 with an app size of 20 MB shows progress out of
			// 20 MB.
			if (mApkInfo.getPatch_size() > 0) {
				mDownLoadButton.reSet(mApkInfo.getStatus(), mApkInfo.getDownSize(), mApkInfo.getPatch_size());
			} else {
				mDownLoadButton.reSet(mApkInfo.getStatus(), mApkInfo.getDownSize(), mApkInfo.getApp_size());
			}
		}
		mCloseImageView.setOnClickListener(this);
		mDownLoadButton.setButtonClickListener(new ProgressButton.ButtonStateListener() {
			@Override
			public void onUpdateClick(ProgressButton actionButton, int clickType) {
				if (mApkInfo != null) {
					itemActionListener.onStartDownload(mApkInfo, 1, 1, null);
					FhGiftSuccessfullDialog.this.dismiss();
				}
			}
			
			@Override
			public void onStopClick(ProgressButton actionButton, int clickType) {
				itemActionListener.onPauseDownload(mApkInfo);
				FhGiftSuccessfullDialog.this.dismiss();
			}
			
			@Override
			public void onOpenClick(ProgressButton actionButton, int clickType) {
				Constants.openApp(mContext, mApkInfo, itemActionListener);
				FhGiftSuccessfullDialog.this.dismiss();
			}
			
			@Override
			public void onInstallClick(ProgressButton actionButton, int clickType) {
				if (mApkInfo != null) {
					itemActionListener.onStartInstall(mApkInfo);
					FhGiftSuccessfullDialog.this.dismiss();
				}
			}
			
			@Override
			public void onDownloadClick(ProgressButton actionButton, int clickType) {
				if (mApkInfo != null) {
					itemActionListener.onStartDownload(mApkInfo, 0, 0, null);
					FhGiftSuccessfullDialog.this.dismiss();
				}
			}
		});
		mCopyButton.setOnClickListener(this);
		setContentView(mView);
	}

	@Override
	public void onClick(View v) {
		// Views are told apart by id; only the close and copy buttons use this listener.
		switch (v.getId()) {
		case R.id.fh_close_btn:
			FhGiftSuccessfullDialog.this.dismiss();
			break;
		case R.id.fh_copy_btn:
			copyStr(mFhGiftVO.getCode(),true);
			break;
		}
	}
	
	@SuppressWarnings("deprecation")
	public void copyStr(String copycontent,boolean flag) {
		// Uses the older android.text.ClipboardManager API, which is why the deprecation warning
		// is suppressed; setText replaces the clipboard text.
		ClipboardManager copy = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		copy.setText(copycontent);
		// flag only controls the toast; the copy happens either way.
		if (flag) 
			Toast.makeText(mContext, "复制成功", Toast.LENGTH_LONG).show();
	}

}
