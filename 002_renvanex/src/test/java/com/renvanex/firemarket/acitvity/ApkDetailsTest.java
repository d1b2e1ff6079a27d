package com.renvanex.firemarket.acitvity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;

import com.renvanex.firemarket.DeviceHost;
import com.renvanex.firemarket.dao.Dao;
import com.renvanex.firemarket.ui.listview.PullToRefreshListView;
import com.renvanex.market.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.MarketServer;

/**
 * The app details page as a list row opens it, its tabs and the screens it leads to, against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ApkDetailsTest {
    private MarketServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = MarketServer.start(0);
        app = DeviceHost.start(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ApkDetailsActivity details(String pkg, int id) throws Exception {
        Intent i = new Intent(app, ApkDetailsActivity.class).putExtra("apkpkg", pkg).putExtra("apkid", id);
        ApkDetailsActivity d = Robolectric.buildActivity(ApkDetailsActivity.class, i).setup().get();
        DeviceHost.until(() -> DeviceHost.shown(d, R.id.apk_name_text) || screen(d).contains("暂无相关信息"));
        return d;
    }

    /** The texts of every row of the list, as the user sees them scrolling through it. */
    private static String rows(ListView list) {
        StringBuilder b = new StringBuilder();
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            b.append(DeviceHost.texts(list.getAdapter().getView(i, null, list)));
        }
        return b.toString();
    }

    private String screen(ApkDetailsActivity d) {
        return DeviceHost.texts(d.getWindow().getDecorView());
    }

    @Test
    public void detailsShowTheAppItsCommentsAndRecommendationsAndTakeAComment() throws Exception {
        ApkDetailsActivity d = details("com.example.swordsky", 3);
        String info = screen(d);
        for (String shown : new String[] {"御剑江湖", "4.7", "240万次下载", "2.3M", "官方", "安全", "有广告", "1.0.5",
                "2015-06-15", "角色扮演", "仙侠", "网游", "御剑飞行，快意恩仇", "查看评测", "仙侠题材的角色扮演网游"}) {
            assertTrue(shown + " in" + info, info.contains(shown));
        }
        assertEquals(4, ((GridView) d.findViewById(R.id.apk_image_grid)).getAdapter().getCount());

        d.findViewById(R.id.appinfo_discuss).performClick();
        ListView comments = ((PullToRefreshListView) d.findViewById(R.id.discuss_list_view)).getRefreshableView();
        DeviceHost.until(() -> comments.getCount() > comments.getHeaderViewsCount() + comments.getFooterViewsCount());
        assertTrue(rows(comments), rows(comments).matches(" \\| 游客 \\| 2015-06-1\\d [\\d:]+ \\| 服务器有点卡 \\| MI 4 \\| 2015-06-1\\d [\\d:]+ \\| 画面很漂亮"));

        d.findViewById(R.id.appinfo_recommend).performClick();
        ListView recommended = d.findViewById(R.id.list_view);
        DeviceHost.until(() -> recommended.getCount() > 0);
        assertTrue(rows(recommended), rows(recommended).startsWith(" | 龙之远征 | 72万次下载 | 2.4M | 下载"));

        d.findViewById(R.id.appinfo_discuss).performClick();
        d.findViewById(R.id.apk_discuss_btn).performClick();
        Intent asked = shadowOf(app).peekNextStartedActivity();
        BFDiscussActivity c = DeviceHost.open(BFDiscussActivity.class);
        ((RatingBar) c.findViewById(R.id.discuss_ratingbar)).setRating(5);
        ((EditText) c.findViewById(R.id.discuss_edittext)).setText("副本很有意思");
        c.findViewById(R.id.submit_discuss).performClick();
        assertTrue(DeviceHost.until(c::isFinishing));
        shadowOf(d).receiveResult(asked, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        DeviceHost.run(200);
        assertTrue(rows(comments).startsWith(" | robolectric | "));
        assertTrue(rows(comments).contains(" | 副本很有意思 | 游客 | "));
        assertTrue(log().contains("api Comment-create [\"3\",null,\"robolectric\""));
    }

    /** The screenshots show the server's pictures; one opens the viewer at its position, a swipe shows the next. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotsShowTheirPicturesInTheGridAndTheViewer() throws Exception {
        ApkDetailsActivity d = details("com.example.starmatch", 1);
        GridView grid = d.findViewById(R.id.apk_image_grid);
        DeviceHost.run(1000);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        BFInfoImgActivity viewer = DeviceHost.open(BFInfoImgActivity.class);
        java.util.List<String> urls = viewer.getIntent().getStringArrayListExtra("urls");
        assertShows(urls.get(0), grid.getChildAt(0));
        DeviceHost.run(1000);
        View flow = viewer.findViewById(R.id.info_flow);
        assertShows(urls.get(1), flow);
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] at = {250, 150, 50, 50};
        for (int i = 0; i < actions.length; i++) {
            flow.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], at[i], 100, 0));
        }
        DeviceHost.run(1000);
        assertShows(urls.get(2), flow);
    }

    /** The view as drawn shows at its middle the server's picture (within the loader's RGB_565). Drawn twice: the first lets a swipe's scroll end. */
    private static void assertShows(String url, View v) throws Exception {
        byte[] png = DeviceHost.get(url);
        int want = BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(0, 0);
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        v.draw(new Canvas(b));
        int got = b.getPixel(v.getWidth() / 2, v.getHeight() / 2);
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(url + " shown as " + Integer.toHexString(got), Math.abs((want >> shift & 255) - (got >> shift & 255)) <= 8);
        }
    }

    /** A market:// link from another app opens the details page; its proxy keeps out of the back stack. */
    @Test
    public void aMarketLinkOpensTheDetailsAndLeavesNoScreenBehind() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.starmatch"));
        ActivityInfo proxy = app.getPackageManager().resolveActivity(link, 0).activityInfo;
        assertEquals(MarketProxyActivity.class.getName(), proxy.name);
        assertTrue((proxy.flags & ActivityInfo.FLAG_NO_HISTORY) != 0);
        Robolectric.buildActivity(MarketProxyActivity.class, link).setup();
        ApkDetailsActivity d = DeviceHost.open(ApkDetailsActivity.class);
        DeviceHost.until(() -> DeviceHost.shown(d, R.id.apk_name_text));
        assertTrue(screen(d).contains("星星消除"));
    }

    @Test
    public void anAppTheServerDoesNotKnowShowsNoInfo() throws Exception {
        ApkDetailsActivity d = details(null, 999);
        assertTrue(screen(d).contains("暂无相关信息"));
        assertFalse(screen(d).contains("御剑江湖"));
    }

    @Test
    public void aCommentNeedsARatingAndOneToSeventyChineseCharacters() throws Exception {
        BFDiscussActivity c = Robolectric.buildActivity(BFDiscussActivity.class,
                new Intent(app, BFDiscussActivity.class).putExtra("appid", "1")).setup().get();
        EditText text = c.findViewById(R.id.discuss_edittext);
        text.setText("好玩");
        submit(c);
        assertEquals("请对应用打分后再提交", ShadowToast.getTextOfLatestToast());
        ((RatingBar) c.findViewById(R.id.discuss_ratingbar)).setRating(4);
        text.setText("   ");
        submit(c);
        assertEquals("亲，评论不可为空哦。", ShadowToast.getTextOfLatestToast());
        text.setText("好".repeat(71));
        submit(c);
        assertEquals("亲，评论字数不要超过70个字哦。", ShadowToast.getTextOfLatestToast());
        assertFalse(log().contains("Comment-create"));
        text.setText("好".repeat(70));
        submit(c);
        DeviceHost.until(c::isFinishing);
        assertEquals(1000, shadowOf(c).getResultCode());
        assertTrue(log().contains("\"" + "好".repeat(70) + "\"]"));
    }

    private void submit(BFDiscussActivity c) throws Exception {
        c.findViewById(R.id.submit_discuss).performClick();
        DeviceHost.run(300);
    }

    @Test
    public void commentsComeTwentyAPageAndPullingUpLoadsTheNext() throws Exception {
        for (int i = 1; i <= 22; i++) {
            post("Comment-create", "2", null, "Pixel", "1.0", "1", "第" + i + "条");
        }
        ApkDetailsActivity d = details("com.example.chesspal", 2);
        PullToRefreshListView pull = d.findViewById(R.id.discuss_list_view);
        ListView list = pull.getRefreshableView();
        d.findViewById(R.id.appinfo_discuss).performClick();
        DeviceHost.until(() -> list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() > 0);
        int rows = list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
        assertEquals(20, rows);
        for (int i = 0; i < 50 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.scrollListBy(list.getHeight());
            DeviceHost.run(100);
        }
        pullUp(pull);
        pullUp(pull);
        DeviceHost.until(() -> list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() > 20);
        rows = list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
        assertEquals(22, rows);
        assertTrue(log().contains("api Comment-get [\"2\",null,\"2\",\"20\"]"));
        pullUp(pull);
        pullUp(pull);
        DeviceHost.run(300);
        assertFalse(log().contains("api Comment-get [\"2\",null,\"3\""));
    }

    /** A finger drag upwards over the list; the first one only scrolls the list to its very end. */
    private static void pullUp(PullToRefreshListView pull) {
        long t = SystemClock.uptimeMillis();
        float y = pull.getHeight() - 10;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] at = {y, y - 40, y - 250, y - 250};
        for (int i = 0; i < actions.length; i++) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], 10, at[i], 0));
        }
    }

    @Test
    public void favouritesAreKeptLocallyAndAReportNeedsAReason() throws Exception {
        ApkDetailsActivity d = details("com.example.bubblepop", 7);
        Dao dao = new Dao(app);
        d.findViewById(R.id.collect_button).performClick();
        assertEquals("应用收藏成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(dao.isCollect("com.example.bubblepop"));
        d.findViewById(R.id.collect_button).performClick();
        assertFalse(dao.isCollect("com.example.bubblepop"));

        d.findViewById(R.id.report_button).performClick();
        BFReportActivity r = DeviceHost.open(BFReportActivity.class);
        r.findViewById(R.id.callback_send_btn).performClick();
        DeviceHost.run(300);
        assertEquals("亲，没原因怎么可以随便举报呢？", ShadowToast.getTextOfLatestToast());
        assertFalse(log().contains("Feedback-Report"));
        r.findViewById(R.id.report_ad).performClick();
        ((EditText) r.findViewById(R.id.callback_content_textView)).setText("弹窗太多");
        r.findViewById(R.id.callback_send_btn).performClick();
        assertTrue(DeviceHost.until(r::isFinishing));
        assertTrue(log().contains("api Feedback-Report [\"7\",\"泡泡龙\",\"4.0\",\"" + URLEncoder.encode("广告过多#弹窗太多", "UTF-8") + "\""));
    }

    private String log() throws Exception {
        return new String(DeviceHost.get(server.base() + "/log"), UTF_8);
    }

    private void post(String method, String... args) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.base() + "/api").openConnection();
        c.setDoOutput(true);
        JSONArray a = new JSONArray();
        for (String s : args) {
            a.put(s == null ? org.json.JSONObject.NULL : s);
        }
        try (OutputStream o = c.getOutputStream()) {
            o.write((method + "=" + URLEncoder.encode(a.toString(), "UTF-8")).getBytes(UTF_8));
        }
        c.getInputStream().readAllBytes();
    }
}
