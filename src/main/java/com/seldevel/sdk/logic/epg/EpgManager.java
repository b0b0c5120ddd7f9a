/*
 * Caches EPG program schedules per channel and per day in a local database, and fetches days that
 * are missing or stale from the server; it also loads the channel list and maps each channel to
 * its media. The work is split between two handlers: the worker handler runs on its own
 * HandlerThread to open, read, clean and purge the database, while the dispatch handler runs on
 * the main looper to keep the per-channel fetch state and call listeners. A program request goes
 * from requestPrograms to worker code 4098. From there it goes to dispatch code 4 for a cached
 * answer, or to code 5 for a server fetch; code 22391 follows the insert and replays the request
 * through requestPrograms. getInstance must run first, because it creates both handlers.
 */
package com.seldevel.sdk.logic.epg;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.seldevel.sdk.api.ApiListener;
import com.seldevel.sdk.api.ApiManager;
import com.seldevel.sdk.api.EpgProgramRequest;
import com.seldevel.sdk.api.EpgProgramResult;
import com.seldevel.sdk.api.EpgQuery;
import com.seldevel.sdk.api.EpgRequest;
import com.seldevel.sdk.catalog.EPGChannel;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.Media;
import com.seldevel.sdk.logic.Logger;
import com.seldevel.sdk.logic.SdkClassLoader;
import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.logic.database.EpgOpenHelper;
import com.seldevel.sdk.logic.database.EpgSyncColumn;
import com.seldevel.sdk.logic.database.ProgramColumn;
import com.seldevel.sdk.logic.database.ProgramDatabase;
import com.seldevel.sdk.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <strong>EpgManager</strong> is the class responsible to manage the EPG grid.
 *
 */
public final class EpgManager {
    /**
     * Declares no methods; when a purge completes, the manager only clears its stored reference to
     * this listener.
     */
    public interface PurgeListener {
    }

    public interface ProgramsListener {
        /**
         * Called on the main thread with the channel id and the range that was requested. An empty
         * list means either that the range has no programs or that the server fetch failed.
         */
        void onPrograms(String pId, List<EPGProgram> data, long start, long end);
    }

    public interface InitListener {
        /**
         * Called on the main thread once the EPG database has been opened.
         */
        void onInitialized();
    }

    /**
     * Runs on the "SeldevelSDK-Epg-p" thread and does all database reads off the main thread. Every
     * result goes back through EPG_UI_HANDLER. Message codes: 4098 fetch, 39321 cancel, 4915 open,
     * 4916 purge, 3 cleanup pass.
     */
    public static final class WorkerHandler extends Handler {

