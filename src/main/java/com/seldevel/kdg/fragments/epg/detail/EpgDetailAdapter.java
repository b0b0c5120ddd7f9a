/*
 * Binds a channel's EPG programmes to list rows. setPrograms replaces the backing list together
 * with the channel, and onBindViewHolder fills each row's texts and picks a recording overlay from
 * KdspRecordingManager. A row gets the live-recording colour and icon, the scheduled colour and
 * icon, or the default drawable background. Either overlay is shown only when the programme
 * belongs to the stored channel. The time text is then tinted separately depending on whether the
 * programme is airing.
 */
package com.seldevel.kdg.fragments.epg.detail;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.util.EpgDateFormatter;
import com.seldevel.kdg.util.RecordingOverlayUtils;
import com.seldevel.sdk.api.kdsp.KdspRecordingManager;
import com.seldevel.sdk.api.kdsp.utils.RecordingEntityUtils;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.Media;

import java.util.ArrayList;
import java.util.List;

public final class EpgDetailAdapter extends RecyclerView.Adapter {

    /**
     * Package-visible so the fragment can check for an empty list before loading; created in the
     * constructor and only cleared and refilled by setPrograms.
     */
    List<EPGProgram> programs;
    /**
     * Channel passed to setPrograms; recording overlays are drawn only for programmes that
     * RecordingEntityUtils matches to this channel.
     */
    private Media media;

    public EpgDetailAdapter() {
        this.programs = new ArrayList<EPGProgram>();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        EpgDetailViewHolder viewHolder = (EpgDetailViewHolder) holder;
        EPGProgram program = getProgram(position);
        Media media = this.media;
        viewHolder.titleView.setText(program.getProgramName());
        viewHolder.detailView.setText(program.getProgramDescription());

        // Produces two lines, for example "20:15 - 21:45" over the start day in the holder's
        // weekday format; the day comes from the start time only, so a programme running past
        // midnight shows its start date.
        viewHolder.timeView.setText(String.format("%s - %s\n%s",
                viewHolder.timeFormat.format(program.getProgramStartTime()),
                viewHolder.timeFormat.format(program.getProgramEndTime()),
                viewHolder.dayFormat.format(program.getProgramStartTime())));

        KdspRecordingManager recordingManager = KdspRecordingManager.getInstance();
        boolean hasMediaWithCorrectChanel = RecordingEntityUtils.isSameChannel(media, program);
        // -1 keeps the default row background below.
        int backgroundColor = -1;
        // A live recording takes precedence: the scheduled branch below is reached only when the
        // programme is not being recorded right now.
        if (recordingManager.isRecordingNow(program) && hasMediaWithCorrectChanel) {
            backgroundColor = ContextCompat.getColor(viewHolder.iconView.getContext(), R.color.red_recording_epg_overlay);
            viewHolder.iconView.setVisibility(View.VISIBLE);
            Drawable drawable = ContextCompat.getDrawable(viewHolder.iconView.getContext(), RecordingOverlayUtils.getRecordingIcon(program, true));
            viewHolder.iconView.setImageDrawable(drawable);
            viewHolder.applyTextColor(R.color.text_color);
        } else {
            // A series recording or any recording status marks the row as scheduled; without a
            // channel match the row falls through to the plain branch.
            if ((recordingManager.isProgramRecordedAsSeries(program) || recordingManager.hasRecordingsStatus(program)) && hasMediaWithCorrectChanel) {
                backgroundColor = ContextCompat.getColor(viewHolder.iconView.getContext(), R.color.red_scheduled_epg_overlay);
                viewHolder.iconView.setVisibility(View.VISIBLE);
                Drawable drawable = ContextCompat.getDrawable(viewHolder.iconView.getContext(), RecordingOverlayUtils.getRecordingIcon(program, false));
                viewHolder.iconView.setImageDrawable(drawable);
                viewHolder.applyTextColor(R.color.text_color);
            } else {
                // Holders are recycled, so hiding the icon and resetting the colours here removes
                // an overlay left over from an earlier row.
                viewHolder.iconView.setVisibility(View.GONE);
                viewHolder.applyTextColor(R.color.sub_text_color);
            }
        }

        // Set after applyTextColor, so the airing colour of the time is not overwritten.
        if (EpgDateFormatter.isAiring(program)) {
            viewHolder.timeView.setTextColor(viewHolder.timeView.getContext().getResources().getColorStateList(R.color.branded_half_opacity_color));
        } else {
            viewHolder.timeView.setTextColor(viewHolder.timeView.getContext().getResources().getColorStateList(R.color.sub_text_color));
        }

        // Only the two overlay branches change backgroundColor; otherwise the drawable is applied
        // again, which also replaces a colour left on a recycled row.
        if (backgroundColor != -1) {
            viewHolder.rootView.setBackgroundColor(backgroundColor);
        } else {
            // setBackground exists only from API 16, so older versions need setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                viewHolder.rootView.setBackgroundDrawable(viewHolder.rootView.getResources().getDrawable(R.drawable.epg_detail_background));
            } else {
                viewHolder.rootView.setBackground(viewHolder.rootView.getResources().getDrawable(R.drawable.epg_detail_background));
            }

        }
    }

    @Override
    public int getItemCount() {
        return programs.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_epg_detail_item, parent, false);

        return new EpgDetailViewHolder(view);
    }

    /**
     * Returns null for any position outside the list, including while the list is empty during a
     * reload; the fragment's click and refresh code relies on this null.
     */
    public EPGProgram getProgram(int position) {
        if (position >= 0 && position < programs.size()) {
            return programs.get(position);
        }
        return null;
    }

    /**
     * Passing null programs just clears the list, which loadPrograms uses to empty the screen
     * before a request. The elements are copied into the adapter's own list, so later changes to
     * the caller's list are not seen.
     */
    public void setPrograms(List<EPGProgram> programs, Media channel) {
        media = channel;
        this.programs.clear();
        if (programs != null) {
            this.programs.addAll(programs);
        }
        notifyDataSetChanged();
    }

}
