package com.renvanex.firemarket.download;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanex.firemarket.DeviceHost;
import com.renvanex.firemarket.acitvity.ApkDetailsActivity;
import com.renvanex.firemarket.acitvity.BFApkUpdateActivity;
import com.renvanex.firemarket.acitvity.DownloadDialogActivity;
import com.renvanex.firemarket.acitvity.DownloadManagerActivity;
import com.renvanex.firemarket.acitvity.GridListActivity;
import com.renvanex.firemarket.apkcontroll.ActionListener;
import com.renvanex.firemarket.dao.Dao;
import com.renvanex.firemarket.dao.DownloadDao;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.receiver.AddPkgReceiver;
import com.renvanex.firemarket.receiver.ConnectionChangeReceiver;
import com.renvanex.firemarket.service.CheckAppUpdateService;
import com.renvanex.firemarket.ui.listview.PullToRefreshListView;
import com.renvanex.market.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.MarketServer;

/**
 * Downloads from the details page and the update list into bf/firefly/downloads, with the stand-in
 * server answering the ranged requests: the file, the resume points, the patch, the failure and
 * restart paths, and the install state.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private MarketServer server;
    private Application app;
    private DownloadDao dao;
    private final File dir = new File(Environment.getExternalStorageDirectory(), "bf/firefly/downloads");

    @Before
    public void setUp() throws Exception {
        server = MarketServer.start(0);
        app = DeviceHost.start(server);
        dao = new DownloadDao(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ApkDetailsActivity details(String pkg, int id) throws Exception {
        Intent i = new Intent(app, ApkDetailsActivity.class).putExtra("apkpkg", pkg).putExtra("apkid", id);
        ApkDetailsActivity d = Robolectric.buildActivity(ApkDetailsActivity.class, i).setup().get();
        DeviceHost.until(() -> DeviceHost.shown(d, R.id.apk_name_text));
        return d;
    }

    /** Taps the big download button at the bottom of the details page. */
    private static void tap(ApkDetailsActivity d) throws Exception {
        Thread.sleep(600); // the button ignores a second tap within 500 ms
        ((ViewGroup) d.findViewById(R.id.apk_download_btn)).getChildAt(2).performClick();
    }

    private ApkInfo row(String pkg) {
        for (ApkInfo a : dao.getNoDownloadedCompleteList()) {
            if (a.getApp_pname().equals(pkg)) {
                return a;
            }
        }
        return dao.getApkInfo(pkg);
    }

    private void waitFor(String pkg, int status) throws Exception {
        for (int i = 0; i < 50 && (row(pkg) == null || row(pkg).getStatus() != status); i++) {
            DeviceHost.run(200);
        }
        assertEquals(status, row(pkg).getStatus());
        DeviceHost.run(600);
    }

    private String log() throws Exception {
        return new String(DeviceHost.get(server.base() + "/log"), UTF_8);
    }

    @Test
    public void aDownloadFromTheDetailsPageIsTheServersFileAndShowsInTheDownloadManager() throws Exception {
        ApkDetailsActivity d = details("com.example.starmatch", 1);
        tap(d);
        waitFor("com.example.starmatch", 4);
        String url = row("com.example.starmatch").getDown_url();
        assertArrayEquals(DeviceHost.get(url), Files.readAllBytes(new File(dir, "com.example.starmatch_12.apk").toPath()));
        assertTrue(log().contains("api App-count [\"1\"]"));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(new File(dir, "com.example.starmatch_12.apk")), install.getData());
        assertTrue(DeviceHost.texts(d.findViewById(R.id.apk_download_btn)).contains("安装"));

        d.findViewById(R.id.download_layout).performClick();
        DownloadManagerActivity m = DeviceHost.open(DownloadManagerActivity.class);
        DeviceHost.run(200);
        assertTrue(DeviceHost.texts(m.getWindow().getDecorView()).contains("星星消除 | 下载完成 | 100% | 安装"));
    }

    @Test
    public void aPausedDownloadKeepsItsRangesAndResumesFromThem() throws Exception {
        server.throttle(100 * 1024);
        ApkDetailsActivity d = details("com.example.speedrush", 5);
        tap(d);
        DeviceHost.run(1500);
        tap(d);
        DeviceHost.run(600);
        ApkInfo paused = row("com.example.speedrush");
        assertEquals(2, paused.getStatus());
        Map<Integer, Integer> done = dao.getData(paused.getDown_url());
        int size = paused.getApp_size(), threads = done.size(), block = size / threads, sum = 0;
        for (int got : done.values()) {
            sum += got;
        }
        assertTrue(threads + " threads, " + sum + " of " + size, threads >= 2 && sum > 0 && sum < size);
        assertTrue(new File(dir, "com.example.speedrush_21.tmp").exists());
        assertFalse(new File(dir, "com.example.speedrush_21.apk").exists());

        server.throttle(0);
        tap(d);
        waitFor("com.example.speedrush", 4);
        String log = log();
        for (int t = 1; t <= threads; t++) {
            // each unfinished thread asks for the rest of its block, from where it stopped
            int start = block * (t - 1), end = t == threads ? size - 1 : block * t - 1;
            String range = "file apk/com.example.speedrush_21.apk bytes=" + (start + done.get(t)) + "-" + end;
            assertTrue(range, start + done.get(t) > end || log.contains(range));
        }
        assertArrayEquals(DeviceHost.get(paused.getDown_url()),
                Files.readAllBytes(new File(dir, "com.example.speedrush_21.apk").toPath()));
    }

    @Test
    public void anUpdateWithAPatchIsMergedWithTheInstalledApk() throws Exception {
        File old = new File(app.getFilesDir(), "chesspal.apk");
        Files.write(old.toPath(), DeviceHost.get(server.base() + "/files/apk/com.example.chesspal_29.apk"));
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.chesspal";
        pi.versionCode = 29;
        pi.versionName = "2.9";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.sourceDir = old.getPath();
        shadowOf(app.getPackageManager()).installPackage(pi);
        app.startService(new Intent(app, CheckAppUpdateService.class));
        assertTrue(DeviceHost.until(() -> new Dao(app).getUpdateCount() == 1));

        BFApkUpdateActivity u = Robolectric.buildActivity(BFApkUpdateActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) u.findViewById(R.id.game_list_view)).getRefreshableView();
        DeviceHost.until(() -> list.getChildCount() > list.getHeaderViewsCount());
        View update = list.getChildAt(list.getHeaderViewsCount());
        assertTrue(DeviceHost.texts(update).contains("象棋大师"));
        update.findViewById(R.id.update_button).performClick();
        waitFor("com.example.chesspal", 4);
        ApkInfo done = row("com.example.chesspal");
        assertTrue(done.getPatch().endsWith(".patch") && done.getPatch_size() < done.getApp_size() / 10);
        assertArrayEquals(DeviceHost.get(done.getDown_url()), Files.readAllBytes(new File(dir, "com.example.chesspal_30.apk").toPath()));
    }

    @Test
    public void aFileTheServerLacksFailsAndIsOfferedAgainWhenTheNetworkReturns() throws Exception {
        ApkInfo gone = new ApkInfo();
        gone.setAppid(77);
        gone.setApp_pname("com.example.gone");
        gone.setApp_name("已下架");
        gone.setApp_size(4096);
        gone.setDown_url(server.base() + "/files/apk/gone.apk");
        DownloadManager.startDownload(gone, 0, 0, "test", app);
        waitFor("com.example.gone", 6);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已下架下载出错"));

        ConnectionChangeReceiver receiver = new ConnectionChangeReceiver();
        receiver.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(
                ConnectivityManager.EXTRA_NETWORK_INFO, DeviceHost.network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE)));
        assertEquals(1, Constants.Max_Thread);
        DeviceHost.open(DownloadDialogActivity.class);

        receiver.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(
                ConnectivityManager.EXTRA_NETWORK_INFO, DeviceHost.network(ConnectivityManager.TYPE_WIFI, 0)));
        assertEquals(2, Constants.Max_Thread);
        Intent again = shadowOf(app).getNextStartedService();
        assertEquals("startDownload", again.getAction());
        assertEquals("com.example.gone", ((ApkInfo) again.getSerializableExtra("apkinfo")).getApp_pname());
    }

    @Test
    @Config(shadows = NoCard.class)
    public void withoutAnSdCardNothingIsWrittenAndTheUserIsTold() throws Exception {
        NoCard.cache = File.createTempFile("cache", "");
        NoCard.cache.deleteOnExit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        tap(details("com.example.starmatch", 1));
        waitFor("com.example.starmatch", 6);
        assertEquals("SD卡不可用，无法下载", ShadowToast.getTextOfLatestToast());
        assertFalse(dir.exists());
    }

    /** A phone without SD card: its download cache directory is not the app's to write. */
    @Implements(Environment.class)
    public static class NoCard extends ShadowEnvironment {
        static File cache;

        @Implementation
        protected static File getDownloadCacheDirectory() {
            return cache;
        }
    }

    @Test
    public void theResumeDialogRestartsOnlyPausedAndFailedDownloads() throws Exception {
        String[] pkgs = {"com.example.paused", "com.example.failed", "com.example.complete", "com.example.installed"};
        int[] status = {2, 6, 4, 3};
        for (int i = 0; i < pkgs.length; i++) {
            ApkInfo a = new ApkInfo();
            a.setApp_pname(pkgs[i]);
            a.setDown_url(server.base() + "/files/apk/" + pkgs[i] + "_1.apk");
            a.setStatus(status[i]);
            dao.insertDaownload(a);
        }
        DownloadDialogActivity dialog = Robolectric.buildActivity(DownloadDialogActivity.class).setup().get();
        dialog.findViewById(R.id.button_download).performClick();
        List<String> resumed = new ArrayList<>();
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null;) {
            resumed.add(((ApkInfo) s.getSerializableExtra("apkinfo")).getApp_pname());
        }
        assertEquals(List.of("com.example.failed", "com.example.paused"), resumed);
    }

    /** On mobile data a download asks first; a prompt closed with back asks again for the app chosen next. */
    @Test
    public void onMobileDataThePromptDownloadsTheAppChosenLast() throws Exception {
        DeviceHost.network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        ActionListener actions = new ActionListener(Robolectric.buildActivity(Activity.class).setup().get());
        ApkInfo first = new ApkInfo(), second = new ApkInfo();
        first.setApp_pname("com.example.first");
        second.setApp_pname("com.example.second");
        actions.onStartDownload(first, 0, 0, "test");
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        actions.onStartDownload(second, 0, 0, "test");
        ShadowDialog.getLatestDialog().findViewById(R.id.button_download).performClick();
        Intent s;
        while ((s = shadowOf(app).getNextStartedService()) != null && !"startDownload".equals(s.getAction())) { }
        assertEquals("com.example.second", ((ApkInfo) s.getSerializableExtra("apkinfo")).getApp_pname());
    }

    /** A count change without a position (a download ended, an app installed) sets a list screen's badge at once. */
    @Test
    public void aListScreensBadgeTakesACountWithoutPositionAtOnce() throws Exception {
        GridListActivity list = Robolectric.buildActivity(GridListActivity.class,
                new Intent(app, GridListActivity.class).putExtra("tid", "400")).setup().get();
        ApkInfo paused = new ApkInfo();
        paused.setApp_pname("com.example.paused");
        paused.setDown_url(server.base() + "/files/apk/com.example.paused_1.apk");
        paused.setStatus(Constants.DOWNLOAD_PAUSE);
        dao.insertDaownload(paused);
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager.getInstance(app).notifyCountChange();
        shadowOf(Looper.getMainLooper()).runOneTask(); // the count message alone, no icon flying in
        TextView badge = list.findViewById(R.id.details_tips_text);
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    @Test
    public void installingTheAppMarksTheDownloadInstalledAndDeletesTheApk() throws Exception {
        tap(details("com.example.bubblepop", 7));
        waitFor("com.example.bubblepop", 4);
        File apk = new File(dir, "com.example.bubblepop_40.apk");
        assertTrue(apk.exists());
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.bubblepop";
        pi.versionCode = 40;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        shadowOf(app.getPackageManager()).installPackage(pi);
        new AddPkgReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.bubblepop")));
        assertEquals(3, row("com.example.bubblepop").getStatus());
        assertFalse(apk.exists());

        DownloadManagerActivity m = Robolectric.buildActivity(DownloadManagerActivity.class).setup().get();
        m.findViewById(R.id.history_radio_btn).performClick();
        DeviceHost.run(200);
        assertTrue(DeviceHost.texts(m.getWindow().getDecorView()).contains("泡泡龙"));
    }
}
