/*
 * Keeps one process-wide list of Media, a map from media id to favorite flag, and weakly held
 * ChangeListener objects. Favorite edits through setFavoriteStates or putFavoriteState send
 * onDataChanged to every live listener. A logout reported to onLoginStateChanged clears the map
 * and sends onDataReset instead. Lookups and the favorite-first order read the public medias
 * field, which callers fill, and external ids are read under the "epg_id" key that the constructor
 * also gives to EpgManager. loadEpg wraps an EPG request so programs arrive sorted and without
 * repeated start or end times.
 */
package com.seldevel.kdg.logic;

import android.text.TextUtils;

import com.seldevel.kdg.logic.filter.Filters;
import com.seldevel.kdg.logic.filter.Predicate;
import com.seldevel.kdg.comparators.ProgramStartTimeComparator;
import com.seldevel.sdk.api.APIConstants;
import com.seldevel.sdk.api.ApiListener;
import com.seldevel.sdk.api.ApiManager;
import com.seldevel.sdk.api.kdsp.KdspDeviceManager;
import com.seldevel.sdk.catalog.EPGProgram;
import com.seldevel.sdk.catalog.Media;
import com.seldevel.sdk.logic.LoginManager;
import com.seldevel.sdk.logic.SeldevelSDK;
import com.seldevel.sdk.logic.epg.EpgManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the media list of the app, the favorite states of the media
 * and the listeners that are notified when the favorites change or are reset.
 */
public class MediaListManager implements LoginManager.LoginStateListener
{
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile MediaListManager instance;
    /** Tag key of the external id used for Media */
    private String epgIdKey = "";

    /**
     * Held through WeakReference, so a listener reachable only from here can be collected; cleared
     * references are pruned whenever the list is walked.
     */
    private ArrayList<WeakReference<ChangeListener>> listeners = null;
    /**
     * An id with no entry counts as not favorite. setFavoriteStates replaces this map object
     * itself rather than copying it.
     */
    private Map<String, Boolean> favoriteStates;
    /**
     * Wrappers made by loadEpg, keyed by channelId + from + to and kept until their programs are
     * delivered.
     */
    private HashMap<String, EpgManager.ProgramsListener> pendingEpgCallbacks;
    public List<Media> medias;
    /**
     * When non-null, isLoggedIn returns this value instead of checking the active device.
     */
    public Boolean loggedInOverride = null;

    /**
     * Runs once, on the first getInstance call, so the EpgManager settings below apply from then
     * on.
     */
    private MediaListManager()
    {
        listeners = new ArrayList<WeakReference<ChangeListener>>();
        medias = new ArrayList<Media>();
        favoriteStates = new HashMap<String, Boolean>();
        pendingEpgCallbacks = new HashMap<String, EpgManager.ProgramsListener>();

        SeldevelSDK.getClientSettings().addListener(this);

        // Have the SDK use the "epg_id" external id for epg programs and channels
        EpgManager.getInstance().rawChannelIds = true;
        EpgManager.getInstance().externalIdKey = "epg_id";

        // Same key as the one given to EpgManager above, so getExternalIdFor and the
        // findByExternalId lookups read ids under the key the EPG layer is told to use.
        epgIdKey = "epg_id";
    }

    public static MediaListManager getInstance()
    {
        // Double check locking pattern
        if (instance == null)  // check if instance created
        {
            synchronized (MediaListManager.class)
            {
                if (instance == null) instance = new MediaListManager();
            }
        }
        return instance;
    }

    /**
     * Hands the category's media to listener without storing them in medias. A null or empty
     * categoryId makes no request, and listener is never called.
     */
    public static void fetchMediaList(final String categoryId, final ApiListener<List<Media>> listener)
    {
        if (!TextUtils.isEmpty(categoryId))
        {
            ApiManager.getInstance().getMediaByOrder(
                    categoryId,
                    APIConstants.MediaOrderByEnum.None,
                    listener);
        }
    }

    /**
     * Gets a media list sorted by favorite status: favorites come first.
     * DVR channels are left out.
     *
     * @return the List of medias sorted by favorite status
     */
    public final List<Media> getMediaSortedByFavorite()
    {
        final List<Media> completeList = new ArrayList<Media>();
        final List<Media> favoriteList = new ArrayList<Media>();
        final List<Media> remainingList = new ArrayList<Media>();

        for (final Media m : medias)
        {
            // DVR channels go to neither list, and each group keeps the order of medias: [A fav,
            // B, C fav DVR, D fav] gives [A, D, B].
            if (isFavorite(m.getId()) && !m.isDvrChannel()) favoriteList.add(m);
            else if (!m.isDvrChannel()) remainingList.add(m);
        }

        completeList.addAll(favoriteList);
        completeList.addAll(remainingList);

        return Collections.unmodifiableList(completeList);
    }

    /**
     * Unlike getMediaSortedByFavorite, this keeps DVR channels; isFavoritesEmpty filters them out
     * itself.
     */
    private List<Media> getFavoriteMedia()
    {
        final List<Media> favorites = new ArrayList<Media>();
        for (final Media m : medias)
        {
            if (isFavorite(m.getId())) favorites.add(m);
        }
        return favorites;
    }

