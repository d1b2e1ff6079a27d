package com.renvanex.firemarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.ApkDetailsActivity;
import com.renvanex.firemarket.acitvity.BFLoadingActivity;
import com.renvanex.firemarket.acitvity.BFUninstallActivity;
import com.renvanex.firemarket.acitvity.BfMarketMainActivity;
import com.renvanex.firemarket.acitvity.MoveAppActivity;
import com.renvanex.firemarket.apkcontroll.TopicOnClickListener;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.ShellUtils;
import com.renvanex.firemarket.dao.EvaluationDao;
import com.renvanex.firemarket.lucky.EvaluationActivity;
import com.renvanex.firemarket.model.Picture;
import com.renvanex.market.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.MarketServer;

/** Uninstall, move to SD, APK files and favourites, from the "more" tab. */
@RunWith(RobolectricTestRunner.class)
public class ManageAppsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private MarketServer server;

    /** The host's part: a rooted device (an su binary). */
    @Implements(ShellUtils.class)
    public static class RootShell {
        @Implementation
        public static boolean is_root() {
            return true;
        }
    }

    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
        server = MarketServer.start(0);
        PreferenceUtil.getInstance(ctx).setPrefrence("server_url", server.base() + "/api");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Uninstall: user apps in pinyin order (names not starting with a letter first; a blank label left out), the system's uninstall screen, refresh after removal. */
    @Test
    public void uninstallListsAppsInPinyinOrder() throws Exception {
        String[][] apps = {{"blank", " "}, {"goalstar", "足球明星"}, {"alpha", "Alpha工具"}, {"bubblepop", "泡泡龙"}, {"racer", "3D赛车"}, {"cloud", "白云"}};
        for (String[] a : apps) {
            Host.install("com.example." + a[0], a[1], 1, "1.0");
        }
        Activity un = openFromMore(R.id.uninstall_view);
        assertEquals("应用卸载(5)", text(un, R.id.apk_name_text_up));
        assertEquals(List.of("3D赛车", "Alpha工具", "白云", "泡泡龙", "足球明星"), names(un.findViewById(R.id.apk_listview)));

        row(un, "3D赛车").findViewById(R.id.uninstall_button).performClick();
        Intent uninstall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.racer", uninstall.getDataString());

        shadowOf(ctx.getPackageManager()).removePackage("com.example.racer");
        Host.packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.racer");
        StartProgram.run(1000);
        assertEquals("应用卸载(4)", text(un, R.id.apk_name_text_up));
        assertEquals(List.of("Alpha工具", "白云", "泡泡龙", "足球明星"), names(un.findViewById(R.id.apk_listview)));
    }

    /** The A–Z index: touching a letter scrolls the list to the first app whose pinyin starts with it. */
    @Test
    public void letterIndexScrollsToItsFirstApp() throws Exception {
        String names = "白彩东飞古海金快蓝明牛泡青象足";
        Host.install("com.example.racer", "3D赛车", 1, "1.0");
        for (int i = 0; i < names.length(); i++) {
            Host.install("com.example.app" + i, names.charAt(i) + "游戏", 1, "1.0");
        }
        Activity un = Robolectric.buildActivity(BFUninstallActivity.class).setup().get();
        StartProgram.run(1000);
        ListView list = un.findViewById(R.id.apk_listview);
        View index = un.findViewById(R.id.liIndicator);
        // 16 letters: # B C D F G H J K L M N P Q X Z
        touch(index, 4, 16);
        assertEquals("飞游戏", firstShown(list));
        touch(index, 0, 16);
        assertEquals("3D赛车", firstShown(list));
        touch(index, 7, 16);
        assertEquals("金游戏", firstShown(list));
    }

    /** Move without root: the dialog, then the system's app-info screen; the lists follow where the host put the app. */
    @Test
    public void moveOpensAppInfoAndListsFollowTheHost() throws Exception {
        Host.install("com.example.chesspal", "象棋大师", 1, "1.0");
        Host.install("com.example.goalstar", "足球明星", 1, "1.0");
        onSd("com.example.goalstar", true);
        Activity main = startMain();
        main.findViewById(R.id.apkmove_view).performClick();
        ActivityController<MoveAppActivity> move = Robolectric.buildActivity(MoveAppActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        StartProgram.run(1000);
        assertEquals("手机(1)", text(move.get(), R.id.history_radio_btn));
        assertEquals("SD卡(1)", text(move.get(), R.id.task_radio_btn));

        moveButton(row(move.get(), "象棋大师")).performClick();
        Dialog tip = ShadowDialog.getLatestDialog();
        tip.findViewById(R.id.button_continue).performClick();
        Intent info = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.example.chesspal", info.getDataString());

        onSd("com.example.chesspal", true);
        move.pause().resume();
        move.get().findViewById(R.id.task_radio_btn).performClick();
        StartProgram.run(200);
        assertEquals("手机(0)", text(move.get(), R.id.history_radio_btn));
        assertEquals("SD卡(2)", text(move.get(), R.id.task_radio_btn));
        assertEquals("移到手机", moveButton(row(move.get(), "象棋大师")).getText().toString());
    }

    /**
     * Move with root: the row hands the move to ApkMoveUtil (su, app_process and AppMgr, which this host lacks), whose
     * failure gives the root error, the app-info screen and no root from then on; a move it reports done changes lists.
     */
    @Test
    @Config(instrumentedPackages = "com.renvanex.firemarket.comm", shadows = RootShell.class)
    public void rootMoveGoesThroughApkMoveUtil() throws Exception {
        Host.install("com.example.chesspal", "象棋大师", 1, "1.0");
        Host.install("com.example.goalstar", "足球明星", 1, "1.0");
        onSd("com.example.goalstar", true);
        Activity move = Robolectric.buildActivity(MoveAppActivity.class).setup().get();
        StartProgram.run(500);

        moveButton(row(move, "象棋大师")).performClick();
        assertEquals("移动中", ((TextView) row(move, "象棋大师").findViewById(R.id.size_version_textView)).getText().toString());
        assertNull(ShadowDialog.getLatestDialog());
        Intent info = null;
        for (int i = 0; i < 100 && info == null; i++) {
            StartProgram.run(100);
            info = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(ctx.getString(R.string.root_error_message), ShadowToast.getTextOfLatestToast());
        assertEquals("package:com.example.chesspal", info.getDataString());
        assertFalse(PreferenceUtil.getInstance(ctx).getBoolean("root_message", true));
        assertEquals("移到SD卡", moveButton(row(move, "象棋大师")).getText().toString());

        ctx.sendBroadcast(new Intent("com.renvanex.firemarket.move_finish").putExtra("pakgname", "com.example.goalstar").putExtra("state", true));
        StartProgram.run(200);
        assertEquals("手机(2)", text(move, R.id.history_radio_btn));
        assertEquals("SD卡(0)", text(move, R.id.task_radio_btn));
    }

    /** APK files on storage: installed, not installed or broken; install one, delete two, then all. */
    @Test
    public void apkFilesInstallAndDelete() throws Exception {
        Host.install("com.example.starmatch", "星星消除", 12, "1.2.0");
        File installed = apkFile("Download/com.example.starmatch_12.apk", "com.example.starmatch", 12);
        File other = apkFile("Download/com.example.vplayer_14.apk", "com.example.vplayer", 14);
        File broken = apkFile("Download/broken.apk", null, 0);
        Activity files = openFromMore(R.id.apkmanager_view);
        StartProgram.run(2500);
        assertEquals("已安装", state(files, "星星消除"));
        assertEquals("未安装", state(files, "影音播放器"));
        assertEquals("文件损坏", state(files, "broken"));

        row(files, "影音播放器").findViewById(R.id.install_button).performClick();
        assertEquals(other.getPath(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().getPath());

        row(files, "影音播放器").findViewById(R.id.apk_check).performClick();
        row(files, "broken").findViewById(R.id.apk_check).performClick();
        assertEquals("删除(2)", text(files, R.id.del_pack_botton));
        files.findViewById(R.id.del_pack_botton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_del).performClick();
        assertFalse(other.exists() || broken.exists());
        assertEquals(List.of("星星消除"), names(files.findViewById(R.id.apk_listview)));

        files.findViewById(R.id.select_all_text).performClick();
        files.findViewById(R.id.del_pack_botton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_del).performClick();
        assertFalse(installed.exists());
        assertEquals(ctx.getString(R.string.apk_manager_empty), text(files, R.id.apk_empty_text));
    }

    /** Favourites: a review and an app collected on their pages are listed, and removed again. */
    @Test
    public void favouritesListAndRemove() throws Exception {
        Activity details = Robolectric.buildActivity(ApkDetailsActivity.class, new Intent(ctx, ApkDetailsActivity.class)
                .putExtra("apkid", 3)).setup().get();
        Activity review = Robolectric.buildActivity(EvaluationActivity.class, new Intent(ctx, EvaluationActivity.class)
                .putExtra("from", "pic").putExtra("id", "3")).setup().get();
        StartProgram.run(2000);
        details.findViewById(R.id.collect_button).performClick();
        review.findViewById(R.id.collect_button).performClick();

        Activity favourites = openFromMore(R.id.setting_collect_view);
        TextView title = (TextView) shown(favourites, R.id.topic_title);
        assertEquals("御剑江湖评测：仙侠网游的新高度", title.getText().toString());
        ((View) title.getParent()).findViewById(R.id.apk_cancel_btn).performClick();
        StartProgram.run(500);
        assertEquals(ctx.getString(R.string.collect_no_evaluation), ((TextView) shown(favourites, R.id.apk_empty_text)).getText().toString());

        favourites.findViewById(R.id.app_radio_btn).performClick();
        StartProgram.run(500);
        View app = row(favourites, "御剑江湖");
        app.findViewById(R.id.apk_cancel_btn).performClick();
        StartProgram.run(500);
        assertEquals(ctx.getString(R.string.collect_no_app), ((TextView) shown(favourites, R.id.apk_empty_text)).getText().toString());
    }

    /** A review opened from a picture link with no network has no data: 收藏 stores nothing. */
    @Test
    public void collectOnAReviewWithoutItsDataStoresNothing() throws Exception {
        Host.network(-1);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        Picture banner = new Picture();
        banner.setLink("A3");
        new TopicOnClickListener(home, banner).onClick(null);
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("pic", open.getStringExtra("from"));
        Activity review = Robolectric.buildActivity(EvaluationActivity.class, open).setup().get();
        StartProgram.run(500);
        review.findViewById(R.id.collect_button).performClick();

        assertEquals(0, new EvaluationDao(ctx).getCollectCount());
    }

    // ---- the host's part

    /** Where the host's package manager keeps the app: on the SD card or not. */
    private void onSd(String pkg, boolean sd) {
        ApplicationInfo ai = shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(pkg).applicationInfo;
        ai.flags = sd ? ai.flags | ApplicationInfo.FLAG_EXTERNAL_STORAGE : ai.flags & ~ApplicationInfo.FLAG_EXTERNAL_STORAGE;
    }

    /** A file on external storage; with a package, the archive info the host's package manager reads from it. */
    private File apkFile(String path, String pkg, int code) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[4096]);
        if (pkg != null) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = pkg;
            pi.versionCode = code;
            pi.versionName = "v" + code;
            pi.applicationInfo = new ApplicationInfo();
            pi.applicationInfo.packageName = pkg;
            pi.applicationInfo.nonLocalizedLabel = pkg.equals("com.example.vplayer") ? "影音播放器" : "星星消除";
            shadowOf(ctx.getPackageManager()).setPackageArchiveInfo(f.getAbsolutePath(), pi);
        }
        return f;
    }

    // ---- helpers

    private Activity startMain() throws Exception {
        Robolectric.buildActivity(BFLoadingActivity.class).setup();
        Intent next = StartProgram.waitForStart(BfMarketMainActivity.class);
        Activity main = Robolectric.buildActivity(BfMarketMainActivity.class, next).setup().get();
        StartProgram.run(1000);
        ((TabHost) main.findViewById(R.id.fragmentTabhost)).getTabWidget().getChildAt(3).performClick();
        StartProgram.run(500);
        return main;
    }

    private Activity openFromMore(int entry) throws Exception {
        Activity main = startMain();
        main.findViewById(entry).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(screen, next).setup().get();
        StartProgram.run(1000);
        return a;
    }

    private static void touch(View index, int slot, int slots) throws Exception {
        float y = index.getHeight() * (slot + 0.5f) / slots;
        index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
        index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, y, 0));
        StartProgram.run(200);
    }

    private static String firstShown(ListView list) {
        return ((TextView) list.getChildAt(0).findViewById(R.id.name_textview)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static TextView moveButton(View row) {
        return row.findViewById(R.id.uninstall_button);
    }

    private static String state(Activity a, String name) {
        return ((TextView) row(a, name).findViewById(R.id.state_textview)).getText().toString();
    }

    /** The names a list shows, row by row, as the adapter draws them. */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.name_textview)).getText().toString());
        }
        return names;
    }

    /** The shown row (of any list on the screen) that shows the given name. */
    private static View row(Activity a, String name) {
        for (View v : views(a.getWindow().getDecorView())) {
            if (v instanceof TextView && v.isShown() && name.contentEquals(((TextView) v).getText())) {
                View row = v;
                while (!(row.getParent() instanceof ListView)) {
                    row = (View) row.getParent();
                }
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static View shown(Activity a, int id) {
        for (View v : views(a.getWindow().getDecorView())) {
            if (v.getId() == id && v.isShown()) {
                return v;
            }
        }
        throw new AssertionError("nothing shown with id " + id);
    }

    private static List<View> views(View v) {
        List<View> all = new ArrayList<>();
        all.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            all.addAll(views(((ViewGroup) v).getChildAt(i)));
        }
        return all;
    }
}
