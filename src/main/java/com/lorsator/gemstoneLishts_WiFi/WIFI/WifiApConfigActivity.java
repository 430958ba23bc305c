package com.lorsator.gemstoneLishts_WiFi.WIFI;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorsator.gemstoneLishts_WiFi.BaseActivity;
import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.widget.Watcher;

/**
 * First step of putting a controller on the home router, shown while the phone is not on a
 * controller's own hotspot. It asks the user to join that hotspot and, as soon as the phone's IP is
 * on it (the same "10.10.2" test as the device list), opens WifiRouterConfigActivity. Back, or any
 * return from the router screen, ends it with result code 2 like the other config screens.
 */
public class WifiApConfigActivity extends BaseActivity implements Watcher {

    /**
     * False while paused, so watcher callbacks that arrive late never start the router screen from
     * the background.
     */
    private boolean resumed = false;
    /**
     * Never cleared, so the router screen opens at most once per instance.
     */
    private boolean routerOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_ap_config);
        findViewById(R.id.ap_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(2);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Becomes the single watcher while shown; the phone may have joined the hotspot meanwhile.
        mApplication.add(this);
        resumed = true;
        checkHotspot();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // Removed as soon as the screen leaves the front, so no watcher callbacks arrive while it
        // is hidden.
        mApplication.remove(this);
    }

    /**
     * Opens the router screen once, and only while this screen is in front.
     */
    private void checkHotspot() {
        // Matches "10.10.2" anywhere in the address string.
        if (resumed && !routerOpened && mApplication.getIPAddress(this).contains("10.10.2")) {
            routerOpened = true;
            // The request code is not checked on return: any result closes this screen.
            startActivityForResult(new Intent(this, WifiRouterConfigActivity.class), 0);
        }
    }

    @Override
    public void Update(boolean connected, DeviceSocket deviceSocket) {
        // May arrive on a worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkHotspot();
            }
        });
    }

    @Override
    public void netWorkChanged(int type) {
        // Marshalled to the UI thread like Update, so resumed and routerOpened are only touched
        // there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkHotspot();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The phone is on the hotspot now, so this instruction has nothing left to say: result 2
        // (or a plain back) from the router screen closes this one too.
        setResult(2);
        finish();
    }
}
