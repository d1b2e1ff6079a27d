/*
 * Turns a tap on a banner picture or recommendation item into navigation. Each constructor copies
 * a link, type, image url, title and id from a Picture or ReCommandVO. onClick matches the
 * uppercased link against prefixes in a fixed order to pick an activity and its extras, then
 * starts it. Order matters: "TL412" and "TL432" are tested before "TL", "TL" before "T", and exact
 * "AL" before "A". An "RL" link sends a broadcast instead. Clicks made through the ad constructor
 * are then reported on a background thread.
 */
package com.renvanex.firemarket.apkcontroll;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.renvanex.firemarket.acitvity.ApkDetailsActivity;
import com.renvanex.firemarket.acitvity.ClassyActivity;
import com.renvanex.firemarket.acitvity.CommListActivity;
import com.renvanex.firemarket.acitvity.FhNewGameActivity;
import com.renvanex.firemarket.acitvity.FhTopicActivity;
import com.renvanex.firemarket.acitvity.GridListActivity;
import com.renvanex.firemarket.acitvity.TopicListActivity;
import com.renvanex.firemarket.acitvity.userinfo.FhGameGiftActivity;
import com.renvanex.firemarket.comm.JSONUtil;
import com.renvanex.firemarket.comm.StringUtils;
import com.renvanex.firemarket.lucky.BFLuckyActivity;
import com.renvanex.firemarket.lucky.EvaluationActivity;
import com.renvanex.firemarket.model.Picture;
import com.renvanex.firemarket.model.ReCommandVO;
import com.renvanex.firemarket.stats.MobileStats;
import com.renvanex.firemarket.util.LogManager;

import org.json.JSONArray;

public class TopicOnClickListener implements View.OnClickListener {

    Context mContext;
    /**
     * Uppercase copy of link, used only for prefix matching. Substrings that are passed on are
     * taken from link, which keeps its original case.
     */
    private String Ulink;
    private String link;
    private String title;
    private String id;
    private String url;
    /**
     * Chooses the list screen for "TL" links: 2 opens CommListActivity, and any other value opens
     * GridListActivity.
     */
    private int type;
    Picture mPicture;
    ReCommandVO mCommandVO;
    boolean mIsAd;

    /**
     * This constructor reads the same picture fields and also sets mIsAd. It is the only one that can set
     * mIsAd, so clicks from the other constructors are never logged.
     */
    public TopicOnClickListener(Context context,
                                Picture picture, boolean isAd) {
        mPicture = picture;
        mContext = context;
        mIsAd = isAd;
        link = mPicture.getLink();
        // A null link leaves Ulink null instead of calling toUpperCase on it.
        Ulink = link == null ? null : link.toUpperCase();
        type = mPicture.getType();
        url = mPicture.getUrl();
        title = mPicture.getIntro();
        id = mPicture.getId();
    }

    public TopicOnClickListener(Context context,
                                Picture picture) {
        mPicture = picture;
        mContext = context;
        Ulink = mPicture.getLink().toUpperCase();
        link = mPicture.getLink();
        type = mPicture.getType();
        url = mPicture.getUrl();
        title = mPicture.getIntro();
        id = mPicture.getId();
    }

    public TopicOnClickListener(Context context, ReCommandVO commandVO) {
        mCommandVO = commandVO;
        mContext = context;
        // With a null commandVO every copied field keeps its default: null strings and type 0.
        if (mCommandVO != null) {
            Ulink = mCommandVO.getMore().toUpperCase();
            link = mCommandVO.getMore();
            type = mCommandVO.getType();
            title = mCommandVO.getIntro();
            // An empty or missing intro falls back to the item's title.
            if(title == null || title.length() == 0){
                title = mCommandVO.getTitle();
            }
            id = mCommandVO.getId();
        }
    }

