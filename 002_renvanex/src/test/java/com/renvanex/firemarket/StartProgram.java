package com.renvanex.firemarket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.BFLoadingActivity;
import com.renvanex.firemarket.acitvity.BfMarketMainActivity;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.market.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.MarketServer;

/**
 * Starts the program as a user does, with Robolectric as its host: the stand-in market server, the
 * launcher, its timers, then the main screen and each of its four tabs. Writes a screenshot of each
 * screen to target/screens/ and prints the texts it shows. Not part of the default test run:
 * mvn -q install -DskipTests && mvn -q -pl 002_renvanex test -Dtest=StartProgram
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    @Test
    public void start() throws Exception {
        MarketServer server = MarketServer.start(0);
        try {
            PreferenceUtil.getInstance(RuntimeEnvironment.getApplication())
                    .setPrefrence("server_url", server.base() + "/api");
            Activity loading = Robolectric.buildActivity(BFLoadingActivity.class).setup().get();
            run(500);
            show(loading, "splash");
            Intent next = waitForStart(BfMarketMainActivity.class);
            Activity main = Robolectric.buildActivity(BfMarketMainActivity.class, next).setup().get();
            TabHost tabs = main.findViewById(R.id.fragmentTabhost);
            String[] names = {"home", "categories", "charts", "more"};
            // each tab, then back to the first three: each shows its content again
            for (int j = 0; j < 7; j++) {
                int i = j % 4;
                tabs.getTabWidget().getChildAt(i).performClick();
                run(j < 4 ? 4000 : 1000);
                show(main, "tab" + i + "-" + names[i] + (j < 4 ? "" : "-again"));
            }
            // a second start shows the welcome image that the first one fetched (Misc-welcome)
            Activity again = Robolectric.buildActivity(BFLoadingActivity.class).setup().get();
            run(1000);
            show(again, "splash-welcome");
        } finally {
            server.stop();
        }
    }

    /**
     * Lets the main looper's timers and the app's worker threads run for about the given time, and
     * starts the services the app asks for, as the system would.
     */
    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent service;
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                startService(service);
            }
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
                stopService(service.getComponent().getClassName());
            }
            for (Service s : SERVICES.values().toArray(new Service[0])) {
                if (shadowOf(s).isStoppedBySelf()) {
                    stopService(s.getClass().getName());
                }
            }
        }
    }

    /** Destroys a running service that was stopped (stopService or stopSelf), as the system would. */
    static void stopService(String name) {
        for (Class<?> c : SERVICES.keySet().toArray(new Class<?>[0])) {
            if (c.getName().equals(name)) {
                SERVICES.remove(c).onDestroy();
            }
        }
    }

    /** Destroys every service still running (the end of a test: its sockets and receivers go). */
    public static void stopServices() {
        for (Class<?> c : SERVICES.keySet().toArray(new Class<?>[0])) {
            stopService(c.getName());
        }
    }

    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) {
        try {
            Class<? extends Service> c = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service running = SERVICES.get(c);
            // as the system does: a service that stopped itself is destroyed, the next start makes a
            // new one; one of an earlier test's application is gone
            if (running != null && running.getApplication() == RuntimeEnvironment.getApplication()
                    && shadowOf(running).isStoppedBySelf()) {
                running.onDestroy();
            }
            if (running == null || running.getApplication() != RuntimeEnvironment.getApplication()
                    || shadowOf(running).isStoppedBySelf()) {
                SERVICES.put(c, Robolectric.buildService(c, intent).create().get());
            }
            SERVICES.get(c).onStartCommand(intent, 0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static final Map<Class<?>, Service> SERVICES = new HashMap<>();

    public static Intent waitForStart(Class<?> screen) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && screen.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
            run(100);
        }
        throw new AssertionError(screen.getSimpleName() + " was not started");
    }

    public static void show(Activity activity, String name) throws Exception {
        View v = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collect(v, texts);
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + "): " + texts);
    }

    private static void collect(View v, StringBuilder texts) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.append(" | ").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }
}
