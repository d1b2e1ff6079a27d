package com.renvanex.firemarket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.conn.ConnectHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.MarketServer;

/** What a user does on the screens (open, type, tap) and what the tests read back, for the job tests. */
public final class UserSteps {
    private UserSteps() {
    }

    /**
     * Points the app at the stand-in, as the start runner does. As in a new process, the stats
     * sender and cache of an earlier test's application (static singletons) are dropped.
     */
    public static MarketServer server() throws Exception {
        for (String[] f : new String[][] {{"com.renvanex.firemarket.stats.MobileStats", "statsStore"},
                {"com.renvanex.firemarket.stats.MobileStats", "sender"}, {"com.renvanex.firemarket.stats.sender.StatsSender", "mSender"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        MarketServer server = MarketServer.start(0);
        PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).setPrefrence("server_url", server.base() + "/api");
        return server;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws Exception {
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        T a = (T) Robolectric.buildActivity(c, intent).setup().get();
        StartProgram.run(300);
        return a;
    }

    public static <T extends Activity> T open(Class<T> screen) throws Exception {
        return open(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** The next screen the app started (null if none within 3 s). */
    public static Intent next() throws Exception {
        for (int i = 0; i < 30; i++) {
            Intent n = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (n != null) {
                return n;
            }
            StartProgram.run(100);
        }
        return null;
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Taps the view and lets the replies come in. */
    public static void tap(View v) throws Exception {
        ShadowToast.reset();
        v.performClick();
        StartProgram.run(800);
    }

    public static void tap(Activity a, int id) throws Exception {
        tap(a.findViewById(id));
    }

    /** Runs the app until the condition holds (at most 10 s). */
    public static boolean waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            StartProgram.run(100);
        }
        return condition.getAsBoolean();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Whether this text was shown as a toast since the last tap. */
    public static boolean toasted(String text) {
        return ShadowToast.showedToast(text);
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The texts a view shows, " | " between them. */
    public static String texts(View v) {
        return DeviceHost.texts(v);
    }

    /** The stand-in's record of the calls, uploads and stats it received. */
    public static String log(MarketServer server) {
        try (InputStream in = new URL(server.base() + "/log").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The code the stand-in "sent by SMS" to the phone. */
    public static String smsCode(MarketServer server, String phone) throws Exception {
        Matcher m = Pattern.compile("sms " + phone + " code (\\d+)").matcher(log(server));
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    /** A user the stand-in knows, as if registered earlier. */
    public static void registered(String name, String pwd) {
        ConnectHelper.getInstance().httpRequest(RuntimeEnvironment.getApplication(), "User-addCommonUser", name, pwd);
    }

    /** A registered user, signed in on this device as the login screen does. */
    public static void signedIn(String name, String pwd) throws Exception {
        ConnectHelper c = ConnectHelper.getInstance();
        registered(name, pwd);
        String data = new JSONObject(c.httpRequest(RuntimeEnvironment.getApplication(), "User-login", name, pwd)).getString("data");
        PreferenceUtil p = PreferenceUtil.getInstance(RuntimeEnvironment.getApplication());
        p.setPrefrence("user", data);
        p.setPrefrence("user_auto_login", new JSONObject(data).getString("auto_login_token"));
    }
}
