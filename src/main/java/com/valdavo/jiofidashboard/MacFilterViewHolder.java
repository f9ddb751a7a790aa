/*
 * Caches the views of one MAC filter row: allow and block check boxes, an edit button, and comment
 * and MAC texts.
 */
package com.valdavo.jiofidashboard;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

public class MacFilterViewHolder extends RecyclerView.ViewHolder{
    CheckBox allowCheckBox;
    CheckBox blockCheckBox;
    ImageButton editButton;
    TextView  commentView;
    TextView  macView;

    /**
     * Not set by the constructor; it stays 0 until code outside this class assigns it.
     */
    int position;

    public MacFilterViewHolder(View itemView){
        super(itemView);

        commentView = (TextView) itemView.findViewById(R.id.comment);
        macView     = (TextView) itemView.findViewById(R.id.mac);
        allowCheckBox = (CheckBox) itemView.findViewById(R.id.cbAllow);
        blockCheckBox = (CheckBox) itemView.findViewById(R.id.cbBlock);
        editButton  = (ImageButton) itemView.findViewById(R.id.editButton);

    }

}
