/*
 * A dialog that cannot be cancelled and shows a loading message from the loading_dialog layout.
 * The message comes from a string or a resource id and is applied in onCreate. localTextView
 * exists only after onCreate has run, so the text setters need the dialog to have been shown
 * first. getDefault and valueOf build it with the no_frame_dialog style.
 */
package com.renvanex.firemarket.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.market.R;

public class LoadingDialog extends Dialog {
    private static final int DELAY_SHOW_TIME = 1000;
    private Context context;
    private String mLoadingMsg = null;

    private TextView localTextView;

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    public LoadingDialog(Context context, int theme, int msRid) {
        super(context, theme);
        this.context = context;
        mLoadingMsg = context.getString(msRid);
    }

    public LoadingDialog(Context context, int theme, String ms) {
        super(context, theme);
        this.context = context;
        mLoadingMsg = ms;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(context, R.layout.loading_dialog, null);
        // Fixed at 300 by 200 pixels, not scaled for screen density.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(300, 200);
        view.setLayoutParams(lp);
        localTextView = (TextView) view.findViewById(R.id.text_loading);
        localTextView.setText(mLoadingMsg);
        setCancelable(false);
        setContentView(view);
    }

    public void setLoadingTextAndShow(int resid) {
        // show comes first because localTextView is created only in onCreate, which the first show
        // runs.
        show();
        localTextView.setText(resid);
    }

    public void setText(String text) {
        localTextView.setText(text);
    }

    public void setText(int resid) {
        localTextView.setText(resid);
        // Dismisses one second later through a Handler bound to the calling thread's Looper, so
        // that thread needs one.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                dismiss();
            }
        }, DELAY_SHOW_TIME);
    }

    /**
     * 返回"加载"稍后消息的默认对话框
     */
    public static LoadingDialog getDefault(Context context) {
        return new LoadingDialog(context, R.style.no_frame_dialog, R.string.loading);
    }

    public static LoadingDialog valueOf(Context context, int msRid) {
        return new LoadingDialog(context, R.style.no_frame_dialog, msRid);
    }
}
