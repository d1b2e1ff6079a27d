package com.renvanex.market.fragment.adapter;

import android.app.Dialog;
import android.view.View;

class ApkUpdateDismissListener
implements View.OnClickListener
{
    final ApkUpdateAdapter adapter;
    private final Dialog dialog;

    ApkUpdateDismissListener(ApkUpdateAdapter adapter, Dialog dialog)
    {
        this.adapter=adapter;
        this.dialog=dialog;
    }

    /**
     * Dismisses only while the dialog is still showing, so a repeated tap does nothing.
     */
    public void onClick(View view)
    {
        if ((dialog != null) && (dialog.isShowing()))
            dialog.dismiss();
    }
}
