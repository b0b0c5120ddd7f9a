/*
 * Holds one device row's views, the device icon, name and smartcard label, looked up once from the
 * item layout so DeviceListAdapter can bind rows without searching the view tree again.
 */
package com.seldevel.kdg.devicepicker.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.widget.sectionview.holder.SectionViewHolderAlt;

/**
 * ViewHolder for a device list item
 */
public final class DeviceViewHolder extends SectionViewHolderAlt {
    public ImageView icon;
    public TextView nameText;
    public TextView smartcardText;

    public DeviceViewHolder(View itemView) {
        super(itemView);

        icon = (ImageView) itemView.findViewById(R.id.kdsp_devicelist_image);
        nameText = (TextView) itemView.findViewById(R.id.kdsp_device_name);
        smartcardText = (TextView) itemView.findViewById(R.id.kdsp_smartcard_name);
    }
}
