package com.renvanex.market.apkcontroll;

import android.view.View;

class ActionListener$1
  implements View.OnClickListener
{
  final ActionDialog actionDialog;

  ActionListener$1(ActionDialog actionDialog)
  {
    this.actionDialog = actionDialog;
  }

  @Override
  public void onClick(View view)
  {
    // Clears the reference even when the dialog was not showing.
    if ((this.actionDialog.dialog != null) && (this.actionDialog.dialog.isShowing()))
      this.actionDialog.dialog.dismiss();
    this.actionDialog.dialog = null;
  }
}
