/*
 * Lists DeviceSocket entries by device name, with an icon showing whether each socket was
 * connected at bind time. reload swaps in a new list and rebinds; a null list produces no rows.
 * Connection changes appear only after reload or another notify call causes a rebind.
 */
package com.lorsator.gemstoneLishts_WiFi.WIFI.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsator.gemstoneLishts_WiFi.R;
import com.lorsator.gemstoneLishts_WiFi.WIFI.DeviceSocket;

import java.util.List;

public class WifiDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<DeviceSocket> deviceSockets;
    private Context mContext;

    public WifiDeviceAdapter(Context context, List<DeviceSocket> devices) {
        mContext = context;
        deviceSockets = devices;
    }

    /**
     * The list reference is stored as given, and every row is rebound from it.
     */
    public void reload(List<DeviceSocket> devices) {
        this.deviceSockets = devices;
        this.notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.device_item, null);
        return new DeviceHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DeviceSocket deviceSocket = deviceSockets.get(position);
        ((DeviceHolder) holder).name.setText(deviceSocket.getDevice_name());
        // connected() is read only while binding, so the icon does not follow later connection
        // changes by itself.
        if (deviceSocket.connected()) {
            ((DeviceHolder) holder).icon.setImageDrawable(ContextCompat.getDrawable(mContext, R.mipmap.device_icon));
        } else {
            ((DeviceHolder) holder).icon.setImageDrawable(ContextCompat.getDrawable(mContext, R.mipmap.device_icon_off));
        }
    }

    @Override
    public int getItemCount() {
        // A null list, from the constructor or from reload, counts as empty, so no row is ever
        // bound against it.
        return deviceSockets == null ? 0 : deviceSockets.size();
    }


    class DeviceHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private ImageView icon;

        public DeviceHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.device_TextView);
            icon = itemView.findViewById(R.id.device_icon);
        }
    }

}