    public final String getExternalIdFor(final Media media)
    {
        if (media != null) return media.getExternalId(epgIdKey);
        else return null;
    }

    /**
     * Returns the first media whose id under epgIdKey equals externalId, or null for a null or
     * empty id or no match.
     */
    public final Media findByExternalId(String externalId)
    {
        if (!TextUtils.isEmpty(externalId))
        {
            for (final Media m : medias)
            {
                if (m.getExternalId(epgIdKey) != null && m.getExternalId(epgIdKey).equals(externalId)) return m;
            }
        }
        return null;
    }

    public final Media findByName(String name)
    {
        if (!TextUtils.isEmpty(name))
        {
            for (final Media m : medias)
            {
                if (TextUtils.equals(m.getName(), name)) return m;
            }
        }
        return null;
    }

    /**
     * Same match as findByExternalId, made with TextUtils.equals over a read-only view; the local
     * medias hides the field.
     */
    public final Media findByExternalIdInList(final String externalId)
    {
        if (!TextUtils.isEmpty(externalId))
        {
            final List<Media> medias = Collections.unmodifiableList(this.medias);
            if (medias != null && !medias.isEmpty())
            {
                for (final Media m : medias)
                {
                    if (TextUtils.equals(m.getExternalId(epgIdKey), externalId)) return m;
                }
            }
        }
        return null;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        // Always throws, so the singleton cannot be copied through clone.
        throw new CloneNotSupportedException(
                MediaListManager.class.getSimpleName() + " doesn't support clone method.");
    }

    /**
     * Later putFavoriteState calls write into the caller's map, since it is stored as given.
     */
    public final void setFavoriteStates(final Map<String, Boolean> states)
    {
        this.favoriteStates = states;
        notifyListeners();
    }

    public final boolean isFavorite(final String mediaId)
    {
        Boolean isFavorite = favoriteStates.get(mediaId);
        if (isFavorite == null) return false;
        else return isFavorite;
    }

    /**
     * Sends the favorite add or remove social action for mediaId and returns what actionDone
     * returns; favoriteStates is left unchanged, and putFavoriteState is the local counterpart.
     */
    public static int setFavorite(final String token,
                                  final String mediaId,
                                  final boolean add,
                                  final ApiManager.TypedCallback<Boolean> callback)
    {
        return ApiManager.getInstance().actionDone(
                token,
                mediaId,
                (add ? APIConstants.SocialActions.FAVORITE_ADD.getAction()
                        : APIConstants.SocialActions.FAVORITE_REMOVE.getAction()),
                "0",
                callback);
    }

    public final void putFavoriteState(final String mediaId, final boolean favorite)
    {
        favoriteStates.put(mediaId, favorite);
        notifyListeners();
    }

    /**
     * True when the map is empty or every flag is false; the first true value ends the loop.
     */
    private boolean noFavoritesSet()
    {
        // iterate on all the values to check if all are false
        final Set<String> keys = favoriteStates.keySet();
        for (String mediaId : keys)
        {
            if (favoriteStates.get(mediaId)) return false;
        }

        // no favorite is set
        return true;
    }

    /**
     * Logged in, the answer comes from the stored flags alone; logged out, only favorite non-DVR
     * media present in medias count, so flags for ids missing from medias are ignored.
     */
    public final boolean isFavoritesEmpty()
    {
        if (isLoggedIn()) return noFavoritesSet();
        else
        {
            // leave out the DVR channels
            final List<Media> unfilteredFavorites = getFavoriteMedia();
            final List<Media> filteredFavorites = new ArrayList<>();
            for (final Media m : unfilteredFavorites)
            {
                if (!m.isDvrChannel()) filteredFavorites.add(m);
            }

            return filteredFavorites.isEmpty();
        }
    }

    @Override
    public final void onLoginStateChanged(final boolean loggedIn, final LoginManager loginManager)
    {
        // Acts only when loginManager.loggedIn is false; a login leaves favorites and listeners
        // untouched.
        if (!loginManager.loggedIn)
        {
            // if logged out
            // remove all favorites
            favoriteStates.clear();

            final List<WeakReference<ChangeListener>> whatToRemove = new ArrayList<>();

            for (final WeakReference<ChangeListener> wr : new ArrayList<WeakReference<ChangeListener>>(listeners))
            {
                final ChangeListener clr = wr.get();

                if (clr != null) clr.onDataReset();
                else whatToRemove.add(wr);
            }

            listeners.removeAll(whatToRemove);
        }
    }

    /**
     * Null for a null list or id, an empty list or no match; otherwise the first media whose id
     * equals id.
     */
    public static Media findMediaById(final List<Media> list, final String id)
    {
        if (list == null || id == null) return null;
        if (list.isEmpty()) return null;

        for (final Media m : list)
        {
            if (m.getId().equals(id)) return m;
        }
        return null;
    }

