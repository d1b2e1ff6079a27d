/*
 * Shows a confirmation dialog for moving an app. It has a confirm button and a "do not remind me"
 * checkbox whose state is written straight to preferences. The caller supplies the continue flag
 * at construction, reads it back with getContinueState, and attaches the confirm action through
 * setOnClickListener after onCreate has run.
 */
package com.renvanex.firemarket.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.market.R;

/**
 * 自定义移动应用的提示对话框
 * 
 */
public class MoveAppDialog extends Dialog {

  private Context mContext;
  private View mView;
  private boolean isContinue;// 是否进行下一步的操作

  private TextView mContentTextView;
  private View.OnClickListener mOnClick;
  private Button mConfirm;
  private CheckBox mCheckBox;

  public MoveAppDialog(Context context, int theme,boolean isok) {
    super(context, theme);
    mContext = context;
    this.isContinue=isok;
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mView = LayoutInflater.from(mContext).inflate(R.layout.moveapp_dialog,null);
    // The dialog width is the window width minus the dialog_window_margin dimension, and its
    // height wraps its content.
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)(DisplayUtil.Winwidth - mContext.getResources().getDimension(R.dimen.dialog_window_margin)), RelativeLayout.LayoutParams.WRAP_CONTENT);
    setContentView(mView, layoutParams);
    mCheckBox=(CheckBox)mView.findViewById(R.id.not_tip_next);
    mConfirm=(Button)mView.findViewById(R.id.button_continue);
    mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      
      @Override
      public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
        // Every toggle writes the checked state under the "moveapptip" key at once, whether or not
        // the dialog is later confirmed.
        PreferenceUtil.getInstance(mContext).setPrefrence("moveapptip",arg1);
      }
    });
  }

  /**
   * Only the confirm button gets the listener. mConfirm is found in onCreate, so this must be
   * called after the dialog is created.
   */
  public void setOnClickListener(View.OnClickListener l) {
    mOnClick = l;
    mConfirm.setOnClickListener(mOnClick);
  }
  
  /**
   * Returns the flag given to the constructor; nothing in the dialog changes it.
   */
  public boolean getContinueState(){
    return isContinue;
  }
}
