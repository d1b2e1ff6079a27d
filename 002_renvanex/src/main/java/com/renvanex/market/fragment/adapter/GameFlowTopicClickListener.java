package com.renvanex.market.fragment.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.renvanex.market.acitvity.ApkDetailsActivity;
import com.renvanex.market.acitvity.TopicItemActivity;
import com.renvanex.market.lucky.BFLuckyActivity;
import com.renvanex.market.model.ApkInfo;
import com.renvanex.market.model.Picture;

import java.util.Locale;

class GameFlowTopicClickListener implements View.OnClickListener
{
    final GameFlowHost adapter;
    private final Picture picture;
    
    GameFlowTopicClickListener(final GameFlowHost adapter, final Picture picture) {
        this.adapter = adapter;
        this.picture = picture;
    }
    
    // A link is a web URL, a topic id prefixed with "T", or an app id.
    @Override
    public void onClick(final View view) {
        try {
            final String upperCase = this.picture.getLink().toUpperCase(Locale.getDefault());
            final String intro = this.picture.getIntro();
            if (TextUtils.isEmpty(upperCase)) {
                return;
            }
            // Web links open BFLuckyActivity with the raw link and intro. If starting it fails,
            // the error is only logged and the fallback below is skipped.
            if (upperCase.startsWith("HTTP://") || upperCase.startsWith("HTTPS://")) {
                try {
                    final Intent intent = new Intent(this.adapter.context, BFLuckyActivity.class);
                    intent.putExtra("link", this.picture.getLink());
                    intent.putExtra("adesc", intro);
                    this.adapter.context.startActivity(intent);
                    return;
                }
                catch (Exception ex2) {
                    ex2.printStackTrace();
                    return;
                }
            }
            else {
                // The topic id follows the prefix, so "T12" gives aid 12. If the rest is not
                // numeric, parseInt throws and control drops to the fallback below.
                if (upperCase.startsWith("T")) {
                    final int int1 = Integer.parseInt(upperCase.substring(1));
                    final Intent intent2 = new Intent(this.adapter.context, TopicItemActivity.class);
                    intent2.putExtra("aid", int1);
                    intent2.putExtra("adesc", this.picture.getIntro());
                    intent2.putExtra("aurl", this.picture.getUrl());
                    this.adapter.context.startActivity(intent2);
                    return;
                }
                // A leading digit means the whole link is read as an app id.
                if (Character.isDigit(upperCase.charAt(0))) {
                    final Intent intent3 = new Intent(this.adapter.context, ApkDetailsActivity.class);
                    intent3.putExtra("apkid", Integer.parseInt(this.picture.getLink()));
                    this.adapter.context.startActivity(intent3);
                    return;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // This is reached only when nothing above returned, either because a step threw or because
        // no form matched. This check uses the original, case-sensitive link.
        if (!this.picture.getLink().startsWith("T")) {
            final ApkInfo apkInfo = new ApkInfo();
            apkInfo.setAppid(Integer.parseInt(this.picture.getLink()));
            final Intent intent4 = new Intent(this.adapter.context, ApkDetailsActivity.class);
            intent4.putExtra("apkid", apkInfo.getAppid());
            intent4.putExtra("apkpkg", apkInfo.getApp_pname());
            this.adapter.context.startActivity(intent4);
            return;
        }
        // Same topic extras as above, delivered through a Bundle under the same keys.
        final int int2 = Integer.parseInt(this.picture.getLink().substring(1));
        final Intent intent5 = new Intent(this.adapter.context, TopicItemActivity.class);
        final Bundle extras = new Bundle();
        extras.putInt("aid", int2);
        extras.putString("adesc", this.picture.getIntro());
        extras.putString("aurl", this.picture.getUrl());
        intent5.putExtras(extras);
        this.adapter.context.startActivity(intent5);
    }
}
