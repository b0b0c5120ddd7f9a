/*
 * Caches the views of one programme row and two German-locale date formats used when that row is
 * bound. The day format takes its short weekday names from the home_short_weekday string array
 * instead of the locale's own. applyTextColor sets the row colours, part of which the adapter
 * overrides afterwards.
 */
package com.seldevel.kdg.fragments.epg.detail;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.kabeldeutschland.tvapp.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class EpgDetailViewHolder extends RecyclerView.ViewHolder {


    /**
     * 24-hour clock without seconds, e.g. 20:15.
     */
    SimpleDateFormat timeFormat;
    /**
     * Short weekday from the custom symbols, then a two-digit day with a dot and the short month
     * name.
     */
    SimpleDateFormat dayFormat;
    TextView titleView;
    TextView detailView;
    ImageView iconView;
    TextView timeView;
    View rootView;

    public EpgDetailViewHolder(View v) {
        super(v);
        if (v != null) {
            titleView = (TextView) v.findViewById(R.id.textView_title);
            detailView = (TextView) v.findViewById(R.id.textView_detail);
            timeView = (TextView) v.findViewById(R.id.textView_time);
            iconView = (ImageView) v.findViewById(R.id.recording_state_image);
            rootView = v.findViewById(R.id.root_layout);
        }

        DateFormatSymbols symbols = new DateFormatSymbols();
        // setShortWeekdays reads entries at the Calendar.SUNDAY to Calendar.SATURDAY indexes, 1 to
        // 7, so index 0 of the array is not used as a weekday.
        symbols.setShortWeekdays(v.getResources().getStringArray(R.array.home_short_weekday));
        timeFormat = new SimpleDateFormat("HH:mm", Locale.GERMANY);
        dayFormat = new SimpleDateFormat("E, dd. MMM", Locale.GERMANY);
        dayFormat.setDateFormatSymbols(symbols);
    }

    /**
     * The title always uses text_color whatever is passed; only detail and time take colorResId,
     * and the adapter sets the time colour again after this call.
     */
    final void applyTextColor(int colorResId) {
        titleView.setTextColor(titleView.getResources().getColor(R.color.text_color));
        detailView.setTextColor(detailView.getResources().getColor(colorResId));
        timeView.setTextColor(timeView.getResources().getColor(colorResId));
    }
}
