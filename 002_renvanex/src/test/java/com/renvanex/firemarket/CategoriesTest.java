package com.renvanex.firemarket;

import static com.renvanex.firemarket.CatSearchSteps.addGames;
import static com.renvanex.firemarket.CatSearchSteps.calls;
import static com.renvanex.firemarket.CatSearchSteps.count;
import static com.renvanex.firemarket.CatSearchSteps.inOrder;
import static com.renvanex.firemarket.CatSearchSteps.inRow;
import static com.renvanex.firemarket.CatSearchSteps.network;
import static com.renvanex.firemarket.CatSearchSteps.next;
import static com.renvanex.firemarket.CatSearchSteps.pullUp;
import static com.renvanex.firemarket.CatSearchSteps.rows;
import static com.renvanex.firemarket.CatSearchSteps.startMain;
import static com.renvanex.firemarket.CatSearchSteps.tab;
import static com.renvanex.firemarket.CatSearchSteps.tap;
import static com.renvanex.firemarket.CatSearchSteps.texts;
import static com.renvanex.firemarket.CatSearchSteps.toEnd;
import static com.renvanex.firemarket.CatSearchSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.renvanex.firemarket.acitvity.ApkDetailsActivity;
import com.renvanex.firemarket.acitvity.BfMarketMainActivity;
import com.renvanex.firemarket.dao.CategoryDao;
import com.renvanex.firemarket.dao.DBHelper;
import com.renvanex.firemarket.model.ApkCategoryInfo;
import com.renvanex.market.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.MarketServer;

