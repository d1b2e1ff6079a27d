package com.renvanex.firemarket.acitvity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvanex.firemarket.Phone;
import com.renvanex.firemarket.StartProgram;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.fragment.SendMusicFragment;
import com.renvanex.firemarket.fragment.SendPhotoFragment;
import com.renvanex.market.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.MarketServer;

/** Phone-to-phone transfer: this phone sends, another one (ReceiverPhone, in a JVM of its own) receives. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Phone.Radio.class)
public class TransferTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<File> files = new ArrayList<>();
    private MarketServer server;

    @Before
    public void phone() throws Exception {
        server = MarketServer.start(0);
        Robolectric.setupContentProvider(Phone.Media.class, "media");
        File sd = Environment.getExternalStorageDirectory();
        for (String name : new String[] {"花.png", "b.png"}) {
            File f = new File(sd, "DCIM/Camera/" + name);
            f.getParentFile().mkdirs();
            Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            b.eraseColor(name.hashCode() | 0xff000000);
            try (FileOutputStream o = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
            media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Camera", f);
        }
        media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, random(new File(sd, "Music/song.mp3"), 2500 * 1024));
        files.add(new File(app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).sourceDir));
    }

    private void media(android.net.Uri uri, String bucket, File f) {
        ContentValues v = new ContentValues();
        v.put("bucket_id", bucket == null ? null : "" + bucket.hashCode());
        v.put("bucket_display_name", bucket);
        v.put("_display_name", f.getName());
        v.put("_data", f.getPath());
        app.getContentResolver().insert(uri, v);
        files.add(f);
    }

    private File random(File f, int size) throws Exception {
        f.getParentFile().mkdirs();
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        Files.write(f.toPath(), b);
        return f;
    }

    @After
    public void stop() throws Exception {
        Phone.leave();
        server.stop();
    }

    @Test
    public void sendsAppAlbumAndMusicToAnotherPhone() throws Exception {
        FragmentActivity select = selectFiles();
        AbsListView apps = select.findViewById(R.id.send_app_gridview);
        apps.performItemClick(apps.getChildAt(0), 0, 0);
        for (Fragment f : select.getSupportFragmentManager().getFragments()) {
            AbsListView list = f.getView() == null ? null : f.getView().findViewById(R.id.send_listview);
            if (f instanceof SendPhotoFragment) {
                list.getChildAt(0).findViewById(R.id.send_photo_file_layout).performClick();
            } else if (f instanceof SendMusicFragment) {
                list.performItemClick(list.getChildAt(0), 0, 0);
            }
        }
        StartProgram.run(300);
        select.findViewById(R.id.send_files_btn).performClick();
        Activity qr = Phone.open(QRImageActivity.class);
        StartProgram.run(500);

        // the other phone's camera sees this screen's code
        File dir = Files.createTempDirectory(new File("target").toPath(), "transfer").toFile();
        Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qr_image)).getDrawable()).getBitmap();
        try (FileOutputStream o = new FileOutputStream(new File(dir, "qr.png"))) {
            code.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        Process other = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Drobolectric.usePreinstrumentedJars=false",
                "-Drobolectric.logging=stdout", "-Dtransfer.dir=" + dir,
                "org.junit.runner.JUnitCore", "com.renvanex.firemarket.ReceiverPhone")
                .redirectErrorStream(true).redirectOutput(new File("target/receiver-phone.log")).start();
        // every hint the screen shows, however soon the next one follows it
        TextView connect = qr.findViewById(R.id.connect_text);
        StringBuilder hints = new StringBuilder(connect.getText() + "\n");
        connect.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                if (hints.indexOf(s.toString()) < 0) {
                    hints.append(s).append('\n');
                }
            }
        });
        while (other.isAlive()) {
            StartProgram.run(200);
        }
        System.out.println("sender:\n" + hints + "receiver:\n"
                + new String(Files.readAllBytes(new File(dir, "receiver.txt").toPath())));
        assertEquals("the other phone (target/receiver-phone.log)", 0, other.exitValue());
        assertTrue(hints.toString(), hints.toString().endsWith("正在发送文件，请不要离开本页面\n文件发送完成\n"));
        File[] received = new File(dir, "received").listFiles();
        assertEquals(files.size(), received.length);
        for (File sent : files) {
            boolean same = false;
            for (File r : received) {
                same |= Arrays.equals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(r.toPath()));
            }
            assertTrue(sent.getName(), same);
        }

        qr.onBackPressed();
        Phone.open(LigntTransActivity.class).findViewById(R.id.right_title).performClick();
        Activity history = Phone.open(BFFastRecordActivity.class);
        for (int tab : new int[] {R.id.app_radio_btn, R.id.photo_radio_btn, R.id.music_radio_btn}) {
            history.findViewById(tab).performClick();
            StartProgram.run(500);
        }
        for (int i = 0; i < 120 && Phone.count(Phone.texts(history), "发送给robolectric") < 4; i++) {
            StartProgram.run(500);
        }
        assertEquals(Phone.texts(history), 4, Phone.count(Phone.texts(history), "发送给robolectric"));
    }

    @Test
    public void anAlbumGoesOutAsTheImagesLeftSelectedInIt() throws Exception {
        FragmentActivity select = selectFiles();
        AbsListView albums = null;
        for (Fragment f : select.getSupportFragmentManager().getFragments()) {
            if (f instanceof SendPhotoFragment) {
                albums = f.getView().findViewById(R.id.send_listview);
            }
        }
        albums.getChildAt(0).findViewById(R.id.send_photo_file_layout).performClick();
        albums.performItemClick(albums.getChildAt(0), 0, 0);
        Intent open = StartProgram.waitForStart(SelectImgActivity.class);
        SelectImgActivity album = Phone.show(SelectImgActivity.class, open);
        StartProgram.run(500);
        ((AbsListView) album.findViewById(R.id.img_grid)).getChildAt(1).findViewById(R.id.send_app_checkbox).performClick();
        album.onBackPressed();
        shadowOf(select).receiveResult(open, 100, shadowOf(album).getResultIntent());
        select.findViewById(R.id.send_files_btn).performClick();
        Phone.open(QRImageActivity.class);
        StartProgram.run(500);

        List<JSONObject> frames = whilePhoneRuns(() -> {
            List<JSONObject> got = new ArrayList<>();
            try (ServerSocket back = new ServerSocket(9095); Socket hand = new Socket("127.0.0.1", 9999)) {
                frame(hand, 1, "{\"device\":\"Peer\",\"version\":1}");
                try (Socket s = back.accept()) {
                    got.add(frame(new DataInputStream(s.getInputStream()), 1));
                }
                frame(hand, 5, "{\"device\":\"Peer\"}");
                try (Socket s = back.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    got.add(frame(in, 2));
                    assertEquals(-1, in.read());
                }
                frame(hand, 6, "{\"device\":\"Peer\",\"ip\":\"127.0.0.1\"}");
            }
            return got;
        });
        File flower = files.get(0);
        assertEquals(1, frames.get(0).getInt("size"));
        assertEquals(flower.length(), frames.get(0).getLong("fileSize"));
        assertEquals("花.png", frames.get(1).getString("filename"));
        assertEquals(flower.getPath(), frames.get(1).getString("filepath"));
        assertEquals(1, frames.get(1).getInt("type"));
    }

    @Test
    public void aFileThatFailedComesAgainOnRetry() throws Exception {
        byte[] video = new byte[300 * 1024];
        new Random(3).nextBytes(video);
        String item = "{\"filename\":\"v.mp4\",\"filepath\":\"/sdcard/v.mp4\",\"size\":" + video.length + ",\"type\":2";
        try (ServerSocket hotspot = new ServerSocket(9999)) {
            ReceiveActivity receive = Phone.show(ReceiveActivity.class, new Intent().putExtra("ssid", "yyb_Peer"));
            Socket link = whilePhoneRuns(() -> {
                Socket s = handshake(hotspot, video.length, 1);
                frame(new DataInputStream(s.getInputStream()), 5);
                // the failure overtakes the list entry: each comes on a connection of its own
                back(3, item + ",\"result\":0,\"istry\":0}", null);
                back(2, item + "}", null);
                return s;
            });
            StartProgram.run(500);
            assertTrue(Phone.texts(receive), Phone.texts(receive).contains("v.mp4 | 接收失败 | 0% | 重试"));
            ((AbsListView) receive.findViewById(R.id.receive_listview)).getChildAt(0).findViewById(R.id.reveive_btn).performClick();
            JSONObject retry = whilePhoneRuns(() -> {
                JSONObject r = frame(new DataInputStream(link.getInputStream()), 16);
                back(3, item + ",\"result\":1,\"istry\":1}", video);
                return r;
            });
            assertEquals("/sdcard/v.mp4", retry.getString("path"));
            StartProgram.run(500);
            assertTrue(Phone.texts(receive), Phone.texts(receive).contains("文件传输已完成"));
            assertTrue(Phone.texts(receive).contains("v.mp4 | 接收成功 | 100%"));
            assertArrayEquals(video, Files.readAllBytes(new File(Utils.getSavePath(2, "v.mp4")).toPath()));
            link.close();
        }
    }

    @Test
    public void aPeerOfAnotherVersionIsRefusedAndAnUpdateOffered() throws Exception {
        Activity light = Phone.show(LigntTransActivity.class, new Intent());
        try (ServerSocket hotspot = new ServerSocket(9999)) {
            ReceiveActivity receive = Phone.show(ReceiveActivity.class, new Intent().putExtra("ssid", "yyb_Peer"));
            whilePhoneRuns(() -> handshake(hotspot, 1000, 2)).close();
            StartProgram.run(500);
            assertTrue(receive.isFinishing());
            Dialog offer = ShadowDialog.getLatestDialog();
            assertTrue(offer.isShowing());
            assertNotNull(offer.findViewById(R.id.button_update));
        }
    }

    @Test
    public void filesLargerThanTheFreeSpaceAreRefused() throws Exception {
        try (ServerSocket hotspot = new ServerSocket(9999)) {
            ReceiveActivity receive = Phone.show(ReceiveActivity.class, new Intent().putExtra("ssid", "yyb_Peer"));
            long free = app.getFilesDir().getUsableSpace();
            whilePhoneRuns(() -> handshake(hotspot, free + (1L << 30), 1)).close();
            StartProgram.run(500);
            assertTrue(receive.isFinishing());
            assertEquals("剩余空间不足，不能接收文件oh~", ShadowToast.getTextOfLatestToast());
        }
    }

    /** The sending phone's side of the handshake: takes the receiver's hand (1) on 9999, answers with its own. */
    private static Socket handshake(ServerSocket hotspot, long fileSize, int version) throws Exception {
        Socket s = hotspot.accept();
        assertEquals(1, frame(new DataInputStream(s.getInputStream()), 1).getInt("version"));
        back(1, "{\"device\":\"Peer\",\"size\":1,\"fileSize\":" + fileSize + ",\"version\":" + version + "}", null);
        return s;
    }

    /** From the program's start to the file selection screen, its lists loaded. */
    private FragmentActivity selectFiles() throws Exception {
        Activity main = Phone.more(server);
        main.findViewById(R.id.light_view).performClick();
        Activity light = Phone.open(LigntTransActivity.class);
        light.findViewById(R.id.share_btn).performClick();
        FragmentActivity select = Phone.open(SelectFileActivity.class);
        StartProgram.run(1500);
        return select;
    }

    /** Plays the other phone (peer) on a thread of its own while this phone runs. */
    private static <T> T whilePhoneRuns(Callable<T> peer) throws Exception {
        FutureTask<T> task = new FutureTask<>(peer);
        new Thread(task).start();
        for (int i = 0; i < 150 && !task.isDone(); i++) {
            StartProgram.run(100);
        }
        return task.get(1, TimeUnit.SECONDS);
    }

    /** A frame as the phones write it: "YYB", command (int16 LE), body length (int32 LE), the UTF-8 body. */
    private static void frame(Socket s, int cmd, String body) throws Exception {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        s.getOutputStream().write(ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN)
                .put("YYB".getBytes()).putShort((short) cmd).putInt(b.length).array());
        s.getOutputStream().write(b);
        s.getOutputStream().flush();
    }

    /** A frame to the receiving phone's port 9095 on a connection of its own, then the file's bytes if any. */
    private static void back(int cmd, String body, byte[] file) throws Exception {
        try (Socket s = new Socket("127.0.0.1", 9095)) {
            frame(s, cmd, body);
            if (file != null) {
                s.getOutputStream().write(file);
            }
            Thread.sleep(300);
        }
    }

    /** Reads frames until one of the given command (heartbeats, 17, are passed over); checks its header. */
    private static JSONObject frame(DataInputStream in, int cmd) throws Exception {
        while (true) {
            byte[] head = new byte[9];
            in.readFully(head);
            ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals("YYB", new String(head, 0, 3, StandardCharsets.US_ASCII));
            int c = h.getShort(3);
            byte[] body = new byte[h.getInt(5)];
            in.readFully(body);
            if (c != 17) {
                assertEquals(cmd, c);
                return new JSONObject(new String(body, StandardCharsets.UTF_8));
            }
        }
    }
}
