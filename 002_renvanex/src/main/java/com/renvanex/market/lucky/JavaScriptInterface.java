/*
 * Bridge object that EvaluationActivity exposes to its page as "bfcweb"; its one method opens
 * ApkDetailsActivity using the package name and app id from the activity's current mInfo.
 */
package com.renvanex.market.lucky;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.renvanex.market.acitvity.ApkDetailsActivity;

final class JavaScriptInterface {
    final EvaluationActivity activity;

    JavaScriptInterface(EvaluationActivity activity) {
        this.activity = activity;
    }

    /**
     * 跳转到当前应用的详情页
     */
    @JavascriptInterface
    public void toAppDetailsView() {
        Intent intent = new Intent(activity, ApkDetailsActivity.class);
        intent.putExtra("apkpkg", activity.mInfo.getApp_pname());
        intent.putExtra("apkid", activity.mInfo.getAppid());
        activity.startActivity(intent);
    }

}
