/*
 * Shows a splash of two full-page images in a CanotSlidingViewpager and checks storage and
 * location permissions at start. When the last page is selected, a delayed handler message opens
 * WifiDeviceActivity and ends the splash. initPermission requests whichever permissions are
 * missing. onRequestPermissionsResult answers each request code with a toast per denial, and
 * creates the app folders through FileService once both permissions are held.
 */
package com.lorsator.gemstoneLishts_WiFi.WIFI;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.example.easypermissions.EasyPermissions;
import com.lorsator.gemstoneLishts_WiFi.FileService;
import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.util.Logger;
import com.lorsator.gemstoneLishts_WiFi.widget.CanotSlidingViewpager;

import java.util.ArrayList;
import java.util.List;

public class WifiSplashActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private List<View> mPageViews;
    /**
     * One page per drawable; the last index decides when the splash ends.
     */
    private int[] images = {R.drawable.default_5, R.drawable.default_6};
    /**
     * Any message, whatever its what value, opens WifiDeviceActivity and finishes the splash.
     * Returning false lets Handler also run its own handleMessage afterwards.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Intent intent = new Intent(WifiSplashActivity.this, WifiDeviceActivity.class);
            startActivity(intent);
            finish();
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        mPageViews = new ArrayList<View>();
        // One params object, matching the parent in both directions, is shared by every page view.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        for (int i = 0, length = images.length; i < length; i++) {
            ImageView iv = new ImageView(this);
            iv.setLayoutParams(params);
            // Set as a background, so each drawable is stretched to the page's full size.
            iv.setBackgroundResource(images[i]);
            mPageViews.add(iv);
        }
        CanotSlidingViewpager viewpager = findViewById(R.id.splash_viewpager);
        viewpager.setAdapter(new GuidePageAdapter());
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // With two images this is position 1, and the splash closes 500 ms after that page
                // is selected.
                if (position == (images.length - 1)) {
                    mHandler.sendEmptyMessageDelayed(0, 500);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        Logger.w("SplashActivity/onCreate2222-->" + new Integer(5).byteValue());
        // Runs after the pager is set up; answers to any request arrive later in
        // onRequestPermissionsResult.
        initPermission();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.w("SplashActivity/onDestroy-->");
    }

    /**
     * 定义一个适配器
     */
    public class GuidePageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mPageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Pages are built once in onCreate and reused. instantiateItem adds the stored view and
         * returns it as its own key, which isViewFromObject checks by identity. destroyItem
         * removes that same view, so it can be added again later.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(mPageViews.get(position));
            return mPageViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mPageViews.get(position));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Chooses one request by what is missing: code 300 for both permissions, 200 for storage only,
     * 100 for location only. Folders are created here only when both are already held. Otherwise
     * creation waits for a grant in onRequestPermissionsResult.
     */
    private void initPermission() {
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && !EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 300);
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
        } else if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
        else if (!EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION))
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
        else {
            new FileService().createFolders();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] result) {

        super.onRequestPermissionsResult(requestCode, permission, result);
        // A cancelled request delivers an empty result array and changes nothing.
        if (result.length == 0)
            return;
        // For code 300, folders are created only when both permissions are granted; a single
        // denial shows the toast for that permission.
        if (requestCode == 300) {
            // For code 300, result[0] is storage and result[1] is location, in the order of the
            // request array.
            if (result[0] == PackageManager.PERMISSION_DENIED && result[1] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(this, "Unable to locate Bluetooth and import and export of schema without authorized location and write", Toast.LENGTH_LONG).show();
            } else if (result[0] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(this, "Mode will not import export without authorization writing", Toast.LENGTH_SHORT).show();
            } else if (result[1] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(this, "Unable to scan Bluetooth without authorized location", Toast.LENGTH_SHORT).show();
            } else {
                new FileService().createFolders();
            }
        } else if (requestCode == 200) {
            // Code 200 means location was already held, so granting storage alone is enough to
            // create the folders.
            if (result[0] == PackageManager.PERMISSION_DENIED)
                Toast.makeText(this, "Mode will not import export without authorization writing", Toast.LENGTH_SHORT).show();
            else {
                new FileService().createFolders();
            }
        } else if (requestCode == 100) {
            // Code 100 requests only location, as storage is already held; a grant here starts
            // FileService as initPermission does when both are held.
            if (result[0] == PackageManager.PERMISSION_DENIED)
                Toast.makeText(this, "Unable to scan Bluetooth without authorized location", Toast.LENGTH_SHORT).show();
            else
                new FileService().createFolders();
        }
    }
}
