/*
 * Moves an app on click, or shows a tip dialog first. If moveapptip is stored as true, the move
 * runs at once. Otherwise a MoveAppTipDialog is shown and kept on the adapter, and its confirm
 * button performs the move.
 */
package com.renvanex.market.fragment.adapter;

import android.view.View;

import com.renvanex.market.R;
import com.renvanex.market.comm.AppUtils;
import com.renvanex.market.comm.SettingsStore;
import com.renvanex.market.model.MoveAppVO;
import com.renvanex.market.view.MoveAppTipDialog;

class MoveAppClickListener implements View.OnClickListener {
		final MoveAppAdapter owner;
		private final MoveAppVO appVo;

		MoveAppClickListener(MoveAppAdapter adapter, MoveAppVO moveAppVO) {
			owner = adapter;
			appVo = moveAppVO;
		}

		@Override
		public void onClick(View view) {
			if (SettingsStore.getInstance(owner.context).getBoolean("moveapptip", false)) {
				AppUtils.moveApp(owner.context, appVo.getPackName());
			} else {
				owner.dialog = new MoveAppTipDialog(owner.context, R.style.dialog, true);
				owner.dialog.show();
				// MoveAppConfirmListener later reaches the context and this dialog through this
				// listener's owner field.
				owner.dialog.setOnConfirmListener(new MoveAppConfirmListener(this, appVo));
			}
		}
	}
