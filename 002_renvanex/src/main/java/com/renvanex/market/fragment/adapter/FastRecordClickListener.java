/*
 * Flips whether a file is selected and reports the change to the shared FastRecordManager. The
 * manager is fetched with the adapter's appContext but notified with its context.
 */
package com.renvanex.market.fragment.adapter;

import android.view.View;

import com.renvanex.market.record.FastRecordManager;
import com.renvanex.market.model.SendFile;

class FastRecordClickListener implements View.OnClickListener {
		final FastRecordAdapter owner;
		private final SendFile file;

		FastRecordClickListener(FastRecordAdapter adapter, SendFile sendFile2) {
			owner = adapter;
			file = sendFile2;
		}

		@Override
		public void onClick(View view) {
			file.setSelect(!file.isSelect());
			FastRecordManager frmm = FastRecordManager.getInstance(owner.appContext);
			frmm.onSelectChanged(owner.context, file);
		}
	}