    @Override
    public void onClick(View v) {
        // With no context there is nothing to start an activity or broadcast from, so the click is
        // ignored.
        if (mContext == null) {
            return;
        }
        Intent intent = new Intent();
        if (!StringUtils.isBlank(Ulink)) {
            if (Ulink.startsWith("TL412")) {
                intent.setClass(mContext, FhTopicActivity.class);
                // substring(2) drops the "TL" prefix, so the link "TL4125" passes the tid "4125".
                // The title is a fixed string here, not the item's title.
                intent.putExtra("tid", Ulink.substring(2));
                intent.putExtra("title", "专题");
            } else if (Ulink.startsWith("TL432")) {
                intent.setClass(mContext, FhNewGameActivity.class);
            } else if (Ulink.startsWith("TL")) {
                switch (type) {
                    case 2:
                        intent.setClass(mContext, CommListActivity.class);
                        intent.putExtra("id", Ulink.substring(2));
                        intent.putExtra("title", title);
                        intent.putExtra("show", true);
                        intent.putExtra("image", url);
                        intent.putExtra("method", "Topic20-getList");
                        break;

                    default:
                        intent.setClass(mContext, GridListActivity.class);
                        intent.putExtra("tid", Ulink.substring(2));
                        intent.putExtra("title", title);
                        break;
                }
            } else if (Ulink.startsWith("T")) {
                // substring(1) drops the leading "T" from the original-case link. For example,
                // "T77" gives the id "77".
                intent.putExtra("id", link.substring(1));
                intent.putExtra("title", title);
                // Listeners built from a ReCommandVO have no mPicture, so they always take the
                // CommListActivity branch.
                if (mPicture != null && !StringUtils.isBlank(mPicture.getCate())) {
                    intent.setClass(mContext, ClassyActivity.class);
                    intent.putExtra("sid", id);
                    intent.putExtra("from", 2);
                    intent.putExtra("header", mPicture.getCate());
                    // cate is parsed as a JSON array of Picture, and the first entry's intro
                    // becomes "ctitle". A parse error or an empty array is swallowed, so the
                    // activity still opens without "ctitle".
                    try {
                        JSONArray ja = new JSONArray(mPicture.getCate());
                        intent.putExtra("ctitle", JSONUtil.parseJSONArray(ja, Picture.class).get(0).getIntro());
                    } catch (Exception e) {
                    }
                } else {
                    intent.setClass(mContext, CommListActivity.class);
                    intent.putExtra("show", true);
                    intent.putExtra("method", "Topic20-getTopic");
                }
            } else if (Ulink.equals("AL")) {
                intent.setClass(mContext, TopicListActivity.class);
                intent.putExtra("title", title);
            } else if (Ulink.startsWith("A")) {
                intent.setClass(mContext, EvaluationActivity.class);
                intent.putExtra("from", "pic");
                intent.putExtra("id", link.substring(1));
                LogManager.d("Ulink id:" + link.substring(1));
                intent.putExtra("title", title);
            } else if (Ulink.startsWith("HTTP")) {
                intent.setClass(mContext, BFLuckyActivity.class);
                intent.putExtra("link", link);
                intent.putExtra("adesc", title);
            } else if (Ulink.startsWith("GL")) {
                intent.setClass(mContext, FhGameGiftActivity.class);
            } else if (Ulink.startsWith("RL")) {
                // Returns before startActivity, so a rank link never opens a screen and is never
                // logged as an ad click.
                mContext.sendBroadcast(new Intent("com.fh.game.rank.action"));
                return;
            } else {
                // Any other link is treated as a numeric apk id
                try {
                    intent.setClass(mContext, ApkDetailsActivity.class);
                    // For example, "12345" opens details for the apk 12345. A non-numeric link
                    // such as "X9" makes parseInt throw, and the click does nothing.
                    intent.putExtra("apkid", Integer.parseInt(link));
                } catch (Exception e) {
                    return;
                }
            }
            // Reached by every branch except "RL" and a failed apk id parse. The "TL432" and "GL"
            // branches start their activity with no extras.
            mContext.startActivity(intent);

            // The item's id is reported as the notice id with the status "click", and only after
            // the activity has been started.
            if (mIsAd) sendLog(mContext, id, "click", "client_index_list_banner");
        }
    }

    /**
     * Runs MobileStats.onAdNotice on a new thread so the click handler does not wait for the
     * report. The catch covers only creating and starting the thread, not failures inside run.
     */
    protected void sendLog(final Context context, final String noticeId, final String status, final String pos) {
        try {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    MobileStats.onAdNotice(context,noticeId, status, pos);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
