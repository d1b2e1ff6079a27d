package com.renvanex.firemarket.acitvity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.provider.Settings;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.renvanex.firemarket.Phone;
import com.renvanex.firemarket.StartProgram;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.model.DirtStartService;
import com.renvanex.firemarket.zxing.CaptureActivity;
import com.renvanex.market.R;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubpc.PcPeer;
import stubpc.PcPeer.Frame;
import stubserver.MarketServer;

/** The link with the PC program (stubpc.PcPeer) over USB and over Wi-Fi, from the connect screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Phone.PromptStop.class)
public class ConnectTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MarketServer server;
    private Activity screen;

    @Before
    public void connectScreen() throws Exception {
        server = MarketServer.start(0);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2b8c1d9e3a7b60");
        File notes = new File(app.getFilesDir(), "notes.apk");
        Files.write(notes.toPath(), "notes".getBytes());
        PackageInfo p = new PackageInfo();
        p.packageName = "com.example.notes";
        p.versionName = "2.1";
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = p.packageName;
        p.applicationInfo.sourceDir = notes.getPath();
        p.applicationInfo.nonLocalizedLabel = "Notes";
        shadowOf(app.getPackageManager()).installPackage(p);
        Phone.more(server).findViewById(R.id.setting_connect_view).performClick();
        screen = Phone.open(BFConnectManagerActivity.class);
    }

    @After
    public void stop() throws Exception {
        Phone.leave();
        server.stop();
    }

    @Test
    public void usbLinkListsAppsAndEndsOnTheUsersWord() throws Exception {
        app.sendBroadcast(new Intent("android.hardware.usb.action.USB_STATE").putExtra("connected", true));
        app.startService(new Intent(app, DirtStartService.class)); // the PC program, through adb
        StartProgram.run(500);
        try (PcPeer.Link usb = PcPeer.usb(PcPeer.USB_PORT)) {
            JSONObject phone = whilePhoneRuns(() -> usb.reply().json());
            assertEquals(Utils.getUUID(app).toString(), phone.getString("phone_uid"));
            usb.send(1, "{\"name\":\"办公室电脑\"}").send(2, "").send(2, "{\"pack_name\":\"com.example.notes\"}").send(24, "");
            List<Frame> replies = whilePhoneRuns(() -> usb.replies(1500));
            StartProgram.run(300);
            assertTrue(Phone.texts(screen), Phone.texts(screen).contains("电脑名称：办公室电脑 | 连接方式：USB连接"));
            assertEquals("已通过USB数据线连接电脑",
                    shadowOf(app.getSystemService(NotificationManager.class)).getNotification(-1) // the USB notice, beside any server message
                            .extras.getString("android.text"));
            JSONObject list = replies.get(0).json(), one = replies.get(1).json();
            assertEquals("com.example.notes", list.getJSONObject("data").getString("pack_name"));
            assertEquals("", list.getJSONObject("data").getString("icon"));
            assertEquals(1, one.getInt("single"));
            assertTrue(one.getJSONObject("data").getString("icon").length() > 0);
            assertEquals(25, replies.get(2).cmd);

            screen.findViewById(R.id.connect_disable_btn).performClick();
            Frame bye = whilePhoneRuns(() -> usb.reply());
            StartProgram.run(300);
            assertEquals(20, bye.cmd);
            assertEquals("办公室电脑", bye.json().getString("pcid"));
            assertTrue(Phone.texts(screen), screen.findViewById(R.id.btn_sao).isShown());
        }
    }

    @Test
    public void wifiLinkInstallsAnApkFromThePcAndGivesOneBack() throws Exception {
        PcPeer pc = scanAndConnect(new PcPeer("pc-7f3e", "Office-PC"));
        assertTrue(Phone.texts(screen), Phone.texts(screen).contains("电脑名称：Office-PC | 连接方式：WIFI连接"));
        assertEquals("yes", whilePhoneRuns(pc::heartbeat).get(0).json().getJSONObject("data").getString("result"));
        List<Frame> apps = whilePhoneRuns(() -> pc.request(2, "{\"pack_name\":\"mpa_get_all_list\"}"));
        assertEquals("Notes", apps.get(0).json().getJSONObject("data").getString("name"));
        try (PcPeer.Link l = pc.open()) {
            assertEquals(25, whilePhoneRuns(() -> l.send(24, "{}").read()).cmd);
        }

        byte[] apk;
        try (InputStream in = new URL(server.base() + "/files/apk/com.example.starmatch_12.apk").openStream()) {
            apk = in.readAllBytes();
        }
        File sent = new File(app.getCacheDir(), "starmatch.apk");
        Files.write(sent.toPath(), apk);
        List<Frame> installed = whilePhoneRuns(() -> pc.install("com.example.starmatch", apk, Utils.getFileMD5(sent)), () -> Phone.install());
        assertEquals("yes", installed.get(0).json().getJSONObject("data").getString("result"));
        assertEquals("yes", installed.get(1).json().getJSONObject("data").getString("result"));
        assertArrayEquals(apk, whilePhoneRuns(() -> pc.pull("com.example.starmatch")));
        assertEquals(2, whilePhoneRuns(() -> pc.request(2, "{\"pack_name\":\"com.example.notes;com.example.starmatch\"}")).size());

        screen.findViewById(R.id.auto_connect_textview).performClick();
        Activity remembered = Phone.open(BFAutoConnectSettingActivity.class);
        assertTrue(Phone.texts(remembered), Phone.texts(remembered).contains("Office-PC"));
        remembered.finish();

        screen.findViewById(R.id.connect_disable_btn).performClick();
        assertEquals(20, whilePhoneRuns(() -> pc.waitForPhone("yes")).cmd);
        StartProgram.run(300);
        assertTrue(Phone.texts(screen), screen.findViewById(R.id.btn_sao).isShown());
    }

    @Test
    public void aPcWithAnotherIdIsRefusedAndTheLinkReset() throws Exception {
        scanAndConnect(new PcPeer("pc-7f3e", "Office-PC"));
        PcPeer other = new PcPeer("pc-0a11", "Other-PC").phone("127.0.0.1"); // it knows the phone from before
        JSONObject answer = whilePhoneRuns(other::heartbeat).get(0).json();
        StartProgram.run(300);
        assertEquals("reject", answer.getJSONObject("data").getString("result"));
        assertTrue(Phone.texts(screen), screen.findViewById(R.id.btn_sao).isShown());
    }

    @Test
    public void aPcLinkedToAnotherPhoneIsLeftAndSplitFramesAreRead() throws Exception {
        app.startService(new Intent(app, DirtStartService.class));
        StartProgram.run(500);
        try (PcPeer.Link usb = PcPeer.usb(PcPeer.USB_PORT)) {
            whilePhoneRuns(() -> usb.reply());
            byte[] status = "{\"name\":\"办公室电脑\",\"conn_devices\":\"another-phone\"}".getBytes("UTF-8");
            usb.send(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put("FH".getBytes())
                    .putShort((short) 1).putInt(status.length).array());
            usb.send(Arrays.copyOf(status, 10));
            StartProgram.run(300);
            usb.send(Arrays.copyOfRange(status, 10, status.length));
            assertEquals(null, whilePhoneRuns(() -> usb.reply()));
            assertEquals("该电脑已经通过WiFi连接了另一部手机", ShadowToast.getTextOfLatestToast());
            assertTrue(Phone.texts(screen), screen.findViewById(R.id.btn_sao).isShown());
        }
    }

    @Test
    public void aScannerSwitchedAwayAndBackPreviewsOnTheNewSurfaceAndReadsTheCode() throws Exception {
        PcPeer pc = new PcPeer("pc-7f3e", "Office-PC");
        screen.findViewById(R.id.btn_sao).performClick();
        Intent scan = StartProgram.waitForStart(CaptureActivity.class);
        ActivityController<CaptureActivity> capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup();
        Phone.scan(capture.get(), Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)); // the surface comes, no code in sight
        StartProgram.run(300);
        capture.pause().stop(); // the user switches away: the surface goes with the window
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, CaptureActivity.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(task)); // and comes back to it
        capture.restart().start().resume();
        Field f = CaptureActivity.class.getDeclaredField("mCamera");
        f.setAccessible(true);
        Camera camera = (Camera) f.get(capture.get());
        assertFalse(shadowOf(camera).isPreviewing()); // no surface yet to show it on

        Phone.scan(capture.get(), code(pc.code("127.0.0.1")));
        StartProgram.run(300);
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(pc.code("127.0.0.1"), shadowOf(capture.get()).getResultIntent().getStringExtra("url"));
    }

    /** The user scans the PC's code on the connect screen; the PC, told where the phone is, comes (handshake). */
    private PcPeer scanAndConnect(PcPeer pc) throws Exception {
        pc.listen();
        screen.findViewById(R.id.btn_sao).performClick();
        Intent scan = StartProgram.waitForStart(CaptureActivity.class);
        CaptureActivity capture = Phone.show(CaptureActivity.class, scan);
        Phone.scan(capture, code(pc.code("127.0.0.1")));
        StartProgram.run(300);
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        StartProgram.run(300);
        assertTrue(Phone.texts(screen), Phone.texts(screen).contains("电脑名称：" + pc.name));
        whilePhoneRuns(() -> pc.waitForPhone("yes"));
        assertEquals(1, whilePhoneRuns(() -> pc.request(1, "{}")).get(0).cmd);
        StartProgram.run(300);
        return pc;
    }

    /** The PC's screen showing its code. */
    private static Bitmap code(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap b = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                b.setPixel(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        return b;
    }

    /** Plays the PC on a thread of its own while the phone runs (and does its host's part). */
    private static <T> T whilePhoneRuns(Callable<T> pc, Callable<?>... host) throws Exception {
        FutureTask<T> task = new FutureTask<>(pc);
        new Thread(task).start();
        for (int i = 0; i < 300 && !task.isDone(); i++) {
            StartProgram.run(100);
            for (Callable<?> h : host) {
                h.call();
            }
        }
        return task.get(1, TimeUnit.SECONDS);
    }
}
