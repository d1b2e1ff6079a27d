/*
 * Shows a gift code in a dialog and copies it to the clipboard silently as soon as the dialog is
 * created. If the gift carries an app, a progress button is set up from that app's current
 * download state. Each button action passes the app to an ActionListener and then closes the
 * dialog. onCreate reads the gift given to the three-argument constructor.
 */
package com.renvanex.firemarket.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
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
 * 小助手礼包使用弹出框
 */
public class FhGiftUseDialog extends Dialog implements View.OnClickListener {
	private Context mContext;
	private View mView;
	private ProgressButton mDownLoadButton;
	private ImageView mCloseImageView;
	private TextView mContentTextView, mPromptTextView;
	private View.OnClickListener mClickListener;
	private FhGiftVO mFhGiftVO;
	private ApkInfo mApkInfo;
    private ActionListener itemActionListener;

	public FhGiftUseDialog(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
	}

	public FhGiftUseDialog(Context context, int theme, FhGiftVO fhGiftVO) {
		super(context, theme);
		this.mContext = context;
		mFhGiftVO = fhGiftVO;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mView = LayoutInflater.from(mContext).inflate(
				R.layout.fh_gift_use_dialog, null);
		mDownLoadButton = (ProgressButton) mView
				.findViewById(R.id.fh_detail_download_btn);
		mCloseImageView = (ImageView) mView.findViewById(R.id.fh_close_btn);
		mPromptTextView = (TextView) mView
				.findViewById(R.id.fh_dialog_content_prompt_textView);
		mContentTextView = (TextView) mView
				.findViewById(R.id.fh_dialog_content_textView);
		// The code is both displayed and copied; passing false suppresses the success toast, so
		// the copy happens without any feedback.
		mContentTextView.setText(mFhGiftVO.getCode());
		copyStr(mFhGiftVO.getCode(),false);
		mApkInfo = mFhGiftVO.getApkInfo();
		itemActionListener = new ActionListener(mContext);
		if (mApkInfo != null) {
			// Compare returns the ApkInfo that all later calls use, including the button listeners
			// below, so the result must replace the field.
			mApkInfo = ApkUtils.getInstance(mContext).Compare(mApkInfo);
			// A positive patch size means the progress total is the patch rather than the full
			// app. For example, a 2 MB patch for a 50 MB app makes the button measure progress
			// against 2 MB.
			if (mApkInfo.getPatch_size() > 0) {
				mDownLoadButton.reSet(mApkInfo.getStatus(),
						mApkInfo.getDownSize(), mApkInfo.getPatch_size());
			} else {
				mDownLoadButton.reSet(mApkInfo.getStatus(),
						mApkInfo.getDownSize(), mApkInfo.getApp_size());
			}
			// The prompt names the app only when one is attached; otherwise it keeps the layout's
			// own text.
			mPromptTextView.setText(String.format(mContext.getString(R.string.fh_gift_download_code_str), mApkInfo.getApp_name()));
		}

		mCloseImageView.setOnClickListener(this);
		mDownLoadButton
				.setButtonClickListener(new ProgressButton.ButtonStateListener() {

					@Override
					public void onUpdateClick(ProgressButton actionButton,
							int clickType) {
						if (mApkInfo != null) {

                            // The update path starts the download with arguments 1,1, while a
                            // plain download uses 0,0.
                            itemActionListener.onStartDownload(mApkInfo,1,1,null);
							dismiss();
						}
					}

					@Override
					public void onStopClick(ProgressButton actionButton,
							int clickType) {
                        itemActionListener.onPauseDownload(mApkInfo);
                        dismiss();
					}

					@Override
					public void onOpenClick(ProgressButton actionButton,
							int clickType) {
                        // 打开app
                        Constants.openApp(mContext, mApkInfo, itemActionListener);
						dismiss();
					}

					@Override
					public void onInstallClick(ProgressButton actionButton,
							int clickType) {
						if (mApkInfo != null) {
                            itemActionListener.onStartInstall(mApkInfo);
							dismiss();
						}

					}

					@Override
					public void onDownloadClick(ProgressButton actionButton,
							int clickType) {
						if (mApkInfo != null) {
                            itemActionListener.onStartDownload(mApkInfo,0,0,null);
							dismiss();
						}
					}
				});

		// The view is attached only after every child and listener has been wired.
		setContentView(mView);
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.fh_close_btn:
			dismiss();
			break;

		default:
			break;
		}
	}

	@SuppressWarnings("deprecation")
	public void copyStr(String code,boolean isShowToast) {
		ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setText(code);
		if(isShowToast){
			Toast.makeText(mContext, "复制成功", Toast.LENGTH_LONG).show();
		}
	}
}
