package com.ixlerel.dev664634.app1098552;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Screens bind to it (ServiceBinder) and send
 * it the START, PLAY, PAUSE, STOP, PREV and NEXT actions; it reports back with local broadcasts:
 * STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_START = "com.ixlerel.dev664634.app1098552.audio.action.START";
    private static final String ACTION_PLAY = "com.ixlerel.dev664634.app1098552.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.ixlerel.dev664634.app1098552.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.ixlerel.dev664634.app1098552.audio.action.STOP";
    private static final String ACTION_PREV = "com.ixlerel.dev664634.app1098552.audio.action.PREV";
    private static final String ACTION_NEXT = "com.ixlerel.dev664634.app1098552.audio.action.NEXT";

    private static final String EXTRA = "com.ixlerel.dev664634.app1098552.extra.";
    private static final String BROADCAST = "com.ixlerel.dev664634.app1098552.broadcast.";
    private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID =
            "com.ixlerel.dev664634.app1098552.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The cache file that the player screen makes current in AudioCacheService, whose map is
     * looked up in the service's static registry.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    /**
     * The playlists the managers last loaded, by playlist id. A PLAY intent naming a playlist
     * other than the current one takes its playlist from here once the manager reports it loaded.
     * Managers call in from their worker threads.
     */
    private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<>();

    /**
     * The track that START plays when auto start is set, and that PLAY plays when its
     * TRACK_INDEX is missing or not a valid index.
     */
    int startIndex;

    private boolean autoStart;
    private Playlist playlist;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private AudioItem currentItem;
    private String title = "";
    private PlayerState playerState = PlayerState.Stopped;
    private int playerType;

    private BroadcastReceiver playlistLoadedReceiver;
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    /**
     * Keeps the playlist for a PLAY intent that waits for its manager's PLAYLIST_LOADED.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            loadedPlaylists.put(playlist.id, playlist);
        }
    }

    /**
     * The managers pass the playlist that the expanded one replaces: a loaded copy kept under its
     * id is out of date and is dropped.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            loadedPlaylists.remove(playlist.id);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_START.equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            if (autoStart) {
                playTrack(startIndex);
            }
        } else if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            cancelPlaylistWait();
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                if (playlist.advance(Playlist.AdvanceSource.MANUAL)) {
                    playTrack(playlist.getCurrentIndex());
                } else {
                    stop();
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        cancelPlaylistWait();
        releasePlayer();
        super.onDestroy();
    }

    /**
     * A PLAY that names another playlist than the current one first has that playlist loaded by
     * its manager. A PLAY for the track already in the player resumes it when paused and leaves
     * it alone when it is playing or preparing.
     */
    private void handlePlay(Intent intent) {
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        int trackIndex = intent.getIntExtra(EXTRA + "TRACK_INDEX", startIndex);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            String managerPrefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
            if (loadIntent != null && managerPrefix != null) {
                waitForPlaylist(playlistId, managerPrefix, trackIndex, intent.getStringExtra(EXTRA + "TITLE"), loadIntent);
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(trackIndex)) {
            trackIndex = startIndex;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null && player != null && currentItem != null && AudioItem.areSameItems(item, currentItem)) {
            playlist.setCurrentIndex(trackIndex);
            if (playerState == PlayerState.Paused) {
                resume();
            }
            return;
        }
        playTrack(trackIndex);
    }

    /**
     * Sends the manager's LOAD request and plays trackIndex of the playlist it then reports
     * loaded. The title stands for the track until then. A later wait replaces this one.
     */
    private void waitForPlaylist(String playlistId, String managerPrefix, int trackIndex, String trackTitle,
                                 PendingIntent loadIntent) {
        cancelPlaylistWait();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = trackIndex;
        if (trackTitle != null) {
            title = trackTitle;
        }
        playlistLoadedReceiver = new PlaylistLoadedReceiver();
        IntentFilter intentFilter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistLoadedReceiver, intentFilter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException exception) {
            cancelPlaylistWait();
            sendError(getString(R.string.error_unable_to_load_playlist, playlistId));
        }
    }

    private void cancelPlaylistWait() {
        if (playlistLoadedReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistLoadedReceiver);
            playlistLoadedReceiver = null;
        }
        pendingPlaylistId = null;
    }

    private class PlaylistLoadedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String playlistId = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID);
            // Another playlist of the same manager does not end the wait.
            if (pendingPlaylistId == null || !pendingPlaylistId.equals(playlistId)) {
                return;
            }
            int trackIndex = pendingTrackIndex;
            cancelPlaylistWait();
            Playlist loaded = loadedPlaylists.remove(playlistId);
            if (loaded != null) {
                setPlaylist(loaded);
                playTrack(trackIndex);
            }
        }
    }

    /**
     * Makes trackIndex the playlist's current track and prepares it in a new MediaPlayer; it
     * starts once prepared. An asset track plays from the playlist's folder in the assets, a
     * remote track from its downloaded copy when the cache holds one, otherwise from its URL.
     */
    private void playTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(trackIndex);
        releasePlayer();
        currentItem = item;
        title = item.title != null && item.title.length() > 0 ? item.title : item.url;

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor descriptor = getAssets().openFd(item.assetPath(playlist.folder));
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else {
                String cachedPath = getCachedPath(item.url);
                if (cachedPath != null) {
                    player.setDataSource(cachedPath);
                } else {
                    player.setDataSource(item.url);
                    streaming = true;
                }
            }
        } catch (IOException | IllegalArgumentException exception) {
            fail();
            return;
        }
        setState(PlayerState.Preparing);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        Intent textIntent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA + "NOW_PLAYING_TEXT", title);
        broadcast(textIntent);
        player.prepareAsync();
    }

    /**
     * The path of the downloaded copy of url in the current audio cache, or null when there is
     * none or its file is gone.
     */
    private static String getCachedPath(String url) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
        if (cacheMap != null && cacheMap.isCached(url)) {
            String path = cacheMap.getPath(url);
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * A pause while preparing keeps the track from starting once it is prepared.
     */
    private void pause() {
        if (playerState == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        } else if (playerState == PlayerState.Preparing) {
            setState(PlayerState.Paused);
        }
    }

    private void resume() {
        if (prepared) {
            player.start();
            setState(PlayerState.Playing);
        } else {
            setState(PlayerState.Preparing);
        }
    }

    /**
     * The last track stays the current item. The now playing text is cleared, which the screens
     * show as their no-track text. A stopped player needs the service only while a screen is
     * bound to it.
     */
    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
        stopSelf();
    }

    private void fail() {
        releasePlayer();
        setState(PlayerState.Stopped);
        sendError(getString(R.string.error_unable_to_play, title));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        prepared = true;
        if (playerState == PlayerState.Preparing) {
            mediaPlayer.start();
            setState(PlayerState.Playing);
        }
    }

    /**
     * The playlist decides what follows, after its repeat and shuffle modes.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        if (playlist != null && playlist.advance(Playlist.AdvanceSource.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /**
     * Handled here, so the player does not also report a completion.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player) {
            fail();
        }
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", mediaPlayer.getCurrentPosition());
        broadcast(intent);
    }

    /**
     * The playlist's playerState follows the service's.
     */
    private void setState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Playback goes on with the track in the player until the next PLAY.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * The track in the player, or the last one played; null before any.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    /**
     * True while the track plays from a network URL rather than from assets or the cache.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Ready for a new track: nothing is preparing, playing or paused.
     */
    public boolean isReady() {
        return playerState == PlayerState.Stopped;
    }

    public boolean hasTrack() {
        return playerState != PlayerState.Stopped;
    }

    public String getTitle() {
        return title;
    }

    /**
     * In milliseconds; -1 until the track is prepared.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds; -1 while unknown.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * A prepared track only; POSITION_CHANGED follows when the seek completes.
     */
    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
        }
    }

    /**
     * Whether START plays the playlist from startIndex.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
