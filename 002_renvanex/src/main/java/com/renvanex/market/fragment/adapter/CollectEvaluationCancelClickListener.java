package com.renvanex.market.fragment.adapter;

import android.os.Message;
import android.view.View;

class CollectEvaluationCancelClickListener
implements View.OnClickListener
{
    final CollectEvaluationAdapter adapter;
    private final int position;

    CollectEvaluationCancelClickListener(CollectEvaluationAdapter adapter, int position)
    {
        this.adapter=adapter;
        this.position=position;
    }

    /**
     * Posts what=1 with the clicked row position in arg1. Clicks made while the handler is null
     * are dropped.
     */
    public void onClick(View view)
    {
        if (this.adapter.handler != null)
        {
            // A new Message on every click, because one already sent cannot be reused.
            this.adapter.message = new Message();
            this.adapter.message.what = 1;
            this.adapter.message.arg1 = this.position;
            this.adapter.handler.sendMessage(this.adapter.message);
        }
    }
}
