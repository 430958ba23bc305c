package com.lorsator.gemstoneLishts_WiFi.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short toasts that may be requested from any thread; off the main thread the toast is posted
 * to the main looper.
 */
public class ToastUtil {

    public static void showShortToast(final Context context, final String msg) {
        // A null context shows nothing.
        if (context == null) {
            return;
        }
        // Toast.makeText needs a thread with a Looper. Other threads hand the toast to the main
        // looper, where it appears after the work already queued there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
