/*
 * Lays out one channel's programs as a horizontal row of cards, each as wide as its duration in
 * hours times EpgGuide's hour width, and colors each card by recording state. setPrograms replaces
 * the program array and rebuilds two TreeMaps that map start and end times to array indexes.
 * findProgramIndexes uses the end-time map to narrow the scan for programs inside a time window
 * and writes the matches into a shared buffer. The public currentTime field decides which programs
 * count as live when cards are bound.
 */
package com.seldevel.kdg.epg.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.kabeldeutschland.tvapp.R;
import com.seldevel.kdg.fragments.epg.guide.EpgGuide;
import com.seldevel.kdg.logic.MediaListManager;
import com.seldevel.kdg.logic.ProgramMetaUtils;
import com.seldevel.kdg.logic.api.InsideNetworkManager;
import com.seldevel.kdg.util.RecordingOverlayUtils;
import com.seldevel.kdg.types.KdgEpgProgram;
import com.seldevel.kdg.widget.checkable.EPGItemView;
import com.seldevel.sdk.api.kdsp.KdspRecordingManager;
import com.seldevel.sdk.api.kdsp.utils.RecordingEntityUtils;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.Media;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class EpgProgramAdapter extends BaseAdapter {

    public Media channel = null;
    /**
     * Set only when the channel's external ID is non-empty and all digits; otherwise it stays -1.
     */
    private int channelNumber = -1;
    private ArrayList<Integer> indexList = new ArrayList<Integer>();

    public EpgProgramAdapter(Media channel) {
        this.channel = channel;
        if (this.channel != null) {
            String channelExternalId = MediaListManager.getInstance().getExternalIdFor(this.channel);
            if (!TextUtils.isEmpty(channelExternalId) && TextUtils.isDigitsOnly(channelExternalId)) {
                channelNumber = Integer.parseInt(channelExternalId);
            }

        }
        this.programs = new EPGProgram[0];
        startTimeIndex = new TreeMap<Long, Integer>();
        endTimeIndex = new TreeMap<Long, Integer>();
        // One shared result buffer for findProgramIndexes. Results end at the first -1; it starts
        // with room for 49 matches and grows when a range needs more.
        matchingIndexes = new int[50];
        for (int i = 0; i < 50; i++) {
            matchingIndexes[i] = -1;
        }
    }

    @Override
    public int getCount() {
        return programs.length;
    }

    @Override
    public Object getItem(int position) {
        return programs[position];
    }

    @Override
    public long getItemId(int position) {
        // IDs are the program hash codes.
        return programs[position].hashCode();
    }

    private EPGProgram[] programs = null;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        ProgramViewHolder holder;

        if (convertView == null) {
            // inflate the layout
            LayoutInflater inflater = (LayoutInflater)
                    parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.fragment_epg_program, parent, false);
            // configure view holder
            holder = new ProgramViewHolder(rowView);
            rowView.setTag(holder);
        } else {
            holder = (ProgramViewHolder) convertView.getTag();
            rowView = convertView;
        }

        final EPGProgram item = (EPGProgram) getItem(position);

        holder.itemView.setProgramTitle(item.getProgramName());
        holder.itemView.setTimeText(((KdgEpgProgram) item).getFormattedTime());
        String subTitle = ProgramMetaUtils.getFirstMeta(item, "subtitle");
        holder.itemView.setProgramSubtitle(subTitle);

        // Recording statuses manager
        KdspRecordingManager recordingManager = KdspRecordingManager.getInstance();

        // variable for holding the color of background
        int color = ContextCompat.getColor(rowView.getContext(), R.color.channel_overlay);
        // variable for holding the color of progress bar
        int progressBarColor = R.color.brand_color;
        Drawable recordingStatusIcon = null;

        // finding if on home network and if the program belongs to this channel
        boolean isOnHomeNetwork = InsideNetworkManager.isConnected();
        boolean isEqualToHomeNetworkChannel = RecordingEntityUtils.isSameChannel(channel, item);

        // finding if the program is being recorded
        if (isOnHomeNetwork && isEqualToHomeNetworkChannel) {

            // program is recorded or scheduled now
            boolean isProgramRecordedOrScheduled = recordingManager.isProgramRecordedAsSeries(item) || recordingManager.hasRecordingsStatus(item);
            // program has a recording status and its entity is not a series
            boolean isProgramRecordedAndScheduledAsSeries = !RecordingEntityUtils.isSeries(recordingManager.getEntityForProgram(item))
                    && recordingManager.hasRecordingsStatus(item);

            // if the program is now recorded
            if (recordingManager.isRecordingNow(item)) {
                color = ContextCompat.getColor(rowView.getContext(), R.color.red_recording_epg_overlay);
                progressBarColor = R.color.white;
                recordingStatusIcon = ContextCompat.getDrawable(rowView.getContext(),
                        RecordingOverlayUtils.getRecordingIcon(item, true));
                applyTextColors(holder, R.color.text_color);
            }
            // if the program is recorded or scheduled
            else if (isProgramRecordedOrScheduled || isProgramRecordedAndScheduledAsSeries) {
                color = ContextCompat.getColor(rowView.getContext(), R.color.red_scheduled_epg_overlay);
                recordingStatusIcon = ContextCompat.getDrawable(rowView.getContext(),
                        RecordingOverlayUtils.getRecordingIcon(item, false));
                applyTextColors(holder, R.color.text_color);
            }
            // otherwise the program is neither recorded nor scheduled
            else {
                recordingStatusIcon = null;
                applyTextColors(holder, R.color.sub_text_color);
            }
        }
        else {
            recordingStatusIcon = null;
            applyTextColors(holder, R.color.sub_text_color);
        }

        holder.itemView.setRecordingStateImage(recordingStatusIcon);
        holder.itemView.setProgramCardColor(color);
        holder.itemView.setProgresstColor(progressBarColor);

        // if program is live
        if (item.getProgramStartTime().getTime() <= currentTime
                && item.getProgramEndTime().getTime() >= currentTime) {
            holder.itemView.setProgress(getProgressValue(item, holder.itemView.getMaxProgress(), currentTime));
        } else {
            holder.itemView.setProgress(0);
        }

        final EPGProgram currentEpgProgram = programs[position];
        // Width is the duration in hours times the hour width. The 15-second shifts on both times
        // cancel out, so a 90-minute program with an hour width of 300 px is 450 px wide.
        float widthOfProgram = (int) (EpgGuide.getHourWidth() * ((currentEpgProgram.getProgramEndTime().getTime() - 15000 - (currentEpgProgram.getProgramStartTime()
                .getTime() - 15000)) / 3600000f));
        // The focused position keeps its own layout size instead of the width computed from its
        // duration.
        if (position != focusedIndex) {
            rowView.getLayoutParams().width = (int) widthOfProgram;
            rowView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        return rowView;
    }

    /**
     * Title and subtitle always use text_color; only the time text takes the given color.
     */
    private static void applyTextColors(ProgramViewHolder holder, int textColor) {
        holder.itemView.setTitleTextColor(holder.itemView.getResources().getColor(R.color.text_color));
        holder.itemView.setSubtitleColor(holder.itemView.getResources().getColor(R.color.text_color));
        holder.itemView.setTimeTextColor(holder.itemView.getResources().getColor(textColor));
    }

    private int focusedIndex = -1;

    @Override
    public int getItemViewType(int position) {
        // Returning -1 (AdapterView.ITEM_VIEW_TYPE_IGNORE) keeps the focused row out of view
        // recycling.
        if (focusedIndex == position) {
            return -1;
        }
        return super.getItemViewType(position);
    }

    /**
     * Pixel offset of the program's start from timeOfDay. Example: a start 30 minutes after
     * timeOfDay with an hour width of 200 gives 100; a start before timeOfDay gives a negative
     * value.
     */
    public final int getProgramOffset(long timeOfDay, int index) {
        EPGProgram program = (EPGProgram) getItem(index);
        long timeOfDayOffset = program.getProgramStartTime().getTime() - timeOfDay;
        float oneHourPerMillis = 3600000f;
        return (int) (EpgGuide.getHourWidth() * (timeOfDayOffset / oneHourPerMillis));
    }

    public long currentTime = 0;

    /**
     * Fraction of the program's duration that has elapsed, scaled to maxProgress. Example: 20:00
     * to 21:00 at 20:15 with a max of 100 gives 25. A time before the start gives a negative
     * value.
     */
    public static int getProgressValue(EPGProgram item, int maxProgress, long currentTime) {
        long maxValue = item.getProgramEndTime().getTime() - item.getProgramStartTime().getTime();
        return (int) ((currentTime - item.getProgramStartTime().getTime()) / (float) maxValue * maxProgress);
    }

    final class ProgramViewHolder {
        EPGItemView itemView;

        public ProgramViewHolder(View rootView) {
            this.itemView = (EPGItemView) rootView;
        }
    }

    /**
     * Maps each program's start time in milliseconds to its array index. When two programs share a
     * key, the later index is kept.
     */
    protected TreeMap<Long, Integer> startTimeIndex;

    protected TreeMap<Long, Integer> endTimeIndex;

    protected int[] matchingIndexes;

    /**
     * The returned array is the shared buffer, so the next call overwrites it. Callers read up to
     * the first -1.
     */
    public final int[] findProgramIndexes(long startTime, long endTime) {

        // Both bounds come from end times. The scan starts one index before the last program
        // ending strictly before startTime and stops one index after the first program ending
        // strictly after endTime, which assumes the programs are in time order.
        Map.Entry<Long, Integer> startTimeIndice = endTimeIndex.lowerEntry(startTime);
        Map.Entry<Long, Integer> endTimeIndice = endTimeIndex.higherEntry(endTime);
        int startTimeIndex = startTimeIndice == null ? 0 : startTimeIndice.getValue() - 1;
        int endTimeIndex = endTimeIndice == null ? programs.length : endTimeIndice.getValue() + 1;
        int index = 0;
        // Clamps to [0, programs.length]. Example: end times 10:00, 11:00, 12:00, 13:00 with a
        // query from 10:30 to 11:30 give -1, which is clamped to 0, and 3, so indexes 0 to 2 are
        // tested.
        startTimeIndex = startTimeIndex < 0 ? 0 : startTimeIndex;
        endTimeIndex = endTimeIndex > programs.length ? programs.length : endTimeIndex;
        // The buffer grows when the range could hold more matches than it has room for.
        if (matchingIndexes.length <= endTimeIndex - startTimeIndex) {
            matchingIndexes = new int[endTimeIndex - startTimeIndex + 1];
        }

        for (int i = startTimeIndex; i < endTimeIndex; i++) {
            EPGProgram program = (EPGProgram) getItem(i);
            if (program.isInTimeFrame(startTime, endTime)) {
                matchingIndexes[index++] = i;
            }
        }
        // Writing the end marker always fits, because the buffer is kept longer than the scanned
        // range.
        matchingIndexes[index] = -1;
        return matchingIndexes;
    }

    /**
     * Keeps the order of the given list, and the index maps and findProgramIndexes rely on that
     * order.
     */
    public final void setPrograms(List<EPGProgram> values) {
        this.programs = new EPGProgram[values.size()];
        for (int i = 0; i < values.size(); i++) {
            this.programs[i] = values.get(i);
        }
        startTimeIndex.clear();
        endTimeIndex.clear();
        for (int i = 0; i < programs.length; i++) {
            startTimeIndex.put(programs[i].getProgramStartTime().getTime(), i);
            endTimeIndex.put(programs[i].getProgramEndTime().getTime(), i);
        }
        notifyDataSetChanged();
    }

}
