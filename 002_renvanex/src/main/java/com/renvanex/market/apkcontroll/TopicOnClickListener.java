/*
 * Opens a screen chosen by a Picture's link code when its view is tapped, passing the picture's
 * intro as the title. The link is upper-cased for matching, while most ids are cut from the
 * original text. TL goes to a topic list or grid depending on type, T to a single topic, exactly
 * AL to TopicListActivity, and A to one evaluation. HTTP passes the raw link to BFLuckyActivity,
 * and anything else is parsed as a numeric app id.
 */
package com.renvanex.market.apkcontroll;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.renvanex.market.acitvity.ApkDetailsActivity;
import com.renvanex.market.acitvity.CommListActivity;
import com.renvanex.market.acitvity.GridListActivity;
import com.renvanex.market.acitvity.TopicListActivity;
import com.renvanex.market.comm.StringUtils2;
import com.renvanex.market.lucky.BFLuckyActivity;
import com.renvanex.market.lucky.EvaluationActivity;
import com.renvanex.market.model.Picture;
import com.renvanex.market.util.Logger;

public class TopicOnClickListener implements View.OnClickListener {
    Picture picture;
    Context context;

    public TopicOnClickListener(Context context, Picture picture) {
        this.picture = picture;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // With no context nothing happens, and an empty link also starts nothing.
        if (context != null) {
            String link = picture.getLink().toUpperCase();
            String link1 = picture.getLink();
            int type = picture.getType();
            picture.getUrl();
            String intro = picture.getIntro();
            Intent intent = new Intent();
            if (!StringUtils2.isEmpty(link)) {
                // Order matters because these are prefix tests: "TL12" must be caught before the T
                // test, and "AL" before the A test.
                if (link.startsWith("TL")) {
                    switch (type) {
                        // Type 2 opens CommListActivity with the Topic20-getList method and the
                        // picture URL; any other type opens GridListActivity with a tid.
                        case 2:
                            intent.setClass(context, CommListActivity.class);
                            // TL ids are cut from the upper-cased link, unlike the T and A
                            // branches, which use the original text; for numeric ids both give the
                            // same value.
                            intent.putExtra("id", link.substring(2));
                            intent.putExtra("title", intro);
                            intent.putExtra("show", true);
                            intent.putExtra("image", picture.getUrl());
                            intent.putExtra("method", "Topic20-getList");
                            break;
                        default:
                            intent.setClass(context, GridListActivity.class);
                            intent.putExtra("tid", link.substring(2));
                            intent.putExtra("title", intro);
                            break;
                    }
                } else if (link.startsWith("T")) {
                    intent.setClass(context, CommListActivity.class);
                    intent.putExtra("show", true);
                    intent.putExtra("id", link1.substring(1));
                    intent.putExtra("title", intro);
                    intent.putExtra("method", "Topic20-getTopic");

                } else if (link.equals("AL")) {
                    intent.setClass(context, TopicListActivity.class);
                    intent.putExtra("title", intro);
                } else if (link.startsWith("A")) {
                    intent.setClass(context, EvaluationActivity.class);
                    intent.putExtra("from", "pic");
                    intent.putExtra("id", link1.substring(1));
                    Logger.d("Ulink id:" + link1.substring(1));
                    intent.putExtra("title", intro);
                } else if (link.startsWith("HTTP")) {
                    intent.setClass(context, BFLuckyActivity.class);
                    intent.putExtra("link", link1);
                    intent.putExtra("adesc", intro);
                }
                else {
                    intent.setClass(context, ApkDetailsActivity.class);
                    // The fallback expects a plain number; a link such as "X5" makes parseInt
                    // throw NumberFormatException.
                    intent.putExtra("apkid", Integer.parseInt(link1));
                }
                context.startActivity(intent);
            }
        }

    }
}
