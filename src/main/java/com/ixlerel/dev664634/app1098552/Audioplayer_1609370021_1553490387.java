/*
 * Runs a playlist screen for audio tracks, with play, pause, previous and next buttons, a seek
 * bar, shuffle and repeat indicators, a track-info dialog and per-row context menus for
 * downloading, sharing and setting system sounds. Playback goes through a bound AudioService, and
 * download state goes through a bound AudioCacheService. Both are bound in onStart and unbound in
 * onStop, together with three local broadcast receivers. The playlist is either built straight
 * from resource arrays or loaded or expanded by the PlaylistManager service, whose broadcasts
 * replace currentPlaylist and hand it to the player. Most UI updates are gated on
 * isPlayingCurrentPlaylist, so controls stay idle while the service plays a different playlist.
 */
package com.ixlerel.dev664634.app1098552;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlerel.dev664634.app1098552.AudioService.PlayerState;
import com.ixlerel.dev664634.app1098552.Playlist.RepeatMode;
import com.ixlerel.dev664634.app1098552.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * item-menu listener for PlaylistAdapter. The adapter therefore reports row taps to onItemClick
 * and long-press menus to onCreateItemMenu, each with the row position that later doubles as the
 * track index.
 */
public class Audioplayer_1609370021_1553490387 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {

    private static boolean initialized = true;
    /**
     * Shared by every instance of this screen; only isParentReachable consults it.
     */
    private static ParentHelper parentHelper = new ParentHelper();

