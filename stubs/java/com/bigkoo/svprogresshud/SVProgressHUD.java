// A small stand-in replacement for Android-SVProgressHUD's SVProgressHUD (com.bigkoo.svprogresshud),
// written for this project: a small dialog with a status text. showWithStatus shows a spinner and
// stays; the success, error and info variants show an icon and dismiss themselves after a second.
// Every call runs on the main thread (posted there when made from another thread).
package com.bigkoo.svprogresshud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SVProgressHUD {
    private static final long AUTO_DISMISS_MS = 1000;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Dialog dialog;
    private final ProgressBar spinner;
    private final ImageView icon;
    private final TextView status;

    private final Runnable autoDismiss = new Runnable() {
        @Override
        public void run() {
            dismissNow();
        }
    };

    public SVProgressHUD(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(pad, pad, pad, pad);
        spinner = new ProgressBar(context);
        icon = new ImageView(context);
        status = new TextView(context);
        status.setGravity(Gravity.CENTER);
        box.addView(spinner);
        box.addView(icon);
        box.addView(status);
        dialog.setContentView(box);
    }

    public void showWithStatus(String text) {
        show(text, 0, false);
    }

    public void showSuccessWithStatus(String text) {
        show(text, android.R.drawable.checkbox_on_background, true);
    }

    public void showErrorWithStatus(String text) {
        show(text, android.R.drawable.ic_delete, true);
    }

    public void showInfoWithStatus(String text) {
        show(text, android.R.drawable.ic_dialog_info, true);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * Both dismiss and dismissImmediately close the dialog at once with no fade-out in this stub,
     * whereas in the library dismiss animates the HUD out first and only dismissImmediately
     * removes it at once.
     */
    public void dismiss() {
        onMain(autoDismiss);
    }

    public void dismissImmediately() {
        onMain(autoDismiss);
    }

    private void show(final String text, final int iconRes, final boolean autoHide) {
        onMain(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(autoDismiss);
                if (context instanceof Activity && ((Activity) context).isFinishing()) return;
                spinner.setVisibility(iconRes == 0 ? View.VISIBLE : View.GONE);
                icon.setVisibility(iconRes == 0 ? View.GONE : View.VISIBLE);
                if (iconRes != 0) icon.setImageResource(iconRes);
                status.setText(text);
                status.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
                if (!dialog.isShowing()) dialog.show();
                if (autoHide) handler.postDelayed(autoDismiss, AUTO_DISMISS_MS);
            }
        });
    }

    private void dismissNow() {
        handler.removeCallbacks(autoDismiss);
        if (dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (RuntimeException ignored) {
                // the window may already be gone with its activity
            }
        }
    }

    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else handler.post(r);
    }
}
