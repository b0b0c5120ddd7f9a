/*
 * Supplies the labels of the guide's time ruler: one cell for each half hour, "0:00" through
 * "23:30", repeated over seven days, each at least half an hour of the guide's width.
 */
package com.seldevel.kdg.epg.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.fragments.epg.guide.EpgGuide;

public final class EpgTimeAdapter extends BaseAdapter {

    @Override
    public int getCount() {
        // 24 hours times 2 slots times 7 days gives 336 cells.
        return 24 * 2 * 7;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = null;
        TextView holder = null;
        // Position 51 becomes slot 3 of its day, which is hour 1 with an odd slot, so the label is
        // "1:30". Hours are not zero-padded, so slot 18 gives "9:00".
        int newPosition = position % 48;
        int hour = newPosition / 2;

        // width of a half-hour slot
        int minWidth = (int) (EpgGuide.getHourWidth() * 1800000f / 3600000f);

        if (convertView == null) {
            // inflate the layout
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_text, null);
            // configure view holder
            holder = (TextView) rowView.findViewById(android.support.v4.R.id.text);
            // Color and minimum width are set only on inflation; recycled cells keep them, and
            // only the text changes on rebinding.
            holder.setTextColor(holder.getResources().getColor(R.color.sub_text_color));
            holder.setMinWidth(minWidth);
            rowView.setTag(holder);
        } else {
            rowView = convertView;
            holder = (TextView) rowView.getTag();
        }

        // get element from the data set at the given position
        int m = newPosition % 2;
        holder.setText(new StringBuilder().append(hour).append(":").append((m == 0) ? "00" : "30")
                .toString());
        return rowView;
    }

}
