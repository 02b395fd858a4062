/*
 * Runs playlist work on IntentService's worker thread: load, expand and save intents are queued
 * and handled one at a time in onHandleIntent, while a cancel intent takes effect at once in
 * onStartCommand on the main thread. Each step records a PlaylistStatus both in a field and in
 * private shared preferences under one key, so the static helpers can query progress from any
 * ContextWrapper without an instance. Results go out as local broadcasts carrying the filename,
 * playlist id or status name. The loaded or expanded playlist is kept in a static field, which the
 * save and expand actions then read.
 */
package com.ixlerel.dev664634.app1098552;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1609432883_c2dfba0352_PlaylistManager extends IntentService {
    /**
     * Besides prefixing actions and broadcasts, PACKAGE is also the name of the shared preferences
     * file that holds the status, so saveStatus and readStatus must both use it.
     */
    private static final String PACKAGE = "com.ixlerel.dev664634.app1098552.Audioplayer_1609432883_c2dfba0352.PlaylistManager";
    // Extras use a shorter prefix than actions, broadcasts and preferences
    private static final String EXTRA_PREFIX = "com.ixlerel.dev664634.app1098552.PlaylistManager";
    private static final String ACTION_LOAD = PACKAGE + ".action.LOAD";
    private static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";
    private static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE + ".action.SAVE";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";

    /**
     * Static, so it outlives any one service instance: load and expand write it on the worker
     * thread, and getCurrentPlaylist and setCurrentPlaylist read and write it from callers.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent reads and writes the same fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand. No code here sets it back to false.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_READY = PACKAGE + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_EXPANDED = PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";
    private static final String BROADCAST_SAVED = PACKAGE + ".broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING=EXTRA_PREFIX+".extra.SAVE_AFTER_EXPANDING";
    private LocalBroadcastManager broadcastManager;
    private static final String KEY_STATUS = "STATUS";

    public Audioplayer_1609432883_c2dfba0352_PlaylistManager() {
        super(Audioplayer_1609432883_c2dfba0352_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 makes loadPlaylist skip its age check, so the file loads whatever its
     * timestamp. Load intents without this extra get one day instead (see onHandleIntent).
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1609432883_c2dfba0352_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the data is
     * young enough; otherwise it returns null and leaves the reason in the status. Example: with a
     * max age of 86,400,000 ms and a timestamp 90,000,000 ms before now, age exceeds the limit, so
     * the status becomes STALE and the result is null. A timestamp in the future gives a negative
     * age and is also STALE.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before load, so the age is measured from when the request
                // began, not from when loading finished.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist and sends the ready broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // If the loader is cancelled, this returns null and leaves the status as the
                // caller set it.
                return playlist;
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been saved yet. Because the value is stored by enum name,
     * Enum.valueOf throws IllegalArgumentException if the stored name no longer matches a
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(KEY_STATUS)) {
            String statusName = pref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getPackagePrefix() {
        return PACKAGE + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty fileName never reaches the loader: the status becomes
     * ERROR_SAVING and an error broadcast goes out, with a null fileName left out of it. An
     * IOException from save ends the same way, after printing the stack trace.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean success = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    success = true;
                    // The saved broadcast goes out only after save returns without an exception.
                    broadcastPlaylistSaved(fileName);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Broadcasts read the field, while other components read the preferences through readStatus,
     * so both must change together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent i = new Intent();
        i.setAction(BROADCAST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * commit writes synchronously on the calling worker thread. The stored value is status.name(),
     * which readStatus turns back into an enum.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so every caller sets the error status first. Null
     * fileName or playlistId values are left out of the intent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) i.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These predicates read the persisted status, so they reflect the most recent step of any
     * instance, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method depends on broadcastManager. It is created here because
        // IntentService calls onCreate before any intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. A running or pending load is only asked to stop
        // through its loadMode, and the expander is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCEL;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents without a max age allow data up to one day old, unlike createLoadIntent,
                // which passes 0 for no limit.
                long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Cancellation is tested before the null result, because a cancelled loader
                    // returns null without changing the status. This turns a lingering LOADING
                    // into CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist == null) {
                        Intent notloaded = new Intent();
                        notloaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notloaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        notloaded.putExtra(EXTRA_STATUS, status.name());
                        notloaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notloaded);
                    } else if (newPlaylist != null) {
                        Intent ready = new Intent();
                        ready.setAction(BROADCAST_READY);
                        ready.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on a successful load. A failed or stale
                        // load keeps the previous playlist.
                        currentPlaylist = newPlaylist;
                        ready.putExtra(EXTRA_FILENAME, filename);
                        ready.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(ready);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding builds a new playlist from the current one and four string-array
                // resources whose ids arrive as extras, each defaulting to 0. With no current
                // playlist, it reports ERROR_EXPANDING and a broadcast carrying neither filename
                // nor id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                Playlist oldPlaylist = currentPlaylist;
                String oldPlaylistId = null;
                Playlist newExpandedPlaylist = null;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    oldPlaylistId = oldPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String newFileName=intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // still passes this test (for example, a null name with the flag true gives
                    // true), and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding=!"".equals(newFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        oldPlaylistId = oldPlaylist.id;
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander == null) {
                                newPlaylist = null;
                            } else {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes=resources.getStringArray(trackTypesResId);
                                expander.description = oldPlaylist.description;
                                expander.copyright = oldPlaylist.copyright;
                                expander.artist = oldPlaylist.artist;
                                expander.coverArt = oldPlaylist.coverArt;
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation takes precedence: an expander cancelled from onStartCommand or
                    // onDestroy is reported as CANCELLED_EXPANDING even if build returned a
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        newExpandedPlaylist = newPlaylist;
                        // AudioService receives the old playlist, and it does so before
                        // setCurrentPlaylist swaps in the expanded one.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        if (newExpandedPlaylist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction(BROADCAST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1609432883_c2dfba0352_PlaylistManager.setCurrentPlaylist(newExpandedPlaylist);
                            expanded.putExtra(Audioplayer_1609432883_c2dfba0352_PlaylistManager.EXTRA_PLAYLIST_ID, newExpandedPlaylist.id);
                            broadcastManager.sendBroadcast(expanded);
                        }
                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) savePlaylist(newExpandedPlaylist,newFileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }

                }
            } else if (ACTION_SAVE.equals(action)) {
                // This saves whatever the static currentPlaylist holds, and a null playlist ends
                // as ERROR_SAVING. savePlaylist sets SAVING again itself for the expand path.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as the intent arrives, so a cancel reaches a loader or
        // expander while the worker thread is still busy with an earlier intent. stopSelf then
        // leads to onDestroy, which cancels again.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCEL;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // IntentService's own onStartCommand queues every intent for onHandleIntent, including
        // cancel, which that method ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
