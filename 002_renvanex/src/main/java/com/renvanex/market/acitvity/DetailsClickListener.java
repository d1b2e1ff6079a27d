/*
 * Handles clicks on the app details page: each registered view is told apart by id and runs one
 * action on ApkDetailsActivity, either by calling its methods or by toggling its fields directly.
 */
package com.renvanex.market.acitvity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

/**
 * Holds the activity it acts on; the activity creates one instance and shares it across its views.
 */
class DetailsClickListener implements View.OnClickListener {
    final ApkDetailsActivity activity;

    DetailsClickListener(ApkDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    @SuppressLint("NewApi")
    public void onClick(View view) {
        switch (view.getId()) {
            case 2131099685:
                activity.sharePopup.show();
                break;
            case 2131099688:
                activity.onBackPressed();
                break;
            // Permission toggle: icon and visibility flip together, the scroll is posted 50 ms
            // later so it runs after the layout change, and the tab title views are fetched again
            // from the activity.
            case 2131099720:
                {
                    // 权限展开/收起
                    if (activity.permissionView.getVisibility() == View.VISIBLE) {
                        activity.permissionIconView.setImageResource(2130837571);
                        activity.permissionView.setVisibility(View.GONE);
                    } else {
                        activity.permissionIconView.setImageResource(2130837738);
                        activity.permissionView.setVisibility(View.VISIBLE);
                    }
                    activity.scrollView.postDelayed(new PermissionScrollRunnable(this), 50L);
                    activity.tabInfoView = (TextView) activity.findViewById(2131099752);
                    activity.tabDiscussView = (TextView) activity.findViewById(2131099753);
                    activity.tabRecommendView = (TextView) activity.findViewById(2131099754);
                    break;
                }
            case 2131099752:
                activity.showInfoTab();
                break;
            // Title taps pass false, so they switch pages without starting a load.
            case 2131099753:
                activity.showDiscussTab(false);
                break;
            case 2131099754:
                activity.showRecommendTab(false);
                break;
            // setFavorite stores or removes the record first; then the flag flips and the button
            // background follows the new value.
            case 2131099757:
                if (activity.favorited) {
                    activity.setFavorite(false);
                    activity.favorited = false;
                } else {
                    activity.setFavorite(true);
                    activity.favorited = true;
                }
                if (activity.favorited) {
                    activity.favoriteButton.setBackgroundResource(2130837545);
                    break;
                }
                activity.favoriteButton.setBackgroundResource(2130837544);
                break;
            case 2131099758:
                {
                    // Request code 1 is what onActivityResult checks for a returned comment.
                    Intent intent = new Intent(activity, BFDiscussActivity.class);
                    intent.putExtra("appid", String.valueOf(activity.apkInfo.getAppid()));
                    activity.startActivityForResult(intent, 1);
                    break;
                }
            // Detail toggle: GONE expands; any other visibility collapses.
            case 2131099765:
                if (activity.detailLayout.getVisibility() == View.GONE) {
                    activity.detailToggleIcon.setImageResource(2130837738);
                    activity.detailLayout.setVisibility(View.VISIBLE);
                    break;
                }
                activity.detailToggleIcon.setImageResource(2130837571);
                activity.detailLayout.setVisibility(View.GONE);
                break;
            case 2131099794:
            case 2131099796:
                activity.openEvaluation();
                break;
            // Description toggle: exactly 3 lines expands to 99; any other limit collapses back to
            // 3.
            case 2131099798:
                // 应用简介展开/收起
                if (activity.descView.getMaxLines() == 3) {
                    activity.descView.setMaxLines(99);
                    activity.expandTextView.setText(2131296363);
                    activity.expandIconView.setImageResource(2130837738);
                    break;
                }
                activity.descView.setMaxLines(3);
                activity.expandTextView.setText(2131296362);
                activity.expandIconView.setImageResource(2130837571);
                break;
            case 2131099873:
                {
                    Intent intent = new Intent(activity, DownloadManagerActivity.class);
                    intent.addFlags(262144);
                    activity.startActivity(intent);
                    break;
                }
            case 2131099899:
                {
                    Intent intent = new Intent(activity, SearchActivity.class);
                    intent.addFlags(262144);
                    activity.startActivity(intent);
                    break;
                }
            // The empty page's retry button reloads the app info.
            case 2131100016:
                activity.loadApkInfo();
                break;
            default:
                break;
        }
    }
}
