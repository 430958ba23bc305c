package com.lorsator.gemstoneLishts_WiFi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Common superclass of the app's screens. It only keeps a typed reference to the application
 * object, which subclasses read as mApplication once super.onCreate has returned.
 */
public class BaseActivity extends AppCompatActivity {

    protected MainApplication mApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException unless the application object is a MainApplication, so every
        // screen relies on that class being the app's application.
        mApplication = (MainApplication) getApplication();
    }
}
