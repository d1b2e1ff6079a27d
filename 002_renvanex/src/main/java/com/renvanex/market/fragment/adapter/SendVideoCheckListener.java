package com.renvanex.market.fragment.adapter;

import android.view.View;

class SendVideoCheckListener
    implements View.OnClickListener
{

    final SendVideoAdapter adapter;
    private final int position;

    SendVideoCheckListener(SendVideoAdapter adapter, int position)
    {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view)
    {
        // Does nothing when no listener is set; the position is fixed per row.
        if(adapter.listener != null)
            adapter.listener.onItemClick(position);
    }
}
