package stubpc;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in for the PC program that the app links to (a desktop phone manager; it cannot be had). It
 * speaks the phone's "FH" frames: "FH", command (int16 LE), body length (int32 LE), UTF-8 JSON body
 * (the phone ends its bodies with "\0").
 * <ul>
 * <li>USB: the phone listens on 127.0.0.1:22223 (reached through adb's port forward); {@link #usb}
 * opens the one long connection, on which the phone sends its info (1) and heartbeats (4).</li>
 * <li>Wi-Fi: the phone scans {@link #code}; it then tells the PC where it is on port 47346
 * ({@link #waitForPhone}), and the PC sends each request on a short connection to the phone's port
 * 33323 ({@link #open}).</li>
 * </ul>
 * Run alone: {@code java stubpc.PcPeer usb} (lists the packages of a phone forwarded to 22223) or
 * {@code java stubpc.PcPeer wifi <this PC's ip>} (prints the code, waits for the phone, lists).
 */
public class PcPeer {
    public static final int USB_PORT = 22223, HELLO_PORT = 47346, PHONE_PORT = 33323;

    public final String pcid, name;
    private ServerSocket hello;
    private String phone;

    public PcPeer(String pcid, String name) {
        this.pcid = pcid;
        this.name = name;
    }

    /** One frame: its command and body. */
    public static class Frame {
        public final int cmd;
        public final byte[] body;

        Frame(int cmd, byte[] body) {
            this.cmd = cmd;
            this.body = body;
        }

        public String text() {
            String s = new String(body, UTF_8);
            return s.endsWith("\0") ? s.substring(0, s.length() - 1) : s;
        }

        public JSONObject json() throws Exception {
            return new JSONObject(text());
        }
    }

    /** A connection to the phone. */
    public static class Link implements AutoCloseable {
        public final Socket socket;
        private final DataInputStream in;

        Link(Socket socket) throws IOException {
            this.socket = socket;
            socket.setSoTimeout(60000);
            in = new DataInputStream(socket.getInputStream());
        }

        public Link send(int cmd, String json) throws IOException {
            byte[] b = json.getBytes(UTF_8);
            OutputStream out = socket.getOutputStream();
            out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put((byte) 'F').put((byte) 'H')
                    .putShort((short) cmd).putInt(b.length).array());
            out.write(b);
            out.flush();
            return this;
        }

        public Link send(byte[] raw) throws IOException {
            socket.getOutputStream().write(raw);
            socket.getOutputStream().flush();
            return this;
        }

        /** The next frame; null when the phone has closed the connection. */
        public Frame read() throws IOException {
            byte[] head = new byte[8];
            try {
                in.readFully(head);
            } catch (EOFException e) {
                return null;
            }
            ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            if (head[0] != 'F' || head[1] != 'H') {
                throw new IOException("not an FH frame");
            }
            return new Frame(h.getShort(2), raw(h.getInt(4)));
        }

        /** The next frame other than a heartbeat (4); null when the phone has closed the connection. */
        public Frame reply() throws IOException {
            Frame f;
            while ((f = read()) != null && f.cmd == 4 && f.text().equals("Hello")) {
            }
            return f;
        }

        /** Replies until the phone has said nothing for quietMs (or closed). */
        public List<Frame> replies(int quietMs) throws IOException {
            List<Frame> frames = new ArrayList<>();
            socket.setSoTimeout(quietMs);
            try {
                for (Frame f; (f = reply()) != null;) {
                    frames.add(f);
                }
            } catch (SocketTimeoutException e) {
            }
            socket.setSoTimeout(60000);
            return frames;
        }

        public byte[] raw(long n) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (long left = n; left > 0;) {
                int r = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (r < 0) {
                    throw new EOFException();
                }
                b.write(buf, 0, r);
                left -= r;
            }
            return b.toByteArray();
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    /** USB: connects through the forwarded port; the phone's first frame (1) is its info. */
    public static Link usb(int port) throws IOException {
        return new Link(new Socket("127.0.0.1", port));
    }

    /** The code this PC shows for the phone to scan. */
    public String code(String pcip) throws Exception {
        return "http://pc.renvanex.example/connect?pcid=" + URLEncoder.encode(pcid, "UTF-8") + "&pcip=" + pcip
                + "&pcname=" + URLEncoder.encode(name, "UTF-8");
    }

    /** Listens for the phone's hello on HELLO_PORT (call before the phone scans the code). */
    public void listen() throws IOException {
        hello = new ServerSocket();
        hello.setReuseAddress(true);
        hello.bind(new InetSocketAddress(HELLO_PORT));
    }

    /**
     * Waits for the phone: its info (1) is answered with result (yes or reject), and its address kept
     * for {@link #open}. A phone that leaves sends 20 instead, answered with 21.
     */
    public Frame waitForPhone(String result) throws Exception {
        try (Link l = new Link(hello.accept())) {
            Frame f = l.read();
            if (f.cmd == 1) {
                phone = l.socket.getInetAddress().getHostAddress();
                l.send(1, "{\"data\":{\"result\":\"" + result + "\"}}");
            } else {
                l.send(21, "{\"pcid\":\"" + pcid + "\",\"data\":{\"result\":\"yes\"}}");
            }
            return f;
        }
    }

    /** Where the phone is, when this PC knows it otherwise (an earlier link). */
    public PcPeer phone(String address) {
        phone = address;
        return this;
    }

    /** A short connection to the phone's PHONE_PORT. */
    public Link open() throws IOException {
        return new Link(new Socket(phone, PHONE_PORT));
    }

    /** Request and the phone's replies on a short connection of its own (the phone closes it). */
    public List<Frame> request(int cmd, String json) throws Exception {
        try (Link l = open()) {
            return l.send(cmd, json).replies(60000);
        }
    }

    public List<Frame> heartbeat() throws Exception {
        return request(4, "{\"pcid\":\"" + pcid + "\",\"name\":\"" + name + "\"}");
    }

    /** Sends an APK to install: 18, the phone's go-ahead (19), the bytes, the phone's result (19). */
    public List<Frame> install(String pname, byte[] apk, String md5) throws Exception {
        try (Link l = open()) {
            List<Frame> got = new ArrayList<>();
            got.add(l.send(18, "{\"pname\":\"" + pname + "\",\"fmd5\":\"" + md5 + "\",\"fsize\":" + apk.length
                    + ",\"appid\":\"0\"}").read());
            got.addAll(l.send(apk).replies(60000));
            return got;
        }
    }

    /** Pulls an installed app's APK: 16, the phone's file info (17), then the APK's bytes. */
    public byte[] pull(String pname) throws Exception {
        try (Link l = open()) {
            Frame info = l.send(16, "{\"pname\":\"" + pname + "\"}").read();
            return l.raw(info.json().getJSONObject("data").getLong("fsize"));
        }
    }

    public static void main(String[] args) throws Exception {
        PcPeer pc = new PcPeer("pc-" + System.currentTimeMillis(), "PC");
        if (args.length > 0 && args[0].equals("wifi")) {
            pc.listen();
            System.out.println("scan: " + pc.code(args[1]));
            System.out.println("phone: " + pc.waitForPhone("yes").text());
            System.out.println("hand: " + pc.request(1, "{}").get(0).text());
            System.out.println("heartbeat: " + pc.heartbeat().get(0).text());
            for (Frame f : pc.request(2, "{\"pack_name\":\"mpa_get_all_list\"}")) {
                System.out.println(f.text());
            }
        } else {
            try (Link usb = usb(USB_PORT)) {
                System.out.println("phone: " + usb.reply().text());
                usb.send(1, "{\"name\":\"" + pc.name + "\"}").send(2, "");
                for (Frame f : usb.replies(3000)) {
                    System.out.println(f.text());
                }
            }
        }
    }
}
