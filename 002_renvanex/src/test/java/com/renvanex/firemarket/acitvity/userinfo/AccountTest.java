package com.renvanex.firemarket.acitvity.userinfo;

import static com.renvanex.firemarket.UserSteps.dialog;
import static com.renvanex.firemarket.UserSteps.log;
import static com.renvanex.firemarket.UserSteps.next;
import static com.renvanex.firemarket.UserSteps.open;
import static com.renvanex.firemarket.UserSteps.registered;
import static com.renvanex.firemarket.UserSteps.signedIn;
import static com.renvanex.firemarket.UserSteps.smsCode;
import static com.renvanex.firemarket.UserSteps.tap;
import static com.renvanex.firemarket.UserSteps.texts;
import static com.renvanex.firemarket.UserSteps.toast;
import static com.renvanex.firemarket.UserSteps.toasted;
import static com.renvanex.firemarket.UserSteps.type;
import static com.renvanex.firemarket.UserSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.ListView;

import com.renvanex.firemarket.StartProgram;
import com.renvanex.firemarket.UserSteps;
import com.renvanex.firemarket.acitvity.BfMarketMainActivity;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.market.R;

import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import dalvik.system.DexFile;
import stubserver.MarketServer;

/** Account: register, log in, profile, password, avatar, forgotten password, auto-login, my games. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountTest.InstalledDex.class)
public class AccountTest {
    private MarketServer server;
    private final PreferenceUtil prefs = PreferenceUtil.getInstance(RuntimeEnvironment.getApplication());

    /** The host's part: the class names in the dex of an installed APK (Robolectric has no dex files). */
    @Implements(DexFile.class)
    public static class InstalledDex {
        static final Map<String, List<String>> CLASSES = new HashMap<>();
        private String path;

        @Implementation
        protected void __constructor__(String fileName) {
            path = fileName;
        }

        @Implementation
        protected Enumeration<String> entries() {
            return Collections.enumeration(CLASSES.getOrDefault(path, List.of()));
        }
    }

    @Before
    public void setUp() throws Exception {
        server = UserSteps.server();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String user(String key) {
        try {
            return new JSONObject(prefs.getString("user", "{}")).optString(key);
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void phoneRegistrationFromLoginScreenSignsInAndOpensUserCenter() throws Exception {
        Activity login = open(FhLoginActivity.class); // the home avatar, nobody signed in
        tap(login, R.id.fh_top_more);
        Activity byName = open(next());
        tap(byName, R.id.fh_other_register_layout);
        Activity byPhone = open(next());
        type(byPhone, R.id.fh_regiter_phone_edt, "13800001111");
        tap(byPhone, R.id.fh_get_verify_txt);
        assertEquals("验证码已发送", toast());
        type(byPhone, R.id.fh_register_verify_edt, smsCode(server, "13800001111"));
        type(byPhone, R.id.fh_register_pwd_edt, "secret1");
        tap(byPhone, R.id.fh_register_btn);

        assertTrue(waitFor(() -> !user("nickname").isEmpty()));
        assertEquals("13800001111", user("user_name"));
        assertEquals(user("auto_login_token"), prefs.getString("user_auto_login", null));
        Activity center = open(next());
        assertEquals(FhUserInfoActivity.class, center.getClass());
        assertTrue(texts(center.getWindow().getDecorView()).contains("玩家1"));
    }

    @Test
    public void nicknamePasswordLogoutAndLoginAgain() throws Exception {
        registered("player01", "secret1");
        Activity login = open(FhLoginActivity.class);
        type(login, R.id.fh_login_user_edt, "player01");
        type(login, R.id.fh_login_pwd_edt, "secret9");
        tap(login, R.id.fh_login_btn);
        assertEquals("用户名或密码错误", toast());
        type(login, R.id.fh_login_pwd_edt, "secret1");
        tap(login, R.id.fh_login_btn);
        assertTrue(toast().startsWith("欢迎你"));
        Activity userCenter = open(next());

        tap(userCenter, R.id.fh_userinfo_view);
        Activity info = open(next());
        tap(info, R.id.fh_useringo_nickname_layout);
        Activity nick = open(next());
        type(nick, R.id.fh_useringo_nickname_textview, "星帆玩家");
        tap(nick, R.id.fh_top_more);
        assertEquals("星帆玩家", user("nickname"));
        assertTrue(nick.isFinishing());

        tap(userCenter, R.id.fh_useringo_change_layout);
        Activity pwd = open(next());
        type(pwd, R.id.fh_changepsw_oldpsw_edittext, "wrong11");
        type(pwd, R.id.fh_changepsw_newpsw_edittext, "secret2");
        tap(pwd, R.id.fh_changepwd_btn);
        assertEquals("原密码错误", toast());
        String token = prefs.getString("user_auto_login", null);
        type(pwd, R.id.fh_changepsw_oldpsw_edittext, "secret1");
        tap(pwd, R.id.fh_changepwd_btn);
        assertEquals("密码修改成功", toast());
        assertTrue(!token.equals(prefs.getString("user_auto_login", null)));

        tap(info, R.id.fh_userinfo_loginout_text);
        assertNull(prefs.getString("user", null));
        assertNull(prefs.getString("user_auto_login", null));
        Activity again = open(FhLoginActivity.class);
        type(again, R.id.fh_login_user_edt, "player01");
        type(again, R.id.fh_login_pwd_edt, "secret2");
        tap(again, R.id.fh_login_btn);
        assertEquals("欢迎你，星帆玩家", toast());
    }

    @Test
    public void avatarFromCameraIsCroppedUploadedAndKept() throws Exception {
        signedIn("player01", "secret1");
        Activity info = open(FhInfoCenterActivity.class);
        tap(info, R.id.fh_useringo_head_layout);
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.fh_camer_btn));
        ShadowActivity.IntentForResult camera = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream o = new FileOutputStream(out.getPath())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        shadowOf(info).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(192, crop.intent.getIntExtra("outputX", 0));
        shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888)));

        assertTrue(waitFor(() -> user("avatar").contains("/files/upload/")));
        assertEquals("头像上传成功", toast());
        assertTrue(log(server).contains("api User-editInfo"));
    }

    @Test
    public void avatarFromADownloadsDocumentWithoutANumericIdStartsNoCrop() throws Exception {
        ResolveInfo downloads = new ResolveInfo(); // the system's Downloads documents provider
        downloads.providerInfo = new ProviderInfo();
        downloads.providerInfo.authority = "com.android.providers.downloads.documents";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), downloads);
        signedIn("player01", "secret1");
        Activity info = open(FhInfoCenterActivity.class);
        tap(info, R.id.fh_useringo_head_layout);
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.fh_photo_btn));
        ShadowActivity.IntentForResult gallery = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        shadowOf(info).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "msf:123")));

        assertNull(shadowOf(info).getNextStartedActivityForResult());
        assertTrue(!log(server).contains("User-editInfo"));
    }

    @Test
    public void forgottenPasswordOfUnknownPhoneOffersRegistration() throws Exception {
        Activity login = open(FhLoginActivity.class);
        tap(login, R.id.fh_forget_pwd_txt);
        Activity forget = open(next());
        type(forget, R.id.fh_regiter_phone_edt, "13900002222");
        tap(forget, R.id.fh_get_verify_txt);
        type(forget, R.id.fh_register_verify_edt, smsCode(server, "13900002222"));
        type(forget, R.id.fh_register_pwd_edt, "newpass1");
        tap(forget, R.id.fh_reset_btn); // 8005: not registered
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("尚未注册"));
        tap(dialog().findViewById(R.id.fh_dialog_ok));

        assertTrue(waitFor(() -> user("user_name").equals("13900002222")));
        assertTrue(log(server).contains("api User-register [\"13900002222\",\"newpass1\","));
    }

    @Test
    public void forgottenPasswordIsResetWithSmsCode() throws Exception {
        registered("13700003333", "oldpass1");
        Activity login = open(FhLoginActivity.class);
        tap(login, R.id.fh_forget_pwd_txt);
        Activity forget = open(next());
        type(forget, R.id.fh_regiter_phone_edt, "13700003333");
        tap(forget, R.id.fh_get_verify_txt);
        type(forget, R.id.fh_register_verify_edt, "000000");
        type(forget, R.id.fh_register_pwd_edt, "newpass1");
        tap(forget, R.id.fh_reset_btn);
        assertEquals("验证码错误", toast());
        type(forget, R.id.fh_register_verify_edt, smsCode(server, "13700003333"));
        tap(forget, R.id.fh_reset_btn);
        assertTrue(toasted("密码重置成功"));
        assertTrue(forget.isFinishing());
        assertTrue(waitFor(() -> user("user_name").equals("13700003333"))); // signed in with the new password
    }

    @Test
    public void nextStartSignsInWithStoredTokenAndAnExpiredOneSignsOut() throws Exception {
        signedIn("player01", "secret1");
        prefs.setPrefrence("user", "{}");
        open(BfMarketMainActivity.class);
        assertTrue(waitFor(() -> user("user_name").equals("player01")));
        assertTrue(log(server).contains("api User-autoLogin"));

        prefs.setPrefrence("user_auto_login", "expired");
        open(BfMarketMainActivity.class);
        assertTrue(waitFor(() -> prefs.getString("user", null) == null));
        assertNull(prefs.getString("user_auto_login", null));
    }

    @Test
    public void myGamesAreTheInstalledEngineGamesWithServerInfo() throws Exception {
        signedIn("player01", "secret1");
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.swordsky";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        game.applicationInfo.sourceDir = "/data/app/com.example.swordsky.apk";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = game.packageName;
        launcher.activityInfo.name = "com.unity3d.player.UnityPlayerActivity";
        launcher.activityInfo.applicationInfo = game.applicationInfo;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
        InstalledDex.CLASSES.put(game.applicationInfo.sourceDir, List.of("com.example.swordsky.Main", "com.unity3d.player.UnityPlayer"));

        Activity center = open(FhUserInfoActivity.class);
        assertTrue(waitFor(() -> "1".contentEquals(((android.widget.TextView) center.findViewById(R.id.fh_useringo_game_count_layout)).getText())));
        tap(center, R.id.fh_useringo_game_layout);
        Activity games = open(next());
        ListView list = games.findViewById(R.id.fh_list_view);
        assertTrue(waitFor(() -> list.getChildCount() == 1 && texts(list).contains("240万次下载")));
        assertTrue(texts(games.getWindow().getDecorView()).contains("御剑江湖"));
        assertTrue(!texts(games.getWindow().getDecorView()).contains("正在加载"));
        assertTrue(log(server).contains("api App-getAppLite [\"[\\\"com.example.swordsky\\\"]\"]"));
    }

    @Test
    public void inputChecksStopBeforeAnyRequest() throws Exception {
        Activity login = open(FhLoginActivity.class);
        tap(login, R.id.fh_login_btn);
        assertEquals("请输入用户名", toast());
        type(login, R.id.fh_login_user_edt, "player01");
        tap(login, R.id.fh_login_btn);
        assertEquals("请输入密码", toast());
        type(login, R.id.fh_login_pwd_edt, "123");
        tap(login, R.id.fh_login_btn);
        assertEquals("密码格式不正确", toast());

        Activity byName = open(FhUserRegisterActivity.class);
        type(byName, R.id.fh_regiter_phone_edt, "1player");
        type(byName, R.id.fh_register_pwd_edt, "secret1");
        tap(byName, R.id.fh_register_btn);
        assertEquals("用户名格式不正确", toast());
        ((android.widget.CheckBox) byName.findViewById(R.id.fh_agree_checkbox)).setChecked(false);
        assertTrue(!byName.findViewById(R.id.fh_register_btn).isEnabled());

        Activity byPhone = open(FhRegisterActivity.class);
        type(byPhone, R.id.fh_regiter_phone_edt, "12345");
        tap(byPhone, R.id.fh_get_verify_txt);
        assertEquals("手机号格式不正确", toast());

        signedIn("player01", "secret1");
        Activity nick = open(FhChangeNickNameActivity.class);
        type(nick, R.id.fh_useringo_nickname_textview, "a");
        tap(nick, R.id.fh_top_more);
        assertEquals("昵称长度超出限制", toast());
        assertTrue(!log(server).contains("User-editInfo"));
        assertTrue(!log(server).contains("User-sendSms"));
    }
}
