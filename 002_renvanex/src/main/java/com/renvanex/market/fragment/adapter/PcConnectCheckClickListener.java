package com.renvanex.market.fragment.adapter;

import android.view.View;

import com.renvanex.market.model.PcConnectEntry;

class PcConnectCheckClickListener implements View.OnClickListener
{
    final PcConnectListHost adapter;
    private final PcConnectItemHolder holder;
    private final PcConnectEntry item;
    
    PcConnectCheckClickListener(final PcConnectListHost adapter, final PcConnectItemHolder holder, final PcConnectEntry item) {
        this.adapter = adapter;
        this.holder = holder;
        this.item = item;
    }
    
    @Override
    public void onClick(final View view) {
        // Passes the checkbox state at click time. The dialog handler stores it on the first
        // button or flips the box back on the second.
        this.adapter.showConfirmDialog(this.adapter.context, this.holder.checkBox.isChecked(), this.item, this.holder.checkBox);
    }
}
