/*
 * Lists Wi-Fi scan results by SSID and passes the tapped ScanResult to an OnItemClickListener. The
 * click listener is attached once per holder. It looks up the result by the index stored in the
 * row's tag at bind time, using whichever list is current when the tap happens. reload swaps the
 * list and rebinds; a null list shows no rows.
 */
package com.lorsator.gemstoneLishts_WiFi.WIFI.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsator.gemstoneLishts_WiFi.R;

import java.util.List;

public class WifiRouterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<ScanResult> routerList;
    private Context mContext;
    private OnItemClickListener mListener;

    public WifiRouterAdapter(Context context, List<ScanResult> routerList) {
        this.routerList = routerList;
        this.mContext = context;
    }

    /**
     * The new list replaces the old one by reference, and all rows are rebound from it.
     */
    public void reload(List<ScanResult> results) {
        this.routerList = results;
        this.notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_router, null);
        RouterHolder routerHolder = new RouterHolder(view);
        routerHolder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The result is fetched at tap time from the current routerList, using the
                    // index tag written by the last bind of this holder.
                    mListener.onItemClick(routerList.get((Integer) v.getTag()));
                }
            }
        });
        return routerHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The tag is set on the row container, the same view that carries the click listener.
        ScanResult routerInfo = routerList.get(position);
        ((RouterHolder) holder).routerName.setText(routerInfo.SSID);
        ((RouterHolder) holder).item.setTag(position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no row is bound against it.
        return routerList == null ? 0 : routerList.size();
    }

    public void setListener(OnItemClickListener listener) {
        mListener = listener;
    }


    class RouterHolder extends RecyclerView.ViewHolder {
        private TextView routerName;
        private RelativeLayout item;

        public RouterHolder(View itemView) {
            super(itemView);
            routerName = itemView.findViewById(R.id.routerName_TextView);
            item = itemView.findViewById(R.id.item_router_layout);
        }

    }

    public interface OnItemClickListener {
        void onItemClick(ScanResult scanResult);
    }

}
