/*
 * Hands a received package file to the shared install helper, with the adapter's context, when its
 * row is clicked. The class name says share, but the code installs.
 */
package com.renvanex.market.fragment.adapter;

import android.view.View;

import com.renvanex.market.comm.AppUtils;

import java.io.File;

class ReceiveAppItemShareListener implements View.OnClickListener {
        final ReceiveAppItemAdapter owner;
        private final File file;

        ReceiveAppItemShareListener(ReceiveAppItemAdapter adapter, File file) {
            owner = adapter;
            this.file = file;
        }

        @Override
        public void onClick(View v) {
        	AppUtils.installApk(owner.context, file);
        }
    }
