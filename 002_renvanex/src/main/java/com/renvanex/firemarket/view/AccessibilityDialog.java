/*
 * Shows a two-button dialog from an inflated layout: a setting button and a cancel button that
 * share one listener supplied by the caller. The buttons are only looked up in onCreate, so the
 * listener can be attached only after the dialog has been created, for example after show().
 */
package com.renvanex.firemarket.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.renvanex.market.R;

public class AccessibilityDialog extends Dialog {

    private Context mContext;
    private Button mSetting;
    private Button mCancel;
    private View.OnClickListener mOnClick;
    private View mView;// dialog的view

    private ImageView mSpaceImageView;

    public AccessibilityDialog(Context context, int theme) {
        super(context, theme);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mView = LayoutInflater.from(mContext).inflate(
                R.layout.slient_install_dialog_layout, null);
        setContentView(mView);// 设置对话框内容
        mSetting = (Button) findViewById(R.id.button_setting);
        mCancel = (Button) findViewById(R.id.button_cancel);

    }

    /**
     * 设置按钮监听事件
     */
    public void setOnClickListener(View.OnClickListener l) {
        // Both buttons get the same listener, so the caller tells them apart by the clicked view's
        // id.
        mOnClick = l;
        mSetting.setOnClickListener(mOnClick);
        mCancel.setOnClickListener(mOnClick);
    }


}
