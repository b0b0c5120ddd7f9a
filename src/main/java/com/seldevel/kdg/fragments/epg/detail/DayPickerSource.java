/*
 * Supplies the rows of a one-column day picker with eight entries: index 0 is labelled today, 1
 * tomorrow, and 2 to 7 show the formatted date that many days ahead. The chosen index is used
 * directly as the day offset of the EPG detail screen.
 */
package com.seldevel.kdg.fragments.epg.detail;

import android.content.Context;
import android.content.res.Resources;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.dialogs.picker.PickerViewDialog;
import com.seldevel.kdg.util.EpgDateFormatter;

import java.util.Calendar;

public final class DayPickerSource implements PickerViewDialog.PickerDataSource {

    private Context context;
    private Resources resources;

    public DayPickerSource(Context context) {
        this.context = context;
        this.resources = context.getResources();

    }

    @Override
    public int getColumnCount() {
        return 1;
    }

    @Override
    public int getValueCount(int column) {
        return 8;
    }

    @Override
    public String getLabel(int column, int value) {
        if (value == 0) {
            return resources.getString(R.string.epg_today);
        }

        if (value == 1) {
            return resources.getString(R.string.epg_tomorrow);
        }

        // Index 4, read on a Monday, formats the Friday of that week.
        Calendar today = Calendar.getInstance();
        today.add(Calendar.DATE, value);
        return EpgDateFormatter.formatDayAndDate(context, today);
    }
}
