/*
 * Renames one Wi-Fi device, found in mApplication by the MAC string passed in the intent extra
 * "mac". Saving sends a rename command to that device, updates the local DeviceSocket name and
 * closes with result code 2, as the back button also does.
 */
package com.lorsator.gemstoneLishts_WiFi.WIFI;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.lorsator.gemstoneLishts_WiFi.BaseActivity;
import com.lorsator.gemstoneLishts_WiFi.R;

public class WifiEditNameActivity extends BaseActivity {

    private EditText editText;
    private DeviceSocket deviceSocket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_edit_name);

        String mac = getIntent().getStringExtra("mac");
        // The DeviceSocket found here is the one setDeviceName sends to and renames.
        deviceSocket = mApplication.getDevForMac(mac);

        editText = findViewById(R.id.dev_Name_TextView);

        ImageView backImg = findViewById(R.id.back_top);
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backtop();
            }
        });

    }

    /**
     * Sends command 0x03 followed by the name bytes in the default charset, placed from index 1
     * onward. A name of more than 99 bytes is cut to the 99 bytes the 100-byte buffer holds.
     */
    public void setDeviceName(View v) {
        byte[] nameBytes = editText.getText().toString().getBytes();
        byte[] bytes = mApplication.ledcom_tempbyte(100);
        bytes[0] = 0x03;
        for (int i = 0; i < nameBytes.length && i < bytes.length - 1; i ++) {
            bytes[i + 1] = nameBytes[i];
        }
        mApplication.sendDefaultData(bytes, deviceSocket);

        // The local name is set right after sending, without waiting for any reply from the
        // device.
        deviceSocket.setDevice_name(editText.getText().toString());
        backtop();
    }

    private void backtop() {
        setResult(2);
        finish();
    }
}
