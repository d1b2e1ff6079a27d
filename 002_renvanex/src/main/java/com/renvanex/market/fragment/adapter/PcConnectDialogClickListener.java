package com.renvanex.market.fragment.adapter;

import android.view.View;
import android.widget.CheckBox;

import com.renvanex.market.model.PcConnectEntry;

class PcConnectDialogClickListener implements View.OnClickListener
{
    final PcConnectListHost adapter;
    private final boolean checked;
    private final CheckBox checkBox;
    private final PcConnectEntry item;
    
    PcConnectDialogClickListener(final PcConnectListHost adapter, final PcConnectEntry item, final boolean checked, final CheckBox checkBox) {
        this.adapter = adapter;
        this.item = item;
        this.checked = checked;
        this.checkBox = checkBox;
    }
    
    @Override
    public void onClick(final View view) {
        // Ids are dialog button resource ids. The first stores the state on the item and reports
        // it by key. The second restores the checkbox.
        switch (view.getId()) {
            case 2131099838: {
                this.item.setChecked(this.checked);
                this.adapter.checkListener.onCheckChanged(this.item.getKey(), this.item.isChecked());
                this.adapter.dialog.dismiss();
                break;
            }
            case 2131099688: {
                this.adapter.dialog.dismiss();
                this.checkBox.setChecked(!this.checked);
                break;
            }
        }
        // This runs after any click, including ids matching neither case, which leave the dialog
        // undismissed.
        this.adapter.dialog = null;
    }
}
