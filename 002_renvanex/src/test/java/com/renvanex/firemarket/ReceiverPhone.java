package com.renvanex.firemarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.renvanex.firemarket.acitvity.BFFastRecordActivity;
import com.renvanex.firemarket.acitvity.LigntTransActivity;
import com.renvanex.firemarket.acitvity.ReceiveActivity;
import com.renvanex.firemarket.acitvity.ReceiveFileActivity;
import com.renvanex.firemarket.zxing.ApCaptureActivity;
import com.renvanex.market.R;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.MarketServer;

/**
 * The other phone of TransferTest, which runs it in a JVM of its own (-Dtransfer.dir=...): from the
 * program's start it scans the sender's QR code (transfer.dir/qr.png), receives, and opens the
 * history and the received files. It writes the texts its screens show to transfer.dir/receiver.txt
 * and copies the received files to transfer.dir/received/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Phone.Radio.class, Phone.Scanner.class})
public class ReceiverPhone {

    @Test
    public void receive() throws Exception {
        File dir = new File(System.getProperty("transfer.dir"));
        MarketServer server = MarketServer.start(0);
        Robolectric.setupContentProvider(Phone.Media.class, "media");
        try (FileWriter report = new FileWriter(new File(dir, "receiver.txt"))) {
            Phone.more(server).findViewById(R.id.light_view).performClick();
            Activity light = Phone.open(LigntTransActivity.class);
            light.findViewById(R.id.receive_btn).performClick();
            byte[] png = Files.readAllBytes(new File(dir, "qr.png").toPath());
            Phone.scan(Phone.open(ApCaptureActivity.class), BitmapFactory.decodeByteArray(png, 0, png.length));
            ReceiveActivity receive = Phone.open(ReceiveActivity.class);
            for (int i = 0; i < 120 && !Phone.texts(receive).contains("文件传输已完成"); i++) {
                StartProgram.run(500);
            }
            StartProgram.run(500);
            String received = Phone.texts(receive);
            report.write(received + "\n");
            assertTrue(received.contains("文件传输已完成"));
            assertEquals(4, Phone.count(received, "接收成功 | 100% | 打开"));
            new File(dir, "received").mkdirs();
            for (File type : new File(Environment.getExternalStorageDirectory(), "bf/firefly").listFiles()) {
                for (File f : type.listFiles()) {
                    Files.copy(f.toPath(), new File(dir, "received/" + f.getName()).toPath());
                }
            }

            receive.onBackPressed();
            light.findViewById(R.id.right_title).performClick();
            Activity history = Phone.open(BFFastRecordActivity.class);
            for (int tab : new int[] {R.id.app_radio_btn, R.id.photo_radio_btn, R.id.music_radio_btn}) {
                history.findViewById(tab).performClick();
                StartProgram.run(500);
            }
            for (int i = 0; i < 120 && Phone.count(Phone.texts(history), "来自robolectric") < 4; i++) {
                StartProgram.run(500);
            }
            String records = Phone.texts(history);
            report.write(records + "\n");
            assertEquals(records, 4, Phone.count(records, "来自robolectric"));

            history.findViewById(R.id.right_title).performClick();
            Activity files = Phone.open(ReceiveFileActivity.class);
            String kept = "";
            int[] tabs = {R.id.music_radio_btn, R.id.app_radio_btn};
            String[] shown = {"播放", "安装"};
            for (int k = 0; k < tabs.length; k++) {
                files.findViewById(tabs[k]).performClick();
                for (int i = 0; i < 120 && !Phone.texts(files).contains(shown[k]); i++) {
                    StartProgram.run(500);
                }
                kept += Phone.texts(files) + "\n";
            }
            report.write(kept);
            assertTrue(kept, kept.contains("星帆手游助手 | 安装") && kept.contains("song.mp3 | 2.4M | 播放"));
            files.findViewById(R.id.install_btn).performClick();
            Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
        } finally {
            server.stop();
        }
    }
}
