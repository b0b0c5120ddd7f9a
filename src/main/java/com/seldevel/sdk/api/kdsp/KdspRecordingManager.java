/*
 * Keeps an in-memory copy of the KDSP recordings tree, split into single recordings, series and
 * folders, and answers recording-state questions about EPG programs from it. updateRecordingList
 * sends the RecordingsTree request. Its callback clears the lists, sorts each entity into a
 * bucket, orders the buckets with RecordingsSorter and then calls the registered listeners. The
 * query methods combine a program's linked recording with lookups in these lists, so their answers
 * follow the last applied tree. The record, delete and cancel methods build request parameters and
 * hand them to KdspAPIManager, returning its int result or -1 when nothing is sent.
 */
package com.seldevel.sdk.api.kdsp;

import android.text.TextUtils;

import com.seldevel.sdk.api.ApiManager;
import com.seldevel.sdk.api.kdsp.responses.EpgDataResponse;
import com.seldevel.sdk.api.kdsp.responses.ProfileResponse;
import com.seldevel.sdk.api.kdsp.responses.RecordingResponse;
import com.seldevel.sdk.api.kdsp.utils.ListUtils;
import com.seldevel.sdk.api.kdsp.utils.RecordingEntityUtils;
import com.seldevel.sdk.api.kdsp.utils.RecordingsSorter;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.Media;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KdspRecordingManager {
    public static final String TAG = "KdspRecordingManager";
    /**
     * Created when the class loads, so getInstance only builds a new one if this field has been
     * set to null.
     */
    private static KdspRecordingManager sInstance = new KdspRecordingManager();
    private KdspAPIManager mApiManager;

    /**
     * Displayed list of entities that are neither series nor folders. sortArrays replaces it with
     * the list RecordingsSorter returns, and the cast there requires that list to be an ArrayList.
     */
    private ArrayList<RecordingResponse.RecordingEntityContainer.RecordingEntity> mSingleRecordingEntities;
    private ArrayList<RecordingResponse.RecordingEntityContainer.RecordingEntity> mSeriesEntities;
    /**
     * Filled alongside mSeriesEntities, but neither sortArrays nor removeRecordingEntity touch it.
     * It keeps the response order and still holds entries removed locally; getEntityForProgram
     * searches this list.
     */
    private ArrayList<RecordingResponse.RecordingEntityContainer.RecordingEntity> mOriginSeriesEntities;
    private ArrayList<RecordingResponse.RecordingEntityContainer.RecordingEntity> mFoldersEntities;
    /**
     * Kept like mOriginSeriesEntities, for folders; only its getter reads it here.
     */
    private ArrayList<RecordingResponse.RecordingEntityContainer.RecordingEntity> mOriginFoldersEntities;

    /**
     * Read and changed only inside synchronized(this) blocks, unlike the entity lists.
     */
    private ArrayList<OnRecordingsTreeUpdatedListener> mOnRecordingsTreeUpdatedListeners;

    public interface OnRecordingsTreeUpdatedListener { void onUpdated(); }

    public static KdspRecordingManager getInstance() {
        if (sInstance == null) {
            sInstance = new KdspRecordingManager();
        }
        return sInstance;
    }

    private KdspRecordingManager() {
        mApiManager = KdspAPIManager.getInstance();
        mSingleRecordingEntities = new ArrayList<>();
        mSeriesEntities = new ArrayList<>();
        mOriginSeriesEntities = new ArrayList<>();
        mFoldersEntities = new ArrayList<>();
        mOriginFoldersEntities = new ArrayList<>();
        mOnRecordingsTreeUpdatedListeners = new ArrayList<>();

    }

    /**
     * Builds the callback for the RecordingsTree request; every successful non-empty response
     * fully replaces the cached tree.
     */
    private AbsKdspAPIResponse.SimpleKdspAPIResponse<RecordingResponse> provideRecordingsTreeAPIResponse() {
        return new AbsKdspAPIResponse.SimpleKdspAPIResponse<RecordingResponse>() {

            @Override
            public void onData(KdspAPIManager.APIResponse<RecordingResponse> apiResponse) {
                if (!KdspAPIManager.APIResponse.isEmpty(apiResponse)) {

                    // clearRecordings also calls the listeners, so they get one onUpdated with
                    // empty lists before the refill. If the response holds no entities, that is
                    // the only call they get.
                    clearRecordings();

                    ArrayList<RecordingResponse.RecordingEntityContainer.RecordingEntity> recordingEntities = apiResponse.getResponse().getRecordingEntities();
                    if (ListUtils.isEmpty(recordingEntities)) {
                        return;
                    }

                    fillArraysWithData(recordingEntities);

                    // Sorting runs after all entities are bucketed, so the sorter sees each
                    // complete list.
                    sortArrays();

                    notifyListeners();
                } else {
                    StringBuilder strBuilder = new StringBuilder("onData: Recording is null because of ");
                    if (apiResponse == null) {
                        strBuilder.append("data ");
                    } else if (apiResponse.getResponse() == null) {
                        strBuilder.append("response ");
                    } else if (apiResponse.getResponse().getRecordingEntityContainer().getRecordingEntities() == null) {
                        strBuilder.append("recording entity ");
                    } else {
                        strBuilder.append("STRANGE THING!");
                    }
                    strBuilder.append("is null");
                }
            }

            @Override
            public void onError(ApiManager.ErrorType errorType) {
                // No-connection and forbidden-auth errors stop here without reaching the base
                // class handler; all other error types go to super.onError.
                if (errorType == ApiManager.ErrorType.NO_CONNECTION_ERROR || errorType == ApiManager.ErrorType.FORBIDDEN_AUTH_ERROR) {
                    StringBuilder strBuilder = new StringBuilder("onError: ");
                    strBuilder.append(errorType);
                    return;
                }
                super.onError(errorType);
            }
        };
    }

    /**
     * Orders the three displayed lists first, then the recordings inside each series and folder.
     * The origin lists are left in response order.
     */
    private void sortArrays() {
        mSingleRecordingEntities = (ArrayList<RecordingResponse.RecordingEntityContainer.RecordingEntity>) RecordingsSorter.getSortedSingleListByPlannedDate(mSingleRecordingEntities);
        mSeriesEntities = (ArrayList<RecordingResponse.RecordingEntityContainer.RecordingEntity>) RecordingsSorter.getSortedSeriesList(mSeriesEntities);
        mFoldersEntities = (ArrayList<RecordingResponse.RecordingEntityContainer.RecordingEntity>) RecordingsSorter.getSortedFoldersList(mFoldersEntities);

        RecordingsSorter.sortRecordingsInSeries(mSeriesEntities);
        RecordingsSorter.sortRecordingsInFolders(mFoldersEntities);
    }

    /**
     * Series is tested before folder, so an entity matching both goes only to the series lists.
     * Anything else lands in the single list, which has no origin copy.
     */
    private void fillArraysWithData(ArrayList<RecordingResponse.RecordingEntityContainer.RecordingEntity> recordingEntities) {
        for (RecordingResponse.RecordingEntityContainer.RecordingEntity recordingEntity : recordingEntities) {
            if (RecordingEntityUtils.isSeries(recordingEntity)) {
                mSeriesEntities.add(recordingEntity);
                mOriginSeriesEntities.add(recordingEntity);
            } else if (RecordingEntityUtils.isFolder(recordingEntity)) {
                mFoldersEntities.add(recordingEntity);
                mOriginFoldersEntities.add(recordingEntity);
            } else {
                mSingleRecordingEntities.add(recordingEntity);
            }
        }
    }

    /**
     * Walks from the end of the list. Because the lock is reentrant, a listener that removes
     * itself inside onUpdated on this thread shifts only later indexes, which have already been
     * visited. Null entries are skipped.
     */
    private void notifyListeners() {
        synchronized (this) {
            for (int i = mOnRecordingsTreeUpdatedListeners.size() - 1; i >= 0; i--) {
                final OnRecordingsTreeUpdatedListener listener = mOnRecordingsTreeUpdatedListeners.get(i);
                if (listener != null) {
                    listener.onUpdated();
                }
            }

        }
    }

    public void addOnRecordingsTreeUpdatedListener(OnRecordingsTreeUpdatedListener listener) {
        synchronized (this) {
            mOnRecordingsTreeUpdatedListeners.add(listener);
        }
    }

    public void removeOnRecordingsTreeUpdatedListener(OnRecordingsTreeUpdatedListener listener) {
        synchronized (this) {
            mOnRecordingsTreeUpdatedListeners.remove(listener);
        }
    }

    /**
     * Empties all five lists, including the origin ones, then calls the listeners.
     */
    public void clearRecordings() {
        mSingleRecordingEntities.clear();
        mSeriesEntities.clear();
        mOriginSeriesEntities.clear();
        mFoldersEntities.clear();
        mOriginFoldersEntities.clear();
        notifyListeners();
    }

    /**
     * Removes the entity only from the displayed lists; the origin lists keep it. Each test runs
     * on its own, and listeners are not called.
     */
    public void removeRecordingEntity(RecordingResponse.RecordingEntityContainer.RecordingEntity recordingEntity) {
        if (RecordingEntityUtils.isSingleRecording(recordingEntity))
            removeIfContains(mSingleRecordingEntities, recordingEntity);

        if (RecordingEntityUtils.isSeries(recordingEntity))
            removeIfContains(mSeriesEntities, recordingEntity);

        if (RecordingEntityUtils.isFolder(recordingEntity))
            removeIfContains(mFoldersEntities, recordingEntity);
    }

    /**
     * ArrayList.remove(Object) matches by equals and drops only the first occurrence.
     */
    private void removeIfContains(ArrayList<RecordingResponse.RecordingEntityContainer.RecordingEntity> arr, RecordingResponse.RecordingEntityContainer.RecordingEntity entity) {
        if (arr.contains(entity))
            arr.remove(entity);
    }

    /**
     * Searches the single, series and folder lists in that order and stops at the first entity
     * whose status for this program's identifier equals the requested one.
     */
    public boolean assertRecordingStatus(EPGProgram program, RecordingResponse.RecordingEntityContainer.Recording.Status status) {
        if (program == null) {
            return false;
        }

        String eventId = program.getEPGProgramIdentifierStr();
        if (assertRecordingStatus(mSingleRecordingEntities, status, eventId)) return true;

        if (assertRecordingStatus(mSeriesEntities, status, eventId)) return true;

        if (assertRecordingStatus(mFoldersEntities, status, eventId)) return true;

        return false;
    }


    /**
     * Statuses are compared with ==, so a null status matches any entity whose getStatusById
     * returns null.
     */
    private boolean assertRecordingStatus(ArrayList<RecordingResponse.RecordingEntityContainer.RecordingEntity> arr, RecordingResponse.RecordingEntityContainer.Recording.Status status, String eventId) {
        for (RecordingResponse.RecordingEntityContainer.RecordingEntity entity : arr) {
            if (entity.getStatusById(eventId) == status) return true;
        }
        return false;
    }

    /**
     * Deletable when one of three things holds: the linked recording is Recorded, PartlyRecorded
     * or Failed; the cache reports one of those statuses; or the program is recording now. The
     * program must also not be ignored, and it must map to a series entity whose definition status
     * is true. For example, a Recorded program with no matching season entity gives false.
     */
    public boolean canBeDeleted(EPGProgram program) {
        if (program == null) {
            return false;
        }

        RecordingResponse.RecordingEntityContainer.Recording linkedRecording = program.getLinkedRecording();

        return (((linkedRecording != null && (linkedRecording.getRecordingStatus() == RecordingResponse.RecordingEntityContainer.Recording.Status.Recorded
                || linkedRecording.getRecordingStatus() == RecordingResponse.RecordingEntityContainer.Recording.Status.PartlyRecorded
                || linkedRecording.getRecordingStatus() == RecordingResponse.RecordingEntityContainer.Recording.Status.Failed))
                || assertRecordingStatus(program, RecordingResponse.RecordingEntityContainer.Recording.Status.Recorded)
                || assertRecordingStatus(program, RecordingResponse.RecordingEntityContainer.Recording.Status.PartlyRecorded)
                || assertRecordingStatus(program, RecordingResponse.RecordingEntityContainer.Recording.Status.Failed)
                || isRecordingNow(program))
                && !shouldIgnoreProgram(program)
                && getEntityForProgram(program) != null
                && getEntityForProgram(program).getRecordingDefinition().isStatus());
    }

    /**
     * True only for a program airing now that has a linked recording. Either the cache shows it
     * Booked or the linked recording is Failed, and its series entity must have a non-null
     * definition whose status is true.
     */
    public boolean shouldIgnoreProgram(EPGProgram program) {
        if (program == null) {
            return false;
        }

        RecordingResponse.RecordingEntityContainer.Recording linkedRecording = program.getLinkedRecording();

        return linkedRecording != null && program.isNow()
                && (assertRecordingStatus(program, RecordingResponse.RecordingEntityContainer.Recording.Status.Booked) || linkedRecording.getRecordingStatus()
                == RecordingResponse.RecordingEntityContainer.Recording.Status.Failed)
                && getEntityForProgram(program) != null
                && getEntityForProgram(program).getRecordingDefinition() != null
                && getEntityForProgram(program).getRecordingDefinition().isStatus();
    }

    /**
     * A program whose entity is a series must also pass isSeriesStatusValid. Any program must then
     * be recording now, booked, or pass isProgramRecordedAsSeries.
     */
    public boolean canBeCancelled(EPGProgram program) {
        return (!RecordingEntityUtils.isSeries(getEntityForProgram(program)) || isSeriesStatusValid(program))
                && (isRecordingNow(program) || isRecordingScheduled(program) || isProgramRecordedAsSeries(program));
    }

    /**
     * Takes the recording definition from the entity that holds this event id, or from the
     * season-matched series entity if that gives none. It returns false when neither yields one.
     */
    public boolean isSeriesStatusValid(EPGProgram program) {
        if (program == null) {
            return false;
        }

        RecordingResponse.RecordingEntityContainer.RecordingEntity entity = getRecordingEntityById(program.getEPGProgramIdentifierStr());
        RecordingResponse.RecordingEntityContainer.RecordingDefinition rd = entity != null ? entity.getRecordingDefinition() : null;
        if (rd == null) {
            entity = getEntityForProgram(program);
            if (entity == null) {
                return false;
            }
            rd = entity.getRecordingDefinition();
            if (rd == null) {
                return false;
            }
        }

        boolean isEpisodeBelongToSeries = isEpisodeBelongToSeries(program);
        // A false definition status is read as the series having ended.
        boolean isSeriesEnded = !rd.isStatus();
        boolean hasRecordingsInFolderOrRecordingNow = isRecordingScheduled(program) || isRecordingNow(program);

        // True when the program is neither booked nor recording. Otherwise the program must belong
        // to a series and that series must have ended.
        return !hasRecordingsInFolderOrRecordingNow || (isEpisodeBelongToSeries && isSeriesEnded);
    }


    /**
     * && binds tighter than ||, so this is true if the linked recording is Recording or the cache
     * reports Recording.
     */
    public boolean isRecordingNow(EPGProgram program) {
        if (program == null) {
            return false;
        }

        RecordingResponse.RecordingEntityContainer.Recording linkedRecording = program.getLinkedRecording();

        return linkedRecording != null && linkedRecording.getRecordingStatus() == RecordingResponse.RecordingEntityContainer.Recording.Status.Recording
                || assertRecordingStatus(program, RecordingResponse.RecordingEntityContainer.Recording.Status.Recording);
    }

    /**
     * Membership depends only on the season_id match in mOriginSeriesEntities, not on the event
     * id.
     */
    public boolean isEpisodeBelongToSeries(EPGProgram program) {
        return getEntityForProgram(program) != null;
    }

    /**
     * Uses the first "season_id" meta value with "tvtv:" in front, so ["1234"] gives "tvtv:1234".
     * It returns the first origin series entity whose definition series id equals that value;
     * TextUtils.equals allows nulls.
     */
    public RecordingResponse.RecordingEntityContainer.RecordingEntity getEntityForProgram(EPGProgram program) {
        if (program == null) {
            return null;
        }

        List<String> associativeArray = program.getMeta("season_id");
        String sid = ListUtils.isEmpty(associativeArray) ? "" : associativeArray.get(0);
        sid = "tvtv:" + sid;
        for (RecordingResponse.RecordingEntityContainer.RecordingEntity entity : mOriginSeriesEntities) {
            if (TextUtils.equals(sid, entity.getRecordingDefinition().getSeriesId()))
                return entity;
        }
        return null;
    }

    /**
     * Same pattern as isRecordingNow, for the Booked status.
     */
    public boolean isRecordingScheduled(EPGProgram program) {
        if (program == null) {
            return false;
        }

        RecordingResponse.RecordingEntityContainer.Recording linkedRecording = program.getLinkedRecording();

        return linkedRecording != null && linkedRecording.getRecordingStatus() == RecordingResponse.RecordingEntityContainer.Recording.Status.Booked
                || assertRecordingStatus(program, RecordingResponse.RecordingEntityContainer.Recording.Status.Booked);
    }

    /**
     * Checks only the cached lists, not the linked recording. The Recording status is not among
     * the ones tested.
     */
    public boolean hasRecordingsStatus(EPGProgram program) {
        if (program == null) {
            return false;
        }

        return assertRecordingStatus(program, RecordingResponse.RecordingEntityContainer.Recording.Status.Booked)
                || assertRecordingStatus(program, RecordingResponse.RecordingEntityContainer.Recording.Status.Recorded)
                || assertRecordingStatus(program, RecordingResponse.RecordingEntityContainer.Recording.Status.PartlyRecorded)
                || assertRecordingStatus(program, RecordingResponse.RecordingEntityContainer.Recording.Status.Failed)
                || assertRecordingStatus(program, RecordingResponse.RecordingEntityContainer.Recording.Status.Viewed);
    }

    /**
     * Finds the definition the same way as isSeriesStatusValid.
     */
    public boolean isProgramRecordedAsSeries(EPGProgram program) {
        if (program == null) {
            return false;
        }
        StringBuilder stringBuilder = new StringBuilder("isProgramRecordedAsSeries(");
        stringBuilder.append(program.toString());
        stringBuilder.append(")");
        RecordingResponse.RecordingEntityContainer.RecordingEntity entity = getRecordingEntityById(program.getEPGProgramIdentifierStr());
        RecordingResponse.RecordingEntityContainer.RecordingDefinition rd = entity != null ? entity.getRecordingDefinition() : null;
        if (rd == null) {
            entity = getEntityForProgram(program);
            if (entity == null) {
                return false;
            }
            rd = entity.getRecordingDefinition();
            if (rd == null) {
                return false;
            }
        }

        boolean isEpisodeBelongToSeries = isEpisodeBelongToSeries(program);
        boolean isSeriesEnded = !rd.isStatus();

        boolean hasNoRecordingsInFolder = !entity.hasRecordingsInFolder();
        // This flag holds the negation of hasScheduledRecordingsInFolder. The last clause is
        // therefore true when the folder lacks recordings or lacks scheduled ones.
        boolean hasScheduledRecordingsInFolder = !entity.hasScheduledRecordingsInFolder();

        return isEpisodeBelongToSeries && isSeriesEnded && (hasNoRecordingsInFolder || hasScheduledRecordingsInFolder);
    }

    /**
     * Looks only at the entity that holds this event id, with no season fallback. It is true when
     * that definition's status is false and the folder has recordings or scheduled recordings.
     */
    public boolean isProgramHasRecordings(EPGProgram program) {
        if (program == null) {
            return false;
        }
        StringBuilder stringBuilder = new StringBuilder("isProgramHasRecordings(");
        stringBuilder.append(program.toString());
        stringBuilder.append(")");

        RecordingResponse.RecordingEntityContainer.RecordingEntity entity = getRecordingEntityById(program.getEPGProgramIdentifierStr());
        RecordingResponse.RecordingEntityContainer.RecordingDefinition rd = entity != null ? entity.getRecordingDefinition() : null;

        if (rd == null) {
            return false;
        }
        boolean isSeriesEnded = !rd.isStatus();

        boolean hasRecordingsInFolder = entity.hasRecordingsInFolder();

        boolean hasScheduledRecordingsInFolder = entity.hasScheduledRecordingsInFolder();

        return isSeriesEnded && (hasRecordingsInFolder || hasScheduledRecordingsInFolder);
    }

    /**
     * Returns the field itself, so changes a caller makes to the list alter the cache. After the
     * next sortArrays, the field may refer to a different list.
     */
    public ArrayList<RecordingResponse.RecordingEntityContainer.RecordingEntity> getSingleRecordingEntities() {
        return mSingleRecordingEntities;
    }

    public ArrayList<RecordingResponse.RecordingEntityContainer.RecordingEntity> getSeriesEntities() {
        return mSeriesEntities;
    }

    public ArrayList<RecordingResponse.RecordingEntityContainer.RecordingEntity> getFoldersEntities() {
        return mFoldersEntities;
    }

    public ArrayList<RecordingResponse.RecordingEntityContainer.RecordingEntity> getOriginFoldersEntities() {
        return mOriginFoldersEntities;
    }

    public ArrayList<RecordingResponse.RecordingEntityContainer.RecordingEntity> getOriginSeriesEntities() {
        return mOriginSeriesEntities;
    }

    /**
     * The first match wins, in the order single, series, folders. Single entities are checked
     * through getRecording, while series and folders are checked through the recordings in their
     * folder. Recordings with an empty event id are skipped, so a null or empty eventId returns
     * null.
     */
    public RecordingResponse.RecordingEntityContainer.RecordingEntity getRecordingEntityById(String eventId) {
        for (RecordingResponse.RecordingEntityContainer.RecordingEntity entity : mSingleRecordingEntities) {
            RecordingResponse.RecordingEntityContainer.Recording recording = entity.getRecording();
            if (recording != null && !TextUtils.isEmpty(recording.getEventId()) &&  recording.getEventId().equals(eventId)) {
                return entity;
            }

        }

        for (RecordingResponse.RecordingEntityContainer.RecordingEntity entity : mSeriesEntities) {
            for (RecordingResponse.RecordingEntityContainer.Recording recording : entity.optRecordingsInFolder().optRecordings()) {
                if (!TextUtils.isEmpty(recording.getEventId()) && recording.getEventId().equals(eventId)) {
                    return entity;
                }
            }
        }

        for (RecordingResponse.RecordingEntityContainer.RecordingEntity entity : mFoldersEntities) {
            for (RecordingResponse.RecordingEntityContainer.Recording recording : entity.optRecordingsInFolder().optRecordings()) {
                if (!TextUtils.isEmpty(recording.getEventId()) && recording.getEventId().equals(eventId)) {
                    return entity;
                }
            }
        }

        return null;
    }

    /**
     * Same search order as getRecordingEntityById, but it returns the matching recording instead
     * of its entity.
     */
    public RecordingResponse.RecordingEntityContainer.Recording getRecordingById(String eventId) {
        for (RecordingResponse.RecordingEntityContainer.RecordingEntity entity : mSingleRecordingEntities) {
            RecordingResponse.RecordingEntityContainer.Recording recording = entity.getRecording();
            if (recording != null && !TextUtils.isEmpty(recording.getEventId()) && recording.getEventId().equals(eventId)) {
                return recording;
            }

        }

        for (RecordingResponse.RecordingEntityContainer.RecordingEntity entity : mSeriesEntities) {
            for (RecordingResponse.RecordingEntityContainer.Recording recording : entity.optRecordingsInFolder().optRecordings()) {
                if (!TextUtils.isEmpty(recording.getEventId()) && recording.getEventId().equals(eventId)) {
                    return recording;
                }
            }
        }

        for (RecordingResponse.RecordingEntityContainer.RecordingEntity entity : mFoldersEntities) {
            for (RecordingResponse.RecordingEntityContainer.Recording recording : entity.optRecordingsInFolder().optRecordings()) {
                if (!TextUtils.isEmpty(recording.getEventId()) && recording.getEventId().equals(eventId)) {
                    return recording;
                }
            }
        }

        return null;
    }


    /**
     * The seasonId is compared exactly as given, without the "tvtv:" prefix that
     * getEntityForProgram adds. It searches the sorted series list first, then folders.
     */
    public RecordingResponse.RecordingEntityContainer.RecordingEntity getRecordingEntityBySeasonId(String seasonId) {
        if (TextUtils.isEmpty(seasonId)) {
            return null;
        }

        RecordingResponse.RecordingEntityContainer.RecordingEntity entity = getRecordingEntityBySeasonId(mSeriesEntities, seasonId);

        if (entity == null) {
            entity =  getRecordingEntityBySeasonId(mFoldersEntities, seasonId);
        }

        return entity;
    }

    /**
     * Entities without a recording definition are skipped.
     */
    private RecordingResponse.RecordingEntityContainer.RecordingEntity getRecordingEntityBySeasonId(ArrayList<RecordingResponse.RecordingEntityContainer.RecordingEntity> entities, String seasonId) {
        for (RecordingResponse.RecordingEntityContainer.RecordingEntity entity : entities) {
            if (entity.getRecordingDefinition() != null && seasonId.equals(entity.getRecordingDefinition().getSeriesId())) {
                return entity;
            }
        }

        return null;
    }

    /**
     * Returns -1 without a request when the active profile is empty. Otherwise it returns the API
     * manager's result, and the tree is applied by the callback from
     * provideRecordingsTreeAPIResponse.
     */
    public int updateRecordingList() {
        if (KdspDeviceManager.getInstance().isActiveProfileEmpty()) {
            return -1;
        }
        return mApiManager.request(KdspAPIManager.KdspMethod.RecordingsTree, provideRecordingsTreeAPIResponse());
    }

    public int recordProgram(EPGProgram epgProgram, Media media, AbsKdspAPIResponse<ProfileResponse> responseListener) {
        // As shown, assertQueueStateBusy always returns false, so this check only has an effect if
        // a subclass overrides it.
        if (assertQueueStateBusy(responseListener)) return -1;

        if (epgProgram == null) {
            responseListener.onError(ApiManager.ErrorType.NETWORK_ERROR);
            return -1;
        }
        try {
            JSONObject params = new JSONObject();
            String eventId = "";
            if (!TextUtils.isEmpty(epgProgram.getEPGProgramIdentifierStr())) {
                // Drops the first five characters of the identifier, so "tvtv:123" gives "123".
                // The identifier needs at least five characters.
                eventId = epgProgram.getEPGProgramIdentifierStr().substring(5);
                if (!TextUtils.isEmpty(eventId)) {
                    params.put("id", eventId);
                }
            }
            if (!TextUtils.isEmpty(epgProgram.getEPGProgramIdentifierStr())) {
                params.put("EventID", epgProgram.getEPGProgramIdentifierStr());
            }
            if (!TextUtils.isEmpty(media.getMeta("KDSP_ID"))) {
                params.put("channelId", media.getMeta("KDSP_ID"));
            }
            if (!TextUtils.isEmpty(epgProgram.getProgramName())) {
                params.put("Title", epgProgram.getProgramName());
            }
            Date date = epgProgram.getProgramStartTime();
            if (date != null) {
                params.put("PlannedDate", date.getTime());
            }
            Date endTime = epgProgram.getProgramEndTime();

            if (date != null && endTime != null) {
                // Duration in milliseconds; a start of 20:00 and an end of 21:30 give 5,400,000.
                params.put("PlannedDuration", epgProgram.getProgramEndTime().getTime() - date.getTime());
            }
            params.put("RecordingStatus", 0);
            params.put("folder", "Default");
            params.put("type", "10");

           // The stripped id goes to the request separately from the params, which keep the full
           // identifier under "EventID".
           return mApiManager.requestRecordProgram(eventId, params, responseListener);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * A null recording is reported to the listener as NETWORK_ERROR and gives -1. Otherwise the
     * recording's alternative id, as a string, names the recording to delete.
     */
    public int deleteRecording(RecordingResponse.RecordingEntityContainer.Recording recording, AbsKdspAPIResponse<ProfileResponse> responseListener) {
        if (assertQueueStateBusy(responseListener)) return -1;

        if (recording == null) {
            responseListener.onError(ApiManager.ErrorType.NETWORK_ERROR);
            return -1;
        }
        long alternativeId = recording.getAlternativeId();
        return mApiManager.requestWithParamsAndStub(String.valueOf(alternativeId), KdspAPIManager.KdspMethod.DeleteRecording, responseListener);
    }

    /**
     * Unlike the other requests, this one skips the busy check and passes channelId straight
     * through.
     */
    public int getEPGData(String channelId, AbsKdspAPIResponse<EpgDataResponse> responseListener) {
        return mApiManager.requestWithParams(channelId, KdspAPIManager.KdspMethod.GetEPGData, responseListener);
    }

    /**
     * A non-series entity is reported as NETWORK_ERROR. For a series, the id of its recording
     * folder is sent with the DeleteSeries method.
     */
    public int deleteSeries(RecordingResponse.RecordingEntityContainer.RecordingEntity seriesEntity, AbsKdspAPIResponse<ProfileResponse> responseListener) {
        if (assertQueueStateBusy(responseListener)) return -1;

        if (!RecordingEntityUtils.isSeries(seriesEntity)) {
            responseListener.onError(ApiManager.ErrorType.NETWORK_ERROR);
            return -1;
        }
        String profileId = seriesEntity.getRecordingFolder().getId();
        return mApiManager.requestWithParamsAndStub(profileId, KdspAPIManager.KdspMethod.DeleteSeries, responseListener);
    }

    /**
     * Same checks and folder id as deleteSeries, sent with the CancelSeries method.
     */
    public int cancelSeries(RecordingResponse.RecordingEntityContainer.RecordingEntity seriesEntity, AbsKdspAPIResponse<ProfileResponse> responseListener) {
        if (assertQueueStateBusy(responseListener)) return -1;

        if (!RecordingEntityUtils.isSeries(seriesEntity)) {
            responseListener.onError(ApiManager.ErrorType.NETWORK_ERROR);
            return -1;
        }
        String profileId = seriesEntity.getRecordingFolder().getId();
        return mApiManager.requestWithParamsAndStub(profileId, KdspAPIManager.KdspMethod.CancelSeries, responseListener);
    }

    /**
     * Sends only the channel id, with null params, through the existing-series request.
     */
    public int recordSeries(String channelId, AbsKdspAPIResponse<ProfileResponse> responseListener) {
        if (assertQueueStateBusy(responseListener)) return -1;

        return mApiManager.requestRecordExistingSeries(channelId, (JSONObject) null, responseListener);
    }

    /**
     * Adds each field only when non-empty. SeriesId gets the same "tvtv:" prefix that
     * getEntityForProgram puts on season ids.
     */
    public int recordSeries(String seriesName, String seriesId, String channelId, AbsKdspAPIResponse<ProfileResponse> responseListener) {
        if (assertQueueStateBusy(responseListener)) return -1;

        try {
            JSONObject params = new JSONObject();
            if (!TextUtils.isEmpty(seriesName)) {
                params.put("SeriesTitle", seriesName);
            }

            if (!TextUtils.isEmpty(seriesId)) {
                params.put("SeriesId", String.format("%s%s", "tvtv:", seriesId));
            }
            if (!TextUtils.isEmpty(channelId)) {
                params.put("channelId", channelId);
            }

            return mApiManager.requestRecordNewSeries(params, responseListener);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Always returns false as written; it is protected so that a subclass can report a busy queue.
     */
    protected boolean assertQueueStateBusy(AbsKdspAPIResponse<ProfileResponse> listener) {
        return false;
    }
}
