package com.renvanex.firemarket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvanex.firemarket.comm.ApkUtils;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.dao.DBHelper;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.download.DownloadService;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.MarketServer;

/**
 * The host's part for tests that go past the screens: a device on Wi-Fi with its SD card mounted,
 * the app pointed at the stand-in server, and the services the app starts actually running (under
 * Robolectric startService only records the intent). Robolectric keeps static fields from test to
 * test, so the app's process-wide singletons are dropped first, as a new process would have them.
 */
public class DeviceHost {
    private static final Map<Class<?>, ServiceController<?>> services = new HashMap<>();

    public static Application start(MarketServer server) throws Exception {
        for (Class<?> c : new Class<?>[] {DBHelper.class, ApkUtils.class, DownloadManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        for (Field f : DownloadService.class.getDeclaredFields()) {
            if (f.getType() == Map.class) {
                f.setAccessible(true);
                ((Map<?, ?>) f.get(null)).clear();
            }
        }
        Constants.NET_REQ_DOWNLOADING = false;
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        network(ConnectivityManager.TYPE_WIFI, 0);
        PreferenceUtil.getInstance(app).setPrefrence("server_url", server.base() + "/api");
        return app;
    }

    /** The active (and only connected) network. */
    public static NetworkInfo network(int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo on = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
                NetworkInfo.State.CONNECTED);
        int other = type == ConnectivityManager.TYPE_WIFI ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
        shadowOf(cm).setNetworkInfo(type, on);
        shadowOf(cm).setNetworkInfo(other, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, other, 0,
                true, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setActiveNetworkInfo(on);
        return on;
    }

    /** Lets timers, worker threads and started services run for about the given time. */
    @SuppressWarnings("unchecked")
    public static void run(long millis) throws Exception {
        for (long t = 0; t <= millis; t += 200) {
            Intent s;
            while ((s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Class<? extends Service> c = (Class<? extends Service>) Class.forName(s.getComponent().getClassName());
                ServiceController<?> sc = services.get(c);
                if (sc == null) {
                    services.put(c, sc = Robolectric.buildService(c, s).create());
                }
                sc.withIntent(s).startCommand(0, 1);
            }
            StartProgram.run(200);
        }
    }

    /** Runs as run() does until the condition holds, at most 10 s. */
    public static boolean until(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            run(200);
        }
        return condition.getAsBoolean();
    }

    /** The next activity the app started, built and shown. */
    public static <T extends Activity> T open(Class<T> screen) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || !screen.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError(screen.getSimpleName() + " was not started but " + next);
        }
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    public static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Whether the screen shows the text view with some text. */
    public static boolean shown(Activity screen, int text) {
        TextView v = screen.findViewById(text);
        return v != null && v.length() > 0;
    }

    /** The visible texts under the view, joined with " | ". */
    public static String texts(View v) {
        StringBuilder b = new StringBuilder();
        collect(v, b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            b.append(" | ").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), b);
            }
        }
    }
}
