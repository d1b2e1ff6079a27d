package com.renvanex.market.fragment.adapter;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;

import com.renvanex.market.comm.SharedPrefs;

class ApkUpdateConfirmListener
implements View.OnClickListener
{
    final ApkUpdateAdapter adapter;
    private final CheckBox checkBox;
    private final Dialog dialog;
    private final int position;

    ApkUpdateConfirmListener(ApkUpdateAdapter adapter, CheckBox checkBox, Dialog dialog, int position)
    {
        this.adapter=adapter;
        this.checkBox=checkBox;
        this.dialog=dialog;
        this.position=position;
    }

    /**
     * Stores the checkbox state as show_no_update_tip, closes the dialog, then removes the row at
     * the position captured when the dialog was built.
     */
    public void onClick(View view)
    {
        if (checkBox.isChecked())
            SharedPrefs.getInstance(adapter.context).putBoolean("show_no_update_tip", true);
        else
            SharedPrefs.getInstance(adapter.context).putBoolean("show_no_update_tip", false);
        dialog.dismiss();
        adapter.removeItem(position);
    }
}
