/*
 * Shows the Wi-Fi networks returned by `mApplication.getWifiList` and lets the user pick the
 * router a device should join. Tapping a network opens a password dialog prefilled with any stored
 * password. Confirming stores the entry and starts `WifiNetWorkConfigActivity` with the SSID and
 * password as extras. Pull-to-refresh rebuilds the list, and result code 2 from the back button or
 * from later screens closes the flow.
 */
package com.lorsator.gemstoneLishts_WiFi.WIFI;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.lorsator.gemstoneLishts_WiFi.BaseActivity;
import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.WIFI.adapter.WifiRouterAdapter;
import com.lorsator.gemstoneLishts_WiFi.util.Logger;

public class WifiRouterConfigActivity extends BaseActivity {
    private Context mContext;
    private ProgressDialog dialog;
    private String ssid;
    private String password;
    private String mac;
    private WifiRouterAdapter routerAdapter;
    private RefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_wifi_router_config);
        RecyclerView router_RecyclerView = findViewById(R.id.router_RecyclerView);
        // The adapter gets the list as it is at creation, and afterwards only changes through
        // `reload` on refresh.
        routerAdapter = new WifiRouterAdapter(this, mApplication.getWifiList(this));
        router_RecyclerView.setAdapter(routerAdapter);
        router_RecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setDisableContentWhenRefresh(true);
        // Load-more is turned off, so the load-more listener below only logs and ends any load it
        // is given.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                Logger.w("setOnRefreshListener----------------》 ");
                // The list is fetched again and given to the adapter, and the spinner then closes
                // after a 2000 ms delay. While it spins, `setDisableContentWhenRefresh(true)`
                // blocks taps on the list.
                routerAdapter.reload(mApplication.getWifiList(mContext));
                refreshlayout.finishRefresh(2000);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                Logger.w("setOnLoadMoreListener----------------》 ");
                refreshlayout.finishLoadMore(2000);
            }
        });
        routerAdapter.setListener(new WifiRouterAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final ScanResult scanResult) {
                final EditText editText = new EditText(mContext);
                editText.setHint(mContext.getString(R.string.网络密码));
                // The saved password for this SSID is shown so a repeat setup only needs a
                // confirm.
                editText.setText(mApplication.getRouterPassword(scanResult.SSID));
                AlertDialog dialog = new AlertDialog.Builder(mContext)
						.setIcon(R.drawable.wifi).setTitle(scanResult.SSID)
						.setView(editText).setNegativeButton(mContext.getString(R.string.取消),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.dismiss();
								return;
							}
						}).setPositiveButton(mContext.getString(R.string.确定),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
                                Intent i =new Intent(WifiRouterConfigActivity.this,WifiNetWorkConfigActivity.class);
                                i.putExtra("ssid",scanResult.SSID);
                                i.putExtra("password", editText.getText().toString());
                                // The typed text is stored under the SSID before launching, so it
                                // prefills the dialog next time even if setup fails.
                                mApplication.saveRouterPassword(scanResult.SSID, editText.getText().toString());
                                // Request code 0 is used, and only the result code is checked in
                                // `onActivityResult`.
                                startActivityForResult(i,0);
							}
						}).create();
                dialog.show();
            }
        });

        ImageView imageView = findViewById(R.id.router_back);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result 2 asks the screen that opened this one to close as well.
                setResult(2);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // `WifiNetWorkConfigActivity` returns 2 from its back button or when its own child returns
        // 2. This screen then closes and forwards 2 upward.
        if (resultCode == 2) {
            setResult(2);
            finish();
        }
    }
}
