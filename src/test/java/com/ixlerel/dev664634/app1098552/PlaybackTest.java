/*
 * Drives the player screen through its row taps, buttons, menu items and seek bar, and checks both
 * the screen and the AudioService that AppHost creates and binds for it. setUp maps every asset
 * file descriptor to a single data source named "asset", so all asset tracks share one 2000 ms
 * media entry, while the remote URL lasts 200000 ms. Each test saves a playlist file, launches the
 * screen and waits with runUntil for up to 20 s. Elapsed playback time is simulated with clock(),
 * which advances the main looper's fake time, so track ends, timers and blinking come out in fixed
 * steps.
 */
package com.ixlerel.dev664634.app1098552;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Playback on the player screen through its buttons, menu and seek bar, with AudioService bound
 * the way the screen binds it. Asset tracks (tone.wav) last 2 s, the remote URL 200 s.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private static final String APP = "com.ixlerel.dev664634.app1098552.";
    /**
     * The playlist id saved in the screen's file; the PLAY intent test names it to pick this
     * playlist.
     */
    private static final String ID = "Audioplayer_1609370021_1553490387/playlist_0";
    private static final String FILE = "Audioplayer_1609370021_1553490387_playlist.json";
    /**
     * Never fetched: ShadowMediaPlayer answers for it with the media info from setUp.
     */
    private static final String URL = "http://localhost/remote.mp3";

    private AppHost host;
    private AudioService service;
    private ActivityController<Audioplayer_1609370021_1553490387> controller;
    private Audioplayer_1609370021_1553490387 screen;
    private RecyclerView list;

    private Playlist playlist() {
        // Read from the screen's private field; it stays null until the screen has loaded its
        // playlist.
        return ReflectionHelpers.getField(screen, "currentPlaylist");
    }

    @Before
    public void setUp() {
        host = new AppHost();
        service = host.service(AudioService.class);
        // Each file descriptor, whatever its offset, becomes the data source "asset", so the entry
        // added next covers every asset track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new MediaInfo(2000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new MediaInfo(200000, 0));
    }

    /**
     * Saves the screen's playlist file with these tracks, titled "Track 0", "Track 1", ...
     */
    private void save(String... files) throws Exception {
        String[] titles = new String[files.length], types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
            // Tracks starting with "http" are saved as remote, all others as assets.
            types[i] = files[i].startsWith("http") ? "remote" : "asset";
        }
        // The titles array is passed twice, so both of those fields read "Track n".
        Playlist playlist = new Playlist.PlaylistExpander(ID, "Test").expand(files, titles, titles, types).build();
        new Playlist.PlaylistLoader(playlist).save(host.app, FILE);
    }

    /**
     * Starts the screen on a saved playlist and waits until the list shows it.
     */
    private void start(String... files) throws Exception {
        save(files);
        launch();
    }

    private void launch() throws Exception {
        controller = Robolectric.buildActivity(Audioplayer_1609370021_1553490387.class).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
        // Loaded means the playlist is set, the adapter exists, and either the list is empty
        // (start() with no files) or rows are laid out.
        await(() -> playlist() != null && list.getAdapter() != null
                && (list.getAdapter().getItemCount() == 0 || list.getChildCount() > 0));
    }

    private void await(Callable<Boolean> condition) throws Exception {
        assertTrue(host.runUntil(condition, 20000));
    }

    private void awaitPlaying(String title) throws Exception {
        await(() -> service.isPlaying() && title.equals(service.getTitle()));
    }

    /**
     * The row's view, once the list has scrolled to it and laid it out.
     */
    private View row(int position) throws Exception {
        // Rows off screen have no view holder; scrolling and then running the host lays the row
        // out.
        list.scrollToPosition(position);
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private static void clock(long millis) {
        // Runs the main looper's delayed tasks that fall due within this time; it does not wait in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void tappingARowPlaysItAndTheScreenFollows() throws Exception {
        start("tone.wav", URL);
        row(1).performClick();
        awaitPlaying("Track 1");
        assertEquals("Track 1", text(R.id.track_title));
        // While playing, the play button is gone and the pause button shows.
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(200000, seekBar.getMax());
        // 200000 ms is shown as 3:20.
        assertEquals("3:20", text(R.id.time_total));
        clock(65000);
        // After 65000 ms the bar reads at least 64000, so it may trail the clock by up to a
        // second.
        assertTrue(seekBar.getProgress() >= 64000);
        assertEquals(TimeFormat.format(seekBar.getProgress()), text(R.id.time_current));
        assertTrue(row(1).isActivated());

        row(0).performClick();
        awaitPlaying("Track 0");
        // The 2000 ms asset track is shown as 0:02.
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(row(0).isActivated());
    }

    @Test
    public void playPauseButtonsAndStopMenuItem() throws Exception {
        start(URL, "tone.wav");
        tap(R.id.play);
        awaitPlaying("Track 0");
        tap(R.id.pause);
        await(service::isPaused);
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // While paused, the current time blinks: hidden after 500 ms, shown again after another
        // 500.
        clock(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        clock(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        clock(500);

        tap(R.id.play);
        awaitPlaying("Track 0");
        // Resuming leaves the current time shown after the blink.
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        menu(R.id.stop);
        await(() -> service.getPlayerState() == AudioService.PlayerState.Stopped);
        // Stopping clears the title and resets the time to 0:00.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void previousAndNextWhilePlayingThisPlaylist() throws Exception {
        start("tone.wav", URL, "tone.wav");
        row(0).performClick();
        awaitPlaying("Track 0");
        tap(R.id.next);
        awaitPlaying("Track 1");
        assertEquals("Track 1", text(R.id.track_title));
        tap(R.id.prev);
        awaitPlaying("Track 0");
    }

    @Test
    public void draggingTheSeekBarSeeksTheTrack() throws Exception {
        start(URL);
        row(0).performClick();
        awaitPlaying("Track 0");
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // A touch at half the bar's width; the 80000 to 120000 range of 200000 leaves room for the
        // bar's padding.
        float x = seekBar.getWidth() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, seekBar.getHeight() / 2f, 0));
        int progress = seekBar.getProgress();
        assertTrue(progress > 80000 && progress < 120000);
        // The service's position follows the bar to within a second.
        await(() -> Math.abs(service.getPosition() - progress) < 1000);
        assertEquals(TimeFormat.format(seekBar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreSetKeptAndShownOnTheNextStart() throws Exception {
        start("tone.wav", URL);
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // Each tap on the repeat indicator steps ONE_TRACK, ALL_TRACKS, OFF, toasting each mode.
        for (int i = 0; i < 3; i++) {
            tap(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
        }
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        // The test ends with shuffle on and repeat set to one track, the modes checked after the
        // restart.
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        controller.pause().stop().destroy();
        launch();
        // After a relaunch, both modes come back from the saved playlist.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // Called directly so the toolbar's menu items get their checked states.
        screen.onPrepareOptionsMenu(toolbar.getMenu());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shareAndGoToCurrentTrack() throws Exception {
        String[] files = new String[30];
        Arrays.fill(files, "tone.wav");
        // Only index 25 is remote, so sharing it names the URL while the others name tone.wav.
        files[25] = URL;
        start(files);
        menu(R.id.goto_current_track);
        // Before any track plays, going to the current track only toasts.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        menu(R.id.share);
        // With no current track, sharing names track 0 and its file.
        assertEquals("Listening to Track 0 tone.wav", sharedText());
        row(25).performClick();
        awaitPlaying("Track 25");
        menu(R.id.share);
        assertEquals("Listening to Track 25 " + URL, sharedText());
        // Scrolling to the top recycles row 25's holder, so the next jump has to scroll back.
        row(0);
        await(() -> list.findViewHolderForAdapterPosition(25) == null);
        int toasts = ShadowToast.shownToastCount();
        menu(R.id.goto_current_track);
        await(() -> list.findViewHolderForAdapterPosition(25) != null);
        // Jumping to a playing track scrolls without another toast.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    private String sharedText() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareWithoutATrackNamesTheApp() throws Exception {
        // An empty playlist: sharing then names the app.
        start();
        menu(R.id.share);
        assertEquals("Listening to Audio Player", sharedText());
    }

    @Test
    public void listPositionAndPlayerStateAreSavedOnPauseAndRestored() throws Exception {
        String[] files = new String[30];
        Arrays.fill(files, "tone.wav");
        start(files);
        row(20).performClick();
        awaitPlaying("Track 20");
        // Playing row 20 scrolled the list, so the first fully shown row is past 10.
        int shown = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(shown > 10);
        // Pausing writes the scroll index, the player state and the current track to the screen's
        // preferences.
        controller.pause();
        SharedPreferences preferences = screen.getPreferences(0);
        assertEquals(shown, preferences.getInt("listIndex", -1));
        assertEquals("Playing", preferences.getString("playerState", null));
        assertEquals(20, preferences.getInt("currentTrack", -1));

        controller.stop().destroy();
        launch();
        await(() -> list.findViewHolderForAdapterPosition(shown) != null);
        // The relaunched list is scrolled back, so row 0 is not laid out.
        assertNull(list.findViewHolderForAdapterPosition(0));
    }

    @Test
    public void playIntentNamingAnotherPlaylistHasItLoadedAndPlaysTheTrackFromTheCache() throws Exception {
        // Only the file is saved; no screen runs in this test.
        save("tone.wav", URL);
        // A local copy of the remote track, recorded in the cache map as cached, so the service
        // plays it instead of streaming.
        File copy = new File(host.app.getFilesDir(), "remote.mp3");
        assertTrue(copy.createNewFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new MediaInfo(200000, 0));
        AudioCacheMap cache = new AudioCacheMap();
        cache.setPath(URL, copy.getPath());
        cache.setCached(URL, true);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        Intent play = new Intent(APP + "audio.action.PLAY", null, host.app, AudioService.class);
        play.putExtra(APP + "extra.TRACK_INDEX", 1);
        play.putExtra(APP + "extra.PLAYLIST_ID", ID);
        play.putExtra(APP + "extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1609370021_1553490387_PlaylistManager.getPrefix());
        // The pending intent lets the service have ID's playlist loaded from FILE through the
        // playlist manager.
        play.putExtra(APP + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                Audioplayer_1609370021_1553490387_PlaylistManager.createLoadIntent(host.app, FILE), PendingIntent.FLAG_IMMUTABLE));
        host.app.startService(play);
        try {
            awaitPlaying("Track 1");
        } finally {
            // Removes the map this test registered, so it does not reach later tests.
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }
        assertEquals(ID, service.getPlaylist().id);
        assertFalse(service.isStreaming());
    }

    // The rules the jobs rest on.

    @Test
    public void atATrackEndTheModesDecideWhatFollows() throws Exception {
        String[] files = new String[8];
        Arrays.fill(files, "tone.wav");
        start(files);
        row(7).performClick();
        awaitPlaying("Track 7");
        // 2100 ms runs past the 2000 ms end; with repeat off the last track stops and clears the
        // title.
        clock(2100);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertEquals("No track", text(R.id.track_title));

        menu(R.id.repeat_mode_single);
        row(3).performClick();
        awaitPlaying("Track 3");
        clock(2100);
        // Repeat one plays track 3 again.
        awaitPlaying("Track 3");

        menu(R.id.repeat_mode_all);
        row(7).performClick();
        awaitPlaying("Track 7");
        clock(2100);
        // Repeat all wraps from the last track, 7, to track 0.
        awaitPlaying("Track 0");

        tap(R.id.indicator_shuffle);
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            order.add(playlist().getCurrentIndex());
            clock(2100);
            await(service::isPlaying);
        }
        // With shuffle on, eight track ends give eight different indices in an order other than 0
        // to 7.
        assertEquals(8, new HashSet<>(order).size());
        assertNotEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7), order);
    }

    @Test
    public void previousAndNextAtTheEndsOfTheList() throws Exception {
        start("tone.wav", URL, "tone.wav");
        row(0).performClick();
        awaitPlaying("Track 0");
        tap(R.id.prev);
        // Previous on the first track plays it again.
        awaitPlaying("Track 0");
        row(2).performClick();
        awaitPlaying("Track 2");
        tap(R.id.next);
        // Next on the last track with repeat off stops playback.
        await(() -> service.getPlayerState() == AudioService.PlayerState.Stopped);

        menu(R.id.repeat_mode_all);
        row(2).performClick();
        awaitPlaying("Track 2");
        tap(R.id.next);
        // With repeat all, next and previous wrap around both ends.
        awaitPlaying("Track 0");
        tap(R.id.prev);
        awaitPlaying("Track 2");
    }

    @Test
    public void anotherPlaylistInTheServiceLeavesTheScreenAlone() throws Exception {
        start("tone.wav", URL);
        Playlist other = new Playlist.PlaylistExpander("Audioplayer_1609370021_1553490387/other", "Other")
                .expand(new String[]{"tone.wav"}, new String[]{"Other"}, new String[]{""}, new String[]{"asset"}).build();
        service.setPlaylist(other);
        host.app.startService(new Intent(APP + "audio.action.PLAY", null, host.app, AudioService.class));
        awaitPlaying("Other");
        // The service plays the other playlist while the screen shows no track and keeps its play
        // button.
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));

        tap(R.id.next);
        // Next and previous then move only the screen's own current index and its activated row.
        assertEquals(1, playlist().getCurrentIndex());
        assertTrue(row(1).isActivated());
        tap(R.id.prev);
        assertEquals(0, playlist().getCurrentIndex());
        // A timeout of 0 with a condition that holds runs exactly one pass: deliver started
        // intents, then run the main looper.
        host.runUntil(() -> true, 0);
        // The service still plays the other playlist after the screen's taps.
        assertTrue(service.getPlaylist() == other && service.isPlaying());
    }

    @Test
    public void anErrorShowsItsMessageAndOneWithoutLeavesTheTitle() throws Exception {
        // setUp gives media info only to the asset source and URL; missing.mp3 is neither.
        start("tone.wav", "http://localhost/missing.mp3");
        row(1).performClick();
        await(() -> "Unable to play Track 1".equals(text(R.id.track_title)));
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent(APP + "broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT));
        // Runs the broadcast's delivery; an ERROR without a message leaves the title as it was.
        clock(0);
        assertEquals("Unable to play Track 1", text(R.id.track_title));
    }
}
