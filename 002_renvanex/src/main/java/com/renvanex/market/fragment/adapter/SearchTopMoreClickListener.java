package com.renvanex.market.fragment.adapter;

import android.content.Intent;
import android.view.View;

import com.renvanex.market.acitvity.SearchResultActivity;
import com.renvanex.market.model.HotKey;

class SearchTopMoreClickListener
implements View.OnClickListener
{
    final SearchTopListAdapter adapter;
    private final HotKey hotKey;

    SearchTopMoreClickListener(SearchTopListAdapter adapter, HotKey hotKey)
    {
        this.adapter=adapter;
        this.hotKey=hotKey;
    }

    /**
     * Opens the search results for the hot word under extra "key". If adapter.context is not an
     * Activity, starting it needs FLAG_ACTIVITY_NEW_TASK.
     */
    public void onClick(View view)
    {
        Intent intent = new Intent(this.adapter.context, SearchResultActivity.class);
        intent.putExtra("key", this.hotKey.getWord());
        this.adapter.context.startActivity(intent);
    }
}
