// A small stand-in replacement for Android-BluetoothKit's BluetoothClient (com.inuker.bluetooth.library),
// written for this project, over Android's BLE API:
// - search: an LE scan (BluetoothAdapter.startLeScan) for the request's duration, stopped by a
//   main-looper Handler; onSearchStarted, onDeviceFounded (every sighting), onSearchStopped.
// - connect: connectGatt, then discoverServices once the link is up; answers REQUEST_SUCCESS with
//   the discovered services, or REQUEST_FAILED (no services, discovery failure, link lost first).
// - notify: setCharacteristicNotification plus a write of the 0x2902 descriptor; the answer is the
//   outcome of both. From then on every onCharacteristicChanged of that characteristic is handed
//   to onNotify (even when enabling failed).
// - writeNoRsp: a write without response; answered at once with whether the write was accepted.
// - disconnect, connect-status listeners (STATUS_CONNECTED once services are known,
//   STATUS_DISCONNECTED when that link ends), Bluetooth on/off listeners (from
//   BluetoothAdapter.ACTION_STATE_CHANGED, or from openBluetooth when the adapter comes on at once).
// Everything handed to the app runs on the main thread (posted to a main-looper Handler).
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.inuker.bluetooth.library.Constants.REQUEST_FAILED;
import static com.inuker.bluetooth.library.Constants.REQUEST_SUCCESS;
import static com.inuker.bluetooth.library.Constants.STATUS_CONNECTED;
import static com.inuker.bluetooth.library.Constants.STATUS_DISCONNECTED;

public class BluetoothClient {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BluetoothStateListener> stateListeners = new ArrayList<BluetoothStateListener>();
    private final Map<String, List<BleConnectStatusListener>> statusListeners =
            new HashMap<String, List<BleConnectStatusListener>>();
    private final Map<String, Connection> connections = new HashMap<String, Connection>();
    private Search search;