    /**
     * Background pass that reconciles each track's cache record with the files on disk and with
     * the player's current track. It returns whether any record changed, so that onPostExecute
     * redraws the list only when needed. It reads the outer activity's fields from a worker thread
     * through the activity reference.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, as cacheConnection does. doInBackground dereferences it
         * without a null check.
         */
        Audioplayer_1609370021_1553490387 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Stays false when there is no playlist or no cache service, in which case
            // onPostExecute leaves the list alone.
            boolean changed = false;
            if (activity.currentPlaylist != null && activity.audioCacheService != null) {
                // When persistFiles is false, every exists test below is false. Pinned records are
                // then unpinned, and downloaded ones are reset to NONE, whether or not a file is
                // present.
                boolean persistFiles = NetworkUtils.isCacheKeptOnNetwork();
                boolean downloadsAllowed = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service plays some other playlist, currentItem is the empty item,
                    // so no row of this playlist is treated as the current track.
                    boolean samePlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count; ++i) {
                        // onStop cancels the task. The loop then stops at the next row and keeps
                        // any record changes already made.
                        if (isCancelled())
                            break;

                        AudioItem ai = activity.currentPlaylist.getItem(i);
                        if (ai != null) {
                            String url = ai.url;
                            boolean currentTrack = ai.isSameItem(currentItem);

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A pinned record stays pinned only while its file is kept and
                                // still exists on disk. Otherwise the pin is dropped and the pass
                                // counts a change.
                                if (cacheItem.pinned) {
                                    boolean exists = persistFiles &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

                                    if (!exists) {
                                        activity.audioCacheService.setItemPinned(url, false);
                                        changed = true;
                                    }
                                } else {
                                    // A downloaded but unpinned record is pinned when its file
                                    // exists, and otherwise drops back to NONE. Both outcomes
                                    // count as a change. For example, a record in DOWNLOADED state
                                    // with a file name and a present file, with persistFiles true,
                                    // becomes pinned, and the pass returns true.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = persistFiles &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

                                        if (exists) {
                                            activity.audioCacheService.setItemPinned(url, true);
                                        } else {
                                            activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // A QUEUED record is downloaded only when downloads are allowed
                                // and the track is remote and not a live stream. A PLAYING or
                                // STREAMING mark on a track that is not the service's current one
                                // is reset to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadsAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (ai.isRemote() && !ai.source.isLiveStream())
                                        activity.audioCacheService.downloadFile(ai.url);
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !currentTrack)) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // This block runs whether or not the cache already had a record for
                            // the URL. The current track's state is rewritten from the player:
                            // STREAMING or PLAYING while playing, and PAUSED while paused. Other
                            // player states leave it alone.
                            if (samePlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the pin and file reconciliation runs. Queued
                    // downloads and playing marks are not touched.
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;

                        AudioItem ai = activity.currentPlaylist.getItem(i);
                        if (ai != null) {
                            String url = ai.url;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    boolean exists = persistFiles &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

                                    if (!exists) {
                                        activity.audioCacheService.setItemPinned(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = persistFiles &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

                                        if (exists) {
                                            activity.audioCacheService.setItemPinned(url, true);
                                        } else {
                                            activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a boxed boolean, so the cast cannot meet null.
            boolean changed = (Boolean) result;
            // Runs on the main thread. A task cancelled by onStop skips the redraw even if it
            // changed records first.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Recreated on each cache-service connection and cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private final Handler handler = new Handler();
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * When true, the first track is started once both the playlist and the player service are
     * ready. Both refreshList and onServiceConnected clear it.
     */
    private boolean autoPlayFirst;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set when the playlist can be expanded, which keeps the refresh item in the options menu. It
     * is saved across recreation.
     */
    private boolean needRefreshAction;
    private Playlist currentPlaylist;
    private boolean playlistExpandable;
    /**
     * Remembers a refresh animation requested before the options menu existed, so that
     * onCreateOptionsMenu can start it.
     */
    private boolean startProgressWhenReady;
    private boolean retaining;
    /**
     * The sound request code (1 ringtone, 2 notification, 3 alarm) and the row index, kept across
     * the permission dialogs and system screens. The value -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed by
     * refreshList or onServiceConnected, whichever runs with a playlist and a service first.
     */
    private int pendingTrackIndex = -1;
    /**
     * URL that a live-stream station lookup is skipped for. It is compared in isNewTrackUrl and
     * requestTrackInfo and saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    private int toolbarColor;
    private CacheListener cacheListener;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Sets the track at itemIndex as ringtone, notification or alarm sound once external-storage
     * write permission is held. The request is stored first so that the rationale dialog and
     * onRequestPermissionsResult can finish it later. When the permission is already granted, the
     * sound is set at once and the pending pair is cleared. An unknown request code does nothing
     * but clear it.
     */
    private void setSoundWithPermission(final int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale path asks for confirmation before the system permission prompt.
            // Declining or cancelling the dialog drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The stored code is passed as the permission request
                                        // code, so onRequestPermissionsResult takes the matching
                                        // case for ringtone, notification or alarm.
                                        ActivityCompat.requestPermissions(Audioplayer_1609370021_1553490387.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // Returning here keeps pendingItemIndex for onRequestPermissionsResult, which reads it
            // once the user answers.
            return;
        }

        switch (requestCode) {
            case 1: {
                setSoundFromTrack(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setSoundFromTrack(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setSoundFromTrack(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        // Reached only after the sound was set or the code was unknown.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }


    /**
     * Track-info state that fills dialog 2. Apart from the task, these fields are written to the
     * saved instance state, so an open dialog or a pending lookup survives recreation.
     */
    AudioItem pendingTrackItem;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;

    private int lastRotation = -1;

    /**
     * Receives the player service's local broadcasts. Every broadcast is ignored unless the
     * service is playing this screen's playlist, so another screen's playback never moves these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.ixlerel.dev664634.app1098552.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev664634.app1098552.extra.PLAYER_TYPE", 0);
                // The state extra must hold a PlayerState constant name. Enum.valueOf throws on a
                // null or unknown name.
                switch (PlayerState.valueOf(stateName)) {
                    // A new track is starting, so the seek bar and elapsed time restart at zero
                    // and the title is taken from the service.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getTitle());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // While paused, blinkTask flashes the elapsed time until stopTimeBlink makes
                    // it visible again.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // onStop clears seekBar, so it may have to be found again before the
                        // reset.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // The title is blanked after a stop unless it already reads as no track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                }
                // Every state change redraws the rows, so each row's playing mark follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }

            // The position is in the same unit as the seek bar maximum, which refreshPlaybackUi
            // sets from the service's duration. It is also formatted as the elapsed time.
            if ("com.ixlerel.dev664634.app1098552.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev664634.app1098552.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }

            if ("com.ixlerel.dev664634.app1098552.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string. While the player is stopped, a
                // non-empty text blanks the title instead, unless the title already reads as no
                // track.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlayerState() == PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        message = "";
                }

                setTrackTitle(message);
                return;
            }

            // Of the two remaining actions only ERROR changes anything here. A non-null error
            // message replaces the track title.
            if (!"com.ixlerel.dev664634.app1098552.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev664634.app1098552.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives PlaylistManager broadcasts and adopts the playlist that the manager holds
     * statically after a load or an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev664634.app1098552.Audioplayer_1609370021_1553490387.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced. It is true when the service has no
                // playlist or is on the old one, and only then is the service switched to the new
                // object.
                boolean playlistInUse = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                // The saved modes override whatever the loaded file carried, so shuffle and repeat
                // stay as the user last set them.
                RepeatMode savedRepeatMode = getRepeatModeOrDefault();
                ShuffleMode savedShuffleMode = getShuffleModeOrDefault();

                Playlist loadedPlaylist = Audioplayer_1609370021_1553490387_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = savedRepeatMode;
                    currentPlaylist.shuffleMode = savedShuffleMode;
                    syncPlaybackState(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());
                    // Writes the adopted playlist back through the manager, after the saved modes
                    // have been applied to it.
                    savePlaylistFile();

                    if (playlistInUse) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // Restarts the paused-time blink, since a reload can follow a recreation while
                    // playback was paused.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        PlayerState playerState = audioService.getPlayerState();

                        if (playerState == PlayerState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev664634.app1098552.Audioplayer_1609370021_1553490387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the resource arrays are expanded instead. The
                // result comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.ixlerel.dev664634.app1098552.Audioplayer_1609370021_1553490387.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a load, but without saving, because the expand request
                // already asked the manager to save afterwards. The refresh animation ends here.
                boolean playlistInUse = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(currentPlaylist));
                RepeatMode savedRepeatMode = getRepeatModeOrDefault();
                ShuffleMode savedShuffleMode = getShuffleModeOrDefault();

                Playlist loadedPlaylist = Audioplayer_1609370021_1553490387_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = savedRepeatMode;
                    currentPlaylist.shuffleMode = savedShuffleMode;
                    syncPlaybackState(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());

                    if (playlistInUse) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.ixlerel.dev664634.app1098552.Audioplayer_1609370021_1553490387.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlerel.dev664634.app1098552.Audioplayer_1609370021_1553490387.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch. An ERROR_EXPANDING status stops the refresh
                // animation, and any other status is ignored. PlaylistStatus.valueOf throws if the
                // extra is not a constant name.
                String statusStr = intent.getStringExtra("com.ixlerel.dev664634.app1098552.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR broadcasts; neither changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.ixlerel.dev664634.app1098552.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev664634.app1098552.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing maxAgeMillis for it to judge the
     * file's age. onCreate passes 0 when a track-info dialog or lookup is being restored and
     * 86400000 (24 × 60 × 60 × 1000, one day) otherwise. The answer comes as a LOADED or
     * NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlerel.dev664634.app1098552.Audioplayer_1609370021_1553490387.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1609370021_1553490387_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev664634.app1098552.PlaylistManager.extra.FILENAME", "Audioplayer_1609370021_1553490387_playlist.json");
        intent.putExtra("com.ixlerel.dev664634.app1098552.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.ixlerel.dev664634.app1098552.Audioplayer_1609370021_1553490387.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1609370021_1553490387_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev664634.app1098552.PlaylistManager.extra.FILENAME", "Audioplayer_1609370021_1553490387_playlist.json");
        // The manager saves the playlist it holds statically, so currentPlaylist is placed there
        // before the service starts.
        Audioplayer_1609370021_1553490387_PlaylistManager.setLoadedPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays. It first seeds the
     * manager with a playlist built from an expander that carries only the id, the current modes
     * and the owner class, then passes the array resource ids and asks for a save afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev664634.app1098552.Audioplayer_1609370021_1553490387.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1609370021_1553490387_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audioplayer_1609370021_1553490387/playlist_0";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleModeOrDefault();
        expander.repeatMode = getRepeatModeOrDefault();
        expander.ownerClass = getClass().getName();
        Audioplayer_1609370021_1553490387_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.ixlerel.dev664634.app1098552.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1609370021_1553490387_track_files);
        intent.putExtra("com.ixlerel.dev664634.app1098552.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1609370021_1553490387_track_titles);
        intent.putExtra("com.ixlerel.dev664634.app1098552.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1609370021_1553490387_track_descriptions);
        intent.putExtra("com.ixlerel.dev664634.app1098552.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1609370021_1553490387_track_types);
        intent.putExtra("com.ixlerel.dev664634.app1098552.PlaylistManager.extra.FILENAME", "Audioplayer_1609370021_1553490387_playlist.json");
        intent.putExtra("com.ixlerel.dev664634.app1098552.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or until onStop.
        startRefreshAnimation();
    }

    /**
     * Fills the dialog 2 fields for item and shows the dialog, replacing progress dialog 3. The
     * work is posted to the handler because the info tasks' callbacks call this method. The
     * request fields are cleared at once so a later lookup starts fresh.
     */
    void showTrackInfo(final AudioItem item, final LoadedItem radioInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Removing dialog 3 discards it, so the next showDialog(3) creates and
                    // prepares it again and starts a new lookup.
                    removeDialog(3);
                    String shoutcast;
                    // A null result or the shared empty item shows the track title alone. Any
                    // other result adds station data.
                    if (radioInfo == null || radioInfo == LoadedItem.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        // With station data the title is the track title, a blank line, then the
                        // station name when it is non-empty. The status text lists online state,
                        // current and unique listeners, peak and maximum listeners, and the
                        // bitrate, one line each.
                        String newline = System.getProperty("line.separator");
                        if (radioInfo.getName().length() > 0)
                            trackInfoTitle = item.title + newline + newline + radioInfo.getName();
                        else
                            trackInfoTitle = item.title;

                        String statusStr = radioInfo.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        statusStr += newline + getString(R.string.metadata_current_listeners,
                                radioInfo.currentListeners,
                                radioInfo.uniqueListeners);
                        statusStr += newline + getString(R.string.metadata_peak_listeners,
                                radioInfo.peakListeners);
                        statusStr += newline + getString(R.string.metadata_max_listeners,
                                radioInfo.maxListeners);
                        statusStr += newline + getString(R.string.metadata_bitrate,
                                radioInfo.bitrate);
                        shoutcast = statusStr;
                    }

                    // Artist, album and year are blanked on this path, so onPrepareDialog hides
                    // those sections. Only the description comes from the item.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // scrollTrackInfoY was zeroed above, so a freshly shown dialog starts at the
                    // top of its scroll view.
                    showDialog(2);
                    isNewTrackUrl(item.url);
                }
            });
        }
    }

    // -1 means no explicit color: take the text color of the toolbar theme, if any
    private void applyThemeColor(int toolbarThemeColor) {
        // Color.WHITE means no explicit accent, and the text colour of the toolbar theme is used
        // when one is set. Any other value becomes the accent directly.
        if (toolbarThemeColor == Color.WHITE) {
            int actionBarThemeRes = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            if (actionBarThemeRes != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemeWrapper(this, actionBarThemeRes));
            }
        } else {
            this.accentColor = toolbarThemeColor;
        }

        // accentColor tints the play, pause, previous and next buttons and colours the title and
        // both time labels. secondaryColor tints the shuffle and repeat indicators in their
        // inactive state.
        int accentColor = this.accentColor;

        int secondaryColor = accentColor;
        // With a toolbar theme the secondary colour is mixed from that theme and the accent.
        // Without one it equals the accent.
        int actionBarThemeRes = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        if (actionBarThemeRes != 0)
            secondaryColor = ThemeUtils.mixColors(ThemeUtils.getThemeWrapper(this, actionBarThemeRes), accentColor);

        this.secondaryColor = secondaryColor;

        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * Shows currentPlaylist in the list, creating the adapter on the first call and swapping its
     * playlist afterwards. It then scrolls to the saved position and may start a pending track. A
     * track is played only when the service is ready, or is paused on a different playlist, so a
     * track already playing elsewhere is not interrupted.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        // The adapter gets this activity as context, click listener and menu listener, which route
        // row events back here.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
                    R.layout.audio_list_row_audioplayer_1609370021_1553490387));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(currentPlaylist);
        }
        restoreListIndex();

        if (currentPlaylist != null && audioService != null) {
            // The pending index is dropped whether or not it could be played. For example, with
            // the service busy on another playlist, neither condition holds, so nothing starts and
            // both pendingTrackIndex and autoPlayFirst are cleared.
            if (pendingTrackIndex >= 0) {
                boolean playlistInUse = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isReady() || (audioService.isPaused() && !playlistInUse))
                    playTrack(pendingTrackIndex);
                pendingTrackIndex = -1;
            } else if (autoPlayFirst) {
                boolean playlistInUse = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isReady() || (audioService.isPaused() && !playlistInUse))
                    playTrack(0);
            } else
                return;

            autoPlayFirst = false;
        }
    }

    /**
     * Named preferences file that holds REPEAT_MODE and PLAYLIST_MODE. The scroll position uses
     * getPreferences instead, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev664634.app1098552.AudioActivity", MODE_PRIVATE);
    }

    private static final String AUDIO_EVENT = "Audio";

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return AUDIO_EVENT.toLowerCase() + "_event";
    }

    /**
     * getSavedRepeatMode returns OFF when nothing was saved, so the playlist and service fallbacks
     * are reached only when no preferences object is returned.
     */
    private RepeatMode getRepeatModeOrDefault() {
        RepeatMode savedRepeatMode = getSavedRepeatMode();
        return savedRepeatMode != null ? savedRepeatMode : (currentPlaylist != null
                ? currentPlaylist.repeatMode
                : (audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF));
    }

    private ShuffleMode getShuffleModeOrDefault() {
        ShuffleMode savedShuffleMode = getSavedShuffleMode();
        return savedShuffleMode != null ? savedShuffleMode : (currentPlaylist != null
                ? currentPlaylist.shuffleMode
                : (audioService != null ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL));
    }

    /**
     * RepeatMode.valueOf throws if the stored string is not a constant name. setRepeatMode always
     * stores name().
     */
    private RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getPrefs();
        return preferences != null
               ? RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()))
               : null;
    }

