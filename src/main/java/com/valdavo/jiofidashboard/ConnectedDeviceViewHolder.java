/*
 * Looks up the ip, mac and name text views of one device row once, so binding can set text without
 * searching the view tree again.
 */
package com.valdavo.jiofidashboard;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

public class ConnectedDeviceViewHolder extends RecyclerView.ViewHolder {

    TextView ipView;
    TextView macView;
    TextView nameView;

    public ConnectedDeviceViewHolder(View itemView){
        super(itemView);

        ipView  = (TextView) itemView.findViewById(R.id.ip);
        macView = (TextView) itemView.findViewById(R.id.mac);
        nameView= (TextView) itemView.findViewById(R.id.name);


    }
}
