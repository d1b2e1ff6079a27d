package com.renvanex.market.apkcontroll;

import android.view.View;

class NetworkDialogCancelListener
  implements View.OnClickListener
{
  final ActionDialog actionDialog;

  NetworkDialogCancelListener(ActionDialog actionDialog)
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