    /**
     * Same as getSavedRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getPrefs();
        return preferences != null
               ? ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()))
               : null;
    }

    /**
     * Scrolls back to the row that was first fully visible when saveListIndex last ran, or to the
     * top when nothing was saved.
     */
    private void restoreListIndex() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveListIndex() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example when one row is taller than the list,
            // so the top is stored instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (currentPlaylist != null) {
                        // Also records the playlist's player state and current track index
                        // alongside the scroll position.
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies shuffleMode to this screen's playlist and to the service's playlist, updates the
     * indicator, persists the mode and shows notificationText as a toast when it is non-empty. The
     * menu passes null, so no toast appears there. Turning shuffle on reshuffles currentPlaylist.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String notificationText) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled separately only when it does not have the same
            // tracks as currentPlaylist.
            if (shuffleMode == ShuffleMode.SHUFFLE && (currentPlaylist == null || !audioPlaylist.hasSameTracks(currentPlaylist))) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (notificationText != null && notificationText.length() > 0) {
            showToast(notificationText);
        }
    }

    /**
     * Propagates repeatMode to the service and to the playlist, then updates the indicator,
     * persists the mode and optionally toasts.
     */
    private void setRepeatMode(RepeatMode repeatMode, String notificationText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (notificationText != null && notificationText.length() > 0) {
            showToast(notificationText);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the accent. Every other mode restores the
     * shuffle icon in the secondary colour.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the accent
     * colour. OFF and any other mode show the plain icon in the secondary colour.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int activeColor = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
                    view.setColorFilter(activeColor);
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private ImageButton playButton, pauseButton;

    /**
     * -1 until onCreate picks the default artwork. Share texts use it to look up the app title.
     */
    int artworkId = -1;


    /**
     * Hands playlist to the service, carrying over the service's position and player state. If the
     * service already plays a playlist that is neither currentPlaylist by sameAs nor the same
     * playlist as the argument, it returns without touching the service.
     */
    private void syncPlaybackState(Playlist playlist) {
        if (this.audioService == null || playlist == null)
            return;
        Playlist audioPlaylist = this.audioService.getPlaylist();
        if (audioPlaylist != null) {
            Playlist.reset();
            // The same playlist in a new object, for example one just loaded from a file, takes
            // over the service's current track index.
            if (!audioPlaylist.sameAs(currentPlaylist)) {
                if (!audioPlaylist.isSamePlaylist(playlist)) {
                    return;
                }
                // keep the track the service is on current in the new playlist
                int trackIndex = audioPlaylist.getCurrentIndex();
                // The service's stored index is trusted only if it still points at the service's
                // current item. Otherwise the item is searched in the new playlist by identity and
                // then by URL. For example, with the service on index 3 but the list reordered so
                // that its item is now at 5, index 5 is chosen. With no match, -1 fails
                // isValidIndex and the new playlist keeps its own index.
                if (trackIndex == -1 || !AudioItem.areSameItems(audioPlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        trackIndex = playlist.indexOf(currentItem);
                        if (trackIndex == -1) {
                            trackIndex = playlist.indexOfUrl(currentItem.url);
                        }
                    } else {
                        trackIndex = -1;
                    }
                }
                if (playlist.isValidIndex(trackIndex)) {
                    playlist.setCurrentIndex(trackIndex);
                }
            }
            playlist.playerState = this.audioService.getPlayerState();
        }
        // Reached for a matching playlist or when the service had none. startIndex is reset to 0
        // here, as after each setPlaylist call in this class.
        this.audioService.setPlaylist(playlist);
        this.audioService.startIndex = 0;
    }

    /**
     * Caches the view after the first lookup. It does nothing while the controls are not inflated.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void setTrackTitle(String title) {
        // statusText keeps the title even when the view is missing. Later code compares it with
        // the no-track string, and it is saved across recreation.
        statusText = title;
        if (currentTrackView == null)
            currentTrackView = findViewById(R.id.track_title);
        if (currentTrackView != null) {
            currentTrackView.setText(title);
        }
    }

    private TextView totalTimeView, currentTimeView, currentTrackView;

    /**
     * Asks the user to grant the system write-settings permission. On OK it opens the settings
     * screen for this package with request code 50, and onActivityResult resumes the stored sound
     * request when the user returns. Declining or cancelling clears the request.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.ixlerel.dev664634.app1098552"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Validates the request and hands the track to SetRingtoneService. In order, it requires
     * mounted external storage, a playlist, a valid row, a non-live track and, for ringtones only,
     * telephony. The first failure shows a toast and stops.
     */
    private void setSoundFromTrack(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (currentPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = currentPlaylist.isValidIndex(index) ? currentPlaylist.getItem(index) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // hasTelephony also answers true when no TelephonyManager is returned, so only devices
        // reporting no phone type are refused.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The playlist folder travels with the item.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ixlerel.dev664634.app1098552.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.ixlerel.dev664634.app1098552.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
        intent.putExtra("com.ixlerel.dev664634.app1098552.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other type throws.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Connection to the player service. On connect, the UI is refreshed from the service, and the
     * service and this screen are brought onto the same playlist object before any pending or
     * first-track playback starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder is expected to be a ServiceBinder; the checks below tolerate a null
            // service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceConnected = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                PlayerState playerState = audioService.getPlayerState();

                if (playerState == PlayerState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no tracks is given this screen's playlist. When the service
                // already plays the same playlist, its object is adopted here and in the adapter,
                // so indexes and player state agree on both sides.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (currentPlaylist.isSamePlaylist(audioPlaylist)) {
                    currentPlaylist = audioPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(audioPlaylist);
                }
                // A pending index from the launching intent takes priority over autoPlayFirst, and
                // both are cleared once one track is started.
                if (pendingTrackIndex >= 0) {
                    playTrack(pendingTrackIndex);
                    pendingTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The indicators are redrawn after the service arrives, because
            // getShuffleModeOrDefault and getRepeatModeOrDefault can fall back to the service's
            // modes.
            ShuffleMode shuffleMode = getShuffleModeOrDefault();
            updateShuffleIndicator(shuffleMode);

            RepeatMode repeatMode = getRepeatModeOrDefault();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceConnected = false;
        }

    };

    /**
     * Connection to the cache service. Each connect loads this screen's cache data file and starts
     * a new CacheSyncTask, which onStop cancels.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Loading the per-screen cache file must follow the file selection and come before the
            // sync task reads records.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCachedFile("Audioplayer_1609370021_1553490387_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audioplayer_1609370021_1553490387.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheListener = null;
        }

    };

    /**
     * Each tick of the timer toggles the elapsed time between visible and invisible. stopTimeBlink
     * stops the timer and leaves the label visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible
                                              ? View.VISIBLE
                                              : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });

    boolean blinkVisible;
    private Toast toast = null;
    /**
     * Both colours are replaced by applyThemeColor during onCreate.
     */
    private int accentColor = 0xdfffffff, secondaryColor = 0xdfffffff;
    private SeekBar seekBar;
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * Moves the seek bar and elapsed time from the service once per second. It reposts itself only
     * while the service is playing, so pausing or stopping ends the loop. A position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };


    /**
     * Reuses one Toast, so rapid toggles replace the text instead of queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Starts the refresh item's action-view animation when the menu exists. Otherwise it sets
     * startProgressWhenReady so that onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    private MenuItem refreshItem;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Shows exactly one of play and pause. A playing state counts only while the service is on
     * this screen's playlist, so otherwise play is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Last title shown or set, mirrored by setTrackTitle.
     */
    private String statusText;
    /**
     * True only when a service is bound, a playlist exists and the service's playlist is the same
     * playlist. Most UI reactions to the player depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Does nothing until the elapsed-time view has been looked up.
     */
    private void stopTimeBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Looked up through the static helper using the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1609370021_1553490387_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return AUDIO_EVENT;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds a row's context menu. The group id selects the action and the item id carries the row
     * position, which onContextItemSelected turns back into a track index. Pause, stop and restart
     * appear only for the service's current track, and the download entries only for remote
     * non-live tracks.
     */
    @Override
    public void onCreateItemMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                menu.add(14, position, 0, R.string.audio_context_menu_play);
                if (isPlayingCurrentPlaylist() && audioService.hasTrack() && currentPlaylist.isCurrentTrack(position)) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    menu.add(18, position, 0, R.string.audio_context_menu_restart);
                }
                if (item.isRemote() && !item.source.isLiveStream()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The sound and share entries are added even when the row's item is null.
            // onContextItemSelected checks the item again.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Request code 50 comes from requestWriteSettingsThenSet. If settings are now writable, the
     * stored request continues through the storage-permission step. Otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches a context-menu choice by group id, using the item id as the track index. Handled
     * groups return true, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set ringtone, notification or alarm sound. The write-settings
                // permission is checked first, and the storage-permission step follows in
                // setSoundWithPermission.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(1, trackIndex);
                        else
                            requestWriteSettingsThenSet(1, trackIndex);
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(2, trackIndex);
                        else
                            requestWriteSettingsThenSet(2, trackIndex);
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(3, trackIndex);
                        else
                            requestWriteSettingsThenSet(3, trackIndex);
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;

                        if (currentPlaylist != null) {
                            AudioItem selected = currentPlaylist.getItem(trackIndex);
                            if (selected != null) {
                                String nowPlaying = buildNowPlayingText(selected);
                                // Falls back to "listening to" with the app title when the built
                                // text is empty.
                                String line1 = nowPlaying.length() == 0
                                        ? getString(R.string.listening_to, AppInfo.getTitle(this, artworkId))
                                        : nowPlaying;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, line1);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                }
                // Stores the row's item and shows progress dialog 3. Its onPrepareDialog starts
                // the lookup, which ends in showTrackInfo.
                case 6: {
                    if (currentPlaylist != null) {
                        AudioItem selected = currentPlaylist.getItem(trackIndex);
                        if (selected != null) {
                            pendingTrackItem = selected;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Download and play: builds a PendingIntent that tells AudioService to play this
                // index from this playlist. It carries a PendingIntent that reloads the playlist
                // file, and the cache service runs it as the autoplay intent once the download
                // finishes.
                case 11: {
                    if (currentPlaylist != null) {
                        AudioItem ai = currentPlaylist.getItem(trackIndex);
                        if (ai != null && ai.isRemote() && !ai.source.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from RequestCodes.
                            // PendingIntents with equal intents and the same request code are
                            // otherwise treated as one, and extras are not part of that
                            // comparison.
                            int requestCode = RequestCodes.next();

                            String title = ai.title;
                            Intent autoPlayIntent = new Intent("com.ixlerel.dev664634.app1098552.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.TRACK_INDEX", trackIndex);
                            autoPlayIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                autoPlayIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1609370021_1553490387_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                                autoPlayIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.TITLE", title);
                            Intent loadIntent = Audioplayer_1609370021_1553490387_PlaylistManager.createLoadIntent(this,
                                    "Audioplayer_1609370021_1553490387_playlist.json");
                            autoPlayIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoPlayPending = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);

                            if (autoPlayPending != null) {
                                // With the cache service bound, the download is queued directly.
                                // Otherwise an explicit DOWNLOAD intent starts the service with
                                // the same URL and autoplay intent.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(ai.url, false, true, autoPlayPending);
                                } else {
                                    Intent cacheIntent = new Intent("com.ixlerel.dev664634.app1098552.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.FROM_URI", ai.url);
                                    cacheIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.AUTOPLAY_INTENT", autoPlayPending);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Download only: the same two routes, without an autoplay intent.
                case 12: {
                    if (currentPlaylist != null) {
                        AudioItem ai = currentPlaylist.getItem(trackIndex);
                        if (ai != null && ai.isRemote() && !ai.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(ai.url);
                            } else {
                                Intent cacheIntent = new Intent("com.ixlerel.dev664634.app1098552.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.FROM_URI", ai.url);
                                cacheIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; there is no intent fallback here.
                case 13: {
                    if (currentPlaylist != null) {
                        if (audioCacheService != null) {
                            AudioItem ai = currentPlaylist.getItem(trackIndex);
                            if (ai != null) {
                                audioCacheService.cancelDownload(ai.url);
                            }
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the row is the service's current track in this
                // playlist. The command goes to the service as an intent with its own action.
                case 16: {
                    boolean isCurrentTrack = audioService != null && currentPlaylist != null &&
                            currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentTrack(trackIndex);
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    boolean isCurrentTrack = audioService != null && currentPlaylist != null &&
                            currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentTrack(trackIndex);
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Restart seeks the current track to 0. For the current track, or for any row
                // while both services and a playlist exist, the cached item size is also set to 0
                // and the rows are redrawn.
                case 18: {
                    boolean isCurrentTrack = audioService != null && currentPlaylist != null &&
                            currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                            currentPlaylist.isCurrentTrack(trackIndex);
                    boolean isChanged = false;
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemSize(currentPlaylist.getUrl(trackIndex), 0);
                        isChanged = true;
                    } else {
                        if (audioService != null && currentPlaylist != null && audioCacheService != null) {
                            audioCacheService.setItemSize(currentPlaylist.getUrl(trackIndex), 0);
                            isChanged = true;
                        }
                    }
                    if (isChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    break;
                }
                // Deletes the downloaded file through the bound service, or otherwise through a
                // DELETE intent.
                case 19: {
                    if (currentPlaylist != null) {
                        AudioItem ai = currentPlaylist.getItem(trackIndex);
                        if (ai != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(ai.url);
                            } else {
                                Intent cacheIntent = new Intent("com.ixlerel.dev664634.app1098552.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.FROM_URI", ai.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        // Reached only for a menu item whose id is -1.
        return super.onContextItemSelected(item);
    }

    /**
     * Builds share text from the title, with album, artist and year in parentheses followed by the
     * URL, then wraps it in the "listening to" string. For example, title T, album A, no artist,
     * year Y and URL u give "T (A, Y) u". With no title the URL alone is wrapped, and a null item
     * wraps an empty string.
     */
    private String buildNowPlayingText(AudioItem selected) {
        String line1 = "";
        if (selected != null && selected.title != null && selected.title.length() > 0) {
            line1 = selected.title;

            String album = selected.album;
            String artist = selected.artist;
            String year = selected.year;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasAlbum || hasArtist || hasYear) {
                line1 += " (";
                if (hasAlbum) {
                    line1 += album;
                    if (hasArtist)
                        line1 += ", " + artist;
                    if (hasYear)
                        line1 += ", " + year;
                } else if (hasArtist) {
                    line1 += artist;
                    if (hasYear)
                        line1 += ", " + year;
                } else if (hasYear) {
                    line1 += year;
                }
                line1 += ")";
            }

            if (selected.hasUrl()) {
                if (line1.length() > 0)
                    line1 += " ";
                line1 += selected.url;
            }
        } else if (selected != null && selected.url != null && selected.url.length() > 0)
            line1 = selected.url;

        line1 = getString(R.string.listening_to, line1);
        return line1;
    }

    /**
     * Taps report negative positions for rows without a track, which are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes trackIndex current in the playlist and asks the service to play it. The item is
     * fetched through the adapter, and nothing is sent if that returns null or no service is
     * bound. The service is given this playlist first, so the index refers to the right list.
     */
    private void playTrack(int trackIndex) {
        if (currentPlaylist != null)
            currentPlaylist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev664634.app1098552.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forces the title view to be found again on the next title update.
            currentTrackView = null;

            // If the service is not yet connected, the play intent is also used to bind it.
            // onServiceConnected then refreshes the UI, and otherwise the UI is refreshed at once.
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Reacts only to user drags. Seeking happens only while the service plays this screen's
     * playlist, but the elapsed-time label follows the thumb either way.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
                if (isPlayingCurrentPlaylist())
                    audioService.seekTo(progress);
                setCurrentTimeText(TimeFormat.format(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

    };

    /**
     * Redraws seek bar, times, title and play/pause state from the service. The seek bar is always
     * found again because onStop clears the field.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // The seek bar's maximum is the service's duration, and positions from the service
                // and the broadcasts use the same unit.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the current one only when no title has been shown
                    // or it reads as no track, so a stream's now-playing text is not overwritten.
                    if (currentTrackView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    String durationText;
                    if (duration != -1)
                        durationText = TimeFormat.format(duration);
                    else
                        durationText = "0:00";
                    setTotalTimeText(durationText);

                    // Starts the once-per-second progress loop for a playing track.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(seekListener);

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The player is idle or busy elsewhere: the seek bar is disabled and zeroed, the
                // title reads no track and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                String zeroTime = "0:00";
                setCurrentTimeText(zeroTime);
                setTotalTimeText(zeroTime);
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * One listener serves both buttons, and callers tell them apart by the which argument.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is always shown as an action when enabled, and removed from the menu
        // otherwise.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A refresh started before the menu
        // existed begins its animation here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleModeOrDefault();
                int itemId = shuffleMode == ShuffleMode.SEQUENTIAL
                             ? R.id.shuffle_mode_off
                             : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatModeOrDefault();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here set handled to false, so super also receives them. The shuffle
        // items do too, after their change.
        boolean handled = true;

        switch (item.getItemId()) {
            // Scrolls to the service's current track when it plays this playlist. Otherwise a
            // toast reports that there is no current track.
            case R.id.goto_current_track: {
                if (isPlayingCurrentPlaylist() && audioService.hasTrack() && layoutManager != null)
                    layoutManager.scrollToPosition(currentPlaylist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // Repeat changes need a playlist. Without one the selection goes to the superclass.
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null)
                    setRepeatMode(RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null)
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (currentPlaylist != null)
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                handled = false;

                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                handled = false;

                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }
            // Saves the scroll position before expanding, so refreshList can restore it when the
            // rebuilt playlist arrives.
            case R.id.refresh: {
                saveListIndex();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Share text prefers the service's current track: "listening to" with the title, then
            // the URL. It falls back to the playlist's current item, then to the app title. For
            // example, a service title T with URL u gives "listening to T" followed by " u".
            case R.id.share: {
                String line1 = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        line1 = getString(R.string.listening_to, title);
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasUrl()) {
                        if (line1.length() > 0)
                            line1 += " ";
                        line1 += current.url;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    AudioItem current = currentPlaylist.getCurrentItem();
                    line1 = buildNowPlayingText(current);
                }

                line1 = line1.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getTitle(this, artworkId))
                        : line1;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, line1);
                startActivity(intent);
                break;
            }
            default: {
                handled = false;

                break;
            }
        }

        // Shuffle choices and unmatched items reach the superclass as well.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * No TelephonyManager counts as telephony, and a phone type other than NONE does too.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before Android 6.0 the write-settings permission needs no runtime grant, so the answer is
     * always true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop require a bound service. Previous and next
     * drive the service only while it plays this playlist, and otherwise just move the playlist's
     * cursor and redraw the rows without playing anything.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        // Play gives the service this playlist and starts its current index, or index 0 when there
        // is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev664634.app1098552.extra.TRACK_INDEX",
                        currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev664634.app1098552.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (currentPlaylist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                // Without playback, only the highlighted current row changes.
                currentPlaylist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (currentPlaylist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                currentPlaylist.advance(Playlist.AdvanceSource.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between sequential and shuffle, announcing the new
            // mode in a toast.
            ShuffleMode shuffleMode = getShuffleModeOrDefault();
            if (shuffleMode == ShuffleMode.SEQUENTIAL)
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            RepeatMode repeatMode = getRepeatModeOrDefault();
            switch (repeatMode) {
                case OFF: {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Sets up controls and the list, restores dialog and playlist flags, then obtains the
     * playlist. If the manager is idle, an expandable playlist is loaded from file and any other
     * playlist is built directly from the resource arrays. If the manager is busy, its broadcast
     * delivers the playlist once onStart registers the receiver. The theme colours are applied
     * last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1609370021_1553490387_activity_title);

        // The controls are inflated from a ViewStub. With NO_ID as the inflated id, the root keeps
        // the id from its own layout, which onToolbarSwatchReady later looks up.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton ib = findViewById(R.id.prev);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = findViewById(R.id.next);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = findViewById(R.id.indicator_shuffle);
        if (ib != null)
            ib.setOnClickListener(this);
        ib = findViewById(R.id.indicator_repeat);
        if (ib != null)
            ib.setOnClickListener(this);

        // Fixed size is declared because rows never change the list's own dimensions.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (artworkId == -1)
            artworkId = AppInfo.getDefaultArtworkId(this);

        // True when a track-info lookup was in progress at recreation, which makes the load below
        // use a zero maximum age.
        boolean gettingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                gettingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means nothing to auto-play.
            pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // A load or expansion still running from a previous instance is not started again.
        if (!Audioplayer_1609370021_1553490387_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1609370021_1553490387_track_types,
                    R.array.Audioplayer_1609370021_1553490387_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                long maxAgeMillis = showingTrackInfo || gettingInfo ? 0L : 86400000L;
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays with the current modes, so the list is filled at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audioplayer_1609370021_1553490387/playlist_0";

                expander = expander.withResources(this, R.array.Audioplayer_1609370021_1553490387_track_files,
                        R.array.Audioplayer_1609370021_1553490387_track_titles,
                        R.array.Audioplayer_1609370021_1553490387_track_descriptions,
                        R.array.Audioplayer_1609370021_1553490387_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleModeOrDefault();
                expander.repeatMode = getRepeatModeOrDefault();
                expander.ownerClass = getClass().getName();
                currentPlaylist = expander.build();
                refreshList();
            }
        } else {
            // After recreation the restored flags are kept. A fresh start recomputes whether the
            // playlist can be expanded and so needs the refresh action.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1609370021_1553490387_track_types,
                        R.array.Audioplayer_1609370021_1553490387_track_files);
            }
            // Continues the refresh animation for an expansion still running.
            if (Audioplayer_1609370021_1553490387_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // White selects the toolbar theme's text colour as the initial accent.
        applyThemeColor(Color.WHITE);
    }


    /**
     * A white primary colour leaves the controls background unchanged. The accent is passed
     * through, where white again selects the theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        if (primary != Color.WHITE) {
            toolbarColor = primary;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(accent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadInto(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running track-info lookup so its callback does not show a dialog after the
     * activity is gone.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while a lookup
     * runs. Closing dialog 2 clears showingTrackInfo, and cancelling dialog 3 cancels the running
     * task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * False for a null URL and for the URL stored in lastBadHtml.
     */
    private boolean isNewTrackUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Fills dialog 2 from the trackInfo fields, and starts the lookup for the pending item when
     * dialog 3 is shown. Because this runs on every showDialog call, each time dialog 3 appears a
     * new task starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Skipped while no info is meant to be showing, which leaves the views as they
                // were.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        titleTextView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTV = trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section shows its heading, rule and text only when its field
                    // is non-empty, and is hidden entirely otherwise. The title instead falls back
                    // to the no-title string.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistTV != null) {
                            artistTV.setText(trackInfoArtist);
                            artistTV.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistTV != null)
                            artistTV.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTV = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumTV != null) {
                            albumTV.setText(trackInfoAlbum);
                            albumTV.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumTV != null)
                            albumTV.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTV = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearTV != null) {
                            yearTV.setText(trackInfoYear);
                            yearTV.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearTV != null)
                            yearTV.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTV = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTV != null) {
                            shoutcastTV.setText(trackInfoShoutcast);
                            shoutcastTV.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTV != null)
                            shoutcastTV.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTV = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTV != null) {
                            descriptionTV.setText(trackInfoDescription);
                            descriptionTV.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, after the
                            // text has been laid out, so the offset is not clamped against an
                            // empty view.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionTV != null)
                            descriptionTV.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                final AudioItem pending = pendingTrackItem;

                if (pending != null) {
                    // Live streams get station data through ShoutcastInfoTask, unless the URL is
                    // the one in lastBadHtml. That case shows the title without station data.
                    if (pending.source.isLiveStream()) {
                        if (isNewTrackUrl(pending.url)) {
                            pendingTrackItem = pending;
                            TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                                @Override
                                public void setLoadedItem(final LoadedItem loadedItem) {
                                    showTrackInfo(pending, loadedItem);
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{pending.url});
                        } else {
                            showTrackInfo(pending, LoadedItem.empty());
                        }
                    } else {
                        pendingTrackItem = pending;
                        final TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {

                            @Override
                            public void setLoadedItem(final LoadedItem loadedItem) {
                                showTrackInfo(pending, loadedItem);
                            }

                        };
                        // Assets are opened from the playlist folder when it is set, for example
                        // folder f and URL a.mp3 open f/a.mp3. Remote tracks are read by
                        // RemoteTrackInfoTask from their URL.
                        if (pending.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String url = pending.url;
                                String assetDirectory = currentPlaylist.folder;
                                if (assetDirectory != null && !"".equals(assetDirectory))
                                    url = assetDirectory + "/" + pending.url;
                                AssetFileDescriptor afd = getAssets().openFd(url);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // An asset that cannot be opened ends the request and shows the
                                // dialog with the title alone, because showTrackInfo receives null
                                // station data.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            showTrackInfo(pending, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{pending.url});
                        }
                    }
                } else {
                    // With no pending item, for example after recreation without one, the progress
                    // dialog is just removed.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Forgets the finished request. This and the next two are the steps that showTrackInfo also
     * takes, for the screens whose own callbacks fill dialog 2.
     */
    void forgetTrackInfoRequest() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Starts the new dialog 2 at the top.
     */
    void scrollTrackInfoToTop() {
        trackInfoScrollY = 0;
    }

    /**
     * Blanks what a file does not have: the station text and the year.
     */
    void blankStationAndYear() {
        trackInfoShoutcast = "";
        trackInfoYear = "";
    }

    /**
     * The track-info request of the screens that answer it through callbacks of their own: a live
     * stream's station data is loaded through PlaybackController, unless it failed before
     * (lastBadHtml); any other track's tags are read in a task, with unreadable run when they
     * cannot be read, and an asset that cannot be opened ends the request with unopenable.
     */
    void requestTrackInfo(Dialog dialog, AudioItem item, PlaybackController.LoadCallback stationCallback,
                          TrackInfoCallback tagsCallback, Runnable unreadable, Runnable unopenable) {
        // What Activity.onPrepareDialog does; this request replaces the one in onPrepareDialog.
        dialog.setOwnerActivity(this);

        // Live streams use the station callback unless this URL is the one in lastBadHtml, in
        // which case the dialog is shown without station data.
        if (item.source.isLiveStream()) {
            if (!item.url.equals(lastBadHtml))
                trackInfoTask = PlaybackController.loadStationData(item.url, stationCallback);
            else
                showTrackInfo(item, LoadedItem.empty());
        } else if (item.isAsset()) {
            try {
                AssetFileDescriptor afd = getAssets().openFd(item.assetPath(currentPlaylist.folder));
                AssetTrackInfoTask task = new AssetTrackInfoTask(tagsCallback, unreadable);
                trackInfoTask = task;
                task.execute(afd);
            } catch (IOException e) {
                e.printStackTrace();
                pendingTrackItem = null;
                // The unopenable callback runs on the main thread, like showTrackInfo's work.
                handler.post(unopenable);
            }
        } else {
            // Remote tracks hand unreadable to the task, which calls it instead of the tags
            // callback when the tags cannot be read.
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(tagsCallback, unreadable);
            trackInfoTask = task;
            task.execute(item.url);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position, playlist player state and current index each time the screen
        // leaves the foreground.
        saveListIndex();

        retaining = false;
    }

    /**
     * Completes a sound request after the storage-permission prompt, using the row saved in
     * pendingItemIndex. A denial or an empty result does nothing. Other codes go to the
     * superclass, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromTrack(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromTrack(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromTrack(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return to the screen, an expandable playlist is refreshed according to the manager's
     * status. EXPANDED triggers a new expansion, SAVED a reload allowing one day of age, and other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audioplayer_1609370021_1553490387_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Set when the activity is being recreated for a configuration change. onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog state and the playlist flags under the keys that onCreate reads.
     * The dialog's scroll offset is captured only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player unless it is bound or being bound, binds the cache service on every start,
     * and registers the three receivers. Each receiver field is null after onStop, so registration
     * happens once per start. The UI is then drawn from whatever state is known.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;

            // The START action with player type 0 goes only to bindService, which creates the
            // service if needed.
            Intent startIntent = new Intent("com.ixlerel.dev664634.app1098552.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen is started.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Player broadcasts are local and use the default category.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev664634.app1098552.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev664634.app1098552.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev664634.app1098552.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev664634.app1098552.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev664634.app1098552.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev664634.app1098552.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev664634.app1098552.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev664634.app1098552.Audioplayer_1609370021_1553490387.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev664634.app1098552.Audioplayer_1609370021_1553490387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev664634.app1098552.Audioplayer_1609370021_1553490387.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev664634.app1098552.Audioplayer_1609370021_1553490387.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev664634.app1098552.Audioplayer_1609370021_1553490387.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Runs before the services connect, so the first pass usually shows the idle state until
        // onServiceConnected redraws.
        refreshPlaybackUi();
    }

    /**
     * Reverses onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the sync task, unbinds both services, unregisters the receivers and drops
     * cached views that onStart finds again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            boolean savingOrExpanding = Audioplayer_1609370021_1553490387_PlaylistManager.isSavingOrExpanding(this);
            if (!savingOrExpanding) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The cache binding is made on every start, so it is released on every stop.
        unbindService(cacheConnection);
        cacheServiceBound = false;
        audioCacheService = null;
        // The player binding is released only once connected. Its flags are reset, so the next
        // onStart binds again.
        if (serviceConnected) {
            unbindService(playerConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are found again on demand, through setTrackTitle and refreshPlaybackUi.
        currentTrackView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
