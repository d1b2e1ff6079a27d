package com.renvanex.firemarket.acitvity;

import static com.renvanex.firemarket.UserSteps.dialog;
import static com.renvanex.firemarket.UserSteps.log;
import static com.renvanex.firemarket.UserSteps.next;
import static com.renvanex.firemarket.UserSteps.open;
import static com.renvanex.firemarket.UserSteps.tap;
import static com.renvanex.firemarket.UserSteps.texts;
import static com.renvanex.firemarket.UserSteps.toast;
import static com.renvanex.firemarket.UserSteps.type;
import static com.renvanex.firemarket.UserSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;

import com.renvanex.firemarket.UserSteps;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.stats.LogSenderControler;
import com.renvanex.market.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.MarketServer;

/** From the "more" tab: settings, about and the agreement, feedback, share. */
@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {
    private MarketServer server;
    private final Context app = RuntimeEnvironment.getApplication();
    private final PreferenceUtil prefs = PreferenceUtil.getInstance(app);

    @Before
    public void setUp() throws Exception {
        server = UserSteps.server();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The icon of the first row of a topic list, as a home link "T103" opens it, once shown or left empty. */
    private boolean topicIconLoaded() throws Exception {
        Activity topic = open(new Intent(app, CommListActivity.class).putExtra("id", "103").putExtra("title", "单机精选")
                .putExtra("show", true).putExtra("method", "Topic20-getTopic"));
        ListView list = findList(topic);
        int first = list.getHeaderViewsCount();
        assertTrue(waitFor(() -> list.getChildCount() > first && list.getChildAt(first).findViewById(R.id.apk_icon) != null));
        ImageView icon = list.getChildAt(first).findViewById(R.id.apk_icon);
        waitFor(() -> !placeholder(icon.getDrawable()));
        return !placeholder(icon.getDrawable());
    }

    private static ListView findList(Activity a) {
        java.util.ArrayDeque<android.view.View> q = new java.util.ArrayDeque<>(java.util.List.of(a.getWindow().getDecorView()));
        while (!q.isEmpty()) {
            android.view.View v = q.poll();
            if (v instanceof ListView) {
                return (ListView) v;
            }
            for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                q.add(((android.view.ViewGroup) v).getChildAt(i));
            }
        }
        throw new AssertionError("no list");
    }

    private static boolean placeholder(Drawable d) {
        return d == null || shadowOf(d).getCreatedFromResId() == R.drawable.logo_bg;
    }

    @Test
    public void switchesAreStoredAndTakeEffectWhereRead() throws Exception {
        Activity main = open(BfMarketMainActivity.class);
        ((TabHost) main.findViewById(R.id.fragmentTabhost)).getTabWidget().getChildAt(3).performClick();
        assertTrue(waitFor(() -> main.findViewById(R.id.setting_view) != null));
        tap(main, R.id.setting_view);
        Activity settings = open(next());
        assertEquals(BFSettingActivity.class, settings.getClass());

        CheckBox noPictures = settings.findViewById(R.id.setting_showImg_checkbox);
        assertFalse(noPictures.isChecked());
        tap(noPictures);
        assertFalse(prefs.getBoolean("setting_showpic", true));
        assertFalse(topicIconLoaded()); // not on Wi-Fi: no pictures
        tap(noPictures);
        assertTrue(prefs.getBoolean("setting_showpic", false));
        assertTrue(topicIconLoaded());

        int[] boxes = {R.id.setting_wifi_checkbox, R.id.setting_install_checkbox, R.id.setting_delapk_checkbox,
                R.id.setting_download_noti, R.id.setting_update_app_notify, R.id.setting_notice_checkbox};
        String[] keys = {"open_wifi", "complete_install", "del_apk", "show_download_noti", "show_update_app_notify", "setting_receive_notice"};
        for (int i = 0; i < boxes.length; i++) {
            boolean was = prefs.getBoolean(keys[i], !keys[i].equals("show_download_noti"));
            tap(settings.findViewById(boxes[i]));
            assertEquals(keys[i], !was, prefs.getBoolean(keys[i], was));
        }
        assertTrue(waitFor(() -> log(server).contains("\"menu_1\":\"setting\",\"menu_2\":\"setting_install_off\"")));

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        tap(settings, R.id.setting_wifi_update_checkbox);
        assertTrue(prefs.getBoolean("setting_wifi_update", false));
        boolean armed = false;
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            armed |= a.triggerAtTime == 0 && LogSenderControler.ACTION_AUTO.equals(shadowOf(a.operation).getSavedIntent().getAction());
        }
        assertTrue(armed);

        // reopened, the screen shows what was stored
        Activity again = open(BFSettingActivity.class);
        assertFalse(((CheckBox) again.findViewById(R.id.setting_install_checkbox)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.setting_wifi_update_checkbox)).isChecked());
    }

    @Test
    public void systemScreensAndTheAccessibilityDialog() throws Exception {
        Activity settings = open(BFSettingActivity.class);
        tap(settings, R.id.setting_usb_debug_checkbox);
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, next().getAction());
        tap(settings, R.id.setting_install_non_market_app_checkbox);
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, next().getAction());

        CheckBox silent = settings.findViewById(R.id.setting_silent_checkbox);
        tap(silent);
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("辅助功能"));
        tap(dialog().findViewById(R.id.button_cancel));
        assertFalse(silent.isChecked());
        tap(silent);
        tap(dialog().findViewById(R.id.button_setting));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, next().getAction());
        assertFalse(silent.isChecked());
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheAgreement() throws Exception {
        Activity about = open(BFAboutSettingActivity.class);
        assertTrue(texts(about.getWindow().getDecorView()).contains("V1.0"));
        tap(about, R.id.about_xieyi_view);
        Activity agreement = open(next());
        assertEquals(BFXieyiActivity.class, agreement.getClass());
        assertEquals("http://client.appstore.example/agreement/terms",
                shadowOf((android.webkit.WebView) agreement.findViewById(R.id.xieyi_webview)).getLastLoadedUrl());
    }

    @Test
    public void feedbackIsSentWithAndWithoutAPicture() throws Exception {
        Activity feedback = open(BFCallbackSettingActivity.class);
        tap(feedback, R.id.callback_send_btn);
        assertEquals("请输入反馈内容", toast());
        type(feedback, R.id.callback_content_textView, "x".repeat(501));
        tap(feedback, R.id.callback_send_btn);
        assertEquals("反馈内容不能超过500字", toast());
        assertFalse(log(server).contains("Feedback-add"));
        type(feedback, R.id.callback_content_textView, "下载到一半会停住");
        type(feedback, R.id.callback_mobile_textView, "13800001111");
        tap(feedback, R.id.callback_send_btn);
        assertTrue(waitFor(() -> "反馈提交成功".equals(toast())));
        assertTrue(feedback.isFinishing());
        assertTrue(log(server).contains("feedback Feedback-add [\"下载到一半会停住\",\"13800001111\",\"\"]"));

        Activity withPicture = open(BFCallbackSettingActivity.class);
        tap(withPicture, R.id.callback_upload_img);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // from the album
        ShadowActivity.IntentForResult pick = shadowOf(withPicture).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        File picture = new File(app.getFilesDir(), "shot.png");
        try (FileOutputStream o = new FileOutputStream(picture)) {
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        shadowOf(withPicture).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertTrue(waitFor(() -> log(server).contains(" upload upload/")));
        type(withPicture, R.id.callback_content_textView, "截图里的按钮点不动");
        tap(withPicture, R.id.callback_send_btn);
        assertTrue(waitFor(() -> log(server).contains("feedback Feedback-add [\"截图里的按钮点不动\",\"\",\"http:")));
        assertTrue(log(server).matches("(?s).*\"截图里的按钮点不动\",\"\",\"http:[^\"]*files\\\\/upload\\\\/[0-9a-f]+\\.png\"].*"));
    }

    @Test
    public void sharingSaysWechatIsNotThere() throws Exception {
        Activity share = open(BFShareManagerActivity.class);
        tap(share, R.id.share_sina_layout);
        assertEquals("您还没有安装微信或者微信版本太低", toast());
        tap(share, R.id.share_wxpy_layout);
        assertEquals("您还没有安装微信或者微信版本太低", toast());

        Activity details = open(new Intent(app, ApkDetailsActivity.class).putExtra("apkid", 3));
        assertTrue(waitFor(() -> texts(details.getWindow().getDecorView()).contains("御剑江湖")));
        tap(details, R.id.share_button);
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        tap(pop.getContentView().findViewById(R.id.share_wxpy_layout));
        assertEquals("您还没有安装微信或者微信版本太低", toast());
    }
}
