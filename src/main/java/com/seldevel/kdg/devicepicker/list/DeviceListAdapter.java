/*
 * Supplies the device picker's list with one headerless section and one row per entry of the given
 * device list. Each row shows the device name, a label followed by the last four digits of its
 * profile id, and an icon chosen from the device's U-state and connection state, tinted with the
 * brand color when KdspDeviceManager reports the device as active. The list is held by reference,
 * so code reading devices by row index sees the same entries the rows were bound from.
 */
package com.seldevel.kdg.devicepicker.list;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.devicepicker.holder.DeviceViewHolder;
import com.seldevel.kdg.widget.sectionview.SectionAdapterDelegate;
import com.seldevel.kdg.widget.sectionview.SectionPosition;
import com.seldevel.kdg.widget.sectionview.holder.SectionViewHolder;
import com.seldevel.kdg.widget.sectionview.holder.SectionViewHolderAlt;
import com.seldevel.sdk.api.kdsp.KdspDeviceManager;
import com.seldevel.sdk.api.kdsp.responses.DeviceEntity;

import java.util.List;

/**
 * Adapter listing the user's devices in a single section.
 */
public final class DeviceListAdapter extends SectionAdapterDelegate {
    /**
     * Public so the popup can map a clicked row index back to its device; entries must stay in row
     * order.
     */
    public List<DeviceEntity> devices;

    public DeviceListAdapter(List<DeviceEntity> list) {
        devices = list;
    }

    @Override
    public final SectionViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        // No header holder is created because the single section is shown without a header.
        return null;
    }

    @Override
    public final SectionViewHolderAlt onCreateItemViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.kdsp_devices_list_item, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public final void onBindHeaderViewHolder(Object holder) {
        // no header
    }

    @Override
    public final void onBindItemViewHolder(Object viewHolder, SectionPosition sectionPosition) {
        DeviceViewHolder holder = (DeviceViewHolder) viewHolder;

        DeviceEntity device = devices.get(sectionPosition.rowIndex);

        String name = device.getDevice().getName();
        holder.nameText.setText(name);


        // Only the last digits of the profile id are shown
        String smartCardName = String.valueOf(device.getDevice().getProfileId());
        final int smartcardSuffixLength = 4;
        // For example, profile id 12345678 becomes 5678; ids of four characters or fewer are shown
        // whole.
        if (smartCardName.length() > smartcardSuffixLength) {
            smartCardName = smartCardName.substring(smartCardName.length() - smartcardSuffixLength);
        }

        holder.smartcardText.setText(holder.smartcardText.getContext().getResources().getString(R.string.kdsp_devices_list_smartcard_label) + smartCardName);
        holder.smartcardText.setVisibility(TextUtils.isEmpty(smartCardName) ? View.GONE : View.VISIBLE);

        boolean selected = KdspDeviceManager.getInstance().isActiveDevice(device);

        // Maps the raw U-state string to an enum: U2 and U4 get the smartcard icon, and U3A gets
        // the DVR icon in disconnected or active form depending on the stored connection state.
        DeviceEntity.State.DeviceState deviceState = DeviceEntity.State.DeviceState.getStateByString(device.getDevice().getUState());
        int iconDrawableId = 0;
        switch (deviceState) {
            case U2:
            case U4:
                iconDrawableId = R.drawable.smartcard_icon;
                break;
            case U3A:
                // Connection states are stored as ordinals, written for the active device by the
                // popup's StatePoller listener, so the check compares against
                // NO_CONNECTION.ordinal().
                boolean isDisconnected = DeviceEntity.ConnectionState.NO_CONNECTION.ordinal() == device.getState().getConnectionState();
                iconDrawableId = isDisconnected ? R.drawable.dvr_icon_disconnect : R.drawable.dvr_icon_active;
                break;
            default:
                break;
        }

        if (selected) {
            // mutate() gives this row its own drawable state, so the brand tint does not spread to
            // other rows showing the same resource.
            Drawable drawable = ContextCompat.getDrawable(holder.icon.getContext(), iconDrawableId).mutate();

            drawable.clearColorFilter();
            drawable.setColorFilter(ContextCompat.getColor(holder.icon.getContext(), R.color.brand_color), PorterDuff.Mode.SRC_ATOP);

            holder.icon.setImageDrawable(drawable);
        } else {
            Drawable drawable = ContextCompat.getDrawable(holder.icon.getContext(), iconDrawableId).mutate();

            drawable.clearColorFilter();

            holder.icon.setImageDrawable(drawable);
        }
    }

    @Override
    public final int getItemCountInSection(int sectionIndex) {
        // Row count for section 0 is the device list size; an empty list shows no rows.
        return devices.size();
    }

    @Override
    public final int getSectionCount() {
        // Exactly one section, which the popup relies on when it resolves a click by rowIndex
        // alone.
        return 1;
    }

}
