package com.lorsator.gemstoneLishts_WiFi.WIFI;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.lorsator.gemstoneLishts_WiFi.R;

/**
 * Device screen opened from the device list once mApplication.setCurrentDevice has been called.
 * It only hosts the five Wi-Fi screens as tabs, switched by the radio buttons of activity_main_tab;
 * each tab reaches the device itself through getCurrentDevice(). Unlike the Bluetooth
 * MainTabActivity there is no connecting here: MainApplication already did that.
 */
@SuppressWarnings("deprecation")
public class WifiMainTabActivity extends TabActivity implements CompoundButton.OnCheckedChangeListener {

    // Same order, tags (the radio button id names) and labels as the Bluetooth host.
    private static final int[] BUTTONS = {R.id.static_color_radiobutton, R.id.dynamic_color_radiobutton,
            R.id.select_mode_radiobutton, R.id.custom_modebutton, R.id.more_radiobutton};
    /**
     * BUTTONS, TAGS, LABELS and TABS are parallel: index i of each describes one tab, so they must
     * keep the same length and order.
     */
    private static final String[] TAGS = {"static_color_radiobutton", "dynamic_color_radiobutton",
            "select_mode_radiobutton", "custom_modebutton", "more_radiobutton"};
    private static final int[] LABELS = {R.string.static_color, R.string.dynamic_color,
            R.string.select_mode1, R.string.customer_mode, R.string.more};
    // The tab intents carry no "type": type 0 is the tab mode of these screens.
    private static final Class<?>[] TABS = {WifiStaticColorActivity.class, WifiColorListActivity.class,
            WifiSelectModeActivity.class, WifiCustomizeModeActivity.class, WifiTimingActivity.class};

    private TabHost mHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tab);
        mHost = getTabHost();
        for (int i = 0; i < TABS.length; i++) {
            ((RadioButton) findViewById(BUTTONS[i])).setOnCheckedChangeListener(this);
            // TabHost makes the first tab added current, so the static colour screen shows first.
            mHost.addTab(mHost.newTabSpec(TAGS[i])
                    .setIndicator(getString(LABELS[i]))
                    .setContent(new Intent(this, TABS[i])));
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking also fires this callback. Only the newly checked button switches the tab.
        if (isChecked) {
            for (int i = 0; i < BUTTONS.length; i++) {
                // Radio ids are distinct, so at most one tab switch happens.
                if (BUTTONS[i] == buttonView.getId()) {
                    mHost.setCurrentTabByTag(TAGS[i]);
                }
            }
        }
    }
}
