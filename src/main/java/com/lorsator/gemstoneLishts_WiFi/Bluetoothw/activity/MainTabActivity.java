/*
 * Hosts five tabbed screens and manages the Bluetooth LE link to the lighting device that those
 * screens drive. onCreate loads the stored ConfigModel and the last connected address, builds the
 * tabs and starts a 5-second scan for devices whose name contains "Gemstone". A scan either
 * reconnects to the remembered address or offers a picker dialog. connectDevice stores the data
 * and OTA characteristics in MainApplication and enables notifications. connectSuccess then syncs
 * the clock and requests the version and timing records from a worker thread, posting UI changes
 * through mHandler. onNotify parses device-info packets into the ConfigModel and assembles timing
 * records, sent over four packets, in readTiming and readCustomEf until they join
 * mApplication.timings.
 */
package com.lorsator.gemstoneLishts_WiFi.Bluetoothw.activity;

import android.Manifest;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.Toast;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.lorsator.gemstoneLishts_WiFi.Bluetoothw.HolloBluetooth;
import com.lorsator.gemstoneLishts_WiFi.MainApplication;
import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.bean.ConfigModel;
import com.lorsator.gemstoneLishts_WiFi.bean.CustomizeMode;
import com.lorsator.gemstoneLishts_WiFi.bean.SystemModel;
import com.lorsator.gemstoneLishts_WiFi.bean.Timing;
import com.lorsator.gemstoneLishts_WiFi.db.ConfigModelDB;
import com.lorsator.gemstoneLishts_WiFi.util.Arrays;
import com.lorsator.gemstoneLishts_WiFi.util.Logger;
import com.lorsator.gemstoneLishts_WiFi.widget.GlobalVariable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import static com.inuker.bluetooth.library.Constants.REQUEST_SUCCESS;
import static com.inuker.bluetooth.library.Constants.STATUS_CONNECTED;
import static com.inuker.bluetooth.library.Constants.STATUS_DISCONNECTED;

/**
 * The annotation silences warnings from the deprecated TabActivity base class. The class listens
 * for radio-button checks so that it can switch tabs.
 */
@SuppressWarnings("deprecation")
public class MainTabActivity extends TabActivity implements CompoundButton.OnCheckedChangeListener {


    /**
     * Request code matched in onActivityResult, where a RESULT_OK answer starts a new search.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Set true as soon as a connection attempt starts. It goes back to false only when the attempt
     * fails or when handler message 5 closes the timing search. While it is true, a scan will not
     * auto-connect and onSearchStopped keeps the "Connecting..." HUD.
     */
    private boolean connecting;
    private static final  String []permissions = {Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION};
    private ScheduledExecutorService mScheduledExecutorService;

    private Context mContext;
    /**
     * Matching devices from the current scan, kept unique by address; the picker dialog's item
     * index is an index into this list.
     */
    private ArrayList<SearchResult> devices;
    private MainApplication mApplication;
    /**
     * Loaded from preferences in onCreate and empty when nothing is stored. It is set to null on
     * disconnect, which stops auto-reconnect for the rest of this activity's life, because
     * equals(null) is false.
     */
    private String connectAddress;
    private Intent customizeActivityIntent;
    public SVProgressHUD mSVProgressHUD;
    private HolloBluetooth mble;
    private String tempTiming = "";

