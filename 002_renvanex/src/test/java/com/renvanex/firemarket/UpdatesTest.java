package com.renvanex.firemarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.BFApkNoUpdateActivity;
import com.renvanex.firemarket.acitvity.BFApkUpdateActivity;
import com.renvanex.firemarket.acitvity.BFLoadingActivity;
import com.renvanex.firemarket.acitvity.BfMarketMainActivity;
import com.renvanex.firemarket.apkcontroll.UpdateManager;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.dao.Dao;
import com.renvanex.firemarket.service.CheckAppUpdateService;
import com.renvanex.firemarket.stats.LogSenderControler;
import com.renvanex.firemarket.ui.listview.PullToRefreshListView;
import com.renvanex.market.R;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.MarketServer;

/** Updates of installed apps and of the market app itself, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private MarketServer server;

    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
        server = MarketServer.start(0);
        PreferenceUtil.getInstance(ctx).setPrefrence("server_url", server.base() + "/api");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Host.network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        UpdateManager.getInstance().cancelDialog();
        server.stop();
    }

    /** The job: the update list that the stand-in computes from the installed versions, one update downloaded and installed. */
    @Test
    public void updateListFromStartDownloadsAndInstalls() throws Exception {
        Host.install("com.example.starmatch", "星星消除", 10, "1.0");
        Host.install("com.example.chesspal", "象棋大师", 30, "3.0");
        Host.install("com.example.bubblepop", "泡泡龙", 38, "3.8");
        Activity main = startMain();
        ((TabHost) main.findViewById(R.id.fragmentTabhost)).getTabWidget().getChildAt(3).performClick();
        StartProgram.run(1000);
        assertEquals("2个应用可更新", text(main, R.id.update_count_tip));

        main.findViewById(R.id.update_view).performClick();
        Activity list = open(main, BFApkUpdateActivity.class);
        assertEquals("应用升级(2)", text(list, R.id.apk_name_text_up));
        View row = row(list, "星星消除");
        assertEquals("1.0  ->", ((TextView) row.findViewById(R.id.old_version_textView)).getText().toString());
        assertEquals("1.2.0", ((TextView) row.findViewById(R.id.new_version_textView)).getText().toString());
        assertNotNull(row(list, "泡泡龙"));

        row.findViewById(R.id.update_button).performClick();
        StartProgram.run(3000);
        Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        File apk = new File(installer.getData().getPath());
        assertEquals("com.example.starmatch_12.apk", apk.getName());
        assertTrue(apk.length() > 900 * 1024);

        Host.install("com.example.starmatch", "星星消除", 12, "1.2.0");
        Host.packageBroadcast(Intent.ACTION_PACKAGE_REPLACED, "com.example.starmatch");
        StartProgram.run(1000);
        assertEquals("应用升级(1)", text(list, R.id.apk_name_text_up));
        assertNull(row(list, "星星消除"));
    }

    /** The installed packages go out in requests of ten; the updates of every page are kept. */
    @Test
    public void checkPostsPagesOfTen() throws Exception {
        Host.install("com.example.starmatch", "星星消除", 10, "1.0");
        for (int i = 0; i < 10; i++) {
            Host.install("com.example.local" + i, "本地" + i, 1, "1");
        }
        startCheck();
        List<Integer> sizes = new ArrayList<>();
        for (String line : new String(get(server.base() + "/log"), StandardCharsets.UTF_8).split("\n")) {
            if (line.contains(" api App-checkUpdate ")) {
                sizes.add(new JSONArray(line.substring(line.indexOf('['))).getJSONObject(0).length());
            }
        }
        assertEquals(List.of(10, 1), sizes);
        assertEquals("com.example.starmatch", new Dao(ctx).getAppList(7).get(0).getApp_pname());
    }

    /** A busy server (3000) is asked again after five minutes. */
    @Test
    public void busyServerIsAskedAgainAfterFiveMinutes() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        HttpServer busy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        busy.createContext("/", x -> {
            calls.incrementAndGet();
            byte[] b = "{\"code\":3000,\"data\":\"busy\"}".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        busy.start();
        try {
            PreferenceUtil.getInstance(ctx).setPrefrence("server_url", "http://127.0.0.1:" + busy.getAddress().getPort() + "/api");
            Host.install("com.example.starmatch", "星星消除", 10, "1.0");
            startCheck();
            assertEquals(1, calls.get());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
            StartProgram.run(1000);
            assertEquals(1, calls.get());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            StartProgram.run(2000);
            assertEquals(2, calls.get());
        } finally {
            busy.stop(0);
        }
    }

    /** An ignored update stays out of the list on the next check, until it is restored from the ignored list. */
    @Test
    public void ignoredUpdateStaysIgnoredUntilRestored() throws Exception {
        Host.install("com.example.bubblepop", "泡泡龙", 38, "3.8");
        startCheck();
        Activity list = Robolectric.buildActivity(BFApkUpdateActivity.class).setup().get();
        StartProgram.run(1000);
        row(list, "泡泡龙").findViewById(R.id.no_reminder_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_del).performClick();
        assertEquals("应用升级(0)", text(list, R.id.apk_name_text_up));

        startCheck();
        Dao dao = new Dao(ctx);
        assertEquals(0, dao.getUpdateCount());
        assertEquals(1, dao.getNoUpdateCount());

        list.findViewById(R.id.search_layout).performClick();
        Activity ignored = open(list, BFApkNoUpdateActivity.class);
        View row = row(ignored, "泡泡龙");
        assertEquals("4.0", ((TextView) row.findViewById(R.id.new_version_textView)).getText().toString());
        row.findViewById(R.id.cancel_button).performClick();
        assertEquals(1, dao.getUpdateCount());
        assertEquals(0, dao.getNoUpdateCount());
    }

    /** "Update all" without a network only says so. */
    @Test
    public void updateAllWithoutNetworkOnlyWarns() throws Exception {
        Host.install("com.example.starmatch", "星星消除", 10, "1.0");
        startCheck();
        Activity list = Robolectric.buildActivity(BFApkUpdateActivity.class).setup().get();
        StartProgram.run(1000);
        Host.network(-1);
        list.findViewById(R.id.apk_update_btn).performClick();
        StartProgram.run(1000);
        assertEquals(ctx.getString(R.string.net_work_connect_fail), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertFalse(downloaded("com.example.starmatch_12.apk"));
    }

    /** The hourly alarm downloads the updates only when auto-update is on and the battery is above 30 %. */
    @Test
    public void hourlyAlarmDownloadsUpdatesWhenEnabled() throws Exception {
        Host.install("com.example.starmatch", "星星消除", 10, "1.0");
        startMain();
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(LogSenderControler.ACTION_AUTO);
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());

        alarm.operation.send();
        StartProgram.run(2000);
        assertFalse(downloaded("com.example.starmatch_12.apk"));

        PreferenceUtil.getInstance(ctx).setPrefrence("setting_wifi_update", true);
        ctx.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 20).putExtra("scale", 100));
        alarm.operation.send();
        StartProgram.run(2000);
        assertFalse(downloaded("com.example.starmatch_12.apk"));

        ctx.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        alarm.operation.send();
        StartProgram.run(3000);
        assertTrue(downloaded("com.example.starmatch_12.apk"));
    }

    /** The daily check posts the update notice (55555) while the app is in the background, if the setting allows. */
    @Test
    public void dailyCheckShowsUpdateNoticeWhenEnabled() throws Exception {
        Host.install("com.example.starmatch", "星星消除", 10, "1.0");
        Host.install("com.example.bubblepop", "泡泡龙", 38, "3.8");
        StartProgram.run(500);
        ShadowAlarmManager.ScheduledAlarm alarm = alarm("com.renvanex.firemarket.check.alarm_repeat");
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        PreferenceUtil.getInstance(ctx).setPrefrence("show_update_app_notify", false);
        alarm.operation.send();
        StartProgram.run(2000);
        assertNull(shadowOf(nm).getNotification(55555));

        PreferenceUtil.getInstance(ctx).setPrefrence("show_update_app_notify", true);
        alarm.operation.send();
        StartProgram.run(2000);
        assertEquals("您有新应用可以升级", shadowOf(nm).getNotification(55555).tickerText.toString());
        assertEquals(2, new Dao(ctx).getUpdateCount());
    }

    /** A newer release opens the dialog; the downloaded install.apk is installed only when it is signed like the app. */
    @Test
    public void selfUpdateInstallsOnlyASameSignedApk() throws Exception {
        Signature[] own = {new Signature("0a0b0c")};
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).signatures = own;
        Activity main = startMain();
        Dialog dialog = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.update_detail_textView) != null) {
                dialog = d;
            }
        }
        assertEquals("检查到最新版本v1.1,更新内容为:", ((TextView) dialog.findViewById(R.id.update_content_textView)).getText().toString());

        archive(new Signature("0d0e0f"));
        dialog.findViewById(R.id.button_download).performClick();
        StartProgram.run(2000);
        assertEquals("下载出错~", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        archive(own[0]);
        ((TabHost) main.findViewById(R.id.fragmentTabhost)).getTabWidget().getChildAt(3).performClick();
        StartProgram.run(500);
        main.findViewById(R.id.setting_check_view).performClick();
        StartProgram.run(1000);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_download).performClick();
        StartProgram.run(2000);
        Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("install.apk", installer.getData().getLastPathSegment());
    }

    // ---- the host's part: the downloaded APK's archive info

    private void archive(Signature signature) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = ctx.getPackageName();
        pi.versionCode = 2;
        pi.signatures = new Signature[] {signature};
        pi.applicationInfo = new ApplicationInfo();
        shadowOf(ctx.getPackageManager()).setPackageArchiveInfo(new File(Environment.getExternalStorageDirectory(),
                "bf/firefly/downloads/install.apk").getAbsolutePath(), pi);
    }

    // ---- helpers

    private Activity startMain() throws Exception {
        Robolectric.buildActivity(BFLoadingActivity.class).setup();
        Intent next = StartProgram.waitForStart(BfMarketMainActivity.class);
        Activity main = Robolectric.buildActivity(BfMarketMainActivity.class, next).setup().get();
        StartProgram.run(2000);
        return main;
    }

    private void startCheck() throws Exception {
        ctx.startService(new Intent(ctx, CheckAppUpdateService.class));
        StartProgram.run(2000);
    }

    private Activity open(Activity from, Class<? extends Activity> screen) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(screen, next).setup().get();
        StartProgram.run(1000);
        return a;
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        throw new AssertionError("no alarm " + action);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The shown row of the screen's list whose name is the given one, null if none. */
    private static View row(Activity a, String name) {
        ListView lv = ((PullToRefreshListView) a.findViewById(R.id.game_list_view)).getRefreshableView();
        lv.measure(0, 0);
        lv.layout(0, 0, 1000, 4000);
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView t = lv.getChildAt(i).findViewById(R.id.name_textview);
            if (lv.isShown() && t != null && name.contentEquals(t.getText())) {
                return lv.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean downloaded(String name) {
        return new File(Environment.getExternalStorageDirectory(), "bf/firefly/downloads/" + name).isFile();
    }

    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
