/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts and records a status name in private shared
 * preferences, so other components can poll progress through readStatus and the isLoading,
 * isSaving and isExpanding helpers. A load reads a file through Playlist.PlaylistLoader and puts
 * the result in the static currentPlaylist. An expand builds a new playlist from four string-array
 * resources with Playlist.PlaylistExpander, replaces currentPlaylist, and can then save it. Cancel
 * intents are acted on in onStartCommand on the main thread, which flags the loader or expander
 * the worker thread is using.
 */
package com.ixlerel.dev664634.app1098552;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1609453685_081ab2c20f_PlaylistManager extends IntentService {

    /**
     * Returns the prefix that every ACTION_ and BROADCAST_ name below starts with; the EXTRA_
     * names use a shorter prefix and do not start with it.
     */
    public static String getPackagePrefix() {
        return "com.ixlerel.dev664634.app1098552.Audioplayer_1609453685_081ab2c20f.PlaylistManager.";
    }

    /**
     * Preference file that holds only the PREF_STATUS key: the running service writes it, and the
     * static helpers read it from any context.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev664634.app1098552.Audioplayer_1609453685_081ab2c20f.PlaylistManager";

    public static final String PREF_STATUS = "STATUS";

    public static final String ACTION_CANCEL = "com.ixlerel.dev664634.app1098552.Audioplayer_1609453685_081ab2c20f.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.ixlerel.dev664634.app1098552.Audioplayer_1609453685_081ab2c20f.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.ixlerel.dev664634.app1098552.Audioplayer_1609453685_081ab2c20f.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.ixlerel.dev664634.app1098552.Audioplayer_1609453685_081ab2c20f.PlaylistManager.action.SAVE";

    public static final String BROADCAST_ERROR = "com.ixlerel.dev664634.app1098552.Audioplayer_1609453685_081ab2c20f.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev664634.app1098552.Audioplayer_1609453685_081ab2c20f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev664634.app1098552.Audioplayer_1609453685_081ab2c20f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev664634.app1098552.Audioplayer_1609453685_081ab2c20f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev664634.app1098552.Audioplayer_1609453685_081ab2c20f.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev664634.app1098552.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.ixlerel.dev664634.app1098552.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev664634.app1098552.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev664634.app1098552.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev664634.app1098552.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev664634.app1098552.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.ixlerel.dev664634.app1098552.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev664634.app1098552.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev664634.app1098552.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Kept in fields so that onStartCommand and onDestroy, which run on the main thread, can
     * cancel the work onHandleIntent is doing on the worker thread; volatile makes each new
     * reference visible across those threads.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * In-memory copy of the last status written; the error and not-loaded broadcasts read this
     * field rather than the preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by a cancel, so for the rest of this instance's life any queued load
     * or expand ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance; load, expand and setCurrentPlaylist write
     * it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they work without a reference to a running
     * service; isLoading and isSaving both also return true while the status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1609453685_081ab2c20f_PlaylistManager() {
        super("Audioplayer_1609453685_081ab2c20f_PlaylistManager");
    }

    /**
     * Updates the field and the preference in one step, so broadcasts and readStatus report the
     * same value.
     */
    private void setStatus(PlaylistStatus status) {
        saveStatusPref(PREF_STATUS, this.status = status);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
     * IllegalArgumentException if the stored string is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefsPlaylistManager = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefsPlaylistManager != null) {
            if (prefsPlaylistManager.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefsPlaylistManager.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * commit() writes synchronously, so a readStatus call made after a broadcast that follows
     * setStatus already sees the new value.
     */
    private void saveStatusPref(String name, PlaylistStatus status) {
        SharedPreferences prefsPlaylistManager = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefsPlaylistManager != null) {
            SharedPreferences.Editor editor = prefsPlaylistManager.edit();

            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1609453685_081ab2c20f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
        // an ACTION_LOAD intent gets when it lacks this extra.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1609453685_081ab2c20f_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns the playlist, or null with the status left at STALE, ERROR_LOADING or NOT_FOUND, or
     * left unchanged when the loader reports that it was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist list = null;

        // Stored in the field before loading starts, so a cancel arriving on the main thread can
        // set its loadMode.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Age is measured from the moment the load began. With maxAge 86400000 and
                // loader.timestamp 90000000 ms earlier, lifeAge 90000000 exceeds the limit, so the
                // status becomes STALE and null is returned.
                long dateCurrent = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    long lifeAge = dateCurrent - loader.timestamp;

                    // A timestamp later than now gives a negative age, which also counts as stale;
                    // a zero or negative max age skips the check entirely.
                    if (maxAgeMilliseconds > 0
                            && (lifeAge < 0 || lifeAge > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        list = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent stores currentPlaylist and
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(list);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return list;
    }

    /**
     * Saves only a non-null list to a non-empty filename. Any other input, or an IOException, ends
     * in ERROR_SAVING and an error broadcast carrying the filename, which may be null.
     */
    private void savePlaylist(Playlist list, String filename) {
        if (list != null && filename != null && !"".equals(filename)) {
            // onDestroy checks for SAVING, so while this status is set a stop does not cancel the
            // loader.
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with one that wraps the list, so a cancel during the save
            // reaches this loader.
            loader = new Playlist.PlaylistLoader(list);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /* BROADCASTS */

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fileName, String pid) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status so receivers can tell which step failed, for example
        // ERROR_SAVING or CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (pid != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, pid);
        }

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename ends in ERROR_LOADING without touching the loader.
                if (filename != null && !"".equals(filename)) {
                    Playlist list = loadPlaylist(filename, maxAge);


                    // Cancellation is checked after the load returns and wins over a loaded list,
                    // so a cancel that arrives just after loading discards the result. The
                    // expander test can see an expander left over from an earlier expand on this
                    // instance.
                    if (cancelled ||
                            (loader != null ? loader.isCancelled() : false) ||
                            (expander != null ? expander.isCancelled() : false)) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (list != null) {
                        if (list != null) {
                            Intent intentMsgPlaylistLoaded = new Intent();
                            intentMsgPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentMsgPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = list;

                            intentMsgPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
                            intentMsgPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, list.id);

                            broadcastManager.sendBroadcast(intentMsgPlaylistLoaded);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancel; EXTRA_STATUS
                        // lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                        Intent intentMsgPlaylistNotLoaded = new Intent();
                        intentMsgPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentMsgPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        intentMsgPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        intentMsgPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(intentMsgPlaylistNotLoaded);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already set by an earlier load or by
                // setCurrentPlaylist.
                Playlist list = Audioplayer_1609453685_081ab2c20f_PlaylistManager.currentPlaylist;

                if (list == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String pid = list.id;

                Playlist listExpanded = null;

                // Each id must name a string-array resource: Resources.getStringArray throws
                // Resources.NotFoundException for an id without one, including the default 0.
                final int resourceIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int resourceIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int resourceIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int resourceIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // True only when the extra is set and the filename is not the empty string. A null
                // filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, list.id);
                    return;
                } else if (list != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(list.id, list.name);

                        if (expander != null) {
                            String[] resourceFiles = res.getStringArray(resourceIdFiles);
                            String[] resourceTitles = res.getStringArray(resourceIdTitles);
                            String[] resourceDescriptions = res.getStringArray(resourceIdDescriptions);
                            String[] resourceTrackTypes = res.getStringArray(resourceIdTrackTypes);

                            // The expander's constructor takes only the id and name, so the rest
                            // of the playlist's metadata is copied across by hand.
                            expander.description = list.description;
                            expander.coverArt = list.coverArt;
                            expander.artist = list.artist;
                            expander.genre = list.genre;

                            listExpanded = expander.expand(
                                    resourceFiles, resourceTitles, resourceDescriptions, resourceTrackTypes).build();
                        }
                    }
                }

                // A cancel that arrives during expand or build is caught here, before any
                // success status is set.
                if (expander != null ? expander.isCancelled() : false) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pid);
                    return;
                }

                if (listExpanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the list as it was before expansion, while
                    // currentPlaylist and the broadcast id come from listExpanded.
                    AudioService.onPlaylistExpanded(list);

                    if (listExpanded != null) {
                        Intent intentMsgPlaylistExpanded = new Intent();
                        intentMsgPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intentMsgPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = listExpanded;
                        final String newPid = listExpanded.id;

                        intentMsgPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, newPid);

                        broadcastManager.sendBroadcast(intentMsgPlaylistExpanded);
                    }

                    // The save runs after the EXPANDED broadcast, so the status then moves on to
                    // SAVING and ends at SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(listExpanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, pid);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever the last load, expand or setCurrentPlaylist left in
                // currentPlaylist; if that is null, the save ends in ERROR_SAVING.
                savePlaylist(Audioplayer_1609453685_081ab2c20f_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any onHandleIntent call, so every broadcast helper can rely on it being
        // non-null.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (loader != null) {
                    loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left running while the status is SAVING; otherwise loaders and expanders are
        // cancelled only if they are pending or running.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCEL;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

}
