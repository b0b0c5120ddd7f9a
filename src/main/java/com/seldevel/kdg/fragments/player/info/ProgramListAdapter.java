/*
 * Adapts a list of EPG programmes to pages of ProgramInfoView, with one page per programme plus a
 * trailing blank page. A fractional dimension resource sets each programme page's share of the
 * parent width, and the blank page takes the remainder. Programme pages show title, subtitle,
 * description, metadata and time range, and the time is brand-coloured while the programme is
 * airing.
 */
package com.seldevel.kdg.fragments.player.info;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.logic.ProgramMetaUtils;
import com.seldevel.kdg.util.EpgDateFormatter;
import com.seldevel.sdk.catalog.EPGProgram;

import java.util.ArrayList;
import java.util.List;

public final class ProgramListAdapter extends BaseAdapter {

    /**
     * Only the constructor touches this list here, so it must be filled from outside the class;
     * the count then grows to its size plus one for the blank page.
     */
    List<EPGProgram> programs;
    private Context context;
    private Resources resources;
    private float pageWidthRatio = 1.0f;

    public ProgramListAdapter(Context context) {

        this.context = context;
        this.resources = this.context.getResources();
        this.programs = new ArrayList<EPGProgram>();

        TypedValue outValue = new TypedValue();
        // The dimension is resolved as a float fraction, so a value of 0.8 makes each programme
        // page 80% of the parent width.
        this.resources.getValue(R.dimen.player_infopanel_program_page_width, outValue, true);
        this.pageWidthRatio = outValue.getFloat();

    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        ProgramInfoView view = null;

        if (convertView == null) {
            view = (ProgramInfoView) LayoutInflater.from(this.context).inflate(
                    R.layout.player_program_info_sub_item, parent, false);
        } else {
            view = (ProgramInfoView) convertView;
        }

        // The extra blank page clears every text and the metadata, so a recycled view does not
        // keep showing an old programme.
        if (isLastPosition(position)) {
            view.metadataView.setMetadataItems(null);
            view.titleView.setText(null);
            view.subtitleView.setText(null);
            view.descriptionView.setText(null);
            view.timeView.setText(null);
        } else {
            final EPGProgram program = getProgram(position);
            // Recycled views may keep an old scroll offset, so each programme page is reset to the
            // top.
            view.scrollView.setScrollY(0);

            if (program != null) {

                view.titleView.setText(program.getProgramName());
                String subtitle = ProgramMetaUtils.getFirstMeta(program, "subtitle");
                view.subtitleView.setText(subtitle);

                view.descriptionView.setText(program.getProgramDescription());
                view.metadataView.setMetadataItems(ProgramMetaUtils.buildMetaGroups(
                        view.getContext(), program));

                String time = EpgDateFormatter.formatTimeRange(view.getContext(), program);
                view.timeView.setText(time);

                // brand color indicates whether the current time falls within the program's
                // broadcast time
                if (program.isNow())
                    view.timeView.setTextColor(view.getContext().getResources()
                            .getColor(R.color.brand_color));
                else
                    view.timeView.setTextColor(view.getContext().getResources()
                            .getColor(R.color.text_color));
            }

        }

        // With a ratio of 0.8 and a parent 1000 px wide, programme pages get 800 px and the blank
        // page gets 200 px; if the parent is not yet measured, the width is 0.
        final float stretchFactor = isLastPosition(position) ? (1.0f - pageWidthRatio) : pageWidthRatio;
        int itemWidth = (int) (parent.getMeasuredWidth() * stretchFactor);
        view.getLayoutParams().width = itemWidth;

        return view;
    }

    @Override
    public final int getCount() {
        // An empty list gives no pages at all rather than a lone blank page; otherwise 3
        // programmes give 4 pages.
        return this.programs.isEmpty() ? 0 : this.programs.size() + 1;
    }

    @Override
    public final Object getItem(int position) {
        return getProgram(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    private EPGProgram getProgram(int position) {
        return this.programs.get(position);
    }

    private boolean isLastPosition(int position) {
        // The last position is the blank page, at index programs.size().
        return (position == (getCount() - 1));
    }

}
