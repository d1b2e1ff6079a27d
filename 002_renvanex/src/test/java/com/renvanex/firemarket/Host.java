package com.renvanex.firemarket;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.renvanex.firemarket.receiver.AddPkgReceiver;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The host's part for tests: a fresh app process, installed packages, the network, package broadcasts. */
public class Host {

    /** Each test is a new start of the app: the singletons an earlier test's app left behind are gone. */
    public static void freshProcess() throws Exception {
        String[][] singletons = {{"com.renvanex.firemarket.dao.DBHelper", "mDbHelper"},
                {"com.renvanex.firemarket.comm.ApkUtils", "mInstance"}, {"com.renvanex.firemarket.download.DownloadManager", "instance"}};
        for (String[] s : singletons) {
            Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Installs a package (its APK a small file of its own) as the system's package manager would. */
    public static PackageInfo install(String pkg, String label, int code, String name) throws Exception {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = code;
        pi.versionName = name;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        File apk = File.createTempFile(pkg, ".apk");
        Files.write(apk.toPath(), (pkg + code).getBytes());
        pi.applicationInfo.sourceDir = apk.getPath();
        pi.applicationInfo.publicSourceDir = apk.getPath();
        pi.signatures = new Signature[] {new Signature("0102030405")};
        shadowOf(context().getPackageManager()).installPackage(pi);
        return pi;
    }

    /** Robolectric's manifest receivers take no data scheme, so the host hands the package broadcast on. */
    public static void packageBroadcast(String action, String pkg) {
        new AddPkgReceiver().onReceive(context(), new Intent(action, Uri.parse("package:" + pkg)));
    }

    /** The active network: a ConnectivityManager type, or none when negative. */
    public static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
