/*
 * WifiController: a stand-in for the Wi-Fi LED controller device (the controller the app finds by
 * UDP broadcast and then drives over TCP), for tests and for the local start. It is not part of the
 * app. It listens on 127.0.0.1 only (or the loopback address in STANDIN_HOST).
 *
 * Start it from a test or the start (StartApp):
 *     WifiController dev = new WifiController().start();          // UDP 8899, TCP 6000
 *     ... dev.waitFor(0x13, 2000) ... dev.stop();
 *
 * The app sends its UDP discovery from an ephemeral local port (new DatagramSocket()) and reads the
 * answer on that same socket; it never binds 8899 itself. So the stand-in binds 127.0.0.1:8899 and
 * answers to the sender's address and port. The answer's source address is what the app then
 * connects to over TCP, always on port 6000 (DeviceSocket ignores its port argument).
 *
 * What the app reads (MainApplication.read, DeviceSocket.setData):
 *  - every read() of up to 98 bytes is one frame, dispatched on byte 0 only. So every answer is its
 *    own write of at most 98 bytes, and writes on one connection are at least `gap` ms apart
 *    (default 50) so two answers do not arrive in one read.
 *  - info frame, 47 bytes (also the UDP answer):
 *      [0] 0x80, [1..8] firmware date as 8 ASCII digits (yyyyMMdd), [9..10] 0,
 *      [11] IC mode, [12] colour order, [13..14] pixel count big-endian,
 *      [15..29] name (UTF-8 bytes, first 15, zero padded), [30..46] MAC text, 17 chars, lower case.
 *  - timing frame: the stored first 0x0A page as the app sent it, head changed to 0x93, cut to 98
 *    bytes: [0] 0x93, [1] page 0, [2] type, [3] index, [4..] rest of the timing as sent.
 *  - heartbeat answer: the 9 received bytes echoed back (byte 0 is 0x48, which the app ignores but
 *    which refreshes its 15 s silence timer).
 *  - firmware result: 11 x 0x88 (all frames and the final sum check out) or 11 x 0x55 (also when
 *    setRejectUploads(true), a controller whose flash write fails).
 *
 * TCP framing. The app writes fixed-size frames with no length field (MainApplication.sendDefaultData,
 * sendData paging, updateFirmwareAndIC, the raw heartbeat write), so the stream is split on the head
 * byte alone:
 *     0x76 -> 11 bytes (info request, the same 11 bytes as the UDP discovery)
 *     0x48 ->  9 bytes (heartbeat)
 *     0xFE -> 1032 bytes (firmware / IC frame)
 *     0x0E, 0x31 -> 98 bytes (colour list pages, pagLength 98)
 *     0x0A -> timing page: 98 bytes when the timing type is 3 or 4, else 100. The type is byte [2]
 *             of page 0 (byte [1] == 0); later pages of the same timing ([1] != 0) keep the length
 *             of that page 0 on this connection.
 *     any other head -> 100 bytes (ledcom_tempbyte(100) commands and 100-byte pages).
 * Frames sent with sendDefaultData arrive twice; each copy is handled (and answered) on its own.
 *
 * Firmware frames (MainApplication.updateFirmwareAndIC): 1032 bytes,
 *     [0] 0xFE, [1] kind (0xEF firmware, 0x0F IC data), [2] 0, [3] 0, [4] N = data frame count (byte),
 *     [5] 0, [6] frame number 1..N+1 (byte), [7..1030] data, [1031] low byte of sum of [0..1030].
 * Frame N+1 is the final sum frame: [7] = low byte of the sum of all data bytes, [8..1030] = 0.
 * A frame numbered 1 starts an upload. The final frame is the one numbered (byte)(N+1) whose bytes
 * [8..1030] are zero (counts above 254 wrap in the app's byte fields, so that shape check keeps a
 * data frame with the same wrapped number from ending the upload, except for an all-zero one).
 * Only a 0xEF upload is answered (the app sends just frame 1 of an IC upload and expects no answer).
 *
 * All answers are built from this object's state (name, firmware date, pixels, colour order,
 * mode, MAC, stored timings, the checks of the upload); nothing is canned.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class WifiController implements Closeable {

    private static final int UDP_PORT = 8899;
    private static final int TCP_PORT = 6000;

    /** The 11-byte discovery / info request the app sends (WifiGlobalVariable.Gemstone_WIFI). */
    static final byte[] INFO_REQUEST = {(byte) 0x76, (byte) 0x69, (byte) 0x99, (byte) 0x74, (byte) 0x6F,
            (byte) 0x72, (byte) 0x32, (byte) 0x77, (byte) 0x97, (byte) 0x00, (byte) 0x00};

    public static final int INFO_LENGTH = 47;
    /** The app reads at most this many bytes per frame. */
    public static final int APP_READ_LENGTH = 98;
    private static final int HEARTBEAT_LENGTH = 9;
    private static final int FIRMWARE_FRAME = 1032;
    private static final int RESULT_LENGTH = 11;

    /** 127.0.0.1, or another loopback address from STANDIN_HOST so that parallel runs do not share ports. */
    private static final InetAddress LOOPBACK = loopback();

    private static InetAddress loopback() {
        try {
            return InetAddress.getByName(System.getenv("STANDIN_HOST") == null ? "127.0.0.1" : System.getenv("STANDIN_HOST"));
        } catch (java.net.UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The address the stand-in listens on. */
    public static String host() {
        return LOOPBACK.getHostAddress();
    }

    // ---- device state (guarded by this) ----
    private byte[] firmwareDigits = "20181019".getBytes(StandardCharsets.US_ASCII);
    private int mode = 4;          // WS2811 in the app's IC list
    private int sequence = 0;      // colour order index
    private int pixels = 300;
    private byte[] name = "Gemstone".getBytes(StandardCharsets.UTF_8);
    private final String mac = "5c:cf:7f:a1:b2:c3";
    /** index -> pages of the timing as sent (page 0 first, head 0x0A). */
    private final Map<Integer, List<byte[]>> timings = new TreeMap<>();
    private boolean answerHeartbeats = true;
    private final long gapMs = 50;
    private boolean rejectUploads;
    private Boolean lastUploadOk;
    private int lastUploadKind = -1;
    private byte[] lastUploadData;

    // ---- record of what arrived (guarded by log) ----
    private final Object log = new Object();
    private final List<byte[]> commands = new ArrayList<>();
    private final List<byte[]> datagrams = new ArrayList<>();

    // ---- sockets ----
    private volatile boolean running;
    private DatagramSocket udp;
    private ServerSocket tcp;
    private final List<Client> clients = new ArrayList<>();
    private final List<Thread> threads = new ArrayList<>();


    // =============================================================== lifecycle

    public synchronized WifiController start() throws IOException {
        if (running) return this;
        running = true;
        try {
            udp = new DatagramSocket(null);
            udp.setReuseAddress(true);
            udp.bind(new InetSocketAddress(LOOPBACK, UDP_PORT));
            spawn("standin-udp", new Runnable() { public void run() { udpLoop(); } });
            tcp = new ServerSocket();
            tcp.setReuseAddress(true);
            tcp.bind(new InetSocketAddress(LOOPBACK, TCP_PORT));
            spawn("standin-accept", new Runnable() { public void run() { acceptLoop(); } });
        } catch (IOException e) {
            stop();
            throw e;
        }
        return this;
    }

    /** Closes the UDP socket, the TCP listener and every client connection. */
    public void stop() {
        List<Client> open;
        List<Thread> ts;
        synchronized (this) {
            running = false;
            closeQuietly(udp);
            closeQuietly(tcp);
            open = new ArrayList<>(clients);
            ts = new ArrayList<>(threads);
        }
        for (Client c : open) closeQuietly(c.socket);
        for (Thread t : ts) {
            if (t == Thread.currentThread()) continue;
            try { t.join(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
    }

    @Override
    public void close() {
        stop();
    }

    /** Number of TCP connections open now. */
    public synchronized int clientCount() {
        return clients.size();
    }


    // =============================================================== state for tests

    public synchronized WifiController setName(String n) {
        name = n.getBytes(StandardCharsets.UTF_8);
        return this;
    }

    /** The name as the info frame reports it (first 15 bytes, decoded as UTF-8). */
    public synchronized String name() {
        return new String(name, 0, Math.min(15, name.length), StandardCharsets.UTF_8);
    }

    /** "2018-10-19", "20181019" or "Application2018-10-19[.dat]": the 8 date digits are used. */
    public synchronized WifiController setFirmware(String date) {
        String digits = date.replaceAll("[^0-9]", "");
        if (digits.length() != 8) throw new IllegalArgumentException("need 8 date digits: " + date);
        firmwareDigits = digits.getBytes(StandardCharsets.US_ASCII);
        return this;
    }

    public synchronized WifiController setPixels(int n) {
        pixels = n & 0xFFFF;
        return this;
    }

    public synchronized int pixels() {
        return pixels;
    }

    /** IC mode index (0..7 in the app's list; 5 and 6 are the RGBW chips). */
    public synchronized WifiController setMode(int m) {
        mode = (byte) m;
        return this;
    }

    public synchronized int mode() {
        return mode;
    }

    /** Colour order index (0..5). */
    public synchronized WifiController setSequence(int s) {
        sequence = (byte) s;
        return this;
    }

    public synchronized int sequence() {
        return sequence;
    }

    /** Whether heartbeats get an answer (default true). Off lets a test watch the app drop the link. */
    public synchronized WifiController setAnswerHeartbeats(boolean on) {
        answerHeartbeats = on;
        return this;
    }

    /**
     * Seeds a stored timing from a single 0x0A page as the app would send it ([0] 0x0A, [1] 0,
     * [2] type, [3] index, ...). Returns the index.
     */
    public synchronized int addTiming(byte[] page0) {
        byte[] f = page0.clone();
        int index = f[3] & 0xFF;
        List<byte[]> pages = new ArrayList<>();
        pages.add(f);
        timings.put(index, pages);
        return index;
    }

    /** Stored timings: index -> page 0 as sent (head 0x0A), in index order. */
    public synchronized Map<Integer, byte[]> timings() {
        Map<Integer, byte[]> m = new TreeMap<>();
        for (Map.Entry<Integer, List<byte[]>> e : timings.entrySet()) m.put(e.getKey(), e.getValue().get(0).clone());
        return m;
    }

    /** All pages of one stored timing (several for types 3/4), or an empty list. */
    public synchronized List<byte[]> timingPages(int index) {
        List<byte[]> out = new ArrayList<>();
        List<byte[]> pages = timings.get(index);
        if (pages != null) for (byte[] p : pages) out.add(p.clone());
        return out;
    }

    /** Whether every completed upload fails (answered 0x55) even when its frames check out (default false). */
    public synchronized WifiController setRejectUploads(boolean on) {
        rejectUploads = on;
        return this;
    }

    /** null from the first frame of an upload until it completes; then whether every check held (0x88 for 0xEF). */
    public synchronized Boolean lastUploadOk() {
        return lastUploadOk;
    }

    /** Kind byte ([1]) of the last completed upload, or -1. */
    public synchronized int lastUploadKind() {
        return lastUploadKind;
    }

    /** Data bytes of the last completed upload ([7..1030] of each data frame, concatenated). */
    public synchronized byte[] lastUploadData() {
        return lastUploadData == null ? null : lastUploadData.clone();
    }

    /** Waits until the current (or last) upload has completed; returns lastUploadOk() (null on timeout). */
    public Boolean waitForUpload(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (log) {
            while (true) {
                Boolean r = lastUploadOk();
                if (r != null) return r;
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                log.wait(left);
            }
        }
    }

    /** The 47-byte info frame built from the current state. */
    public synchronized byte[] infoFrame() {
        byte[] f = new byte[INFO_LENGTH];
        f[0] = (byte) 0x80;
        System.arraycopy(firmwareDigits, 0, f, 1, 8);
        f[11] = (byte) mode;
        f[12] = (byte) sequence;
        f[13] = (byte) (pixels >> 8);
        f[14] = (byte) pixels;
        System.arraycopy(name, 0, f, 15, Math.min(15, name.length));
        byte[] m = mac.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(m, 0, f, 30, Math.min(17, m.length));
        return f;
    }

    // =============================================================== record of commands

    /** Every TCP frame received, from all connections, in arrival order (copies). */
    public List<byte[]> commands() {
        synchronized (log) { return copies(commands, -1); }
    }

    /** TCP frames with the given head byte, in order. */
    public List<byte[]> commands(int head) {
        synchronized (log) { return copies(commands, head); }
    }

    /** Every UDP datagram received, in order (copies). */
    public List<byte[]> datagrams() {
        synchronized (log) { return copies(datagrams, -1); }
    }

    /** Forgets the recorded commands and datagrams (state is kept). */
    public void clearCommands() {
        synchronized (log) { commands.clear(); datagrams.clear(); }
    }

    /** Waits up to ms for a TCP frame with this head; returns the first one recorded, or null. */
    public byte[] waitFor(int head, long ms) throws InterruptedException {
        return waitFor(head, 1, ms);
    }

    /** Waits up to ms until count TCP frames with this head are recorded; returns the count-th one, or null. */
    public byte[] waitFor(int head, int count, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (log) {
            while (true) {
                List<byte[]> l = copies(commands, head);
                if (l.size() >= count) return l.get(count - 1);
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                log.wait(left);
            }
        }
    }

    /** Waits up to ms until count UDP datagrams are recorded. */
    public boolean waitForDatagrams(int count, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (log) {
            while (datagrams.size() < count) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                log.wait(left);
            }
            return true;
        }
    }

    private static List<byte[]> copies(List<byte[]> src, int head) {
        List<byte[]> out = new ArrayList<>();
        for (byte[] b : src) if (head < 0 || (b.length > 0 && (b[0] & 0xFF) == (head & 0xFF))) out.add(b.clone());
        return out;
    }

    private void record(List<byte[]> list, byte[] frame) {
        synchronized (log) {
            list.add(frame.clone());
            log.notifyAll();
        }
    }

    // =============================================================== UDP

    private void udpLoop() {
        byte[] buf = new byte[1500];
        while (running) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
            } catch (IOException e) {
                if (!running) return;
                continue;
            }
            byte[] got = Arrays.copyOfRange(p.getData(), p.getOffset(), p.getOffset() + p.getLength());
            record(datagrams, got);
            if (Arrays.equals(got, INFO_REQUEST)) {
                byte[] info = infoFrame();
                try {
                    udp.send(new DatagramPacket(info, info.length, p.getSocketAddress()));
                } catch (IOException ignored) {
                    // the asker is gone
                }
            }
        }
    }

    // =============================================================== TCP

    private static final class Client {
        final Socket socket;
        final OutputStream out;
        long lastWrite;
        int timingPageLength = 100;   // length of 0x0A pages after page 0 on this connection
        List<byte[]> timingPages;     // pages of the timing being received
        Upload upload;

        Client(Socket s) throws IOException {
            socket = s;
            out = s.getOutputStream();
        }
    }

    private static final class Upload {
        final int kind;
        final int chunks;
        int frames;
        boolean ok = true;
        byte sum;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Upload(int kind, int chunks) {
            this.kind = kind;
            this.chunks = chunks;
        }
    }

    private void acceptLoop() {
        while (running) {
            final Socket s;
            try {
                s = tcp.accept();
            } catch (IOException e) {
                if (!running) return;
                continue;
            }
            try {
                s.setTcpNoDelay(true);
                final Client c = new Client(s);
                synchronized (this) {
                    if (!running) { closeQuietly(s); return; }
                    clients.add(c);
                }
                spawn("standin-client-" + s.getPort(), new Runnable() { public void run() { serve(c); } });
            } catch (IOException e) {
                closeQuietly(s);
            }
        }
    }

    private void serve(Client c) {
        try {
            DataInputStream in = new DataInputStream(c.socket.getInputStream());
            while (running) {
                byte[] frame = readFrame(in, c);
                if (frame == null) break;
                record(commands, frame);
                handle(c, frame);
            }
        } catch (IOException ignored) {
            // connection closed
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            closeQuietly(c.socket);
            synchronized (this) { clients.remove(c); }
        }
    }

    /** Splits the stream by head byte; see the comment at the top. Returns null at end of stream. */
    private static byte[] readFrame(DataInputStream in, Client c) throws IOException {
        int head = in.read();
        if (head < 0) return null;
        int len;
        switch (head) {
            case 0x76: len = INFO_REQUEST.length; break;
            case 0x48: len = HEARTBEAT_LENGTH; break;
            case 0xFE: len = FIRMWARE_FRAME; break;
            case 0x0E:
            case 0x31: len = 98; break;
            case 0x0A: {
                byte page = in.readByte();
                byte type = in.readByte();
                if (page == 0) c.timingPageLength = (type == 3 || type == 4) ? 98 : 100;
                byte[] f = new byte[c.timingPageLength];
                f[0] = (byte) head;
                f[1] = page;
                f[2] = type;
                in.readFully(f, 3, f.length - 3);
                return f;
            }
            default: len = 100;
        }
        byte[] f = new byte[len];
        f[0] = (byte) head;
        in.readFully(f, 1, len - 1);
        return f;
    }

    private void handle(Client c, byte[] f) throws IOException, InterruptedException {
        switch (f[0] & 0xFF) {
            case 0x76:
                if (Arrays.equals(f, INFO_REQUEST)) send(c, infoFrame());
                break;
            case 0x48:
                boolean answer;
                synchronized (this) { answer = answerHeartbeats; }
                if (answer) send(c, f);
                break;
            case 0x13: {
                List<byte[]> replies = new ArrayList<>();
                synchronized (this) {
                    for (List<byte[]> pages : timings.values()) {
                        byte[] r = Arrays.copyOf(pages.get(0), Math.min(APP_READ_LENGTH, pages.get(0).length));
                        r[0] = (byte) 0x93;
                        replies.add(r);
                    }
                }
                for (byte[] r : replies) send(c, r);
                break;
            }
            case 0x0A:
                synchronized (this) {
                    if (f[1] == 0) {
                        c.timingPages = new ArrayList<>();
                        c.timingPages.add(f.clone());
                        timings.put(f[3] & 0xFF, c.timingPages);
                    } else if (c.timingPages != null) {
                        c.timingPages.add(f.clone());
                    }
                }
                break;
            case 0x0B:
                synchronized (this) { timings.remove(f[1] & 0xFF); }
                break;
            case 0x0C:
                synchronized (this) { timings.clear(); }
                break;
            case 0x03: {
                int end = 1;
                while (end < f.length && f[end] != 0) end++;
                synchronized (this) { name = Arrays.copyOfRange(f, 1, end); }
                break;
            }
            case 0x04:
                synchronized (this) {
                    pixels = ((f[1] & 0xFF) << 8) | (f[2] & 0xFF);
                    sequence = f[3];
                    mode = f[4];
                }
                break;
            case 0xFE:
                firmwareFrame(c, f);
                break;
            default:
                // recorded only (0x05, 0x07, 0x08, 0x09, 0x0E, 0x0F, 0x30, 0x31, 0x33, 0x6A, 0x99, ...)
                break;
        }
    }

    private void firmwareFrame(Client c, byte[] f) throws IOException, InterruptedException {
        int no = f[6] & 0xFF;
        Upload u = c.upload;
        if (u == null || (no == 1 && ((u.frames + 1) & 0xFF) != 1)) {
            u = c.upload = new Upload(f[1] & 0xFF, f[4] & 0xFF);
            if (no != 1) u.ok = false;
            synchronized (this) { lastUploadOk = null; }
        }
        u.frames++;
        if ((f[1] & 0xFF) != u.kind || (f[4] & 0xFF) != u.chunks || no != (u.frames & 0xFF)) u.ok = false;
        byte sum = 0;
        for (int i = 0; i < FIRMWARE_FRAME - 1; i++) sum += f[i];
        if (sum != f[FIRMWARE_FRAME - 1]) u.ok = false;

        boolean last = no == ((u.chunks + 1) & 0xFF) && zero(f, 8, FIRMWARE_FRAME - 1);
        if (!last) {
            for (int i = 7; i < FIRMWARE_FRAME - 1; i++) u.sum += f[i];
            u.data.write(f, 7, FIRMWARE_FRAME - 8);
            return;
        }
        if (f[7] != u.sum) u.ok = false;
        c.upload = null;
        synchronized (this) {
            if (rejectUploads) u.ok = false;
            lastUploadKind = u.kind;
            lastUploadData = u.data.toByteArray();
        }
        if (u.kind == 0xEF) {
            byte[] r = new byte[RESULT_LENGTH];
            Arrays.fill(r, u.ok ? (byte) 0x88 : (byte) 0x55);
            send(c, r);
        }
        synchronized (this) { lastUploadOk = u.ok; }
        synchronized (log) { log.notifyAll(); }
    }

    private static boolean zero(byte[] f, int from, int to) {
        for (int i = from; i < to; i++) if (f[i] != 0) return false;
        return true;
    }

    /** One write per answer, at least gap ms after the previous write on this connection. */
    private void send(Client c, byte[] bytes) throws IOException, InterruptedException {
        long gap;
        synchronized (this) { gap = gapMs; }
        synchronized (c) {
            long wait = c.lastWrite + gap - System.currentTimeMillis();
            if (wait > 0) Thread.sleep(wait);
            c.out.write(bytes);
            c.out.flush();
            c.lastWrite = System.currentTimeMillis();
        }
    }

    // =============================================================== helpers

    private synchronized void spawn(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        threads.add(t);
        t.start();
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try { c.close(); } catch (IOException ignored) { }
    }

    private static void closeQuietly(DatagramSocket s) {
        if (s != null) s.close();
    }

    private static void closeQuietly(Socket s) {
        if (s == null) return;
        try { s.close(); } catch (IOException ignored) { }
    }

    private static void closeQuietly(ServerSocket s) {
        if (s == null) return;
        try { s.close(); } catch (IOException ignored) { }
    }
}
