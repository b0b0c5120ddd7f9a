/*
 * Orders recording entities and the recordings inside them by timestamp or folder name. The
 * list-returning sorts work on the list they are given, sorting it in place with Collections.sort
 * and returning that same reference, while a null or empty list comes back untouched. Date sorts
 * put the largest value first, except getSortedSeriesList, which first stamps each series entity
 * with its latest planned recording date and then sorts by that stamp smallest first. SortParam
 * selects which timestamp the date comparators read, and the two sortRecordingsIn methods apply
 * the planned-date sort to recordings nested in series or folder entities.
 */
package com.seldevel.sdk.api.kdsp.utils;

import com.seldevel.sdk.api.kdsp.responses.RecordingResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecordingsSorter {

    /**
     * Newest creation time first; entities without a recording are handled as in
     * getSortedSingleListByType.
     */
    public static List<RecordingResponse.RecordingEntityContainer.RecordingEntity> getSortedSingleListByCreationDate(List<RecordingResponse.RecordingEntityContainer.RecordingEntity> entities) {
        return getSortedSingleListByType(entities, SortParam.CreationDate);
    }

    /**
     * Newest planned date first, with the same null handling.
     */
    public static List<RecordingResponse.RecordingEntityContainer.RecordingEntity> getSortedSingleListByPlannedDate(List<RecordingResponse.RecordingEntityContainer.RecordingEntity> entities) {
        return getSortedSingleListByType(entities, SortParam.PlannedDate);
    }

    /**
     * Series entities get their stamp from getNewestTimeForSeries; other entities keep whatever
     * newest time they already hold, and all entities are then compared on that value.
     */
    public static List<RecordingResponse.RecordingEntityContainer.RecordingEntity> getSortedSeriesList(List<RecordingResponse.RecordingEntityContainer.RecordingEntity> entities) {
        // This is the caller's list, not a copy, so the caller sees the new order.
        final List<RecordingResponse.RecordingEntityContainer.RecordingEntity> entitiesCopy = entities;
        if (!ListUtils.isEmpty(entitiesCopy)) {

            //Make sure that new recording time will be set to the folder itself
            for (final RecordingResponse.RecordingEntityContainer.RecordingEntity entity : entitiesCopy) {
                if (RecordingEntityUtils.isSeries(entity)) {
                    ArrayList<RecordingResponse.RecordingEntityContainer.Recording> recordings = entity.getRecordingsInFolder().getRecordings();
                    if (!ListUtils.isEmpty(recordings)) {
                        long newestTime = getNewestTimeForSeries(recordings);
                        // -1 means no recording had a planned date above -1, so the entity's
                        // existing stamp is kept.
                        if (newestTime != -1) {
                            entity.setNewestTime(newestTime);
                        }
                    }
                }
            }

            // Ascending order: an entity stamped 100 sorts before one stamped 300, and a null
            // entity compares equal to any other.
            Collections.sort(entitiesCopy, new Comparator<RecordingResponse.RecordingEntityContainer.RecordingEntity>() {
                @Override
                public int compare(RecordingResponse.RecordingEntityContainer.RecordingEntity lhs, RecordingResponse.RecordingEntityContainer.RecordingEntity rhs) {


                    if (lhs != null && rhs != null) {
                        long lNewestTime = lhs.getNewestTime();
                        long rNewestTime = rhs.getNewestTime();

                        if (rNewestTime == lNewestTime) {
                            return 0;
                        } else if (rNewestTime < lNewestTime) {
                            return 1;
                        } else {
                            return -1;
                        }
                    } else {
                        return 0;
                    }
                }
            });
        }
        return entitiesCopy;
    }

    /**
     * Returns the largest planned date, starting from -1; for planned dates 100, 300 and 200 the
     * loop keeps 100, then 300, and returns 300.
     */
    private static long getNewestTimeForSeries(List<RecordingResponse.RecordingEntityContainer.Recording> recordingsList) {
        long newestTime = -1;

        for (RecordingResponse.RecordingEntityContainer.Recording recording : recordingsList) {
            if (newestTime < recording.getPlannedDate()) {
                newestTime = recording.getPlannedDate();
            }
        }

        return newestTime;
    }

    /**
     * Sorts by folder name ignoring case, so "alpha" comes before "Beta"; when either side lacks a
     * folder or a name the pair compares equal.
     */
    public static List<RecordingResponse.RecordingEntityContainer.RecordingEntity> getSortedFoldersList(List<RecordingResponse.RecordingEntityContainer.RecordingEntity> entities) {
        final List<RecordingResponse.RecordingEntityContainer.RecordingEntity> entitiesCopy = entities;
        if (!ListUtils.isEmpty(entitiesCopy)) {
            Collections.sort(entitiesCopy, new Comparator<RecordingResponse.RecordingEntityContainer.RecordingEntity>() {
                @Override
                public int compare(RecordingResponse.RecordingEntityContainer.RecordingEntity lhs, RecordingResponse.RecordingEntityContainer.RecordingEntity rhs) {
                    if (lhs != null && rhs != null) {

                        if (lhs.getRecordingFolder() != null && rhs.getRecordingFolder() != null) {
                            if (lhs.getRecordingFolder().getName() != null && rhs.getRecordingFolder().getName() != null) {
                                String lName = lhs.getRecordingFolder().getName();
                                String rName = rhs.getRecordingFolder().getName();
                                return lName.compareToIgnoreCase(rName);
                            }
                        }
                    }
                    return 0;
                }
            });
        }

        return entitiesCopy;
    }

    /**
     * Sorts in place on the timestamp chosen by sortParam, largest first: for planned dates lhs
     * 100 and rhs 300, rhs > lhs returns 1, so 300 ends up ahead; a null recording compares equal
     * to any other.
     */
    public static List<RecordingResponse.RecordingEntityContainer.Recording> getSortedListByType(List<RecordingResponse.RecordingEntityContainer.Recording> recordings, final SortParam sortParam) {
        final List<RecordingResponse.RecordingEntityContainer.Recording> recordingsCopy = recordings;
        if (!ListUtils.isEmpty(recordingsCopy)) {
            Collections.sort(recordingsCopy, new Comparator<RecordingResponse.RecordingEntityContainer.Recording>() {
                @Override
                public int compare(RecordingResponse.RecordingEntityContainer.Recording lhs, RecordingResponse.RecordingEntityContainer.Recording rhs) {
                    if (lhs != null && rhs != null) {
                        long lParam = -1;
                        long rParam = -1;
                        switch (sortParam) {
                            case CreationDate:
                                lParam = lhs.getCreationTime();
                                rParam = rhs.getCreationTime();
                                break;
                            case PlannedDate:
                                lParam = lhs.getPlannedDate();
                                rParam = rhs.getPlannedDate();
                                break;
                            case ActualDate:
                                lParam = lhs.getActualDate();
                                rParam = rhs.getActualDate();
                                break;
                        }
                        if (rParam == lParam) {
                            return 0;
                        } else if (rParam > lParam) {
                            return 1;
                        } else {
                            return -1;
                        }
                    } else {
                        return 0;
                    }
                }
            });
        }
        return recordingsCopy;
    }

    /**
     * Same largest-first rule as getSortedListByType, but reads the timestamp from each entity's
     * single recording.
     */
    private static List<RecordingResponse.RecordingEntityContainer.RecordingEntity> getSortedSingleListByType(List<RecordingResponse.RecordingEntityContainer.RecordingEntity> entities, final SortParam sortParam) {
        final List<RecordingResponse.RecordingEntityContainer.RecordingEntity> entitiesCopy = entities;
        if (!ListUtils.isEmpty(entitiesCopy)) {
            Collections.sort(entitiesCopy, new Comparator<RecordingResponse.RecordingEntityContainer.RecordingEntity>() {
                @Override
                public int compare(RecordingResponse.RecordingEntityContainer.RecordingEntity lhs, RecordingResponse.RecordingEntityContainer.RecordingEntity rhs) {


                    // Returning 0 here keeps the switch from calling getRecording() on a null
                    // entity or reading a null recording.
                    if (assertRecordingsNull(lhs, rhs)) return 0;

                    long lParam = -1;
                    long rParam = -1;
                    switch (sortParam) {
                        case CreationDate:
                            lParam = lhs.getRecording().getCreationTime();
                            rParam = rhs.getRecording().getCreationTime();
                            break;
                        case PlannedDate:
                            lParam = lhs.getRecording().getPlannedDate();
                            rParam = rhs.getRecording().getPlannedDate();
                            break;
                        case ActualDate:
                            lParam = lhs.getRecording().getActualDate();
                            rParam = rhs.getRecording().getActualDate();
                            break;
                    }
                    if (rParam == lParam) {
                        return 0;
                    } else if (rParam > lParam) {
                        return 1;
                    } else {
                        return -1;
                    }

                }
            });
        }
        return entitiesCopy;
    }

    private static boolean assertRecordingsNull(RecordingResponse.RecordingEntityContainer.RecordingEntity lhs, RecordingResponse.RecordingEntityContainer.RecordingEntity rhs) {
        // The entity check runs first, so the short-circuit stops before getRecording() is called
        // on a null entity.
        return assertEntityIsNull(lhs, rhs) || lhs.getRecording() == null || rhs.getRecording() == null;
    }

    private static boolean assertEntityIsNull(RecordingResponse.RecordingEntityContainer.RecordingEntity lhs, RecordingResponse.RecordingEntityContainer.RecordingEntity rhs) {
        return lhs == null || rhs == null;
    }


    /**
     * Each series entity's recordings are sorted in place by planned date, newest first, and set
     * back on the entity; other entities are left alone.
     */
    public static void sortRecordingsInSeries(ArrayList<RecordingResponse.RecordingEntityContainer.RecordingEntity> entities) {
        List<RecordingResponse.RecordingEntityContainer.Recording> sortedRecordings;
        if (!ListUtils.isEmpty(entities)) {
            for (RecordingResponse.RecordingEntityContainer.RecordingEntity entity : entities) {
                if (RecordingEntityUtils.isSeries(entity)) {
                    sortedRecordings = getSortedListByType(entity.getRecordingsInFolder()
                            .getRecordings(), SortParam.PlannedDate);
                    // The same list object is set back, since getSortedListByType returns its
                    // argument.
                    entity.getRecordingsInFolder().setRecordings((ArrayList) sortedRecordings);
                }

            }
        }
    }

    public static void sortRecordingsInFolders(ArrayList<RecordingResponse.RecordingEntityContainer.RecordingEntity> entities) {


        List<RecordingResponse.RecordingEntityContainer.Recording> sortedRecordings;
        if (!ListUtils.isEmpty(entities)) {
            for (RecordingResponse.RecordingEntityContainer.RecordingEntity entity : entities) {
                // isFolder excludes entities with a recording definition, so series recordings are
                // left to sortRecordingsInSeries.
                if (RecordingEntityUtils.isFolder(entity)) {
                    sortedRecordings = getSortedListByType(entity.getRecordingsInFolder()
                            .getRecordings(), SortParam.PlannedDate);
                    entity.getRecordingsInFolder().setRecordings((ArrayList) sortedRecordings);
                }

            }
        }

    }

    /**
     * Chooses the timestamp the date comparators read: creation time, planned date or actual date.
     */
    public enum SortParam {
        CreationDate, PlannedDate, ActualDate
    }
}
