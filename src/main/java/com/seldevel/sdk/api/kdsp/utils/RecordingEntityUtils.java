/*
 * Classifies recording entities as single recordings, folders or series, and reads EPG program
 * metadata to build display titles and spot series programs. Metadata lookups go through
 * getMetaValueByKey, which turns a missing program or key into an empty string, so callers test
 * results with TextUtils.isEmpty. isSameChannel asks the KdspRecordingManager singleton for the
 * program's recording entity, first by identifier and then by program, and compares its channel id
 * with the channel's KDSP_ID meta value.
 */
package com.seldevel.sdk.api.kdsp.utils;

import android.text.TextUtils;

import com.seldevel.sdk.api.kdsp.KdspRecordingManager;
import com.seldevel.sdk.api.kdsp.responses.RecordingResponse;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.Media;

public class RecordingEntityUtils {


    /**
     * A single recording has a recording and no folder; the recording definition is not checked.
     */
    public static boolean isSingleRecording(RecordingResponse.RecordingEntityContainer.RecordingEntity item) {
        return (item != null && item.getRecording() != null && item.getRecordingFolder() == null);
    }

    /**
     * Requires no recording definition, so an entity that passes isSeries never passes this check.
     */
    public static boolean isFolder(RecordingResponse.RecordingEntityContainer.RecordingEntity item) {
        return (item != null && item.getRecordingDefinition() == null && item.getRecordingFolder() != null);
    }

    public static boolean isSeries(RecordingResponse.RecordingEntityContainer.RecordingEntity item) {
        return (item != null && item.getRecordingDefinition() != null && RecordingResponse.RecordingEntityContainer.RecordingDefinition.FolderType.Series.type.equals(item.getRecordingDefinition().getType()));
    }

    public static boolean isSeriesBaseOnMeta(EPGProgram program) {
        if (program == null) {
            return false;
        }
        // A program counts as a series when its season_id meta value is non-empty.
        return !TextUtils.isEmpty(getMetaValueByKey(program, "season_id"));
    }

    public static String getMetaValueByKey(EPGProgram program, String key) {
        if (program == null) {
            return "";
        }
        if (program.getMeta(key) == null) {
            return "";
        }
        // Only the first value stored under the key is returned.
        return program.getMeta(key).get(0);
    }

    public static String getFormattedProgramName(EPGProgram program) {
        // A null program gives an empty title, and the overload then returns an empty string
        // anyway.
        return getFormattedProgramName(program, program != null ? program.getProgramName() : "");
    }

    public static String getFormattedProgramName(EPGProgram program, String title) {
        if (program == null) {
            return "";
        }

        // The capitalised key is tried first and the lower-case key only when it yields nothing.
        String sNum = getMetaValueByKey(program, "Season num");
        if (TextUtils.isEmpty(sNum)) {
            sNum = getMetaValueByKey(program, "season num");
        }

        String epNum = getMetaValueByKey(program, "Episode num");
        if (TextUtils.isEmpty(epNum)) {
            epNum = getMetaValueByKey(program, "episode num");
        }

        String result;

        // With season 2 and episode 5 the result is "Title, 2/5"; with only episode 5 it is
        // "Title, 5"; with neither it is "Title, " because the empty value is still formatted.
        if (TextUtils.isEmpty(sNum) || TextUtils.isEmpty(epNum)) {
            result = String.format("%s, %s", title, TextUtils.isEmpty(sNum) ? epNum : sNum);
        } else {
            result = String.format("%s, %s/%s", title, sNum, epNum);
        }

        return result;
    }

    /**
     * Whether the recording entity of the program belongs to the given channel.
     *
     * @param mediaChannel    the channel compare with.
     * @param downloadingItem the program whose recording entity holds the channel info.
     */
    public static boolean isSameChannel(Media mediaChannel, EPGProgram downloadingItem) {
        RecordingResponse.RecordingEntityContainer.RecordingEntity currentRecordingEntity = KdspRecordingManager.getInstance().getRecordingEntityById(downloadingItem.getEPGProgramIdentifierStr());

        if (currentRecordingEntity == null) {
            currentRecordingEntity = KdspRecordingManager.getInstance().getEntityForProgram(downloadingItem);
        }
        // If no entity is found and mediaChannel is null, both ids are empty strings and the
        // method returns true.
        String epgChannelID = currentRecordingEntity != null ? currentRecordingEntity.getChannelId() : "";
        String mediaChannelID = mediaChannel != null ? mediaChannel.getMeta("KDSP_ID") : "";
        return TextUtils.equals(epgChannelID, mediaChannelID);
    }
}
