package com.renvanex.market.fragment.adapter;

import android.os.Message;
import android.view.View;

class CollectAppCancelClickListener
implements View.OnClickListener
{
    final CollectAppAdapter adapter;
    private final int position;

    CollectAppCancelClickListener(CollectAppAdapter adapter, int position)
    {
        this.adapter=adapter;
        this.position=position;
    }

    /**
     * Sends what=1 with the row position in arg1. Nothing is sent while the handler is null.
     */
    public void onClick(View view)
    {
        if (this.adapter.handler != null)
        {
            // A fresh Message is needed for each send, because a message already queued cannot be
            // sent again.
            this.adapter.message = new Message();
            this.adapter.message.what = 1;
            this.adapter.message.arg1 = this.position;
            this.adapter.handler.sendMessage(this.adapter.message);
        }
    }
}
