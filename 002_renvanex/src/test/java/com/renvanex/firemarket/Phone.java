package com.renvanex.firemarket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.BFLoadingActivity;
import com.renvanex.firemarket.acitvity.BfMarketMainActivity;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.zxing.CaptureActivity;
import com.renvanex.market.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import stubserver.MarketServer;

/**
 * The parts of a phone that Android, not the app, does, as the transfer and connect tests need them
 * under Robolectric: a media store and its scanner, a Wi-Fi radio that joins the network it is told
 * to join (its gateway, the other phone, is 127.0.0.1), a camera that sees a picture, a package
 * installer, services that stop at once; and the way to the "more" tab and out of the screens.
 */
public class Phone {
    /** Starts the program (launcher, main screen) with the stand-in server and opens the "more" tab. */
    public static Activity more(MarketServer server) throws Exception {
        PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).setPrefrence("server_url", server.base() + "/api");
        show(BFLoadingActivity.class, new Intent());
        Activity main = open(BfMarketMainActivity.class);
        ((TabHost) main.findViewById(R.id.fragmentTabhost)).getTabWidget().getChildAt(3).performClick();
        StartProgram.run(500);
        return main;
    }

    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    /** Builds and shows the screen of the given class that the app started last. */
    public static <T extends Activity> T open(Class<T> screen) throws Exception {
        return show(screen, StartProgram.waitForStart(screen));
    }

    /** Builds and shows a screen started with the intent. */
    public static <T extends Activity> T show(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        screens.add(c);
        return c.get();
    }

    /** The user leaves the screens shown through this class, the last first; then every service ends. */
    public static void leave() throws Exception {
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).close();
        }
        screens.clear();
        StartProgram.run(500);
        StartProgram.stopServices();
    }

    /**
     * The package installer: the APK the app last opened for installing (ACTION_VIEW, the APK type)
     * is installed, its package and version read from the APK's manifest. Returns the package, or
     * null when no APK was opened.
     */
    public static String install() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent open = shadowOf(app).peekNextStartedActivity();
        if (open == null || !"application/vnd.android.package-archive".equals(open.getType())) {
            return null;
        }
        shadowOf(app).getNextStartedActivity();
        String apk = open.getData().getPath();
        String manifest;
        try (ZipFile zip = new ZipFile(apk)) {
            manifest = new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes(), "UTF-8");
        }
        Matcher m = Pattern.compile("package=\"([^\"]+)\".*versionCode=\"(\\d+)\"").matcher(manifest);
        m.find();
        PackageInfo p = new PackageInfo();
        p.packageName = m.group(1);
        p.versionCode = Integer.parseInt(m.group(2));
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = p.packageName;
        p.applicationInfo.sourceDir = apk;
        shadowOf(app.getPackageManager()).installPackage(p);
        return p.packageName;
    }

    /** The texts a screen shows, in order, joined by " | ". */
    public static String texts(Activity screen) {
        StringBuilder b = new StringBuilder();
        texts(screen.getWindow().getDecorView(), b);
        return b.toString();
    }

    /** How often the text occurs in what a screen shows. */
    public static int count(String shown, String text) {
        return (shown.length() - shown.replace(text, "").length()) / text.length();
    }

    private static void texts(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            b.append(" | ").append(((TextView) v).getText());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), b);
        }
    }

    /** The camera of a scan screen sees the picture: its preview frame (luminance) goes to the screen's decoder. */
    public static void scan(Activity capture, Bitmap seen) throws Exception {
        Field f = CaptureActivity.class.getDeclaredField("mCamera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(capture);
        int w = seen.getWidth(), h = seen.getHeight();
        Camera.Parameters p = camera.getParameters();
        p.setPreviewSize(w, h);
        camera.setParameters(p);
        SurfaceView view = capture.findViewById(R.id.preview_view);
        for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(view.getHolder());
        }
        int[] px = new int[w * h];
        seen.getPixels(px, 0, w, 0, 0, w, h);
        byte[] frame = new byte[w * h];
        for (int i = 0; i < px.length; i++) {
            frame[i] = (byte) (((px[i] >> 16 & 255) + (px[i] >> 8 & 255) + (px[i] & 255)) / 3);
        }
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** The media store: images, videos and audio rows, queried as Android's provider does (the selection in parentheses). */
    public static class Media extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            for (String table : new String[] {"images", "video", "audio"}) {
                db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, bucket_id TEXT, "
                        + "bucket_display_name TEXT, _display_name TEXT, _data TEXT)");
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return db.query(uri.getPathSegments().get(1), projection,
                    selection == null ? null : "(" + selection + ")", args, null, null,
                    sort == null || sort.isEmpty() ? null : sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, "" + db.insert(uri.getPathSegments().get(1), null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The media scanner: a file the app asks it to scan becomes a row of the media store (images, audio, video by suffix). */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                File f = new File(path);
                String name = f.getName().toLowerCase();
                Uri table = name.matches(".*\\.(png|jpe?g|gif)") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : name.matches(".*\\.(mp3|m4a|wav|ogg)") ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        : name.matches(".*\\.(mp4|3gp|avi)") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : null;
                if (table != null) {
                    ContentValues v = new ContentValues();
                    v.put("bucket_id", "" + f.getParent().hashCode());
                    v.put("bucket_display_name", f.getParentFile().getName());
                    v.put("_display_name", f.getName());
                    v.put("_data", path);
                    context.getContentResolver().insert(table, v);
                }
            }
        }
    }

    /** A service that stops itself is destroyed before the main thread does anything else, as Android does. */
    @Implements(Service.class)
    public static class PromptStop extends ShadowService {
        @RealObject
        private Service service;

        @Implementation
        @Override
        protected void stopSelf() {
            super.stopSelf();
            new Handler(Looper.getMainLooper()).postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    StartProgram.stopService(service.getClass().getName());
                }
            });
        }
    }

    /** Wi-Fi whose reconnect() joins the network last enabled, with 127.0.0.1 as its gateway. */
    @Implements(WifiManager.class)
    public static class Radio extends ShadowWifiManager {
        @Implementation
        @Override
        protected boolean reconnect() {
            Pair<Integer, Boolean> last = getLastEnabledNetwork();
            WifiConfiguration config = last == null ? null : getWifiConfiguration(last.first);
            if (config != null) {
                WifiInfo info = ShadowWifiInfo.newInstance();
                shadowOf(info).setSSID(config.SSID.replace("\"", ""));
                shadowOf(info).setNetworkId(last.first);
                setConnectionInfo(info);
                DhcpInfo dhcp = new DhcpInfo();
                dhcp.gateway = 0x0100007f;
                setDhcpInfo(dhcp);
                Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED));
                RuntimeEnvironment.getApplication().sendBroadcast(intent);
            }
            return true;
        }
    }
}
