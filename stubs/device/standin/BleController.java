/*
 * BleController: a stand-in for the Bluetooth LE LED controller, for tests. It is not part of the
 * app. It lives inside Robolectric's Bluetooth shadows (the phone's side stays the app's own
 * BluetoothClient over android.bluetooth):
 *  - install(): the device with this address gets the name and a GATT connection hook, and from
 *    then on it is reported to every running LE scan (BluetoothAdapter.startLeScan) every 100 ms
 *    of main-looper time. remove() stops that and drops the link. The phone's adapter must be on
 *    and BLUETOOTH_CONNECT/BLUETOOTH_SCAN granted by the test.
 *  - connectGatt: the gatt offers the data service 0000ffe0 (characteristic 0000ffe1, write without
 *    response + notify, with its 0x2902 descriptor) and the OTA service ...1912 (characteristic
 *    ...2b12, write without response; left out after setOta(false)); the link comes up on the
 *    main looper. drop() loses it.
 *    After remove() a connection attempt fails (disconnected, status 133).
 *  - every write is recorded in order (writes(): the data characteristic, otaWrites(): OTA);
 *    waitFor(head, ms) runs the main looper (test thread) until such a data write arrives.
 *  - answers (notifications on 0xffe1, only once the app enabled them, posted to the main looper):
 *      [0x00] -> one 0x80 frame: [1..8] firmware date digits, [9..10] "WF" (Wi-Fi capable) or
 *                "BT", [11] IC model, [12] RGB order, [13..14] pixel count big-endian (18 bytes).
 *      [0x13] -> per stored timing (index order) four 0x93 frames [0x93, p, 16 bytes of the block
 *                from 16*p], p = 0..3, zero padded (the timing block is replayed as sent).
 *  - state changes: [0x0A, k, 16 bytes] stores timing blocks (k == 0 starts a block, its index is
 *    the block's byte 1; later k append); [0x0B, i] removes timing i; [0x0C] removes all;
 *    [0x03, o] sets the RGB order; [0x04, hi, lo] the pixel count; [0x35, 0, m] the IC model.
 * All answers come from this object's state; nothing is canned.
 *
 *     BleController dev = new BleController("C8:FD:19:00:00:01", "Gemstone-1").install();
 *     ... dev.waitFor(0x13, 3000) ... dev.writes() ... dev.drop() ... dev.remove();
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public final class BleController {
    public static final UUID DATA_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID DATA_CHAR = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_SERVICE = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1912");
    public static final UUID OTA_CHAR = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b12");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String address;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String name;
    private String firmware = "20180628";
    private boolean wifi, ota = true;
    private int icModel, rgbOrder, pixels = 300;
    private final Map<Integer, byte[]> timings = new TreeMap<Integer, byte[]>();
    private int currentTiming = -1;
    private final List<byte[]> writes = new ArrayList<byte[]>();
    private final List<byte[]> otaWrites = new ArrayList<byte[]>();
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic data;
    private volatile boolean installed;
    private boolean connected, notifying;

    public BleController(String address, String name) {
        this.address = address;
        this.name = name;
    }

    // ---- presence ----

    /** Puts the device in range: named, connectable, and seen by every LE scan from now on. */
    public BleController install() {
        device = adapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt g) {
                offer(g);
            }
        });
        installed = true;
        main.post(advertiser);
        return this;
    }

    private final Runnable advertiser = new Runnable() {
        @Override
        public void run() {
            if (!installed) return;
            byte[] n = name().getBytes(StandardCharsets.UTF_8);
            byte[] record = new byte[n.length + 2];
            record[0] = (byte) (n.length + 1);
            record[1] = 0x09; // complete local name
            System.arraycopy(n, 0, record, 2, n.length);
            for (BluetoothAdapter.LeScanCallback cb : new ArrayList<BluetoothAdapter.LeScanCallback>(
                    shadowOf(adapter()).getLeScanCallbacks())) {
                cb.onLeScan(device, -50, record);
            }
            main.postDelayed(this, 100);
        }
    };

    private static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Out of range: no more scan sightings, and the link (if any) is lost. */
    public void remove() {
        installed = false;
        main.removeCallbacks(advertiser);
        drop();
    }

    /** The link is lost (the app's gatt callback hears the disconnection). */
    public void drop() {
        BluetoothGatt g;
        synchronized (this) {
            g = connected ? gatt : null;
            connected = false;
            notifying = false;
        }
        if (g != null) shadowOf(g).notifyDisconnection(address);
    }

    public synchronized boolean connected() {
        return connected;
    }

    /** Whether the app has enabled notifications on 0xffe1 (written its 0x2902 descriptor). */
    public synchronized boolean notifying() {
        return notifying;
    }

    // ---- GATT ----

    private void offer(final BluetoothGatt g) {
        final ShadowBluetoothGatt shadow = shadowOf(g);
        if (!installed) { // out of range: the attempt fails, as Android reports it (status 133)
            final BluetoothGattCallback cb = shadow.getGattCallback();
            main.post(new Runnable() {
                @Override
                public void run() {
                    cb.onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED);
                }
            });
            return;
        }
        BluetoothGattService dataService = new BluetoothGattService(DATA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(DATA_CHAR,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        ch.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        dataService.addCharacteristic(ch);
        BluetoothGattService otaService = new BluetoothGattService(OTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        otaService.addCharacteristic(new BluetoothGattCharacteristic(OTA_CHAR,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(dataService);
        if (ota) shadow.addDiscoverableService(otaService);
        shadow.allowCharacteristicNotification(ch);
        synchronized (this) {
            gatt = g;
            data = ch;
            app = shadow.getGattCallback();
            notifying = false;
        }
        shadow.setGattCallback(new Tap(app));
        main.post(new Runnable() {
            @Override
            public void run() {
                synchronized (BleController.this) {
                    if (gatt != g) return;
                    connected = true;
                }
                shadow.notifyConnection(address);
            }
        });
    }

    /** Sits between the gatt and the app's callback: sees the app's writes, passes everything on. */
    private final class Tap extends BluetoothGattCallback {
        private final BluetoothGattCallback to;

        Tap(BluetoothGattCallback to) {
            this.to = to;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            if (state != BluetoothProfile.STATE_CONNECTED) {
                synchronized (BleController.this) {
                    if (gatt == g) connected = notifying = false;
                }
            }
            to.onConnectionStateChange(g, status, state);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            to.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (CCCD.equals(d.getUuid()) && DATA_CHAR.equals(d.getCharacteristic().getUuid())) {
                synchronized (BleController.this) {
                    notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
            }
            to.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            byte[] v = ch.getValue() == null ? new byte[0] : ch.getValue().clone();
            if (OTA_CHAR.equals(ch.getUuid())) {
                synchronized (BleController.this) {
                    otaWrites.add(v);
                }
            } else if (DATA_CHAR.equals(ch.getUuid())) {
                received(v);
            }
            to.onCharacteristicWrite(g, ch, status);
        }
    }

    // ---- the controller ----

    private void received(byte[] v) {
        List<byte[]> answers = new ArrayList<byte[]>();
        synchronized (this) {
            writes.add(v);
            int head = v.length == 0 ? -1 : v[0] & 0xFF;
            if (head == 0x00) {
                answers.add(infoFrame());
            } else if (head == 0x13) {
                for (byte[] block : timings.values()) {
                    for (int p = 0; p < 4; p++) {
                        byte[] f = new byte[18];
                        f[0] = (byte) 0x93;
                        f[1] = (byte) p;
                        if (16 * p < block.length) System.arraycopy(block, 16 * p, f, 2, Math.min(16, block.length - 16 * p));
                        answers.add(f);
                    }
                }
            } else if (head == 0x0A && v.length >= 4) {
                byte[] piece = Arrays.copyOfRange(v, 2, Math.min(v.length, 18));
                if (v[1] == 0) {
                    currentTiming = v[3] & 0xFF;
                    timings.put(currentTiming, piece);
                } else if (timings.containsKey(currentTiming)) {
                    byte[] old = timings.get(currentTiming);
                    byte[] block = Arrays.copyOf(old, old.length + piece.length);
                    System.arraycopy(piece, 0, block, old.length, piece.length);
                    timings.put(currentTiming, block);
                }
            } else if (head == 0x0B && v.length >= 2) {
                timings.remove(v[1] & 0xFF);
            } else if (head == 0x0C) {
                timings.clear();
            } else if (head == 0x03 && v.length >= 2) {
                rgbOrder = v[1] & 0xFF;
            } else if (head == 0x04 && v.length >= 3) {
                pixels = ((v[1] & 0xFF) << 8) | (v[2] & 0xFF);
            } else if (head == 0x35 && v.length >= 3) {
                icModel = v[2] & 0xFF;
            }
        }
        for (final byte[] a : answers) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    notifyApp(a);
                }
            });
        }
    }

    private void notifyApp(byte[] value) {
        BluetoothGatt g;
        BluetoothGattCallback cb;
        BluetoothGattCharacteristic ch;
        synchronized (this) {
            if (!connected || !notifying) return;
            g = gatt;
            cb = app;
            ch = data;
        }
        ch.setValue(value);
        cb.onCharacteristicChanged(g, ch, value);
    }

    /** The 0x80 answer to [0x00], from the current state. */
    public synchronized byte[] infoFrame() {
        byte[] f = new byte[18];
        f[0] = (byte) 0x80;
        System.arraycopy(firmware.getBytes(StandardCharsets.US_ASCII), 0, f, 1, 8);
        f[9] = (byte) (wifi ? 'W' : 'B');
        f[10] = (byte) (wifi ? 'F' : 'T');
        f[11] = (byte) icModel;
        f[12] = (byte) rgbOrder;
        f[13] = (byte) (pixels >> 8);
        f[14] = (byte) pixels;
        return f;
    }

    // ---- what the app wrote ----

    /** Every write to the data characteristic, in order (copies). */
    public synchronized List<byte[]> writes() {
        return new ArrayList<byte[]>(writes);
    }

    /** Writes to the data characteristic with this head byte, in order. */
    public synchronized List<byte[]> writes(int head) {
        List<byte[]> out = new ArrayList<byte[]>();
        for (byte[] w : writes) if (w.length > 0 && (w[0] & 0xFF) == head) out.add(w);
        return out;
    }

    /** Every write to the OTA characteristic, in order (copies). */
    public synchronized List<byte[]> otaWrites() {
        return new ArrayList<byte[]>(otaWrites);
    }

    public synchronized void clearWrites() {
        writes.clear();
        otaWrites.clear();
    }

    /** Runs the main looper (call it on the test thread) until a data write with this head is recorded; the first one, or null. */
    public byte[] waitFor(int head, long ms) throws InterruptedException {
        return waitFor(head, 1, ms);
    }

    /** Runs the main looper until count data writes with this head are recorded; the count-th one, or null. */
    public byte[] waitFor(int head, int count, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            List<byte[]> found = writes(head);
            if (found.size() >= count) return found.get(count - 1);
            if (System.currentTimeMillis() > end) return null;
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
    }

    // ---- state ----

    public synchronized String name() {
        return name;
    }

    /** The advertised name (seen by scans from now on). */
    public synchronized BleController setName(String n) {
        name = n;
        if (device != null) shadowOf(device).setName(n);
        return this;
    }

    /** "2018-06-28", "20180628" or "Application2018-06-28": the 8 date digits are used. */
    public synchronized BleController setFirmware(String date) {
        String digits = date.replaceAll("[^0-9]", "");
        if (digits.length() != 8) throw new IllegalArgumentException(date);
        firmware = digits;
        return this;
    }

    /** Whether the 0x80 frame carries "WF" (a Wi-Fi capable controller, the app's deviceType 1). */
    public synchronized BleController setWifi(boolean on) {
        wifi = on;
        return this;
    }

    /** Whether the gatt offers the OTA service (on by default). */
    public synchronized BleController setOta(boolean on) {
        ota = on;
        return this;
    }

    /** IC model index (5 and 6 are the RGBW chips). */
    public synchronized BleController setIcModel(int m) {
        icModel = m;
        return this;
    }

    /** RGB order index (0..5). */
    public synchronized BleController setRgbOrder(int o) {
        rgbOrder = o;
        return this;
    }

    public synchronized int rgbOrder() {
        return rgbOrder;
    }

    public synchronized BleController setPixels(int n) {
        pixels = n;
        return this;
    }

    public synchronized int pixels() {
        return pixels;
    }

    /** Stores a timing block (as the app's 0x0A payloads, joined: [0] type, [1] index, ...). */
    public synchronized BleController addTiming(byte[] block) {
        timings.put(block[1] & 0xFF, block.clone());
        return this;
    }

    /** Stored timings: index -> block (the 0x0A payloads joined), in index order. */
    public synchronized Map<Integer, byte[]> timings() {
        Map<Integer, byte[]> out = new TreeMap<Integer, byte[]>();
        for (Map.Entry<Integer, byte[]> e : timings.entrySet()) out.put(e.getKey(), e.getValue().clone());
        return out;
    }
}