        /**
         * Holds the IDs of cancelled requests.
         */
        private SparseBooleanArray cancelledRequests = new SparseBooleanArray();

        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            switch (msg.what) {
                // fetch programs
                case 4098: {
                    // requestPrograms puts all four keys; a key that is missing reads as null or
                    // 0.
                    String channelId = msg.getData().getString("CHANNEL");
                    long startMillis = msg.getData().getLong("START");
                    long endMillis = msg.getData().getLong("END");
                    int mRequestId = msg.getData().getInt("onepgid");

                    // A cancelled request is dropped without a reply, so its listener is never
                    // called. The cancel message goes to the front of the queue, so it is handled
                    // here first even when this fetch was queued earlier.
                    if (cancelledRequests.get(mRequestId, false)) {
                        SeldevelSDK.getLogger();
                        Logger.error(EpgManager.WorkerHandler.this.getClass().getName(), "Listener has cancelled. aborting for " + String.valueOf(mRequestId));
                        return;
                    }
                    // Bad input ends the message with no reply to the listener.
                    if (channelId == null || startMillis == 0 || endMillis == 0) {
                        break;
                    }
                    String dbChannelId = null;
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(startMillis);
                    // The sync table is keyed by channel and local day start, so a request is
                    // checked only against the day in which its start falls; a range that crosses
                    // midnight uses the first day's record.
                    long startOfDay = EpgManager.dayStartMillis(cal);
                    // Unless raw ids are on, the incoming id goes through Integer.parseInt, so it
                    // must be numeric here. It is then mapped to the channel's internal or
                    // external EPG id for the sync lookup.
                    if (!EpgManager.getInstance().rawChannelIds) {
                        EPGChannel ch = EpgManager.getInstance().findChannelByEpgId(Integer.parseInt(channelId));
                        dbChannelId = String.valueOf(EpgManager.getInstance().useExternalIds ? ch.getExternalEPGId() : ch.getInternalEPGId());

                    } else {
                        dbChannelId = channelId;
                    }
                    long lastUpdate = ProgramDatabase.getInstance().getLastUpdateTime(startOfDay, dbChannelId);
                    // The day is stale when its last sync is more than 24 hours (86,400,000 ms)
                    // old. A lastUpdate of 0, meaning no sync record, also exceeds that limit.
                    boolean needsUpdate = (System.currentTimeMillis() - lastUpdate) > 24 * 60 * 60 * 1000;

                    // read the cached programs of the channel that overlap the requested range
                    ProgramDatabase db = ProgramDatabase.getInstance();
                    SeldevelSDK.getLogger();
                    Logger.info(db.getClass().getName(), ">> SeldevelDatabaseManager getPrograms ");
                    List<EPGProgram> programs = new ArrayList<EPGProgram>();
                    Map<Integer, EPGProgram> programsById = new HashMap<Integer, EPGProgram>();
                    String[] columns = {ProgramColumn.CHANNEL_ID.toString(),
                            ProgramColumn.PROGRAM_START.toString(),
                            ProgramColumn.PROGRAM_END.toString(),
                            ProgramColumn.PROGRAM_ID.toString(),
                            ProgramColumn.PROGRAM_NAME.toString(),
                            ProgramColumn.PROGRAM_DESC.toString(),
                            ProgramColumn._ID.toString()};
                    // Overlap test: a row is kept when it ends after the range start and starts
                    // before the range end. For a 10:00–11:00 request, a 9:30–10:30 program
                    // matches, but one that ends exactly at 10:00 does not.
                    String selection = ProgramColumn.PROGRAM_END.toString() + " > ? AND "
                            + ProgramColumn.PROGRAM_START.toString() + " < ? AND "
                            + ProgramColumn.CHANNEL_ID.toString() + " = ?";
                    String[] selectionArgs = {String.valueOf(startMillis), String.valueOf(endMillis), channelId};
                    String orderBy = ProgramColumn.PROGRAM_START.toString() + " ASC";
                    Cursor cursor = db.database.query("tbl_epgprograms", columns, selection, selectionArgs, null, null, orderBy, null);
                    while (cursor.moveToNext()) {
                        EPGProgram program = db.newProgram();
                        // The column indexes follow the order of the columns array above.
                        String programChannelId = cursor.getString(0);
                        long programStart = cursor.getLong(1);
                        long programEnd = cursor.getLong(2);
                        String programId = cursor.getString(3);
                        String programName = cursor.getString(4);
                        String programDesc = cursor.getString(5);
                        // The channel id is stored as text, so it is parsed to an int here, and
                        // the text form is kept as well.
                        program.setEPGChannelId(Utils.parseIntOrMinusOne(programChannelId));
                        program.setProgramEndTime(new Date(programEnd));
                        program.setProgramStartTime(new Date(programStart));
                        program.setProgramName(programName);
                        program.setProgramEPGChannelIdStr(programChannelId);
                        program.setProgramIdentifierStr(programId);
                        program.setProgramDescription(programDesc);
                        program.setInternalSdkId(cursor.getInt(6));
                        program.postParse();
                        // Rows are keyed by their _ID so that loadProperties can attach extra
                        // properties to each program. Collecting them in a HashMap loses the ORDER
                        // BY order, which is why the list is sorted again below.
                        programsById.put(cursor.getInt(6), program);
                    }
                    cursor.close();
                    db.loadProperties(programsById);
                    programs.addAll(programsById.values());
                    SeldevelSDK.getLogger();
                    Logger.info(db.getClass().getName(), "<< SeldevelDatabaseManager getPrograms " + String.valueOf(channelId));

                    // Three outcomes, in this order: rows plus a fresh sync are answered from the
                    // cache; a missing or stale sync goes to the server even when rows exist; a
                    // fresh sync with no rows gets an empty list.
                    if (programs.size() > 0 && lastUpdate != 0 && !needsUpdate) {
                        // Sorts by start time, ascending. Collections.sort is stable, so programs
                        // with equal start times keep their relative order.
                        Collections.sort(programs, new Comparator<EPGProgram>() {
                            @Override
                            public int compare(EPGProgram lhs, EPGProgram rhs) {
                                if (lhs.getProgramStartTime().getTime() > rhs.getProgramStartTime().getTime()) {
                                    return 1;
                                } else if (lhs.getProgramStartTime().getTime() < rhs.getProgramStartTime().getTime()) {
                                    return -1;
                                } else {
                                    return 0;
                                }
                            }
                        });
                        // Reply code 4 goes to the dispatch handler, which hands the list to the
                        // listener registered under the same request id.
                        EpgListWrapper wrapper = new EpgListWrapper(programs);

                        Message reply = EPG_UI_HANDLER.obtainMessage();
                        reply.what = 4;
                        reply.getData().putParcelable("lwrapper", wrapper);
                        reply.getData().putLong("END", endMillis);
                        reply.getData().putLong("START", startMillis);
                        reply.getData().putString("CHANNEL", channelId);
                        reply.getData().putInt("onepgid", mRequestId);
                        EPG_UI_HANDLER.sendMessage(reply);

                        break;
                    }

                    //got nothing so we want to do an internet hit
                    //if the day was never synced or was synced more than a day ago
                    if (needsUpdate || lastUpdate == 0) {

                        // Deletes reminders for the rows read above before the day is fetched
                        // again; when there are no rows, the array is empty.
                        ProgramDatabase.getInstance().deleteReminders(programs.toArray(new EPGProgram[programs.size()]));

                        // Code 5 asks the dispatch handler, on the main thread, to start a server
                        // fetch for this channel or to join one already running.
                        Message request = EPG_UI_HANDLER.obtainMessage();
                        request.what = 5;
                        request.getData().putLong("END", endMillis);
                        request.getData().putLong("START", startMillis);
                        request.getData().putString("CHANNEL", channelId);
                        request.getData().putInt("onepgid", mRequestId);
                        EPG_UI_HANDLER.sendMessage(request);
                        break;
                    }

                    EpgListWrapper wrapper = new EpgListWrapper(new ArrayList<EPGProgram>());
                    //return an empty list so the caller knows its just empty list and don't call again.
                    Message reply = EPG_UI_HANDLER.obtainMessage();
                    reply.what = 4;
                    reply.getData().putParcelable("lwrapper", wrapper);
                    reply.getData().putLong("END", endMillis);
                    reply.getData().putLong("START", startMillis);
                    reply.getData().putString("CHANNEL", channelId);
                    reply.getData().putInt("onepgid", mRequestId);
                    EPG_UI_HANDLER.sendMessage(reply);

                    break;
                }

                // cancel programs request
                case 39321: {
                    // The mark stays for the life of the handler, so any later fetch message with
                    // this id is dropped.
                    cancelledRequests.put(msg.arg1, true);
                    break;
                }

                // open the database
                case 4915: {

                    // Holding dbLock keeps the inserts and purges, which take the same lock, from
                    // interleaving with the database fields being set.
                    synchronized (dbLock) {
                        ProgramDatabase db = ProgramDatabase.getInstance();
                        Context context = SeldevelSDK.getContext();
                        SeldevelSDK.getLogger();
                        Logger.info(db.getClass().getName(), ">> SeldevelDatabaseManager init");
                        db.helper = new EpgOpenHelper(context, "seldevel_two");
                        db.database = db.helper.getWritableDatabase();
                        SeldevelSDK.getLogger();
                        Logger.info(db.getClass().getName(), "<< SeldevelDatabaseManager init");
                    }
                    // Code 21352 makes the dispatch handler call initListener and then clear it.
                    // Sending code 3 restarts the cleanup cycle.
                    EPG_UI_HANDLER.sendEmptyMessage(21352);
                    sendEmptyMessage(3);

                    break;
                }
                // purge the database
                case 4916: {

                    synchronized (dbLock) {
                        ProgramDatabase db = ProgramDatabase.getInstance();
                        // The sync table is cleared as well, so every day counts as never synced
                        // and the next request for it goes to the server.
                        db.database.delete("tbl_epgsync", null, null);
                        db.database.delete("tbl_epgprograms", null, null);
                        db.database.delete("tbl_epgprograms_properties", null, null);
                    }
                    // Code 34103 only clears purgeListener on the main thread.
                    EPG_UI_HANDLER.sendEmptyMessage(34103);
                    break;
                }
                // remove records not synced for more than eight days, one per pass
                case 3: {

                    // The pass reschedules itself only while the database is open. A pass that
                    // finds it null ends the cycle; code 4915 starts it again once it opens the
                    // database.
                    if (ProgramDatabase.getInstance().database != null) {
                        // Each pass handles only the first expired record it finds, so N expired
                        // records take about N passes at one pass per second.
                        ProgramDatabase.ProgramSyncRecord[] arr = ProgramDatabase.getInstance().getSyncRecords();
                        ProgramDatabase.ProgramSyncRecord foundSync = null;
                        for (int i = 0; i < arr.length && foundSync == null; i++) {
                            // Eight days is 691,200,000 ms, which still fits in an int before the
                            // comparison with the long difference.
                            if (System.currentTimeMillis() - arr[i].updateTime > 8 * 24 * 60 * 60 * 1000) {
                                foundSync = arr[i];
                            }
                        }
                        if (foundSync != null) {

                            ProgramDatabase db = ProgramDatabase.getInstance();
                            // Deletes that day's programs for the channel first, then its sync row
                            // by its primary key.
                            db.deleteAllPrograms(foundSync.dayId, String.valueOf(foundSync.channelId));
                            String where = EpgSyncColumn._ID.toString() + " = " + foundSync.syncId;
                            int deletedSyncRecords = db.database.delete("tbl_epgsync", where, null);
                            SeldevelSDK.getLogger();
                            Logger.info(db.getClass().getName(), "deleted everything for dayId " + foundSync.dayId + " for channel " + foundSync.channelId + " date is " + new Date(foundSync.dayId) + " sync table entries purged - " + deletedSyncRecords);
                        }

                        // Keeps at most one pending pass, even though both getInstance and the
                        // open case send code 3.
                        if (!hasMessages(3)) {
                            sendMessageDelayed(obtainMessage(3), 1000);
                        }
                    }

                    break;
                }
            }
        }
    }

    private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;
    /**
     * Set by getInstance and null until then, so requestPrograms and cancelProgramsRequest depend
     * on getInstance having run.
     */
    public static WorkerHandler EPG_WORKER_HANDLER;
    public static DispatchHandler EPG_UI_HANDLER;
    private static EpgManager instance;
    /**
     * A single shared Calendar that dayStartMillis reuses under its own lock.
     */
    private static Calendar dayCalendar = new GregorianCalendar();

    /**
     * This member is used to sync between calls to the database.
     */
    static Object dbLock = new Object();
    private HandlerThread handlerThread;

    /**
     * Job QUEUE
     */
    private BlockingQueue<Runnable> jobQueue = null;
    /**
     * A pool of 2 to 3 threads over a 128-slot queue; RejectedJobsHandler retries any job it
     * rejects later.
     */
    private Executor executor = null;

    public boolean isReady = false;

    /**
     * Runs on the main looper; it answers program listeners and keeps the per-channel fetch state.
     */
    public static final class DispatchHandler extends Handler {

        /**
         * Held weakly, so if the manager is collected, every later message is ignored.
         */
        private WeakReference<EpgManager> managerRef = null;

        public DispatchHandler(EpgManager param) {
            // Uses the looper of the SDK main handler, so every case below runs on that thread.
            super(SeldevelSDK.getMainHandler().getLooper());
            this.managerRef = new WeakReference<EpgManager>(param);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            EpgManager manager = this.managerRef.get();
            if (manager == null) {
                return;
            }

            switch (msg.what) {
                // programs not cached, fetch them from the server
                case 5: {
                    int mRequestId = msg.getData().getInt("onepgid");
                    String ochannelId = msg.getData().getString("CHANNEL");
                    List<ProgramRequest> requests = manager.pendingRequests.get(ochannelId);
                    // A cancelled id is dropped here only when the channel has at most one waiting
                    // request. Otherwise it carries on like any other request and is queued below.
                    if (manager.cancelledIds.contains(mRequestId) && (requests == null || requests.size() == 0 || requests.size() == 1)) {
                        SeldevelSDK.getLogger();
                        Logger.error(EpgManager.DispatchHandler.this.getClass().getName(), "EpgManagerDispatchHandler found cancelled id " + String.valueOf(ochannelId));
                        return;
                    }

                    long startMillis = msg.getData().getLong("START");
                    long endMillis = msg.getData().getLong("END");

                    EpgRequest request = new EpgRequest(ochannelId, startMillis, endMillis, mRequestId);

                    //new request comes in
                    ProgramRequest pendingRequest = new ProgramRequest();
                    pendingRequest.endTime = request.endTime;
                    pendingRequest.startTime = request.startTime;
                    pendingRequest.requestId = request.requestId;

                    String channelId = request.channelId;
                    List<ProgramRequest> pendingRequests = manager.pendingRequests.get(channelId);
                    if (pendingRequests == null) {
                        pendingRequests = new ArrayList<ProgramRequest>();
                        manager.pendingRequests.put(channelId, pendingRequests);
                    }
                    // Every request for a channel is queued here. Only the first one starts a
                    // server fetch; the others wait for code 22391.
                    pendingRequests.add(pendingRequest);

                    //already in flight, return
                    //otherwise trigger a fetch
                    if (!manager.inFlightChannels.contains(request.channelId)) {
                        // Records when this channel's fetch started.
                        manager.requestTimes.put(request.channelId, System.currentTimeMillis());
                        manager.inFlightChannels.add(request.channelId);

                        // If a task is already stored for the channel, the channel stays marked in
                        // flight and no new fetch starts.
                        if (manager.tasks.containsKey(request.channelId)) {
                            new StringBuilder("requestPrograms: already contains a task for ").append(request.channelId);
                            return;
                        }
                        EpgQuery query = new EpgQuery(request);

                        // Callback for the server fetch. Both of its branches clear the channel's
                        // in-flight mark and its task entry, so that a later request can fetch
                        // again.
                        ApiManager.TypedCallback<EpgProgramResult> epgProgramsCallback = new ApiManager.TypedCallback<EpgProgramResult>() {


                            @Override
                            public void onSuccess(ApiManager.ResponseWrapper<EpgProgramResult> result) {
                                List<EPGProgram> programs = result.getResponse().programs;
                                EpgQuery query = result.getResponse().query;
                                // The insert and the sync-row write run under dbLock, the same
                                // lock the worker takes to open and purge the database.
                                synchronized (dbLock) {
                                    for (EPGProgram m : programs) {
                                        SeldevelSDK.getLogger();
                                        Logger.info(getClass().getName(), "onPrograms | about to insert for channelId = " + query.channelId + " program -" + String.valueOf(m));
                                    }
                                    ProgramDatabase.getInstance().insertPrograms(query.startTime, query.channelId, programs);
                                    //also see if there's any sync records that we need to update
                                    //try and update the sync records for the corresponding day.
                                    Calendar temp = Calendar.getInstance();
                                    temp.setTimeInMillis(query.startTime);
                                    ProgramDatabase db = ProgramDatabase.getInstance();
                                    // The sync row marks the day of the query start as fetched
                                    // now, which keeps that day fresh for cache reads for the next
                                    // 24 hours.
                                    long startOfDay = EpgManager.dayStartMillis(temp);
                                    // getLastUpdateTime returns 0 when the day has no sync row
                                    // yet, and that value chooses insert over update below.
                                    long updatedTime = db.getLastUpdateTime(startOfDay, query.channelId);
                                    if (updatedTime == 0) {
                                        //we need to insert
                                        ContentValues cv = new ContentValues();
                                        cv.put(EpgSyncColumn.CHANNEL_ID.toString(), query.channelId);
                                        cv.put(EpgSyncColumn.DAY_ID.toString(), Long.valueOf(startOfDay));
                                        long time = System.currentTimeMillis();
                                        cv.put(EpgSyncColumn.UPDATE_TIME.toString(), Long.valueOf(time));
                                        db.database.insert("tbl_epgsync", null, cv);
                                    } else {
                                        //we need to update
                                        ContentValues cv = new ContentValues();
                                        long time = System.currentTimeMillis();
                                        cv.put(EpgSyncColumn.UPDATE_TIME.toString(), Long.valueOf(time));
                                        String where = EpgSyncColumn.CHANNEL_ID.toString() + " = ? AND " + EpgSyncColumn.DAY_ID.toString() + " = ?";
                                        db.database.update("tbl_epgsync", cv, where, new String[]{query.channelId, String.valueOf(startOfDay)});
                                    }
                                }
                                EpgManager epgManager = EpgManager.getInstance();
                                String channelId = query.channelId;
                                // The in-flight mark is cleared before code 22391 is handled, so
                                // the requests replayed there can start a new fetch if the cache
                                // still misses.
                                epgManager.inFlightChannels.remove(channelId);
                                // Code 22391 replays every request waiting for this channel
                                // through requestPrograms.
                                Message programsMessage = EPG_UI_HANDLER.obtainMessage(22391);
                                programsMessage.getData().putString("CHANNEL", channelId);
                                EPG_UI_HANDLER.sendMessage(programsMessage);
                                epgManager.tasks.remove(channelId);
                            }

                            @Override
                            public void onError(ApiManager.ErrorType errorType) {
                                // The fetch failed: free the channel for a later fetch and answer
                                // its waiting requests with an empty list.
                                EpgManager epgManager = EpgManager.getInstance();
                                epgManager.inFlightChannels.remove(request.channelId);
                                epgManager.tasks.remove(request.channelId);
                                // Removing the list empties the channel's queue. Each waiting
                                // listener that is still alive gets an empty list, and its
                                // registration is removed.
                                List<ProgramRequest> waiting = epgManager.pendingRequests.remove(request.channelId);
                                if (waiting != null) {
                                    for (ProgramRequest req : waiting) {
                                        WeakReference<ProgramsListener> ref = epgManager.listeners.get(req.requestId);
                                        ProgramsListener listener = ref == null ? null : ref.get();
                                        if (listener != null) {
                                            listener.onPrograms(request.channelId, new ArrayList<EPGProgram>(), req.startTime, req.endTime);
                                            epgManager.listeners.remove(req.requestId);
                                        }
                                    }
                                }
                            }

                        };
                        ApiManager apiManager = ApiManager.getInstance();

                        EpgProgramRequest epgProgramRequest = new EpgProgramRequest(apiManager.getBaseUrl(), epgProgramsCallback, query);

                        apiManager.addRequest(epgProgramRequest);

                        // The task is stored by channel so that cancelProgramsRequest can cancel
                        // it when the last request waiting on it is withdrawn.
                        manager.tasks.put(request.channelId, epgProgramRequest);
                    }
                    break;
                }
                // programs of a channel were fetched, serve the waiting requests
                case 22391: {
                    String channelId = msg.getData().getString("CHANNEL");
                    List<ProgramRequest> requests = manager.pendingRequests.get(channelId);
                    // The list is swapped for a new one before the replay, because each replay can
                    // add new requests for this channel through case 5.
                    manager.pendingRequests.put(channelId, new ArrayList<ProgramRequest>());
                    if (requests != null) {
                        for (ProgramRequest req : requests) {
                            long queryStart = req.startTime;
                            long queryEnd = req.endTime;
                            WeakReference<ProgramsListener> ref = manager.listeners.get(req.requestId);
                            ProgramsListener listener = ref == null ? null : ref.get();
                            if (listener == null) {
                                continue;
                            }
                            // Replays the request under a new request id, and the listener gets
                            // its answer through that new id.
                            manager.requestPrograms(channelId, queryStart, queryEnd, listener);
                        }
                        requests.clear();
                    }
                    break;
                }
                // programs found in the cache
                case 4: {

                    String channelId = msg.getData().getString("CHANNEL");
                    long startMillis = msg.getData().getLong("START");
                    long endMillis = msg.getData().getLong("END");
                    int mRequestId = msg.getData().getInt("onepgid");
                    EpgListWrapper wrapper = msg.getData().getParcelable("lwrapper");
                    // Listeners are held weakly, so if a caller's listener has been collected, the
                    // result is dropped. The entry is removed after its answer, so each request id
                    // is answered once.
                    WeakReference<ProgramsListener> listenerRef = manager.listeners.get(mRequestId);
                    ProgramsListener listener = listenerRef == null ? null : listenerRef.get();
                    if (listener != null) {
                        listener.onPrograms(channelId, wrapper.programs, startMillis, endMillis);
                        manager.listeners.remove(mRequestId);
                    }
                    break;
                }
                // database opened
                case 21352: {

                    // Fires once and then clears the listener, so a listener set after the
                    // database opens is never called here.
                    if (manager.initListener != null) {
                        manager.initListener.onInitialized();
                    }
                    manager.initListener = null;

                    break;

                }
                // database purged
                case 34103: {
                    manager.purgeListener = null;
                    break;

                }
            }

        }
    }


    /**
     * Creates the singleton lazily, along with the worker thread, both handlers and the first
     * cleanup pass.
     */
    public static EpgManager getInstance() {
        if (instance == null) {
            instance = new EpgManager();

            instance.handlerThread = new HandlerThread("SeldevelSDK-Epg-p", 5);
            instance.handlerThread.start();
            EPG_WORKER_HANDLER = new WorkerHandler(instance.handlerThread.getLooper());
            EPG_UI_HANDLER = new DispatchHandler(instance);

            // If the database is not open yet, this first pass ends the cleanup cycle; opening the
            // database restarts it.
            EPG_WORKER_HANDLER.sendEmptyMessage(3);
        }
        return instance;
    }

    /**
     * Called once on the main thread after the database opens, then cleared.
     */
    public InitListener initListener;

    /**
     * Finds the channel whose external or internal EPG id (see {@link #useExternalIds}) equals the given id.
     *
     * @param epgId
     * @return the channel, or null if none matches
     */
    public final EPGChannel findChannelByEpgId(int epgId) {
        // Locks on the manager, the same lock onMediasReceived takes when it changes channels, and
        // then scans a copy of the list.
        synchronized (this) {
            EPGChannel ch = null;

            List<EPGChannel> chans = new ArrayList<EPGChannel>(channels);
            for (EPGChannel c : chans) {
                if ((useExternalIds ? c.getExternalEPGId() : c.getInternalEPGId()) == epgId) {
                    ch = c;
                    break;
                }
            }
            return ch;
        }
    }


    /**
     * This method requests for a program list for a given channel id.
     * The result is posted on the main UI thread
     * @param pId
     * @param start
     * @param end
     * @param listener
     * @return The request id;
     */
    public final int requestPrograms(String pId, long start, long end, ProgramsListener listener) {
        // The listener is registered before the message is sent, so the reply can find it. Only a
        // weak reference is kept, so the caller must hold the listener until it is answered.
        Message msg = EpgManager.EPG_WORKER_HANDLER.obtainMessage(4098);
        // Request ids count up from 0 for each manager.
        int mRequestId = requestCounter.getAndIncrement();
        msg.getData().putString("CHANNEL", pId);
        msg.getData().putLong("START", start);
        msg.getData().putLong("END", end);
        msg.getData().putInt("onepgid", mRequestId);
        listeners.put(mRequestId, new WeakReference<ProgramsListener>(listener));
        EPG_WORKER_HANDLER.sendMessage(msg);
        return mRequestId;
    }

    /**
     * Cancels a request made by {@link #requestPrograms(String, long, long, ProgramsListener)}.
     * The server task is cancelled only when it serves no other request.
     * @param requestId
     */
    public final void cancelProgramsRequest(int requestId) {
        Message msg = EPG_WORKER_HANDLER.obtainMessage(39321);
        msg.arg1 = requestId;
        // Placed at the front of the worker queue, so a fetch message for this id that is already
        // queued gets skipped.
        EPG_WORKER_HANDLER.sendMessageAtFrontOfQueue(msg);
        // Also recorded for the dispatch handler, which checks it before asking the server for
        // this id.
        cancelledIds.add(Integer.valueOf(requestId));
        for (String channelId : new ArrayList<String>(pendingRequests.keySet())) {
            List<ProgramRequest> requests = pendingRequests.get(channelId);
            for (ProgramRequest request : requests) {
                if (request.requestId == requestId) {
                    // The server task is cancelled only if this is the channel's only waiting
                    // request. When others are waiting, only a log line is written and the request
                    // stays queued.
                    if (requests.size() == 1) {
                        EpgProgramRequest task = tasks.get(channelId);
                        if (task != null) {
                            SeldevelSDK.getLogger();
                            Logger.error(getClass().getName(), "cancelProgramsRequest task clean up id: " + String.valueOf(channelId));
                            task.cancel();
                            ((ThreadPoolExecutor) executor).purge();
                            tasks.remove(channelId);
                            // break leaves the inner loop right after this removal, and the outer
                            // loop walks a copy of the keys, so the maps can change here.
                            pendingRequests.remove(channelId);
                            inFlightChannels.remove(channelId);
                            break;
                        }
                        SeldevelSDK.getLogger();
                        Logger.error(getClass().getName(), "cancelProgramsRequest no task clean up, task not found");
                        continue;
                    }
                    SeldevelSDK.getLogger();
                    Logger.error(getClass().getName(), "cancelProgramsRequest no task clean up, too many listeners");
                }
            }
        }
    }

    /**
     * The shared channel list. ChannelsResponseListener fills it, onMediasReceived rewrites it in
     * sorted order, and ChannelMapListener sorts it in place.
     */
    public List<EPGChannel> channels = null;
    /**
     * Maps a request id to its weakly held listener; an entry is removed after its answer in case
     * 4 or after a fetch error.
     */
    SparseArray<WeakReference<ProgramsListener>> listeners = null;
    Map<String, Long> requestTimes = null;
    private AtomicInteger requestCounter = null;
    /**
     * For each channel id, the requests waiting for a server fetch to finish.
     */
    Map<String, List<ProgramRequest>> pendingRequests = null;
    /**
     * Channel ids with a server fetch running; a second request for such a channel is only queued.
     */
    List<String> inFlightChannels = null;
    /**
     * Callers waiting for the channel load; on success or error, all of them are answered and the
     * list is cleared.
     */
    public List<ApiListener<Boolean>> pendingCallbacks = null;
    /**
     * True while a channel load runs; cleared when its pendingCallbacks have been answered.
     */
    public boolean loadingChannels = false;
    /**
     * The running server request for each channel in flight, kept so it can be cancelled.
     */
    Map<String, EpgProgramRequest> tasks = null;
    /**
     * Ids passed to cancelProgramsRequest; entries are only ever added.
     */
    private List<Integer> cancelledIds = null;

    private PurgeListener purgeListener;

    private String linearType = "LINEAR";

    /**
     * The meta key holding the channel number, used to sort the channels.
     */
    private String channelNumberMeta = "Channel number";
    /**
     * Chooses which EPG id keys the channel lookups, mediaByChannelId and the sync lookup. If it
     * changes after media are mapped, getMediaForChannel stops finding them.
     */
    boolean useExternalIds = false;

    /**
     * Stores jobs rejected by the full executor and resubmits them one at a time. Each rejection
     * schedules one timer task 2.5 s later, and that task resubmits the oldest stored job.
     */
    final class RejectedJobsHandler implements RejectedExecutionHandler {

        private List<Runnable> pendingJobs = null;
        private Timer retryTimer = null;
        private Object lock = null;

        public RejectedJobsHandler() {
            super();
            pendingJobs = new ArrayList<Runnable>();
            // A daemon timer thread, so it does not keep the process alive.
            retryTimer = new Timer("RejectedJobsQueueTimer", true);
            lock = new Object();
        }

        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            synchronized (lock) {
                pendingJobs.add(r);
                retryTimer.schedule(new RejectedJobTask(), 2500L);
            }
        }

        final class RejectedJobTask extends TimerTask {

            @Override
            public void run() {
                synchronized (lock) {
                    if (pendingJobs.size() > 0) {
                        Runnable j = pendingJobs.remove(0);
                        // The resubmitted job can be rejected again, which stores it once more
                        // with a new retry.
                        EpgManager.this.executor.execute(j);
                    }
                }
            }

        }
    }

    final class EpgThreadFactory implements ThreadFactory {

        private final AtomicInteger threadCounter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setName("EpgMan-" + threadCounter.getAndIncrement());
            t.setDaemon(false);
            t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    }

    /**
     * The range and id of a queued request; its channel is the key it is stored under in
     * pendingRequests.
     */
    static final class ProgramRequest {
        long startTime;
        long endTime;
        int requestId;
    }

    /**
     * Carries a program list in a Message Bundle from the worker thread to the dispatch handler.
     */
    static class EpgListWrapper implements Parcelable {

        public Parcelable.Creator<EpgListWrapper> CREATOR = new Parcelable.Creator<EpgListWrapper>() {
            @Override
            public EpgListWrapper createFromParcel(Parcel in) {
                return new EpgListWrapper(in);
            }

            @Override
            public EpgListWrapper[] newArray(int size) {
                return new EpgListWrapper[size];
            }
        };

        private List<EPGProgram> programs;

        protected EpgListWrapper(Parcel in) {
            programs = new ArrayList<EPGProgram>();
            // The SDK class loader is passed so the program parcelables can be resolved.
            EPGProgram[] arr = (EPGProgram[]) in.readParcelableArray(new SdkClassLoader());
            for (int i = 0, len = arr.length; i < len; i++) {
                programs.add(arr[i]);
            }

        }

        protected EpgListWrapper(List<EPGProgram> input) {
            programs = input;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            int plen = programs == null ? 0 : programs.size();
            EPGProgram[] arr = new EPGProgram[plen];
            dest.writeParcelableArray(arr, flags);
        }
    }


    private List<Media> mediaList;

    /**
     * Returns local midnight of cal's date. It reads year, month and day from cal and sets them on
     * the shared dayCalendar under its lock; for example, a cal at 14:35 on some day gives that
     * day at 00:00:00.000.
     */
    public static long dayStartMillis(Calendar cal) {
        synchronized (dayCalendar) {

        // This set keeps SECOND and MILLISECOND from the previous use, and the lines below clear
        // them.
        dayCalendar.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0);

        dayCalendar.set(Calendar.HOUR_OF_DAY, 0);
        dayCalendar.set(Calendar.MINUTE, 0);
        dayCalendar.set(Calendar.SECOND, 0);
        dayCalendar.set(Calendar.MILLISECOND, 0);
        long tt = dayCalendar.getTimeInMillis();
        return tt;
        }
    }

    /**
     * The last millisecond of the day, taken as a fixed 86,399,999 ms after dayStartMillis.
     */
    public static long dayEndMillis(Calendar cal) {
        return dayStartMillis(cal) + 24 * 60 * 60 * 1000 - 1;
    }


    /**
     * Maps a channel's EPG id as text (internal or external, per useExternalIds) to its media;
     * onMediasReceived fills it.
     */
    Map<String, Media> mediaByChannelId = new HashMap<String, Media>();

    private List<WeakReference<Object>> pendingRefs = new ArrayList<WeakReference<Object>>();

    private Map<EPGChannel, EPGProgram> programsByChannel = new HashMap<EPGChannel, EPGProgram>();

    /**
     * Scans the singleton's channels for the first one whose media id equals the media's id.
     * Returns null, and logs an error, when none matches.
     */
    private EPGChannel findChannelForMedia(Media m) {
        if (m == null) {
            return null;
        }
        EPGChannel match = null;
        String mediaId = m.getId();
        List<EPGChannel> channelList = EpgManager.getInstance().channels;
        for (EPGChannel c : channelList) {
            if (mediaId != null && mediaId.equals(c.getMediaId())) {
                match = c;
                break;
            }
        }
        if (match == null) {
            SeldevelSDK.getLogger();
            Logger.error(EpgManager.class.getName(), "Couldn't find epg channel for meidaid - " + String.valueOf(mediaId));
        }
        return match;
    }

    /**
     * Returns the media mapped to the given channel.
     * @param channel
     * @return
     */
    Media getMediaForChannel(EPGChannel channel) {
        Media m = null;
        m = mediaByChannelId.get(String.valueOf(useExternalIds ? channel.getExternalEPGId() : channel.getInternalEPGId()));
        return m;
    }

    /**
     * Requests the medias of all channels and maps them to the channels once they arrive.
     */
    void loadChannelMedias() {
        // Collects one media id per channel, in channel-list order; duplicate ids are sent as they
        // are.
        final List<String> allMediaIdList = new ArrayList<String>();
        for (EPGChannel channel : channels) {
            SeldevelSDK.getLogger();
            Logger.info(getClass().getName(), "adding mediaid " + channel.getMediaId() + " for channel with internalid " + channel.getInternalEPGId());
            allMediaIdList.add(channel.getMediaId());
        }

        //get the medias
        final AtomicInteger parts = new AtomicInteger(0);
        final ArrayList<Media> allMedia = new ArrayList<Media>();

        ApiListener<List<Media>> callback = new ApiListener<List<Media>>() {

            @Override
            public void onSuccess(ApiManager.ResponseWrapper<List<Media>> mediasResponse) {
                //as soon as we have all of the medias we will match them up.
                int retVal = parts.incrementAndGet();

                allMedia.addAll(mediasResponse.getResponse());

                // Matches the single request sent below; a second success would not run the
                // mapping again.
                if (retVal == 1) {
                    // Maps and reorders the channels before the waiting callbacks hear that the
                    // load succeeded, so they see the final channel list.
                    onMediasReceived(allMedia);
                    ApiManager.ResponseWrapper<Boolean> repsonseWrapper = new ApiManager.ResponseWrapper<Boolean>();
                    repsonseWrapper.setResponse(true);

                    for (ApiListener<Boolean> cb : pendingCallbacks) {
                        if (cb != null) {
                            cb.onSuccess(repsonseWrapper);
                        }
                    }
                    pendingCallbacks.clear();
                    loadingChannels = false;
                }
            }

            @Override
            public void onError(ApiManager.ErrorType errorType) {
                // A no-connection error returns without answering pendingCallbacks and without
                // clearing loadingChannels.
                if (errorType == ApiManager.ErrorType.NO_CONNECTION_ERROR) {
                    new StringBuilder(getClass().getSimpleName()).append("onError: ").append(errorType);
                    return;
                }
                for (ApiListener<Boolean> cb : pendingCallbacks) {
                    if (cb != null) {
                        cb.onError(errorType);
                    }
                }
                pendingCallbacks.clear();
                loadingChannels = false;
            }

        };
        // all media ids are requested in a single part
        int divisionResult = allMediaIdList.size() / 1;
        int divisionRemainder = allMediaIdList.size() % 1;
        for (int iter = 0; iter <= 0; iter++) {
            int start = divisionResult * iter;
            // With one part and N ids, divisionResult is N and the remainder is 0, so the single
            // pass runs from start 0 to end N; for example, 12 ids give start=0 and end=12.
            int end = divisionResult * (iter + 1) + divisionRemainder;

            List<String> subMediaIds = allMediaIdList.subList(start, end);
            SeldevelSDK.getLogger();
            Logger.info(getClass().getName(), "sending request from from reciceved media ids with ranges - " + subMediaIds.size() + " start=" + start + " end=" + end);
            ApiManager.getInstance().getMediasInfo(subMediaIds, callback);
        }
    }

    /**
     * Maps each media to its channel and drops channels that have no media. It then rebuilds
     * channels in channel-number order, taken from the sorted media list.
     */
    private void onMediasReceived(List<Media> medias) {
        for (Media m : medias) {
            EPGChannel ch = findChannelForMedia(m);
            SeldevelSDK.getLogger();
            Logger.debug(getClass().getName(), "adding media to channel - " + Utils.nullSafeToString(ch));
            if (ch == null) {
                continue;
            }
            // Stored under the channel's chosen EPG id so that getMediaForChannel can find it.
            mediaByChannelId.put(String.valueOf(useExternalIds ? ch.getExternalEPGId() : ch.getInternalEPGId()), m);
        }
        //now we make sure that each internal channel has a media associated. otherwise, remove it.
        for (EPGChannel channel : new ArrayList<EPGChannel>(channels)) {
            if (getMediaForChannel(channel) == null) {
                SeldevelSDK.getLogger();
                Logger.debug(getClass().getName(), "Failed finding media object for " + channel.toString());
                synchronized (this) {
                    channels.remove(channel);
                }
            }
        }

        //sort the media for channel numbers.
        Collections.sort(medias, mediaNumberComparator);
        List<EPGChannel> sortedMediaArr = new ArrayList<EPGChannel>();
        for (int i = 0; i < medias.size(); i++) {
            EPGChannel found = findChannelForMedia(medias.get(i));
            if (found != null) {
                sortedMediaArr.add(found);
            }
        }
        // channels becomes exactly one entry per received media with a channel, in sorted order.
        synchronized (this) {
            channels.clear();
            channels.addAll(sortedMediaArr);
        }
    }


    /**
     * Sets up the job executor and empty collections; the worker thread and the handlers are
     * created by getInstance, not here.
     */
    public EpgManager() {

        for (EPGChannel channel : new ArrayList<EPGChannel>()) {
            programsByChannel.put(channel, null);
        }
        RejectedJobsHandler handler = new RejectedJobsHandler();
        jobQueue = new ArrayBlockingQueue<Runnable>(128);
        // With both core threads busy, new jobs wait in the 128-slot queue. Only when the queue is
        // full does a third thread start, and jobs beyond that go to RejectedJobsHandler; an idle
        // extra thread ends after 120 s.
        executor = new ThreadPoolExecutor(2, 3, 120L, KEEP_ALIVE_UNIT, jobQueue, new EpgThreadFactory(), handler);

        channels = new ArrayList<EPGChannel>();
        listeners = new SparseArray<WeakReference<ProgramsListener>>();
        requestTimes = new HashMap<String, Long>();
        requestCounter = new AtomicInteger();
        pendingRequests = new HashMap<String, List<ProgramRequest>>();
        inFlightChannels = new ArrayList<String>();
        pendingCallbacks = new ArrayList<ApiListener<Boolean>>();
        tasks = new HashMap<String, EpgProgramRequest>();
        cancelledIds = new ArrayList<Integer>();
        mediaList = new ArrayList<Media>();
    }




    /**
     * Sorts ascending by the channel-number meta: for lhs 7 and rhs 3, lnum > rnum returns 1, so 3
     * comes first. A null media or a missing tag compares equal to the other side.
     */
    Comparator<Media> mediaNumberComparator = new Comparator<Media>() {
        @Override
        public int compare(Media lhs, Media rhs) {

            if (rhs == null || lhs == null) {
                return 0;
            }
            int rnum = 0;
            int lnum = 0;

            String rtag = rhs.getMeta(channelNumberMeta);
            String ltag = lhs.getMeta(channelNumberMeta);

            if (rtag == null || ltag == null) {
                return 0;
            }

            rnum = Utils.parseIntOrMinusOne(rtag);
            lnum = Utils.parseIntOrMinusOne(ltag);
            if (rnum > lnum) {
                return -1;
            } else if (lnum > rnum) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    /**
     * Uses the same ascending channel-number order as mediaNumberComparator, but looks up each
     * channel's media first. A channel with no mapped media compares equal, so onMediasReceived
     * must have run for this to order anything.
     */
    Comparator<EPGChannel> channelComparator = new Comparator<EPGChannel>() {
        @Override
        public int compare(EPGChannel lhs, EPGChannel rhs) {

            EPGChannel rEpgChannel = rhs;
            EPGChannel lEpgChannel = lhs;

            Media right = EpgManager.this.getMediaForChannel(rEpgChannel);
            Media left = EpgManager.this.getMediaForChannel(lEpgChannel);
            if (right == null || left == null) {
                return 0;
            }
            String rtag = right.getMeta(channelNumberMeta);
            String ltag = left.getMeta(channelNumberMeta);
            if (rtag == null || ltag == null) {
                return 0;
            }
            int rNum = Utils.parseIntOrMinusOne(rtag);
            int lNum = Utils.parseIntOrMinusOne(ltag);
            if (rNum > lNum) {
                return -1;
            } else if (lNum > rNum) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    /**
     * When true, the worker uses the requested channel id directly for the sync lookup instead of
     * mapping it through findChannelByEpgId.
     */
    public boolean rawChannelIds = false;

    public String externalIdKey = "";


    public final String getMediaExternalId(Media media) {
        return media.getExternalId(externalIdKey);
    }


}
