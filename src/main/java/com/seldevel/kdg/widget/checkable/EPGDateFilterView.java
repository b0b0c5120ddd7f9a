/*
 * Shows a collapsed date label that expands into seven day choices: today, tomorrow, then five
 * formatted dates. Tapping the label hides it and its icon and shows the day list. Tapping a day
 * or the background hides the list again and works out a day index. The listener is told that
 * index before setPickedDay updates the label and moves the highlight. Only the highlighted day
 * uses the main text color; the others keep the sub-text color.
 */
package com.seldevel.kdg.widget.checkable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.util.EpgDateFormatter;
import com.seldevel.kdg.widget.common.KDGTextView;

import java.util.Calendar;

public class EPGDateFilterView extends RelativeLayout implements View.OnClickListener {

    /**
     * Index 0–6 into dayViews and the day offset from today. It starts at 0 to match the initial
     * highlight on today.
     */
    private int pickedDay;
    private View backgroundView;
    private KDGTextView dateTextView;
    private KDGTextView[] dayViews;
    private KDGTextView highlightedDayView;
    private OnDayPickedListener onDayPickedListener;

    public EPGDateFilterView(Context context) {
        super(context);
        initViews();
    }

    public EPGDateFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public EPGDateFilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Precondition: day must be 0–6, or the array access throws. If the day is already picked,
     * nothing happens, so the label and highlight stay as they are.
     */
    public void setPickedDay(int day) {
        if (pickedDay != day) {
            pickedDay = day;
            dateTextView.setText(dayViews[pickedDay].getText());
            // The old highlight is dimmed before the new one is set, so exactly one day keeps the
            // highlight color.
            highlightedDayView.setTextColor(getResources().getColor(R.color.sub_text_color));
            setHighlightTextView(dayViews[day]);
        }
    }

    public void setOnDayPickedListener(OnDayPickedListener listener) {
        this.onDayPickedListener = listener;
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.epg_date_filter, this);

        dateTextView = (KDGTextView) findViewById(R.id.choose_date);
        backgroundView = findViewById(R.id.bg);

        dayViews = new KDGTextView[7];
        dayViews[0] = (KDGTextView) findViewById(R.id.tv1);
        dayViews[1] = (KDGTextView) findViewById(R.id.tv2);
        dayViews[2] = (KDGTextView) findViewById(R.id.tv3);
        dayViews[3] = (KDGTextView) findViewById(R.id.tv4);
        dayViews[4] = (KDGTextView) findViewById(R.id.tv5);
        dayViews[5] = (KDGTextView) findViewById(R.id.tv6);
        dayViews[6] = (KDGTextView) findViewById(R.id.tv7);

        for (int i = 0; i < dayViews.length; i++) {
            dayViews[i].setOnClickListener(this);
            if (i == 0) {
                dayViews[i].setText(getResources().getString(R.string.epg_today));
            } else if (i == 1) {
                dayViews[i].setText(getResources().getString(R.string.epg_tomorrow));
            } else {
                // For i ≥ 2 the date is today plus i days, so i = 2 is the day after tomorrow. It
                // is computed once, at construction.
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, i);
                dayViews[i].setText(EpgDateFormatter.formatDayAndDate(getContext(), calendar));
            }
        }

        backgroundView.setOnClickListener(this);
        dateTextView.setOnClickListener(this);
        // Today starts highlighted, in step with pickedDay = 0.
        setHighlightTextView(dayViews[0]);
    }

    private void setHighlightTextView(KDGTextView view) {
        highlightedDayView = view;
        highlightedDayView.setTextColor(getResources().getColor(R.color.text_color));
    }

    @Override
    public void onClick(View v) {
        // The collapsed label opens the list. Any other click source reaching this listener (a day
        // or the background) closes it.
        if (v == dateTextView) {
            findViewById(R.id.days_layout).setVisibility(VISIBLE);
            for (int i = 0; i < dayViews.length; i++) {
                dayViews[i].setVisibility(VISIBLE);
            }
            dateTextView.setVisibility(GONE);
            findViewById(android.support.v4.R.id.icon).setVisibility(GONE);
        } else {
            for (int i = 0; i < dayViews.length; i++) {
                dayViews[i].setVisibility(INVISIBLE);
            }
            findViewById(R.id.days_layout).setVisibility(GONE);
            // Clears any background color on this view itself when the list closes.
            setBackgroundColor(getResources().getColor(android.R.color.transparent));
            dateTextView.setVisibility(VISIBLE);
            findViewById(android.support.v4.R.id.icon).setVisibility(VISIBLE);
            // Stays 0 for tv1. A tap on the background dismisses the list and keeps the picked
            // day.
            int dayIndex = v == backgroundView ? pickedDay : 0;
            // Maps tv2–tv7 to 1–6, so tapping tv4 gives 3. Ids not listed keep the value chosen
            // above.
            switch (v.getId()) {
                case R.id.tv2:
                    dayIndex = 1;
                    break;
                case R.id.tv3:
                    dayIndex = 2;
                    break;
                case R.id.tv4:
                    dayIndex = 3;
                    break;
                case R.id.tv5:
                    dayIndex = 4;
                    break;
                case R.id.tv6:
                    dayIndex = 5;
                    break;
                case R.id.tv7:
                    dayIndex = 6;
                    break;
                default:
                    break;
            }
            // The listener is optional. When it runs, the label and highlight still show the
            // previous day.
            if (onDayPickedListener != null) {
                onDayPickedListener.onDayPicked(dayIndex);
            }
            // When dayIndex equals pickedDay, as after a background tap, this does nothing.
            setPickedDay(dayIndex);
        }
    }

    public interface OnDayPickedListener {
        /**
         * Receives the 0-based day offset from today.
         */
        void onDayPicked(int i);
    }
}