    public BluetoothClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_ON) tellState(true);
                else if (state == BluetoothAdapter.STATE_OFF) tellState(false);
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        if (Build.VERSION.SDK_INT >= 33) {
            this.context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            this.context.registerReceiver(receiver, filter);
        }
    }

    private BluetoothAdapter adapter() {
        BluetoothManager m = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return m != null ? m.getAdapter() : BluetoothAdapter.getDefaultAdapter();
    }

    // ---- Bluetooth on/off ----

    public boolean isBluetoothOpened() {
        BluetoothAdapter a = adapter();
        return a != null && a.isEnabled();
    }

    /** Asks to switch Bluetooth on. Listeners hear it from the state broadcast, or now if already on. */
    @SuppressWarnings("deprecation")
    public boolean openBluetooth() {
        BluetoothAdapter a = adapter();
        if (a == null) return false;
        if (a.isEnabled()) return true;
        boolean ok;
        try {
            ok = a.enable();
        } catch (SecurityException e) {
            return false;
        }
        if (a.isEnabled()) tellState(true); // came on at once: no broadcast will follow
        return ok;
    }

    public void registerBluetoothStateListener(BluetoothStateListener listener) {
        synchronized (stateListeners) {
            if (listener != null && !stateListeners.contains(listener)) stateListeners.add(listener);
        }
    }

    public void unregisterBluetoothStateListener(BluetoothStateListener listener) {
        synchronized (stateListeners) {
            stateListeners.remove(listener);
        }
    }

    private void tellState(final boolean on) {
        main.post(new Runnable() {
            @Override
            public void run() {
                List<BluetoothStateListener> copy;
                synchronized (stateListeners) {
                    copy = new ArrayList<BluetoothStateListener>(stateListeners);
                }
                for (BluetoothStateListener l : copy) l.onBluetoothStateChanged(on);
            }
        });
    }

    // ---- search ----

    /** Runs an LE scan for the request's duration; a search still running is cancelled first. */
    public void search(SearchRequest request, SearchResponse response) {
        Search fresh = new Search(response);
        Search old;
        synchronized (this) {
            old = search;
            search = fresh;
        }
        if (old != null) old.finish(false);
        // This stub runs one LE scan lasting request.getDuration(), whereas the library's
        // SearchRequest can chain classic and LE search tasks, each repeated several times.
        fresh.start(request.getDuration());
    }

    private class Search implements BluetoothAdapter.LeScanCallback, Runnable {
        private final SearchResponse response;
        private boolean active;

        Search(SearchResponse response) {
            this.response = response;
        }

        @SuppressWarnings("deprecation")
        void start(int duration) {
            synchronized (BluetoothClient.this) {
                active = true;
            }
            post(new Runnable() {
                @Override
                public void run() {
                    response.onSearchStarted();
                }
            });
            BluetoothAdapter a = adapter();
            boolean started;
            try {
                started = a != null && a.startLeScan(this);
            } catch (SecurityException e) {
                started = false;
            }
            if (started) main.postDelayed(this, duration);
            else finish(true);
        }

        /** The scan's time is up. */
        @Override
        public void run() {
            finish(true);
        }

        @SuppressWarnings("deprecation")
        void finish(final boolean stopped) {
            synchronized (BluetoothClient.this) {
                if (!active) return;
                active = false;
                if (search == this) search = null;
            }
            main.removeCallbacks(this);
            BluetoothAdapter a = adapter();
            try {
                if (a != null) a.stopLeScan(this);
            } catch (SecurityException ignored) {
            }
            post(new Runnable() {
                @Override
                public void run() {
                    if (stopped) response.onSearchStopped();
                    else response.onSearchCanceled();
                }
            });
        }

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The rssi and scanRecord this callback receives are dropped here, so each result
            // carries only the device, whereas the library's SearchResult also holds the signal
            // strength and scan record of each sighting.
            final SearchResult result = new SearchResult(device);
            main.post(new Runnable() {
                @Override
                public void run() {
                    boolean still;
                    synchronized (BluetoothClient.this) {
                        still = active;
                    }
                    if (still) response.onDeviceFounded(result);
                }
            });
        }
    }

    // ---- connection ----

    public void connect(String mac, final BleConnectResponse response) {
        Connection old;
        synchronized (this) {
            old = connections.get(mac);
        }
        if (old != null && old.ready) {
            final BleGattProfile profile = old.profile;
            post(new Runnable() {
                @Override
                public void run() {
                    response.onResponse(REQUEST_SUCCESS, profile);
                }
            });
            return;
        }
        if (old != null) old.end(true);
        BluetoothAdapter a = adapter();
        if (a == null || mac == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            answer(response, REQUEST_FAILED, null);
            return;
        }
        Connection c = new Connection(mac, response);
        synchronized (this) {
            connections.put(mac, c);
        }
        BluetoothGatt gatt;
        try {
            BluetoothDevice device = a.getRemoteDevice(mac);
            gatt = Build.VERSION.SDK_INT >= 23
                    ? device.connectGatt(context, false, c, BluetoothDevice.TRANSPORT_LE)
                    : device.connectGatt(context, false, c);
        } catch (SecurityException e) {
            gatt = null;
        }
        if (gatt == null) c.end(false);
        else c.setGatt(gatt);
    }

    /** Drops the link to this device (nothing happens for an unknown or null address). */
    public void disconnect(String mac) {
        Connection c;
        synchronized (this) {
            c = mac == null ? null : connections.get(mac);
        }
        if (c != null) c.end(true);
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        synchronized (statusListeners) {
            List<BleConnectStatusListener> list = statusListeners.get(mac);
            if (list == null) {
                list = new ArrayList<BleConnectStatusListener>();
                statusListeners.put(mac, list);
            }
            if (listener != null && !list.contains(listener)) list.add(listener);
        }
    }

    public void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
        synchronized (statusListeners) {
            List<BleConnectStatusListener> list = statusListeners.get(mac);
            if (list != null) list.remove(listener);
        }
    }

    private void tellStatus(final String mac, final int status) {
        main.post(new Runnable() {
            @Override
            public void run() {
                List<BleConnectStatusListener> copy;
                synchronized (statusListeners) {
                    List<BleConnectStatusListener> list = statusListeners.get(mac);
                    copy = list == null ? new ArrayList<BleConnectStatusListener>()
                            : new ArrayList<BleConnectStatusListener>(list);
                }
                for (BleConnectStatusListener l : copy) l.onConnectStatusChanged(mac, status);
            }
        });
    }

    // ---- notify and write ----

    public void notify(String mac, UUID service, UUID character, final BleNotifyResponse response) {
        Connection c = ready(mac);
        BluetoothGattCharacteristic ch = c == null ? null : c.find(service, character);
        if (ch == null) {
            answer(response, REQUEST_FAILED);
            return;
        }
        c.addNotify(service, character, response);
        boolean ok;
        try {
            ok = c.gatt.setCharacteristicNotification(ch, true);
        } catch (SecurityException e) {
            ok = false;
        }
        BluetoothGattDescriptor d = ch.getDescriptor(CCCD);
        if (!ok || d == null) {
            answer(response, ok ? REQUEST_SUCCESS : REQUEST_FAILED);
            return;
        }
        // Unlike the library, where notify only enables notifications and indicate is a separate
        // call, this stub writes the indication value when a characteristic offers indicate but
        // not notify.
        boolean indicateOnly = (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                && (ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
        byte[] value = indicateOnly ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        String key = key(service, character);
        synchronized (c) {
            c.pendingDescriptor.put(key, response); // answered from onDescriptorWrite
        }
        boolean started;
        // This stub keeps no request queue: the descriptor write starts at once. Android allows
        // only one outstanding GATT operation, so a write made while another is in flight is
        // refused and answered REQUEST_FAILED. The library instead runs a device's requests one
        // after another.
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                started = c.gatt.writeDescriptor(d, value) == BluetoothStatusCodes.SUCCESS;
            } else {
                started = writeDescriptorOld(c.gatt, d, value);
            }
        } catch (SecurityException e) {
            started = false;
        }
        if (!started) {
            BleNotifyResponse r;
            synchronized (c) {
                r = c.pendingDescriptor.remove(key);
            }
            if (r != null) answer(r, REQUEST_FAILED);
        }
    }

    public void writeNoRsp(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        Connection c = ready(mac);
        BluetoothGattCharacteristic ch = c == null ? null : c.find(service, character);
        boolean ok = false;
        if (ch != null && value != null) {
            try {
                if (Build.VERSION.SDK_INT >= 33) {
                    ok = c.gatt.writeCharacteristic(ch, value, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                            == BluetoothStatusCodes.SUCCESS;
                } else {
                    ok = writeCharacteristicOld(c.gatt, ch, value);
                }
            } catch (SecurityException e) {
                ok = false;
            }
        }
        if (response != null) {
            final BleWriteResponse r = response;
            final int code = ok ? REQUEST_SUCCESS : REQUEST_FAILED;
            post(new Runnable() {
                @Override
                public void run() {
                    r.onResponse(code);
                }
            });
        }
    }

    @SuppressWarnings("deprecation")
    private static boolean writeDescriptorOld(BluetoothGatt gatt, BluetoothGattDescriptor d, byte[] value) {
        d.setValue(value);
        return gatt.writeDescriptor(d);
    }

    @SuppressWarnings("deprecation")
    private static boolean writeCharacteristicOld(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value) {
        ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        ch.setValue(value);
        return gatt.writeCharacteristic(ch);
    }

    private synchronized Connection ready(String mac) {
        Connection c = mac == null ? null : connections.get(mac);
        return c != null && c.ready ? c : null;
    }

    private static String key(UUID service, UUID character) {
        return service + "/" + character;
    }

    private void post(Runnable r) {
        main.post(r);
    }

    private void answer(final BleConnectResponse r, final int code, final BleGattProfile profile) {
        if (r == null) return;
        post(new Runnable() {
            @Override
            public void run() {
                r.onResponse(code, profile);
            }
        });
    }

    private void answer(final BleNotifyResponse r, final int code) {
        if (r == null) return;
        post(new Runnable() {
            @Override
            public void run() {
                r.onResponse(code);
            }
        });
    }

    /** One device's GATT link; also its callback. */
    private class Connection extends BluetoothGattCallback {
        final String mac;
        BleConnectResponse connectResponse;
        volatile BluetoothGatt gatt;
        volatile boolean ready;      // services discovered, STATUS_CONNECTED told
        BleGattProfile profile;
        boolean ended;
        final Map<String, BleNotifyResponse> notifies = new HashMap<String, BleNotifyResponse>();
        final Map<String, BleNotifyResponse> pendingDescriptor = new HashMap<String, BleNotifyResponse>();

        Connection(String mac, BleConnectResponse response) {
            this.mac = mac;
            this.connectResponse = response;
        }

        synchronized void setGatt(BluetoothGatt g) {
            if (gatt == null) gatt = g;
            if (ended) closeGatt(g, false);
        }

        BluetoothGattCharacteristic find(UUID service, UUID character) {
            BluetoothGattService s = gatt == null ? null : gatt.getService(service);
            return s == null ? null : s.getCharacteristic(character);
        }

        synchronized void addNotify(UUID service, UUID character, BleNotifyResponse r) {
            notifies.put(key(service, character), r);
        }

        /** Ends this link once: answers a waiting connect with failure, tells STATUS_DISCONNECTED if it was told connected. */
        void end(boolean disconnectFirst) {
            BleConnectResponse waiting;
            boolean wasReady;
            BluetoothGatt g;
            synchronized (this) {
                if (ended) return;
                ended = true;
                waiting = connectResponse;
                connectResponse = null;
                wasReady = ready;
                ready = false;
                g = gatt;
            }
            synchronized (BluetoothClient.this) {
                if (connections.get(mac) == this) connections.remove(mac);
            }
            if (g != null) closeGatt(g, disconnectFirst);
            answer(waiting, REQUEST_FAILED, null);
            if (wasReady) tellStatus(mac, STATUS_DISCONNECTED);
        }

        private void closeGatt(BluetoothGatt g, boolean disconnectFirst) {
            try {
                if (disconnectFirst) g.disconnect();
                g.close();
            } catch (SecurityException ignored) {
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            synchronized (this) {
                if (ended) return;
                if (gatt == null) gatt = g;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                boolean ok;
                try {
                    ok = g.discoverServices();
                } catch (SecurityException e) {
                    ok = false;
                }
                if (!ok) end(true);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                end(false);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                end(true);
                return;
            }
            List<BleGattService> services = new ArrayList<BleGattService>();
            for (BluetoothGattService s : g.getServices()) {
                List<BleGattCharacter> chars = new ArrayList<BleGattCharacter>();
                for (BluetoothGattCharacteristic ch : s.getCharacteristics()) {
                    chars.add(new BleGattCharacter(ch.getUuid()));
                }
                services.add(new BleGattService(s.getUuid(), chars));
            }
            BleConnectResponse waiting;
            synchronized (this) {
                if (ended) return;
                profile = new BleGattProfile(services);
                waiting = connectResponse;
                connectResponse = null;
                if (ready) return; // services found again on a live link
                ready = true;
            }
            answer(waiting, REQUEST_SUCCESS, profile);
            tellStatus(mac, STATUS_CONNECTED);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            BluetoothGattCharacteristic ch = d.getCharacteristic();
            if (!CCCD.equals(d.getUuid()) || ch == null || ch.getService() == null) return;
            BleNotifyResponse r;
            synchronized (this) {
                r = pendingDescriptor.remove(key(ch.getService().getUuid(), ch.getUuid()));
            }
            answer(r, status == BluetoothGatt.GATT_SUCCESS ? REQUEST_SUCCESS : REQUEST_FAILED);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            deliver(ch, ch.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value) {
            deliver(ch, value);
        }

        private void deliver(BluetoothGattCharacteristic ch, byte[] value) {
            if (ch.getService() == null) return;
            final UUID service = ch.getService().getUuid();
            final UUID character = ch.getUuid();
            final byte[] copy = value == null ? new byte[0] : value.clone();
            final BleNotifyResponse r;
            synchronized (this) {
                r = notifies.get(key(service, character));
            }
            if (r == null) return;
            post(new Runnable() {
                @Override
                public void run() {
                    r.onNotify(service, character, copy);
                }
            });
        }
    }
}