/** Tab 1 (categories, ClassyActivity) and tab 2 (charts), from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {

    private static Intent nextIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void categoriesAndChartsShowTheServersAppsAndOpenThem() throws Exception {
        MarketServer server = MarketServer.start(0);
        try {
            addGames(server, "试玩", 1);
            Activity main = startMain(server);
            tab(main, 1, "休闲益智");
            inOrder(texts(main), "|本周上线的新游戏|不联网也能玩|休闲益智|消除|棋牌|角色扮演|仙侠|动作|");

            tap(main, "休闲益智");
            Activity cate = next();
            waitFor(() -> texts(cate).contains("象棋大师"));
            // "all" of the category: its apps by downloads, under the strip of its sub-categories
            inOrder(texts(cate), "|全部|消除|棋牌|星星消除|休闲益智>|152万次下载|0.9M|", "|泡泡龙|", "|象棋大师|");
            tap(cate, "棋牌");
            waitFor(() -> !texts(cate).contains("泡泡龙"));
            inOrder(texts(cate), "|棋牌|象棋大师|休闲益智>|83万次下载|0.6M|");
            tap(cate, "83万次下载");
            Intent details = nextIntent();
            assertEquals(ApkDetailsActivity.class.getName(), details.getComponent().getClassName());
            assertEquals(2, details.getIntExtra("apkid", 0));
            tap(cate, "消除");
            waitFor(() -> texts(cate).contains("|试玩0|"));
            inRow(cate, "试玩0", R.id.apk_download_up_btn).performClick();
            waitFor(() -> calls(server).contains("App-count [\"100\"]"));
            inOrder(texts(cate), "|试玩0|休闲益智>|1000次下载|0.1M|安装");

            tab(main, 2, "好评榜");
            tap(main, "下载榜");
            StartProgram.run(500);
            String charts = texts(main);
            // the download chart: podium (first two swapped), then the list from rank 4
            inOrder(charts, "|下载榜|", "|极速狂飙|199万次下载|", "|御剑江湖|240万次下载|", "|星星消除|152万次下载|",
                    "|4|泡泡龙|休闲益智|0.5M|127万次下载|");
            tap(main, "127万次下载");
            assertEquals(7, nextIntent().getIntExtra("apkid", 0));
        } finally {
            server.stop();
        }
    }

    @Test
    public void categoryCardListsItsTopicOnceAndSwitchesSubTopic() throws Exception {
        MarketServer server = MarketServer.start(0);
        try {
            Activity main = startMain(server);
            tab(main, 1, "本周上线的新游戏");
            tap(main, "本周上线的新游戏");
            Activity topic = next();
            waitFor(() -> texts(topic).contains("|新游|仙侠|龙之远征|") && rows(topic) == 4);
            StartProgram.run(500);
            assertEquals(1, count(calls(server), "Topic20-getTopic [\"101\""));
            assertEquals(4, rows(topic));
            tap(topic, "仙侠");
            waitFor(() -> rows(topic) == 2);
            inOrder(texts(topic), "|新游|仙侠|御剑江湖|角色扮演>|240万次下载|2.3M|", "|龙之远征|");
        } finally {
            server.stop();
        }
    }

    @Test
    public void listsPageToTheirLastPageAndAnEmptySubCategoryShowsNoRows() throws Exception {
        MarketServer server = MarketServer.start(0);
        try {
            addGames(server, "消除王", 42);
            Activity main = startMain(server);
            tab(main, 1, "休闲益智");
            tap(main, "消除");
            Activity sub = next();
            waitFor(() -> texts(sub).contains("消除王"));
            pullUp(sub);
            pullUp(sub);
            toEnd(sub);
            inOrder(texts(sub), "|消除王41|");
            assertTrue(texts(sub), texts(sub).endsWith("|已经到底啦"));
            pullUp(sub);
            String log = calls(server);
            assertTrue(log, log.contains("Category-getSubApp [\"211\",\"3\",\"20\"]"));
            assertFalse(log, log.contains("Category-getSubApp [\"211\",\"4\""));

            // 50 games: 40 on the first chart page (3 on the podium), the other 10 on the second
            tab(main, 2, "好评榜");
            waitFor(() -> rows(main) > 0);
            pullUp(main);
            pullUp(main);
            toEnd(main);
            inOrder(texts(main), "|50|消除王41|");
            assertEquals(1, count(calls(server), "Rank-downRiseFast [\"2\",\"2\",\"40\"]"));
            assertFalse(calls(server).contains("Rank-downRiseFast [\"2\",\"3\""));

            // a sub-category without apps: the list's end and nothing else
            Intent empty = new Intent(RuntimeEnvironment.getApplication(), com.renvanex.firemarket.acitvity.ClassyActivity.class)
                    .putExtra("id", "241").putExtra("title", "策略塔防").putExtra("ctitle", "塔防").putExtra("sid", "24").putExtra("from", 0);
            Activity none = Robolectric.buildActivity(com.renvanex.firemarket.acitvity.ClassyActivity.class, empty).setup().get();
            waitFor(() -> rows(none) == 0 && texts(none).contains("|全部|塔防|战棋"));
            inOrder(texts(none), "|策略塔防|", "|全部|塔防|战棋");
            assertEquals(0, rows(none));
            pullUp(none);
            assertFalse(calls(server).contains("Category-getSubApp [\"241\",\"2\""));
        } finally {
            server.stop();
        }
    }

    @Test
    public void serverReplacesCachedCategoriesAndTheCacheServesOffline() throws Exception {
        MarketServer server = MarketServer.start(0);
        try {
            ApkCategoryInfo old = new ApkCategoryInfo();
            old.setCid("99");
            old.setCategory_name("旧分类");
            old.setChild("[{\"sid\":\"991\",\"category_name\":\"旧子类\"}]");
            new CategoryDao(RuntimeEnvironment.getApplication()).insertCategoryInfo(old, 109);
            Activity main = startMain(server);
            tab(main, 1, "休闲益智");
            assertFalse(texts(main), texts(main).contains("旧分类"));
            tab(main, 2, "好评榜");
            main.finish();
            // a cached category without sub-categories (no child) shows too
            ApkCategoryInfo bare = new ApkCategoryInfo();
            bare.setCid("98");
            bare.setCategory_name("无子类");
            new CategoryDao(RuntimeEnvironment.getApplication()).insertCategoryInfo(bare, 109);

            network(null);
            Activity again = Robolectric.buildActivity(BfMarketMainActivity.class).setup().get();
            tab(again, 1, "休闲益智");
            tap(again, "本周上线的新游戏");
            assertTrue(nextIntent().getStringExtra("header").contains("\"intro\":\"仙侠\""));
            toEnd(again);
            assertTrue(texts(again), texts(again).contains("|无子类|"));
            tab(again, 2, "好评榜");
            tap(again, "下载榜");
            StartProgram.run(500);
            inOrder(texts(again), "|下载榜|", "|极速狂飙|199万次下载|", "|御剑江湖|240万次下载|", "|星星消除|152万次下载|", "|4|泡泡龙|");
        } finally {
            server.stop();
        }
    }

    /** A version 6 database without the old tag table is upgraded with the category tables, so categories are kept. */
    @Test
    public void anOldDatabaseWithoutTheTagTableGetsTheCategoryTables() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DBHelper.getHelper(app, null, null, 1).closeDBHelper();
        SQLiteDatabase old = app.openOrCreateDatabase("bfmarket.db3", Context.MODE_PRIVATE, null);
        old.execSQL("create table app_info(_id INTEGER PRIMARY KEY, pkgname TEXT, totalCount LONG, downSize LONG, homepage_type INTEGER)");
        old.execSQL("create table picture_info(_id INTEGER PRIMARY KEY, url TEXT)");
        old.execSQL("create table seminar_info(_id INTEGER PRIMARY KEY, title TEXT)");
        old.execSQL("create table classify_info(_id INTEGER PRIMARY KEY, name TEXT)");
        old.setVersion(6);
        old.close();
        ApkCategoryInfo games = new ApkCategoryInfo();
        games.setCid("21");
        games.setCategory_name("休闲益智");
        CategoryDao dao = new CategoryDao(app);
        dao.insertCategoryInfo(games, 109);
        assertEquals("休闲益智", dao.getCategoryList(109).get(0).getCategory_name());
        DBHelper.getHelper(app, null, null, 1).closeDBHelper(); // the next test's app gets its own database
    }
}
