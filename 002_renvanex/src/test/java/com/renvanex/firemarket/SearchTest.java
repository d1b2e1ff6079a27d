package com.renvanex.firemarket;

import static com.renvanex.firemarket.CatSearchSteps.addGames;
import static com.renvanex.firemarket.CatSearchSteps.calls;
import static com.renvanex.firemarket.CatSearchSteps.count;
import static com.renvanex.firemarket.CatSearchSteps.inOrder;
import static com.renvanex.firemarket.CatSearchSteps.network;
import static com.renvanex.firemarket.CatSearchSteps.next;
import static com.renvanex.firemarket.CatSearchSteps.pullUp;
import static com.renvanex.firemarket.CatSearchSteps.rows;
import static com.renvanex.firemarket.CatSearchSteps.startMain;
import static com.renvanex.firemarket.CatSearchSteps.tab;
import static com.renvanex.firemarket.CatSearchSteps.tap;
import static com.renvanex.firemarket.CatSearchSteps.tapId;
import static com.renvanex.firemarket.CatSearchSteps.texts;
import static com.renvanex.firemarket.CatSearchSteps.toEnd;
import static com.renvanex.firemarket.CatSearchSteps.useServer;
import static com.renvanex.firemarket.CatSearchSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.ApkDetailsActivity;
import com.renvanex.firemarket.acitvity.ClassyActivity;
import com.renvanex.firemarket.acitvity.SearchHintActivity;
import com.renvanex.firemarket.acitvity.SearchResultActivity;
import com.renvanex.market.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.MarketServer;

