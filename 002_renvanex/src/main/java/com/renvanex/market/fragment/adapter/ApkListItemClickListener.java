/*
 * Forwards a click on a list row to the owning adapter's callback. It passes the row position and
 * the state held by that row's item object at the time of the click.
 */
package com.renvanex.market.fragment.adapter;

import android.view.View;

class ApkListItemClickListener implements View.OnClickListener {
        private final int position;
        private final ApkListItem info;
        final ApkListAdapter owner;

        ApkListItemClickListener(ApkListAdapter adapter, int position,
                ApkListItem info) {
            owner = adapter;
            this.position = position;
            this.info = info;
        }

        @Override
        public void onClick(View view) {
            owner.callback.onItemClick(position, info.state);
        }

    }
