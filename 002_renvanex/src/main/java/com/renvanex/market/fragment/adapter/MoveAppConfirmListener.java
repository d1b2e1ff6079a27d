/*
 * Runs the move for the app captured when the tip dialog was shown, then dismisses that dialog. It
 * reaches both the context and the dialog through the click listener's adapter.
 */
package com.renvanex.market.fragment.adapter;

import android.view.View;

import com.renvanex.market.comm.AppUtils;
import com.renvanex.market.model.MoveAppVO;

class MoveAppConfirmListener implements View.OnClickListener {
		final MoveAppClickListener owner;
		private final MoveAppVO appVo;

		MoveAppConfirmListener(MoveAppClickListener moveAppClickListener,
				MoveAppVO moveAppVO) {
			owner = moveAppClickListener;
			appVo = moveAppVO;
		}

		@Override
		public void onClick(View view) {
			AppUtils.moveApp(owner.owner.context, appVo.getPackName());
			if (owner.owner.dialog != null)
				owner.owner.dialog.dismiss();
		}
	}
