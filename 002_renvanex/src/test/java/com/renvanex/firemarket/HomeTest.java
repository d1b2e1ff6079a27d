package com.renvanex.firemarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.BFLoadingActivity;
import com.renvanex.firemarket.acitvity.BfMarketMainActivity;
import com.renvanex.firemarket.acitvity.FhTopicActivity;
import com.renvanex.firemarket.acitvity.TopicListActivity;
import com.renvanex.firemarket.apkcontroll.TopicOnClickListener;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.dao.DBHelper;
import com.renvanex.firemarket.lucky.BFLuckyActivity;
import com.renvanex.firemarket.model.Picture;
import com.renvanex.firemarket.model.ReCommandVO;
import com.renvanex.market.R;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.MarketServer;

/** The home tab: its modules from Home-get, the screens its link codes open, and its paging. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RealTabHost.Host.class, RealTabHost.Spec.class})
public class HomeTest {
    private MarketServer server;
    private Intent mainIntent;

    @Before
    public void startServer() throws Exception {
        // the database helper is static: a fresh install has none, so the popup's sign is not yet stored
        DBHelper.getHelper(RuntimeEnvironment.getApplication(), null, null, 1).closeDBHelper();
        server = MarketServer.start(0);
        PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).setPrefrence("server_url", server.base() + "/api");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Activity startHome() throws Exception {
        if (mainIntent == null) {
            Robolectric.buildActivity(BFLoadingActivity.class).setup();
            mainIntent = StartProgram.waitForStart(BfMarketMainActivity.class);
        }
        Activity main = Robolectric.buildActivity(BfMarketMainActivity.class, mainIntent).setup().get();
        StartProgram.run(3000);
        return main;
    }

    /** The first start shows the centre popup over the home tab; its close button hides it. */
    private Activity startHomeAndClosePopup() throws Exception {
        Activity main = startHome();
        ShadowDialog.getLatestDialog().findViewById(R.id.interstitial_center_button).performClick();
        return main;
    }

    private static List<Integer> moduleTypes(Activity main) {
        ListAdapter a = ((ListView) main.findViewById(R.id.listview)).getAdapter();
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            types.add(a.getItemViewType(i));
        }
        return types;
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('|');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = findList(((ViewGroup) v).getChildAt(i));
            if (l != null) {
                return l;
            }
        }
        return null;
    }

    /** A fling near the end, then a smooth scroll onto the last row, which reports the scroll's end to the list's listener. */
    private static void scrollToEnd(ListView list) throws Exception {
        list.setSelection(list.getCount() - 8);
        StartProgram.run(300);
        list.smoothScrollToPosition(list.getCount() - 1);
        StartProgram.run(2000);
    }

    private int calls(String method) throws Exception {
        String log = new String(new URL(server.base() + "/log").openStream().readAllBytes(), StandardCharsets.UTF_8);
        return log.split("api " + method + " ", -1).length - 1;
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void homeModulesAreFilledAndAMenuEntryOpensItsScreen() throws Exception {
        Activity main = startHome();
        // header placeholder, menu 2, gift 3, rank 4, choice 5, new 6, hot 11, topic 7, review 8, relate header 10 and its
        // 9 apps; the "special" module with 2 apps (< 5) is dropped; the footer of the paged related apps ends the list
        assertEquals(Arrays.asList(-2, 2, 3, 4, 5, 6, 11, 7, 8, 10, 9, 9, 9, 9, 9, 9, 9, 9, 9, -2), moduleTypes(main));
        assertEquals("御剑江湖", ((TextView) main.findViewById(R.id.fh_search_icon_edittext)).getHint().toString());

        ListView list = main.findViewById(R.id.listview);
        ViewGroup menu = list.getChildAt(1).findViewById(R.id.gridview);
        while (nextStarted() != null) { }
        menu.getChildAt(1).performClick();
        Intent topics = nextStarted();
        assertEquals(FhTopicActivity.class.getName(), topics.getComponent().getClassName());
        assertEquals("412", topics.getStringExtra("tid"));
        Activity screen = Robolectric.buildActivity(FhTopicActivity.class, topics).setup().get();
        StartProgram.run(1500);
        String shown = texts(screen.getWindow().getDecorView());
        assertTrue(shown, shown.contains("新游抢先玩|") && shown.contains("仙侠世界|"));
    }

    /** A campaign page (a banner's web link) opens links of its own site inside it, with its bridge; other sites in the browser. */
    @Test
    public void aCampaignPageOpensOtherSitesInTheBrowser() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), BFLuckyActivity.class).putExtra("link", server.base() + "/page/event");
        Activity page = Robolectric.buildActivity(BFLuckyActivity.class, open).setup().get();
        WebView web = page.findViewById(R.id.xieyi_webview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        while (nextStarted() != null) { }
        client.shouldOverrideUrlLoading(web, server.base() + "/page/review/3");
        client.shouldOverrideUrlLoading(web, "http://other.example/win");
        assertEquals(server.base() + "/page/review/3", shadowOf(web).getLastLoadedUrl());
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://other.example/win", browser.getDataString());
    }

    @Test
    public void linkCodesAreTestedInOrder() throws Exception {
        Activity context = Robolectric.buildActivity(Activity.class).setup().get();
        String[][] cases = {
                // link, picture type, screen opened (or a broadcast), extra that carries the target
                {"TL412", "0", "FhTopicActivity", "tid=412"},
                {"TL432", "0", "FhNewGameActivity", null},
                {"TL400", "2", "CommListActivity", "method=Topic20-getList"},
                {"TL400", "0", "GridListActivity", "tid=400"},
                {"T101", "0", "CommListActivity", "method=Topic20-getTopic"},
                {"AL", "0", "TopicListActivity", null},
                {"A8", "0", "EvaluationActivity", "id=8"},
                {"http://127.0.0.1/page/event", "0", "BFLuckyActivity", "link=http://127.0.0.1/page/event"},
                {"GL", "0", "FhGameGiftActivity", null},
                {"RL", "0", "com.fh.game.rank.action", null},
                {"3", "0", "ApkDetailsActivity", null},
                {"X7", "0", null, null},
        };
        for (String[] c : cases) {
            Picture p = new Picture();
            p.setLink(c[0]);
            p.setType(Integer.parseInt(c[1]));
            p.setUrl("http://127.0.0.1/files/pic/p.png");
            shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
            new TopicOnClickListener(context, p).onClick(null);
            Intent started = nextStarted();
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            if (c[2] == null) {
                assertNull(c[0], started);
            } else if (c[2].contains(".")) {
                assertNull(c[0], started);
                assertEquals(c[0], c[2], sent.get(0).getAction());
            } else {
                assertTrue(c[0], started.getComponent().getClassName().endsWith("." + c[2]));
                if (c[3] != null) {
                    String[] kv = c[3].split("=", 2);
                    assertEquals(c[0], kv[1], String.valueOf(started.getExtras().get(kv[0])));
                }
            }
        }
        // a module's "more" link has no picture behind it
        ReCommandVO module = new ReCommandVO();
        module.setMore("T101");
        module.setTitle("新游抢先玩");
        new TopicOnClickListener(context, module).onClick(null);
        Intent topic = nextStarted();
        assertEquals("101", topic.getStringExtra("id"));
        assertEquals("Topic20-getTopic", topic.getStringExtra("method"));
    }

    @Test
    public void relatedAppsLoadUntilTheLastPageThenStop() throws Exception {
        Activity main = startHomeAndClosePopup();
        ListView list = main.findViewById(R.id.listview);
        assertEquals(20, list.getCount());
        scrollToEnd(list);
        // 12 related apps, 9 a page: page 2 brings the last 3, and the footer says there are no more
        assertEquals(1, calls("Home-getRelateRec"));
        assertEquals(23, list.getCount());
        assertTrue(texts(list.getAdapter().getView(22, null, list)).contains("已经到底了，没有更多推荐"));
        list.setSelection(0);
        StartProgram.run(500);
        scrollToEnd(list);
        assertEquals(1, calls("Home-getRelateRec"));
        assertEquals(23, list.getCount());
    }

    @Test
    public void modulesKeepTheirAppsWhenTheListJumpsAwayAndBack() throws Exception {
        Activity main = startHomeAndClosePopup();
        ListView list = main.findViewById(R.id.listview);
        list.setSelection(7);
        StartProgram.run(500);
        TabHost tabs = main.findViewById(R.id.fragmentTabhost);
        tabs.getTabWidget().getChildAt(0).performClick(); // the home tab again: back to the top
        StartProgram.run(1000);
        list.smoothScrollToPosition(8);
        StartProgram.run(2500);
        View topic = list.getChildAt(7 - list.getFirstVisiblePosition());
        assertTrue(texts(topic), texts(topic).contains("新游抢先玩|更多 〉|龙之远征|2.4M|御剑江湖|2.3M|暗影之刃|1.8M|足球明星|1.2M|"));
    }

    @Test
    public void aReviewRowOpensItsOwnReview() throws Exception {
        Intent reviews = new Intent(RuntimeEnvironment.getApplication(), TopicListActivity.class).putExtra("title", "评测");
        Activity screen = Robolectric.buildActivity(TopicListActivity.class, reviews).setup().get();
        StartProgram.run(1500);
        ListView list = findList(screen.getWindow().getDecorView());
        int first = list.getHeaderViewsCount();
        list.performItemClick(list.getChildAt(first), first, first);
        Intent review = nextStarted();
        assertEquals("御剑江湖评测：仙侠网游的新高度", review.getStringExtra("title"));
        assertEquals(server.base() + "/page/review/3", review.getStringExtra("url"));
    }

    @Test
    public void theReviewListLoadsItsLastPageOnPullUp() throws Exception {
        Activity main = startHomeAndClosePopup();
        for (int i = 3; i <= 21; i++) { // 21 reviews, 20 a page
            server.data().getJSONArray("reviews").put(new JSONObject().put("appid", 3).put("title", "评测" + i)
                    .put("content", "第" + i + "篇").put("pic", "review-3"));
        }
        ViewGroup menu = ((ListView) main.findViewById(R.id.listview)).getChildAt(1).findViewById(R.id.gridview);
        while (nextStarted() != null) { }
        menu.getChildAt(2).performClick(); // 评测
        Activity screen = DeviceHost.open(TopicListActivity.class);
        StartProgram.run(1500);
        assertEquals(20, CatSearchSteps.rows(screen));
        // each row bound asks for a layout, which leaves the list's empty footer out at the end: one more
        // scroll brings it in, and the drag comes before the next layout
        ListView rows = CatSearchSteps.toEnd(screen).getRefreshableView();
        rows.scrollListBy(rows.getHeight());
        CatSearchSteps.pullUp(screen);
        assertEquals(2, calls("Review-getList"));
        assertEquals(21, CatSearchSteps.rows(screen));
        CatSearchSteps.toEnd(screen);
        assertTrue(CatSearchSteps.texts(screen).contains("|评测21|"));
    }

    /** A pull-up without network shows the error page; with the network back, its refresh button loads page 1 again. */
    @Test
    public void theReviewListReloadsFromTheErrorPageOnceTheNetworkIsBack() throws Exception {
        for (int i = 3; i <= 21; i++) { // 21 reviews, 20 a page
            server.data().getJSONArray("reviews").put(new JSONObject().put("appid", 3).put("title", "评测" + i)
                    .put("content", "第" + i + "篇").put("pic", "review-3"));
        }
        Intent reviews = new Intent(RuntimeEnvironment.getApplication(), TopicListActivity.class).putExtra("title", "评测");
        Activity screen = Robolectric.buildActivity(TopicListActivity.class, reviews).setup().get();
        StartProgram.run(1500);
        CatSearchSteps.network(null);
        ListView rows = CatSearchSteps.toEnd(screen).getRefreshableView();
        rows.scrollListBy(rows.getHeight());
        CatSearchSteps.pullUp(screen);
        CatSearchSteps.network(ConnectivityManager.TYPE_WIFI);
        screen.findViewById(R.id.refresh_btn).performClick();
        StartProgram.run(1500);
        assertEquals(2, calls("Review-getList"));
        assertEquals(20, CatSearchSteps.rows(screen));
    }

    @Test
    public void thePopupShowsOncePerSignAndTheKeptReplyShowsOffline() throws Exception {
        Activity main = startHome();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        while (nextStarted() != null) { }
        popup.findViewById(R.id.interstitial_center_layout).performClick();
        assertEquals(8, nextStarted().getIntExtra("apkid", 0));
        List<Integer> types = moduleTypes(main);

        PreferenceUtil.getInstance(main).setPrefrence("INTERSTITIAL_SHOW_TIME", 0L); // asked again, same sign
        startHome();
        assertEquals(2, calls("Misc-popup"));
        assertEquals(popup, ShadowDialog.getLatestDialog());

        server.stop();
        Activity offline = startHome();
        assertEquals(types, moduleTypes(offline));
    }
}