    /**
     * Service that must be present for a connection to count as successful.
     */
    private static final UUID UUID_HOLLO_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    /**
     * Characteristic inside the data service; it becomes the send characteristic and the
     * notification source.
     */
    private static final UUID UUID_HOLLO_DATA_SEND = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * Optional service; if a device lacks it, the OTA service and characteristic stay unset.
     */
    private static final UUID UUID_OTA_SERVICE = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1912");
    private static final UUID UUID_OTA_DATA_SEND = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d2b12");


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tab);
        mContext = this;
        // Loaded before any notification can arrive, because the 0x80 branch of onNotify writes
        // into this object and saves it back.
        mConfigModel = new ConfigModelDB(MainTabActivity.this).getConfigModel();
        mSVProgressHUD = new SVProgressHUD(MainTabActivity.this);
        // The preference file and key are spelled exactly as handler message 1 writes them;
        // renaming either side breaks the reconnect to the last device.
        SharedPreferences preferences = getSharedPreferences("connectAdress", Context.MODE_PRIVATE);
        connectAddress = preferences.getString("adress", "");
        mApplication = (MainApplication) getApplication();
        // Tabs are built before initData starts the first scan and shows the HUD.
        initView();
        initData();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        }
    }

    /**
     * When Bluetooth turns on, the search is run again. This finishes the case where search only
     * asked the adapter to open. When Bluetooth turns off, message 12 shows a notice.
     */
    private final BluetoothStateListener mBluetoothStateListener = new BluetoothStateListener() {
        @Override
        public void onBluetoothStateChanged(boolean openOrClosed) {
            if (openOrClosed) {
                search();
            } else {
                mHandler.sendEmptyMessage(12);
            }
        }
    };
    private void initData() {
            // Must exist before beginScan, because search clears this list on its first step.
            devices = new ArrayList<SearchResult>();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Screen density and pixel size are copied into GlobalVariable statics once, at startup.
        GlobalVariable.density = dm.density;
        GlobalVariable.width = dm.widthPixels;
        GlobalVariable.height = dm.heightPixels;
        beginScan();
        // Registered after the first search. If Bluetooth was off, the openBluetooth call in
        // search produces an ON event here, and that event runs the real scan.
        mApplication.mClient.registerBluetoothStateListener(mBluetoothStateListener);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered so that toggling Bluetooth later no longer calls search on a destroyed
        // activity.
        mApplication.mClient.unregisterBluetoothStateListener(mBluetoothStateListener);
    }
    private void beginScan() {
        search();
    }
    /**
     * Drops any current link and clears the candidate list first. If the adapter is off, it only
     * asks to open it and returns without scanning; the state listener restarts the search once
     * Bluetooth is on.
     */
    public void search() {
        disConnect();
        devices.clear();
        if (!mApplication.mClient.isBluetoothOpened()) {
            mApplication.mClient.openBluetooth();
        } else {
            mSVProgressHUD.showWithStatus("Searching...");
        // Scans for BLE devices only, for 5000 ms; onSearchStopped runs when that time ends.
        SearchRequest request = new SearchRequest.Builder().searchBluetoothLeDevice(5000).build();
        mApplication.mClient.search(request, new SearchResponse() {

            @Override
            public void onSearchStarted() {
            }
            @Override
            public void onDeviceFounded(final SearchResult device) {
                // Devices with no name are ignored. The match is a case-sensitive substring test,
                // so any name containing "Gemstone" qualifies.
                if (device.getName() != null){
                        Log.d("followspot", "scan device->" + device.getName());

                    if (device.getName().indexOf("Gemstone") != -1) {

                        // Reconnect automatically to the last used device
                        if (device.getAddress().equals(connectAddress) && connectAddress !=null) {
                            // The remembered device is connected during the scan itself, before
                            // the picker could appear.
                            Log.d("followspot", "gemtone->" + device.getName());

                            // connecting is set synchronously inside connectDevice, so later
                            // reports in the same scan do not start a second attempt.
                            if (!mApplication.bleConnected && !connecting) {
                                connectDevice(device.getAddress(), device.getName());

                            }
                        }
                        // Dedupes by address: a device reported twice returns at its first match,
                        // so the list gets one entry per address.
                        if (devices.size() != 0) {
                            for (SearchResult searchResult : devices) {
                                if (searchResult.getAddress().equals(device.getAddress())) {
                                    return;
                                }
                            }
                            devices.add(device);
                            Log.d("BLE003U_Log", String.format("beacon for %s", device.getAddress()));
                        } else {
                            devices.add(device);
                        }
                    }
                }
            }
            @Override
            public void onSearchStopped() {
                // A picker appears only when candidates exist and no link is up. bleConnected
                // turns true only in the connect response, so an automatic attempt that is still
                // pending does not block the dialog.
                if (devices.size() != 0 && !mApplication.bleConnected) {
                    mSVProgressHUD.dismissImmediately();

                    // Names are built in list order, so the index the dialog passes back selects
                    // the same SearchResult.
                    String  []items=new String [devices.size()];
                    for (int i = 0; i < devices.size(); i++) {
                        items[i] = devices.get(i).getName();

                    }
                    new AlertDialog.Builder(mContext)
                            .setTitle("Choose Bluetooth to connect")
                            .setItems(items, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    connectDevice(devices.get(which).getAddress(), devices.get(which).getName());
                                }
                            })
                            .setCancelable(true).show();

                } else {
                    // With no candidates or an existing link, the HUD is dismissed. It is kept
                    // only while an attempt is in progress, so "Connecting..." stays visible.
                    if (!connecting) {
                        mSVProgressHUD.dismissImmediately();
                    }
                }
            }
            @Override
            public void onSearchCanceled() {
            }
        });
 }
    }
    /**
     * Marks an attempt in progress, replaces the HUD status and connects by MAC. The result
     * arrives asynchronously in onResponse.
     */
    private void connectDevice(final String mac, final String name) {
        connecting = true;
        mSVProgressHUD.dismissImmediately();
        mSVProgressHUD.showWithStatus("Connecting...");
        mApplication.mClient.connect(mac, new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                // A device without the data service cannot be driven, so it counts as a failure.
                if (code == REQUEST_SUCCESS && data.getService(UUID_HOLLO_SERVICE) != null) {
                    Log.d("BLE003U_Log", "连接成功");
                    mSVProgressHUD.dismissImmediately();
                    mSVProgressHUD.showSuccessWithStatus("Connection success");

                    // The MAC stored here is what handler message 1 later saves as the address for
                    // the next launch.
                    mApplication.setMac(mac);
                    mApplication.setName(name);
                    // data.getService gives no service if the device lacks its UUID. The data
                    // service is there (see above); a device without the OTA service connects
                    // without it.
                    mApplication.setOtaService(data.getService(UUID_OTA_SERVICE));
                    mApplication.setSendService(data.getService(UUID_HOLLO_SERVICE));
                        // If the data service has no characteristic with this UUID, no send
                        // characteristic is set and notify is not enabled, but the connection is
                        // still counted as made.
                        for (BleGattCharacter character : mApplication.getSendService().getCharacters()) {
                            if (character.getUuid().equals(UUID_HOLLO_DATA_SEND)) {
                                mApplication.setSendCharacteristic(character);
                                // Every reply from the device arrives through the onNotify
                                // callback registered here.
                                setNotify(mac,mApplication.getSendService().getUUID(),character.getUuid());
                                break;
                            }
                        }
                    if (mApplication.getOtaService() != null) {
                        for (BleGattCharacter character : mApplication.getOtaService().getCharacters()) {
                            if (character.getUuid().equals(UUID_OTA_DATA_SEND)) {
                                mApplication.setOtaCharacteristic(character);
                                break;
                            }
                        }
                    }
                    // Set before connectSuccess runs, so the scan logic already sees the link as
                    // up. The status listener is registered per MAC and removes itself on
                    // disconnect.
                    mApplication.bleConnected = true;
                    mApplication.mClient.registerConnectStatusListener(mac, mBleConnectStatusListener);
                    connectSuccess();
                } else {
                    Log.d("BLE003U_Log", "连接失败" + code);
                    // Cleared only on failure here, so the next scan may auto-connect again.
                    connecting = false;
                    mSVProgressHUD.dismissImmediately();
                    mSVProgressHUD.showErrorWithStatus("Connection failed");

                }
            }
        });
    }
    /**
     * Subscribes to notifications on the given characteristic; the subscribe result code is
     * ignored. onNotify dispatches on the first byte: 0x80 is device info, 0x93 is a timing-record
     * packet, and 0x81 is accepted without action.
     */
    private void setNotify(String mac, UUID serviceUUID, UUID characterUUID) {
        mApplication.mClient.notify(mac,serviceUUID,characterUUID, new BleNotifyResponse() {

            @Override
            public void onResponse(int code) {
            }

            @Override
            public void onNotify(UUID service, UUID character, byte[] value) {
                Logger.w("onNotify-->" + Arrays.bytesToHexString(value, ":"));
                // Empty or null payloads stop here, before any byte is read.
                if(value == null || value.length <= 0){
                    return;
                }
                // Device info: version date, device type and stored configuration
                if ((value[0] & 0xFF) == 0x80) {
                    // The device-info layout needs bytes 0..14, so shorter packets are dropped.
                    if (value.length < 15) {
                        return;
                    }
                    // Bytes 1..8 become a version text with dashes inserted after the fourth and
                    // sixth characters; for example, the ASCII bytes '1'..'8' give "1234-56-78".
                    byte []versionBytes = new byte[]{value[1],value[2],value[3],value[4],'-',value[5],value[6],'-',value[7],value[8]};
                    // The ASCII marker "WF" in bytes 9..10 sets deviceType 1, and any other value
                    // sets 0.
                    if ((value[9] & 0xFF) == 'W' && (value[10] & 0xFF) == 'F') {
                        mApplication.deviceType = 1;
                    } else {
                        mApplication.deviceType = 0;
                    }
                    GlobalVariable.version = "Application"+ new String(versionBytes);
                    // Big-endian 16-bit value from bytes 13..14. value[13] is sign-extended before
                    // the shift, so the mask on the next line is needed. For example, 0x81 and
                    // 0x02 give 0xFFFF8102, which the mask turns into 0x8102 = 33026.
                    int modeSpeed = (value[13] << 8)|(value[14]&0xFF);
                    modeSpeed = modeSpeed&0xFFFF;
                    int rgb = value[12] & 0xFF;
                    int model = value[11] & 0xFF;
                    // Out-of-range fields fall back to 0: model above 6, rgb above 5 and speed
                    // above 1000. For example, 33026 is saved as pixel 0.
                    mConfigModel.setModel(model > 6 ? 0 : model);
                    mConfigModel.setRgb(rgb > 5 ? 0 : rgb);
                    mConfigModel.setPixel(modeSpeed > 1000 ? 0 : modeSpeed);
                    // Persists the updated model, so the stored config follows the device after
                    // each info packet.
                    new ConfigModelDB(mContext).update(mConfigModel);
                }else if ((value[0] & 0xFF) == 0x81) {
                } else if ((value[0] & 0xFF) == 0x93) {
                    // A timing record arrives in packets 0..3 (value[1]); it is stored after the last one
                    if (value.length < 2) {
                        return;
                    }
                    // Packet 0 is the record header and needs bytes 0..17. An unfinished
                    // readTiming left from an earlier record is reused rather than replaced.
                    if(value[1]==0x0){
                        if (value.length < 18) {
                            return;
                        }
                        if(readTiming==null){
                            readTiming = new Timing();
                        }

                        readTiming.setType(value[2]&0xFF);
                        readTiming.setIndex(value[3]&0xFF);
                        // Years are sent as an offset from 2000, and the other fields are used as
                        // sent.
                        readTiming.setOnYear((value[4]&0xFF)+2000);
                        readTiming.setOnMonth(value[5]&0xFF);
                        readTiming.setOnDay(value[6]&0xFF);
                        readTiming.setOnHour(value[7]&0xFF);
                        readTiming.setOnMinute(value[8]&0xFF);
                        readTiming.setOffYear((value[9]&0xFF)+2000);
                        readTiming.setOffMonth(value[10]&0xFF);
                        readTiming.setOffDay(value[11]&0xFF);
                        readTiming.setOffHour(value[12]&0xFF);
                        readTiming.setOffMinute(value[13]&0xFF);
                        readTiming.setWeek(value[14]&0xFF);
						// value[3] is a signed byte, so an index above 127 builds a negative key.
						// For example, 0x85 looks up "-123TimingName". A missing name gives
						// "Unname".
						readTiming.setTimingName(getTimingName(value[3]));
                        // Types 1 and 5 get a CustomizeMode holding the RGB from bytes 15..17 and
                        // a fresh 40-byte effect buffer that packets 1..3 fill. Type 2 gets a
                        // SystemModel. Types 0, 3 and 4 keep no model.
                        if(readTiming.getType()==1){
                            readCustomEf = new byte[40];
                            CustomizeMode customize = new CustomizeMode();
                            customize.setRed(value[15]&0xFF);
                            customize.setGreen(value[16]&0xFF);
                            customize.setBlue(value[17]&0xFF);
                            readTiming.setTimingModel(customize);
                        }else if(readTiming.getType() ==0){
                        }else if(readTiming.getType() ==2){
                            SystemModel systemModel = new SystemModel();
                            systemModel.setMode(value[15]&0xFF);
                            systemModel.setEffect(value[16]&0xFF);
                            systemModel.setDir(value[17]&0xFF);
                            readTiming.setTimingModel(systemModel);
                        }else if(readTiming.getType() ==3){
                        }else if(readTiming.getType() ==4){
                        }else if(readTiming.getType() ==5){
                            readCustomEf = new byte[40];
                            CustomizeMode customize = new CustomizeMode();
                            customize.setRed(value[15]&0xFF);
                            customize.setGreen(value[16]&0xFF);
                            customize.setBlue(value[17]&0xFF);
                            readTiming.setTimingModel(customize);
                        }
                    } else if(value[1]==0x01){
                        if (readTiming == null || value.length < 18) {
                            return;
                        }
                        if(readTiming.getType() ==1){
                            CustomizeMode customize = (CustomizeMode) readTiming.getTimingModel();
                            customize.setMode(value[2] &0xFF);
                            customize.setDirection(value[3]&0xFF);
                            customize.setSpeed(value[4]&0xFF);
                            customize.setBrightness(value[5] & 0xFF);
                            customize.setState(value[6]&0xFF);
                            customize.setEfLength(value[7]&0xFF);
                            for (int i=8; i<8+10; i++) {
                                readCustomEf[i-8] = value[i];
                            }
                        }else if(readTiming.getType() ==2){
                            SystemModel systemModel = (SystemModel)readTiming.getTimingModel();
                            systemModel.setSpeed(value[2]&0xFF);
                            systemModel.setLightness(value[3]&0xFF);
                            systemModel.setState(value[4]&0xFF);
                        }else if(readTiming.getType() ==3){
                        }else if(readTiming.getType() ==4){
                        }else if(readTiming.getType() ==5){
                            CustomizeMode customize =(CustomizeMode) readTiming.getTimingModel();
                            customize.setWhite(value[2]&0xFF);
                            customize.setMode(value[3] &0xFF);
                            customize.setDirection(value[4]&0xFF);
                            customize.setSpeed(value[5]&0xFF);
                            customize.setBrightness(value[6] & 0xFF);
                            customize.setState(value[7]&0xFF);
                            customize.setEfLength(value[8]&0xFF);
                            for (int i=9; i<9+9; i++) {
                                readCustomEf[i-9] = value[i];
                            }
                        }
                    } else if(value[1]==0x02){
                        if (readTiming == null || value.length < 18) {
                            return;
                        }
                        if(readTiming.getType() ==1){
                            for (int i=10; i<10+16; i++) {
                                readCustomEf[i] = value[i-8];
                            }
                        }else if(readTiming.getType() ==2){

                        }else if(readTiming.getType() ==3){
                        }else if(readTiming.getType() ==4){
                        }else if(readTiming.getType() ==5){
                            for (int i=9; i<9+16; i++) {
                                readCustomEf[i] = value[i-7];
                            }

                        }
                    }else if(value[1]==0x03){
                        if (readTiming == null) {
                            return;
                        }
                        int readLength = 16;
                        if(readTiming.getType() ==1){
                            if (value.length < 6) {
                                return;
                            }
                            // Copies value[2..5] into buffer positions 26..29; the break at 30
                            // stops the loop there, so only 6 bytes of payload are required.
                            for (int i=26; i<26+readLength; i++) {
                                if(i == 26 + 4 ){
                                    break;
                                }
                                readCustomEf[i] = value[i-24];
                            }
                            CustomizeMode customize = (CustomizeMode) readTiming.getTimingModel();
                            // If the effect list already holds efLength entries, the method
                            // returns early, so the record is neither added nor cleared. An empty
                            // list holds none (split gives one piece for it).
                            int effectLength = customize.getEffect().split("&").length;
                            if(!customize.getEffect().isEmpty() && effectLength == customize.getEfLength()){
                                return;
                            }
                            // Each entry uses 3 bytes plus a fixed ",0&" tail; for example,
                            // 255,0,0 gives "255,0,0,0&". The buffer bound allows up to 13
                            // entries, and entries past the 30 filled bytes read zeros.
                            for (int i=0; i<customize.getEfLength() && i*3+2 < readCustomEf.length; i++) {
                                customize.setEffectString((readCustomEf[i*3]&0xFF)+","+((readCustomEf[i*3+1]&0xFF))+","+((readCustomEf[i*3+2])&0xFF)+",0&");
                            }
                        }else if(readTiming.getType() ==2){

                        }else if(readTiming.getType() ==4){

                        }else if(readTiming.getType() ==5){
                            if (value.length < 17) {
                                return;
                            }
                            // Copies value[2..16] into buffer 25..39; the break at 40 keeps the
                            // copy inside the 40-byte buffer.
                            for (int i=25; i<25+readLength; i++) {
                                if(i == 40){
                                    break;
                                }
                                readCustomEf[i] = value[i-23];
                            }
                            CustomizeMode customize = (CustomizeMode) readTiming.getTimingModel();
                            int effectLength = customize.getEffect().split("&").length;
                            if(!customize.getEffect().isEmpty() && effectLength == customize.getEfLength()){
                                return;
                            }
                            // Each entry uses 4 bytes; for example, 10,20,30,40 gives
                            // "10,20,30,40&". The bound i*4+3 < 40 caps the list at 10 entries.
                            for (int i=0; i<customize.getEfLength() && i*4+3 < readCustomEf.length; i++) {
                                customize.setEffectString((readCustomEf[i*4]&0xFF)+","+((readCustomEf[i*4+1]&0xFF))+","+((readCustomEf[i*4+2])&0xFF)+","+((readCustomEf[i*4+3])&0xFF)+"&");
                            }
                        }
                        if(readTiming != null){
                            // Records of every type are added after packet 3, even types with no
                            // model. Clearing readTiming makes the next packet 0 start a new
                            // record. The early returns above skip this step and leave the record
                            // held.
                            mApplication.timings.add(readTiming);
                            readTiming = null;
                        }
                    }
                }
            }
        });

    }
    /**
     * Created on the activity's thread, so messages posted from the connect worker run their UI
     * work on the main looper. Returning false also lets the Handler's own handleMessage run.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Log.d("followspot","Thread -->" + Thread.currentThread());
                    Toast.makeText(mContext, "Connection successful", Toast.LENGTH_SHORT).show();

                    String mac = mApplication.getMac();
                    // Writes the same preference file and key that onCreate reads, so the next
                    // launch reconnects to this MAC. commit writes synchronously.
                    SharedPreferences.Editor editor = getSharedPreferences("connectAdress", Context.MODE_PRIVATE).edit();
                    editor.putString ("adress",mac);
                    editor.commit();
                    break;
                case 2:
                    mSVProgressHUD.dismissImmediately();
                    mSVProgressHUD.showErrorWithStatus("Lost connection");
                    break;
                case 3:
                    mSVProgressHUD.dismissImmediately();
                    mSVProgressHUD.showInfoWithStatus("Timed out for search");
                    break;
                case 4:
                    mSVProgressHUD.dismissImmediately();
                    mSVProgressHUD.showWithStatus("Searching Timing");
                    break;
                case 5:
                    mSVProgressHUD.dismissImmediately();
                    mSVProgressHUD.showSuccessWithStatus("Search finished");
                    // The point where connecting ends after a successful link. It arrives 8 s
                    // after the timing request, and auto-connect stays blocked until then.
                    connecting = false;
                    break;
                case 12:
                    Toast.makeText(mContext, "Bluetooth not open", Toast.LENGTH_SHORT).show();
                    mSVProgressHUD.showInfoWithStatus("Bluetooth not open");
                    break;
                default:
                    break;
            }
            return false;
        }

    });
    /**
     * STATUS_CONNECTED is only logged. On disconnect, the listener marks the link down, stops
     * auto-reconnect, restores the default version text, drops the loaded timings, shows "Lost
     * connection" and unregisters itself for that MAC.
     */
    private final BleConnectStatusListener mBleConnectStatusListener = new BleConnectStatusListener() {

        @Override
        public void onConnectStatusChanged(String mac, int status) {
            if (status == STATUS_CONNECTED) {
                Log.d("BLE003U_Log", "连接成功");
            } else if (status == STATUS_DISCONNECTED) {
                Logger.w("断开连接-------------------------");
                Log.d("followspot", "断开连接了     ");
                mApplication.bleConnected = false;
                connectAddress = null;

                GlobalVariable.version = "Application" + "2017-09-13";
                mApplication.timings.clear();
                mHandler.sendEmptyMessage(2);
                mApplication.mClient.unregisterConnectStatusListener(mac, mBleConnectStatusListener);
            }

        }
    };
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                search();
                Log.d("followspot", "打开蓝牙成功！");
            }
            if (resultCode == RESULT_CANCELED) {
                Log.d("followspot", "放弃打开蓝牙！");
            }
        } else {
            Log.d("followspot", "打开蓝牙异常！");
        }
    }
    private static final long SCAN_PERIOD = 5000;
    /**
     * Runs the post-connect sequence off the main thread: message 1, clock frame, 250 ms pause,
     * version request, 250 ms pause, message 4, then the timing request. Message 5 follows 8000 ms
     * later. The pauses space out the writes to the device.
     */
    private void connectSuccess() {
        // A new single-thread executor is made on every successful connection; shutdown lets its
        // one task finish and then ends its thread.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(new Runnable() {

            @Override
            public void run() {
                mHandler.sendEmptyMessage(1);
                calibrationTime();
                try {
                    Thread.sleep(250);
                    getVersion();
                    Thread.sleep(250);
                    mHandler.sendEmptyMessage(4);
                        // The frame is built for 0x12 and then has byte 0 replaced with 0x13
                        // before sending; the timing replies come back as 0x93 packets.
                        byte [] data = mApplication.ledcom_tempbyte(0x12);
                        data[0] = 0x13;
                        mApplication.sendData(data);
                    // Gives the timing packets 8 s to arrive before the HUD reports the search as
                    // finished.
                    mHandler.sendEmptyMessageDelayed(5, 8000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        });
        executorService.shutdown();
    }
    /**
     * Names are stored per record index under the key index + "TimingName" in the "TimingName"
     * preferences.
     */
    private String getTimingName(int dataT) {
		SharedPreferences preference =  mContext.getSharedPreferences("TimingName", Context.MODE_PRIVATE);
		return preference.getString(dataT+"TimingName", "Unname");
    }

    /**
     * Sends the phone's local time as the frame {9, year-2000, month, day, weekday, hour, minute,
     * second}. Calendar months start at 0, hence the +1.
     */
    private void calibrationTime() {
        long time = System.currentTimeMillis();
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(time);
        int year = mCalendar.get(Calendar.YEAR);
        int month = mCalendar.get(Calendar.MONTH)+1;
        int day = mCalendar.get(Calendar.DAY_OF_MONTH);
        int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = mCalendar.get(Calendar.MINUTE);
        int second = mCalendar.get(Calendar.SECOND);
        int week = mCalendar.get(Calendar.DAY_OF_WEEK);
        int returnWeek = 0;
        // Calendar counts Sunday as 1 through Saturday as 7, and the frame wants Monday as 1
        // through Sunday as 7. For example, Sunday (1) becomes 7 and Wednesday (4) becomes 3.
        if(1 ==week ){
            returnWeek = 7;
        }else if(2 ==week ){
            returnWeek = 1;
        }else if(3 ==week ){
            returnWeek = 2;
        }else if(4 ==week ){
            returnWeek = 3;
        }else if(5 ==week ){
            returnWeek = 4;
        }else if(6 ==week ){
            returnWeek = 5;
        }else if(7 ==week ){
            returnWeek = 6;
        }
        year -= 2000;
        final int[] calibrationData = new int[] {9,year,month,day,returnWeek,hour,minute,second};
        mApplication.sendData(mApplication.ledcom_realdata(calibrationData));
    }
    private void getVersion() {
        // A single-value frame {0}, sent 250 ms after the clock frame.
        final int[] getVersionData = new int[] {0};
        mApplication.sendData(mApplication.ledcom_realdata(getVersionData));
    }
    private void getICmessage() {
        final int[] getICmessageData = new int[] {1};//获取芯片型号

        mApplication.sendData(mApplication.ledcom_realdata(getICmessageData));
    }
    private void getTiming() {
    }
    /**
     * Delegates to MainApplication; search calls this first, so starting a scan always drops the
     * current link.
     */
    public void disConnect(){
        mApplication.disConnect();
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            switch (buttonView.getId()) {
                case R.id.static_color_radiobutton:
                    mHost.setCurrentTabByTag(STATIC_COLOR);
                    break;
                case R.id.dynamic_color_radiobutton:
                    mHost.setCurrentTabByTag(DYNAMIC_COLOR);
                    break;
                case R.id.select_mode_radiobutton:
                    mHost.setCurrentTabByTag(SELECT_MODE);
                    break;
                case R.id.custom_modebutton:
                    mHost.setCurrentTabByTag(CUSTOMIZE_MODE);
                    break;
                case R.id.more_radiobutton:
                    mHost.setCurrentTabByTag(MORE);
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * These tags link each radio button to the tab added under the same tag in initView; a
     * mismatch makes setCurrentTabByTag miss.
     */
    private static final String STATIC_COLOR = "static_color_radiobutton";
    private static final String DYNAMIC_COLOR = "dynamic_color_radiobutton";
    private static final String SELECT_MODE = "select_mode_radiobutton";
    private static final String CUSTOMIZE_MODE = "custom_modebutton";
    private static final String MORE = "more_radiobutton";
    /**
     * Builds a tab whose label comes from a string resource and whose content is the given
     * activity intent.
     */
    private TabHost.TabSpec buildTabSpec(String tag, final int resLabel, final Intent content) {
        return mHost.newTabSpec(tag)
                .setIndicator(getString(resLabel))
                .setContent(content);
    }
    private TabHost mHost;
    private Intent staticColorActivityIntent;
    private Intent dynamicColorActivityIntent;
    private Intent selectModeActivityIntent;
    private Intent moreActivityIntent;
    private ConfigModel mConfigModel;
    /**
     * Timing record being assembled across packets 0..3, or null between records.
     */
    private Timing readTiming;
    /**
     * Effect bytes collected across packets 1..3; it is allocated only for types 1 and 5 when
     * packet 0 arrives.
     */
    private byte[] readCustomEf;
    private long lastSendMillis;
    /**
     * Listens on all five radio buttons, then adds one tab per button. The first tab added is the
     * one TabHost shows at start.
     */
    private void initView() {
        ((RadioButton) findViewById(R.id.static_color_radiobutton)).setOnCheckedChangeListener(this);
        ((RadioButton)findViewById(R.id.dynamic_color_radiobutton)).setOnCheckedChangeListener(this);
        ((RadioButton)findViewById(R.id.select_mode_radiobutton)).setOnCheckedChangeListener(this);
        ((RadioButton)findViewById(R.id.more_radiobutton)).setOnCheckedChangeListener(this);
        ((RadioButton)findViewById(R.id.custom_modebutton)).setOnCheckedChangeListener(this);
        staticColorActivityIntent = new Intent(this, StaticColorActivity.class);
        dynamicColorActivityIntent = new Intent(this, ColorListActivity.class);
        selectModeActivityIntent = new Intent(this, SelectModeActivity.class);
        moreActivityIntent = new Intent(this, TimingActivity.class);
        customizeActivityIntent = new Intent(this, CustomizeModeActivity.class);
        mHost = getTabHost();
        mHost.addTab(buildTabSpec(STATIC_COLOR, R.string.static_color, staticColorActivityIntent));
        mHost.addTab(buildTabSpec(DYNAMIC_COLOR, R.string.dynamic_color, dynamicColorActivityIntent));
        mHost.addTab(buildTabSpec(SELECT_MODE, R.string.select_mode1, selectModeActivityIntent));
        mHost.addTab(buildTabSpec(CUSTOMIZE_MODE, R.string.customer_mode, customizeActivityIntent));
        mHost.addTab(buildTabSpec(MORE, R.string.more, moreActivityIntent));
    }
}