    /**
     * Returns -1 and requests nothing when pl is null; otherwise returns what requestPrograms
     * returns, and pl later gets the programs through the wrapper below.
     */
    public final int loadEpg(final String channelId,
                             final long from, final long to,
                             final EpgManager.ProgramsListener pl)
    {
        if (pl == null) return -1;

        final EpgManager.ProgramsListener programsListener = new EpgManager.ProgramsListener()
        {
            @Override
            public void onPrograms(final String channelExtId,
                                   final List<EPGProgram> programs, final long fromTime, final long toTime)
            {
                // Sorts the delivered list in place, which the check below needs, since it
                // compares each program only with the one before it.
                Collections.sort(programs, new ProgramStartTimeComparator());

                // drop programs that share the start or the end time of the previous one
                final List<EPGProgram> filteredPrograms = (List<EPGProgram>) Filters.filter(programs,
                        new Predicate<EPGProgram>()
                {
                    private long lastStart = 0;
                    private long lastEnd = 0;

                    @Override
                    public boolean test(final EPGProgram epgProgram)
                    {
                        // Kept only if both start and end differ from the previous program,
                        // dropped or not. E.g. A 10:00–11:00, B 10:00–10:30, C 10:30–11:00: A is
                        // kept, B shares A's start and is dropped, and C is kept because its end
                        // is compared with B's 10:30.
                        final boolean isOk = epgProgram.getProgramStartTime().getTime() != lastStart
                                && epgProgram.getProgramEndTime().getTime() != lastEnd;

                        lastStart = epgProgram.getProgramStartTime().getTime();
                        lastEnd = epgProgram.getProgramEndTime().getTime();
                        return isOk;
                    }
                });

                // deliver the filtered programs
                pl.onPrograms(channelExtId, filteredPrograms, fromTime, toTime);

                // drop the pending callback
                pendingEpgCallbacks.remove(channelId + from + to);
            }
        };

        // The key is plain concatenation, e.g. "ch1", 100 and 200 give "ch1100200"; a second
        // request with the same key replaces the stored wrapper.
        pendingEpgCallbacks.put(channelId + from + to, programsListener);

        return EpgManager.getInstance().requestPrograms(channelId, from, to, programsListener);
    }

    public final boolean isLoggedIn()
    {
        // Without an override, logged in means an active device exists and the default device id
        // is not 0.
        return loggedInOverride == null
                ? (KdspDeviceManager.getInstance().getActiveDevice() != null
                && KdspDeviceManager.getInstance().getDefaultDeviceId() != 0L)
                : loggedInOverride;
    }

    /**
     * An observer equal to one already held is not added again, so repeated calls register it
     * once.
     */
    public final void addObserver(final ChangeListener observer)
    {
        final WeakReference<ChangeListener> wf = new WeakReference<ChangeListener>(observer);
        if (!containsListener(observer)) listeners.add(wf);
    }

    /**
     * Prunes cleared references while searching; since addObserver keeps entries unique by equals,
     * at most one entry is removed.
     */
    public final void removeListener(final ChangeListener listener)
    {
        // iterate on a copy while modifying the list
        final List<WeakReference<ChangeListener>> listenersCopy = new ArrayList<WeakReference<ChangeListener>>(
                listeners);

        WeakReference<ChangeListener> toRemove = null;
        for (final WeakReference<ChangeListener> cls : listenersCopy)
        {
            final ChangeListener cl = cls.get();
            if (cl == null)
            {
                // removes the `reference` objects when there's no reference to them (from self-list)
                listeners.remove(cls);
            }
            else // cl is set
            {
                if (cl.equals(listener))  // found
                {
                    toRemove = cls;
                }
            }
        }

        if (toRemove != null) listeners.remove(toRemove);
    }

    private boolean containsListener(final ChangeListener listener)
    {
        final ArrayList<WeakReference<ChangeListener>> listenersCopy =
                new ArrayList<WeakReference<ChangeListener>>(listeners);
        boolean contains = false;

        for (final WeakReference<ChangeListener> cls : listenersCopy)
        {
            final ChangeListener cl = cls.get();
            if (cl == null) // object is destroyed
            {
                listeners.remove(cls); // removes the `reference` objects when there's no reference to them (from self-list)
            }
            else // no null
            {
                if (cl.equals(listener)) // the same listener instance
                {
                    contains = true;
                }
            }
        }

        return contains;
    }

    /**
     * Sends only onDataChanged; the reset signal comes from onLoginStateChanged.
     */
    private void notifyListeners()
    {
        final List<WeakReference<ChangeListener>> whatToRemove = new ArrayList<WeakReference<ChangeListener>>();
        for (final WeakReference<ChangeListener> wr : new ArrayList<WeakReference<ChangeListener>>(listeners))
        {
            final ChangeListener cl = wr.get();

            if (cl != null) cl.onDataChanged();
            else whatToRemove.add(wr);
        }
        // The loop runs over a copy, so a listener may add or remove listeners from its callback;
        // cleared references are removed after the loop.
        listeners.removeAll(whatToRemove);
    }

    public interface ChangeListener
    {
        public void onDataReset();
        public void onDataChanged();
    }
}
