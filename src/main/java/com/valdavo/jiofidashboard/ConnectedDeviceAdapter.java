/*
 * Feeds a list of ConnectedDevice entries into a RecyclerView, inflating one row layout per holder
 * and filling its IP, MAC and name views at bind time.
 */
package com.valdavo.jiofidashboard;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ConnectedDeviceAdapter extends RecyclerView.Adapter{

    ArrayList<ConnectedDevice> devices;

    public ConnectedDeviceAdapter(ArrayList<ConnectedDevice> devices){
        // The list is kept by reference, so the item count and rows follow later changes to it
        // once the adapter is notified.
        this.devices = devices;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDeviceViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindDevice((ConnectedDeviceViewHolder) holder,position);
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }


    public void bindDevice(ConnectedDeviceViewHolder holder, int position){
        holder.ipView.setText(devices.get(position).ip);
        // Dashes become colons, e.g. AA-BB-CC-00-11-22 shows as AA:BB:CC:00:11:22.
        holder.macView.setText(devices.get(position).mac.replace("-", ":"));
        holder.nameView.setText(devices.get(position).name);
    }

    public ConnectedDeviceViewHolder createDeviceViewHolder(ViewGroup parent, int viewType){
        // attachToRoot is false because RecyclerView adds the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_list_layout, parent, false);
        ConnectedDeviceViewHolder pvh = new ConnectedDeviceViewHolder(v);
        return pvh;
    }

}
