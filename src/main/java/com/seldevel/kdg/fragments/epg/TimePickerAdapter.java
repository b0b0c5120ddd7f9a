/*
 * Supplies PickerViewDialog with a two-column hour and minute picker: column 0 has 24 values and
 * column 1 has 60, and every value is labelled as a two-digit number.
 */
package com.seldevel.kdg.fragments.epg;

import android.content.Context;
import android.content.res.Resources;

import com.seldevel.kdg.dialogs.picker.PickerViewDialog;

public final class TimePickerAdapter implements PickerViewDialog.PickerDataSource {

    private Context context;
    private Resources resources;

    public TimePickerAdapter(Context context) {
        super();
        this.context = context;
        this.resources = this.context.getResources();
    }

    @Override
    public final String getLabel(int column, int value) {
        // Zero-pads the value regardless of column, so value 7 becomes "07" and 23 stays "23".
        return String.format("%02d", value);
    }

    @Override
    public final int getColumnCount() {
        return 2;
    }

    @Override
    public final int getValueCount(int column) {
        if (column == 0) {
            return 24;
        } else if (column == 1) {
            return 60;
        } else {
            // Any column index other than 0 or 1 has no values.
            return 0;
        }
    }
}
