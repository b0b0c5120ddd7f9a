/*
 * Picks a day, hour and minute by giving `PickerViewDialog` a three-column data source. The source
 * is installed in `onCreateDialog` before the parent builds its pickers. Day labels are relative
 * to the current date, and hour and minute labels are zero-padded numbers.
 */
package com.seldevel.kdg.dialogs.picker;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.util.EpgDateFormatter;

import java.util.Calendar;

public class DatePickerViewDialog extends PickerViewDialog {
    private int dayCount = 7;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Must be assigned before `super.onCreateDialog`, which reads `dataSource` to build the
        // columns.
        dataSource = new DatePickerValues(getActivity());
        return super.onCreateDialog(savedInstanceState);
    }

    static final class DatePickerValues implements PickerDataSource {

        private Context context;
        private Resources resources;

        public DatePickerValues(Context context) {
            this.context = context;
            this.resources = context.getResources();
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public int getValueCount(int column) {
            // Column 0 has 7 days, column 1 has 24 hours and column 2 has 60 minutes; any other
            // column has no values.
            if (column == 0)
                return 7;
            if (column == 1)
                return  24;
            if (column == 2)
                return 60;

            return 0;
        }

        @Override
        public String getLabel(int column, int value) {
            // Day 0 is today and day 1 is tomorrow. Higher values add that many days to the
            // current date, so 3 gives the date three days ahead, formatted by `EpgDateFormatter`.
            if (column == 0) {
                // days
                if (value == 0) {
                    return resources.getString(R.string.epg_today);
                } else if (value == 1) {
                    return resources.getString(R.string.epg_tomorrow);
                } else {
                    Calendar date = Calendar.getInstance();
                    date.add(Calendar.DATE, value);
                    return EpgDateFormatter.formatDayAndDate(context, date);
                }
            }

            // Hours and minutes are padded to two digits, so 7 becomes "07".
            return String.format("%02d", value);
        }
    }
}
