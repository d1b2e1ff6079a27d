package com.renvanex.firemarket.service;

import static com.renvanex.firemarket.UserSteps.log;
import static com.renvanex.firemarket.UserSteps.open;
import static com.renvanex.firemarket.UserSteps.tap;
import static com.renvanex.firemarket.UserSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.renvanex.firemarket.StartProgram;
import com.renvanex.firemarket.UserSteps;
import com.renvanex.firemarket.acitvity.BFLoadingActivity;
import com.renvanex.firemarket.acitvity.BFSettingActivity;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.dao.LogCacheDao;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.stats.LogSenderControler;
import com.renvanex.firemarket.stats.bean.LogItemInfo;
import com.renvanex.market.R;

import java.io.File;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import pl.droidsonroids.gif.GifDrawable;
import stubserver.MarketServer;

/** The welcome image, battery, USB and notice actions of MarketService, server messages, stats and their cache, alarms. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private MarketServer server;
    private final Context app = RuntimeEnvironment.getApplication();
    private final PreferenceUtil prefs = PreferenceUtil.getInstance(app);
    private final TimeZone zone = TimeZone.getDefault();
    private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Before
    public void setUp() throws Exception {
        server = UserSteps.server();
    }

    @After
    public void tearDown() {
        server.stop();
        TimeZone.setDefault(zone);
    }

    /** MarketService as a new process starts it (it checks the welcome image when created). */
    private static MarketService marketService() {
        return Robolectric.buildService(MarketService.class).create().get();
    }

    private Activity splash() throws Exception {
        Activity splash = Robolectric.buildActivity(BFLoadingActivity.class).setup().get();
        StartProgram.run(600);
        return splash;
    }

    @Test
    public void welcomeImageIsFetchedForTheNextStartGifOrNotAndDroppedWhenEmpty() throws Exception {
        marketService();
        assertTrue(waitFor(() -> prefs.getString("loading_logo_path", "").endsWith("/welcome-2015.png")));
        assertTrue(new File(prefs.getString("loading_logo_path", "")).getParent().equals(app.getFilesDir().getPath()));
        Activity next = splash();
        assertEquals(View.GONE, next.findViewById(R.id.llDefaultLogo).getVisibility());
        assertTrue(((ImageView) next.findViewById(R.id.gifView)).getDrawable() != null);

        server.data().put("welcome", "welcome-anim.gif");
        marketService();
        assertTrue(waitFor(() -> prefs.getString("loading_logo_path", "").endsWith("/welcome-anim.gif")));
        next = splash();
        GifDrawable gif = (GifDrawable) ((ImageView) next.findViewById(R.id.gifView)).getDrawable();
        assertEquals(1000, gif.getDuration());

        server.data().put("welcome", "");
        marketService();
        assertTrue(waitFor(() -> prefs.getString("loading_logo_path", "x").isEmpty()));
        assertFalse(new File(app.getFilesDir(), "welcome-anim.gif").exists());
        assertEquals(View.VISIBLE, splash().findViewById(R.id.llDefaultLogo).getVisibility());
    }

    @Test
    public void batteryUsbAndNoticeActions() throws Exception {
        marketService();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 30).putExtra("scale", 100));
        StartProgram.run(100);
        assertFalse(Constants.BATTERY_HIGH); // 30 % is not above 30 %
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 31).putExtra("scale", 100));
        StartProgram.run(100);
        assertTrue(Constants.BATTERY_HIGH);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        app.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true));
        StartProgram.run(400);
        assertEquals("点击连接电脑", text(shadowOf(nm).getNotification(-1))); // Utils' USB notice id
        app.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", false));
        StartProgram.run(400);
        assertEquals("已与电脑断开USB连接", text(shadowOf(nm).getNotification(-1)));

        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        app.sendBroadcast(new Intent("com.renvanex.firemarket.click.content")); // no address: nothing opens
        StartProgram.run(200);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        app.sendBroadcast(new Intent("com.renvanex.firemarket.click.content").putExtra("flag_url", server.base() + "/page/event"));
        StartProgram.run(200);
        Intent browser = UserSteps.next();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.base() + "/page/event", browser.getDataString());
        app.sendBroadcast(new Intent("com.renvanex.firemarket.delete").putExtra("id", "77"));
        assertTrue(waitFor(() -> log(server).contains("\"notice_id\":\"77\",\"status\":\"close\"")));
        assertTrue(log(server).contains("\"status\":\"click\""));
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void serverMessageIsShownOnceOpensItsTopicAndNoneWhenNoticesAreOff() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        marketService();
        assertTrue(waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1));
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("新游抢先玩", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("本周上线的新游戏，快来看看", text(shown));
        marketService(); // the next check
        assertTrue(waitFor(() -> log(server).split("api Misc-message").length == 3));
        StartProgram.run(300);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        shown.contentIntent.send(); // tapped: the topic "T101" names
        View topic = open(UserSteps.next()).getWindow().getDecorView();
        assertTrue(waitFor(() -> UserSteps.texts(topic).matches(".*新游抢先玩.*龙之远征.*"))); // its title, its first app

        tap(open(BFSettingActivity.class), R.id.setting_notice_checkbox); // 接收通知 off
        server.data().getJSONArray("messages").put(new org.json.JSONObject().put("id", "8").put("title", "龙之远征").put("text", "首发"));
        marketService();
        assertTrue(waitFor(() -> log(server).split("api Misc-message").length == 4));
        StartProgram.run(300);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void statsReachTheServerAndClicksWaitInTheCacheWhileItIsDown() throws Exception {
        splash();
        splash();
        assertTrue(waitFor(() -> log(server).split("\\{\"start\":").length == 3));
        String first = log(server); // device, app list and first start only once
        assertEquals(2, first.split("\\{\"devices\":\\[\\{").length);
        assertEquals(2, first.split("\\{\"first_start\":\\[\\{").length);
        assertTrue(first.contains("{\"installed_apps\":[{\"source\":\"3\""));

        Activity settings = open(BFSettingActivity.class);
        tap(settings, R.id.setting_delapk_checkbox);
        assertTrue(waitFor(() -> log(server).contains("\"layer\":\"1\",\"menu_1\":\"setting\",\"menu_2\":\"setting_del_apk_off\"")));

        server.stop();
        tap(settings, R.id.setting_delapk_checkbox);
        LogCacheDao cache = new LogCacheDao(app);
        assertTrue(waitFor(() -> cache.queryAll().size() == 1));
        splash(); // its "start" event fails too, and is not kept
        List<LogItemInfo> kept = cache.queryAll();
        assertEquals(1, kept.size());
        assertEquals("android_click", kept.get(0).getAction());
        assertTrue(kept.get(0).getData().contains("setting_del_apk_on"));

        server = UserSteps.server(); // reachable again
        splash();
        assertTrue(waitFor(() -> cache.queryAll().isEmpty()));
        assertTrue(log(server).contains("setting_del_apk_on"));
    }

    private List<ScheduledAlarm> alarms(String action) {
        List<ScheduledAlarm> l = new java.util.ArrayList<>();
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                l.add(a);
            }
        }
        return l;
    }

    @Test
    public void alarmsAreArmedAtStartAndBootAndEachActionDoesItsPart() throws Exception {
        String[] actions = {LogSenderControler.ACTION_AUTO, LogSenderControler.ACTION_RUN, LogSenderControler.ACTION_LBS};
        long[] every = {AlarmManager.INTERVAL_HOUR, LogSenderControler.INTERVAL_RUN, LogSenderControler.INTERVAL_LBS};
        for (int i = 0; i < 3; i++) {
            String action = actions[i];
            assertTrue(waitFor(() -> alarms(action).size() == 1)); // armed by the application's start
            assertEquals(every[i], alarms(action).get(0).interval);
            assertTrue(Math.abs(alarms(action).get(0).triggerAtTime - System.currentTimeMillis() - every[i]) < 60000);
            am.cancel(alarms(action).get(0).operation); // a reboot drops the alarms
        }
        prefs.setPrefrence("first_setting_auto_time", System.currentTimeMillis() - 2 * AlarmManager.INTERVAL_HOUR);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        for (String action : actions) {
            assertTrue(waitFor(() -> alarms(action).size() == 1));
        }
        assertTrue(alarms(actions[0]).get(0).triggerAtTime <= System.currentTimeMillis()); // overdue: due now
        assertTrue(alarms(actions[2]).get(0).triggerAtTime > System.currentTimeMillis()); // not yet: when it was due

        long before = System.currentTimeMillis();
        shadowOf(am).fireAlarm(alarms(actions[0]).get(0));
        assertTrue(waitFor(() -> prefs.getLong("first_setting_auto_time", 0) >= before));

        shadowOf(am).fireAlarm(alarms(actions[1]).get(0));
        assertTrue(waitFor(() -> log(server).contains("{\"using_apps\":[{")));
        assertTrue(prefs.getLong("last_apping_time", 0) >= before);

        TimeZone.setDefault(zoneWhereItIs(3)); // the location report is not sent at night
        shadowOf(am).fireAlarm(alarms(actions[2]).get(0));
        assertTrue(waitFor(() -> prefs.getLong("last_lbs_time", 0) >= before));
        StartProgram.run(500);
        assertFalse(log(server).contains("{\"lbs\":"));
        TimeZone.setDefault(zoneWhereItIs(12));
        shadowOf(am).fireAlarm(alarms(actions[2]).get(0));
        assertTrue(waitFor(() -> log(server).contains("{\"lbs\":[{")));
        assertTrue(log(server).contains("\"conn_type\":\""));
    }

    /** A zone where the local hour is now about the given one. */
    private static TimeZone zoneWhereItIs(int hour) {
        long utcHour = System.currentTimeMillis() / 3600000 % 24;
        long offset = ((hour - utcHour) % 24 + 36) % 24 - 12;
        return TimeZone.getTimeZone(String.format("GMT%+d", offset));
    }
}
