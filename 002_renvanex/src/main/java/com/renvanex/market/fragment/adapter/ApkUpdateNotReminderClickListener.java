package com.renvanex.market.fragment.adapter;

import android.view.View;

import com.renvanex.market.comm.SharedPrefs;

class ApkUpdateNotReminderClickListener
implements View.OnClickListener
{
    final ApkUpdateAdapter adapter;
    private final int position;

    ApkUpdateNotReminderClickListener(ApkUpdateAdapter adapter, int position)
    {
        this.adapter=adapter;
        this.position=position;
    }

    public void onClick(View view)
    {
        // While show_no_update_tip is false or unset, the click goes to showNoUpdateDialog. Once it is
        // true, the row is removed directly.
        if (!SharedPrefs.getInstance(this.adapter.context).getBoolean("show_no_update_tip", false))
            this.adapter.showNoUpdateDialog(this.adapter.context, this.position);
        else
            this.adapter.removeItem(this.position);
    }
}