/** The search screens: hot words and suggestions, results, the hot-search rank list. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private static Intent nextIntent() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return next;
    }

    private static void type(Activity a, String text) throws Exception {
        ((TextView) a.findViewById(R.id.search_edit_text)).setText(text);
        StartProgram.run(300);
    }

    /** Opens a search screen as the program does (the title bars give no key, the tab's box its hint). */
    private static Activity open(Class<? extends Activity> screen, String key) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        if (key != null) {
            intent.putExtra("key", key);
        }
        Activity a = Robolectric.buildActivity(screen, intent).setup().get();
        StartProgram.run(300);
        return a;
    }

    @Test
    public void searchBoxLeadsToHotWordsSuggestionsResultsAndTheRankList() throws Exception {
        MarketServer server = MarketServer.start(0);
        try {
            Activity main = startMain(server);
            tab(main, 1, "休闲益智");
            tapId(main, R.id.fh_search_icon_edittext);
            Activity hint = next();
            waitFor(() -> texts(hint).contains("象棋"));
            assertEquals("御剑江湖", ((TextView) hint.findViewById(R.id.search_edit_text)).getHint().toString());
            inOrder(texts(hint), "|大家都在搜|换一批|御剑江湖|消除|极速狂飙|仙侠|清理助手|象棋|查看热搜榜 〉");
            tap(hint, "换一批");
            waitFor(() -> texts(hint).contains("|音乐盒|赛车|输入法|御剑江湖|消除|极速狂飙|"));

            type(hint, "消");
            waitFor(() -> texts(hint).endsWith("|消除|星星消除"));
            assertTrue(hint.findViewById(R.id.search_edit_text).getWidth() > 0);
            type(hint, "消除");
            tapId(hint, R.id.search_layout);
            Activity result = next();
            waitFor(() -> texts(result).contains("相关的应用"));
            inOrder(texts(result), "|消除|搜索|\"消除\"分类下的应用|更多 〉|星星消除|0.9M|", "|泡泡龙|0.5M|",
                    "|找到2个与“消除”相关的应用|星星消除|152万次下载|0.9M|");
            assertEquals(2, rows(result));
            tap(result, "152万次下载");
            Intent details = nextIntent();
            assertEquals(ApkDetailsActivity.class.getName(), details.getComponent().getClassName());
            assertEquals(1, details.getIntExtra("apkid", 0));
            tap(result, "更多 〉");
            Intent cate = nextIntent();
            assertEquals(ClassyActivity.class.getName(), cate.getComponent().getClassName());
            assertEquals("211 21 0 消除", cate.getStringExtra("id") + " " + cate.getStringExtra("sid") + " "
                    + cate.getIntExtra("from", -1) + " " + cate.getStringExtra("ctitle"));

            tap(hint, "查看热搜榜 〉");
            Activity rank = next();
            waitFor(() -> texts(rank).contains("共有9800人搜索过"));
            inOrder(texts(rank), "|热搜榜|", "|1|御剑江湖|共有9800人搜索过|御剑江湖|共有240万人下载       2.3M|", "|2|极速狂飙|");
            tap(rank, "共有199万人下载       2.0M");
            assertEquals(5, nextIntent().getIntExtra("apkid", 0));
            tap(rank, "共有6400人搜索过");
            assertEquals("极速狂飙", nextIntent().getStringExtra("key"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aSearchWordMustNotBeBlankNorLongerThan40GbkBytes() throws Exception {
        MarketServer server = MarketServer.start(0);
        try {
            useServer(server);
            Activity bar = open(SearchHintActivity.class, null);
            type(bar, "  ");
            tapId(bar, R.id.search_layout);
            assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
            type(bar, "一二三四五六七八九十一二三四五六七八九十a");
            tapId(bar, R.id.search_layout);
            assertEquals("搜索内容太长", ShadowToast.getTextOfLatestToast());
            assertNull(nextIntent());
            type(bar, "一二三四五六七八九十一二三四五六七八九十");
            tapId(bar, R.id.search_layout);
            assertEquals("一二三四五六七八九十一二三四五六七八九十", nextIntent().getStringExtra("key"));

            // the home box hands on its hint, which an empty box searches
            Activity box = open(SearchHintActivity.class, "御剑江湖");
            tapId(box, R.id.search_layout);
            assertEquals("御剑江湖", nextIntent().getStringExtra("key"));

            Activity result = open(SearchResultActivity.class, "消除");
            waitFor(() -> texts(result).contains("相关的应用"));
            type(result, "abcdefghijabcdefghijabcdefghijabcdefghijk");
            tapId(result, R.id.search_layout);
            assertEquals("搜索内容太长", ShadowToast.getTextOfLatestToast());
            assertEquals(1, count(calls(server), "App-search"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void wordsThatMatchNothingShowRandomApps() throws Exception {
        MarketServer server = MarketServer.start(0);
        try {
            useServer(server);
            Activity result = open(SearchResultActivity.class, "zzzz");
            waitFor(() -> texts(result).contains("相关的应用"));
            inOrder(texts(result), "|zzzz|搜索|没有找到与zzzz相关的应用|清理助手|310万次下载|0.7M|", "|快捷输入法|");
            assertEquals(4, rows(result));
            assertEquals(View.GONE, result.findViewById(R.id.class_hint_text).getVisibility());
        } finally {
            server.stop();
        }
    }

    @Test
    public void resultsPageUntilTheLastPage() throws Exception {
        MarketServer server = MarketServer.start(0);
        try {
            addGames(server, "消除王", 42);
            useServer(server);
            Activity result = open(SearchResultActivity.class, "消除");
            waitFor(() -> rows(result) == 20);
            inOrder(texts(result), "找到44个与“消除”相关的应用");
            pullUp(result);
            assertEquals(40, rows(result));
            pullUp(result);
            assertEquals(44, rows(result));
            toEnd(result);
            inOrder(texts(result), "|消除王41|1000次下载|0.1M|", "|已经到底啦");
            pullUp(result);
            assertTrue(calls(server).contains("App-search [\"消除\",\"3\",\"20\"]"));
            assertFalse(calls(server).contains("App-search [\"消除\",\"4\""));
        } finally {
            server.stop();
        }
    }

    @Test
    public void suggestionsComeOnWifiOnlyAndFromTheCacheOnceFetched() throws Exception {
        MarketServer server = MarketServer.start(0);
        try {
            useServer(server);
            Activity hint = open(SearchHintActivity.class, null);
            type(hint, "消");
            type(hint, "消除");
            type(hint, "消");
            waitFor(() -> texts(hint).endsWith("|消除|星星消除"));
            assertEquals(1, count(calls(server), "Search-appTips [\"消\"]"));

            network(ConnectivityManager.TYPE_MOBILE);
            type(hint, "江湖");
            assertEquals(View.GONE, hint.findViewById(R.id.search_list).getVisibility());
            assertFalse(calls(server).contains("Search-appTips [\"江湖\"]"));
        } finally {
            server.stop();
        }
    }
}
