package com.renvanex.market.receiver;

import android.view.View;

import com.renvanex.market.R;
import com.renvanex.market.comm.ToastUtil;

class ConnectionChangeReceiver$1 implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        // Each button only shows a toast; other views are ignored.
        switch(v.getId()) {
        case R.id.btn_download_continue:
            ToastUtil.show("继续下载");
            break;
        case R.id.btn_cancel_download:
            ToastUtil.show("取消下载");
            break;
        default:
            break;
        }
    }
}
