/*
 * An IntentService that loads, expands and saves one process-wide playlist on its worker thread,
 * reporting each outcome as a local broadcast. onHandleIntent picks a branch by action string.
 * LOAD reads a file through a PlaylistLoader and checks its age. EXPAND rebuilds the shared
 * playlist from four string-array resources through a PlaylistExpander. SAVE writes the shared
 * playlist back to a file. Progress goes through setStatus into both a volatile field and private
 * SharedPreferences, so other components can poll it through the static helpers, while a CANCEL
 * intent is caught early in onStartCommand.
 */
package com.ixlerel.dev664634.app1098552;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1609450744_f8025a1428_PlaylistManager extends IntentService {

    /**
     * Playlist last loaded or expanded; replaced on successful LOAD and EXPAND and by
     * setSharedPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist sharedPlaylist = null;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * read this field, so setStatus must run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never cleared here, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy, which run on the
     * main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so the answer reflects the last status written even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no STATUS key exists; the stored string is an enum name written by
     * putStatus, and a non-matching string would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This preference file name must match the one used in putStatus.
        SharedPreferences prefs = context.getSharedPreferences("com.ixlerel.dev664634.app1098552.Audioplayer_1609450744_f8025a1428.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted; without this extra the LOAD branch defaults to 86400000 ms.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, packageContext, Audioplayer_1609450744_f8025a1428_PlaylistManager.class);
        intent.putExtra(getExtraPrefix() + "extra.FILENAME", filename);
        intent.putExtra(getExtraPrefix() + "extra.MAX_AGE_MILLISECS", (long)0);
        return intent;
    }

    /**
     * Actions use this prefix while extras use getExtraPrefix; senders and receivers must pair
     * each with the right one.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev664634.app1098552.Audioplayer_1609450744_f8025a1428.PlaylistManager.";
    }

    private static String getExtraPrefix() {
        return "com.ixlerel.dev664634.app1098552.PlaylistManager.";
    }

    public Audioplayer_1609450744_f8025a1428_PlaylistManager() {
        super("Audioplayer_1609450744_f8025a1428_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, so every broadcast method can use it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader field is reused by savePlaylist, so during SAVING it is left alone and a save
        // in progress is not told to cancel.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCEL;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Handles a cancel request right away, before the queued intents reach
     * {@link #onHandleIntent(Intent)}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while an
        // earlier request is still being handled; the CANCEL intent is still queued by super and
        // its branch in onHandleIntent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.loadMode = Playlist.PlaylistLoader.LoadMode.CANCEL;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = sharedPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = playlist.id;

            final String extraPrefix = getExtraPrefix();
            // The four resource ids default to 0; callers must supply real ids, since
            // getStringArray(0) throws Resources.NotFoundException.
            int filesResId = intent.getIntExtra(extraPrefix + "extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra(extraPrefix + "extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra(extraPrefix + "extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra(extraPrefix + "extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra(extraPrefix + "extra.FILENAME");
            // An empty filename disables saving; a null filename passes this test, and
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(extraPrefix + "extra.SAVE_AFTER_EXPANDING", false);

            Resources resources;
            Playlist expandedPlaylist = null;

            // a cancelled expansion ends here, with one error broadcast
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null && (resources = getResources()) != null) {
                // Kept in the field so onStartCommand or onDestroy can cancel it while expand
                // runs.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                if (expander != null) {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypesArr = resources.getStringArray(trackTypesResId);

                    // The expander starts with only id and name, so the remaining metadata is
                    // copied from the source playlist.
                    expander.description = playlist.description;
                    expander.coverArt = playlist.coverArt;
                    expander.artist = playlist.artist;
                    expander.genre = playlist.genre;

                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypesArr).build();
                }
            }

            // Checked before the null test so a cancelled run reports CANCELLED_EXPANDING and
            // discards any result, rather than publishing it.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // Receives the source playlist, before sharedPlaylist is replaced with the
                // expanded one.
                AudioService.onPlaylistExpanded(playlist);

                Intent bIntent = new Intent();
                bIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                bIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Replaced before the broadcast so receivers calling getSharedPlaylist get the
                // expanded playlist.
                sharedPlaylist = expandedPlaylist;

                bIntent.putExtra(getExtraPrefix() + "extra.PLAYLIST_ID", expandedPlaylist.id);

                broadcastManager.sendBroadcast(bIntent);

                if (saveAfterExpanding) {
                    // savePlaylist moves the status on to SAVED or ERROR_SAVING, so EXPANDED is
                    // not the final persisted status here.
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ((getActionPrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String extraPrefix = getExtraPrefix();
            // load playlist from file
            String filename = intent.getStringExtra(extraPrefix + "extra.FILENAME");
            // Falls back to one day (86400000 ms) when the extra is absent.
            long maxAgeMillisecs = intent.getLongExtra(extraPrefix + "extra.MAX_AGE_MILLISECS", 86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING) and
            // returns null for every outcome but FRESH.
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Checked even when a playlist came back; such a playlist is dropped and
            // sharedPlaylist stays as it was, though loadPlaylist has already passed it to
            // AudioService.onPlaylistLoaded.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent bIntent = new Intent();
                    bIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replaced before the broadcast so receivers reading getSharedPlaylist see the
                    // new playlist.
                    sharedPlaylist = playlist;

                    bIntent.putExtra(getExtraPrefix() + "extra.FILENAME", filename);
                    bIntent.putExtra(getExtraPrefix() + "extra.PLAYLIST_ID", playlist.id);

                    broadcastManager.sendBroadcast(bIntent);
                }

            } else {
                // The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                Intent bIntent = new Intent();
                bIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                bIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Carries whatever status loadPlaylist left behind.
                bIntent.putExtra(getExtraPrefix() + "extra.STATUS", status.name());
                bIntent.putExtra(getExtraPrefix() + "extra.FILENAME", filename);

                broadcastManager.sendBroadcast(bIntent);
            }
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String extraPrefix = getExtraPrefix();
            String filename = intent.getStringExtra(extraPrefix + "extra.FILENAME");
            // sharedPlaylist may be null here, in which case savePlaylist reports ERROR_SAVING.
            savePlaylist(sharedPlaylist, filename);
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field so a cancel request can switch its load mode while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;

        try {
            // Taken before loading, so age is measured from when the request started.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load that did not fail returns null with the status still LOADING; the
            // caller's cancel check then reports it.
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            
            // Example: with timestamp 1000 and now 5000, age is 4000 ms, well under a one-day
            // maxAge, so the playlist is fresh; a timestamp after now gives a negative age and
            // counts as stale.
            long age = now - loader.timestamp;

            // A maxAge of 0 or less turns off the check, so any age is accepted.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = loader.createPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects a missing playlist or filename with one error broadcast, before touching the
        // loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Reuses the loader field, which is why onDestroy does not cancel it while the status is
        // SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);           
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated before persisting so broadcasts sent right after see the same value
     * that readStatus will return.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", newStatus);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev664634.app1098552.Audioplayer_1609450744_f8025a1428.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows it.
                edit.commit();
            }
        }
    }
    
    /**
     * The status extra is always present; filename and playlist id are added only when non-null,
     * so receivers must allow them to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bIntent = new Intent();
        bIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);

        bIntent.putExtra(getExtraPrefix() + "extra.STATUS", status.name());

        if (filename != null)
            bIntent.putExtra(getExtraPrefix() + "extra.FILENAME", filename);
        if (playlistId != null)
            bIntent.putExtra(getExtraPrefix() + "extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(bIntent);
    }
    
    /**
     * Sent only after save returns without an IOException and the status is already SAVED.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent bIntent = new Intent();
        bIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);

        bIntent.putExtra(getExtraPrefix() + "extra.FILENAME", filename);

        broadcastManager.sendBroadcast(bIntent);
    }

}
