/*
 * Tests Playlist on its own: moving through tracks under each repeat mode and under shuffle, and a
 * save and load round trip through PlaylistLoader. It also covers the comparisons between
 * playlists and items, and building from resource arrays and from served remote playlists. Small
 * playlists come from helper methods that build asset tracks named "t0", "t1" and so on. Each
 * helper runs a short string of moves and encodes the result, so each case fits in one assertion.
 */
package com.ixlerel.dev664634.app1098552;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(int size) {
        String[] files = new String[size], types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i;
            types[i] = "asset";
        }
        // The file names serve as titles and descriptions too, and the id "folder/list" yields the
        // folder "folder" seen after loading.
        return new Playlist.PlaylistExpander("folder/list", "List").expand(files, files, files, types).build();
    }

    /**
     * Makes the moves (n: next button, e: a track's natural end, p: previous) and gives the
     * current index after each, or "-" where the move returned false.
     */
    private static String moves(Playlist playlist, String moves) {
        StringBuilder out = new StringBuilder();
        for (char move : moves.toCharArray()) {
            // 'p' calls previous, 'n' a MANUAL advance and any other letter an AUTOMATIC one.
            boolean moved = move == 'p' ? playlist.previous()
                    : playlist.advance(move == 'n' ? Playlist.AdvanceSource.MANUAL : Playlist.AdvanceSource.AUTOMATIC);
            out.append(moved ? String.valueOf(playlist.getCurrentIndex()) : "-");
        }
        return out.toString();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist(3);
        // With three tracks and no repeat: previous fails at 0, then 1 and 2 are reached, and
        // neither kind of advance moves past the last track.
        assertEquals("-12--", moves(playlist, "pneen"));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // In ONE_TRACK mode, a natural end at index 2 replays 2, the next button still fails at
        // the end, and previous goes back to 1.
        assertEquals("2-1", moves(playlist, "enp"));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // In ALL_TRACKS mode from index 1: next gives 2, a natural end wraps to 0, and previous
        // wraps to 2 and then 1.
        assertEquals("2021", moves(playlist, "nepp"));
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOneAndKeepsTheRows() {
        Playlist playlist = playlist(6);
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // The order starts at the current track 3, and five manual advances give the rest.
        String order = "3" + moves(playlist, "nnnnn");
        // Six distinct characters means each of the six tracks came up exactly once.
        assertEquals(6, new HashSet<>(Arrays.asList(order.split(""))).size());
        // At the end of the shuffled order next fails, and previous returns to the fifth track in
        // that order.
        assertEquals("-" + order.charAt(4), moves(playlist, "np"));
        // Shuffling changes only the play order, so the rows still match an unshuffled playlist of
        // six.
        assertTrue(playlist.hasSameTracks(playlist(6)));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // In ALL_TRACKS mode, going on from the fifth position reaches the sixth and then wraps to
        // 3, the start of the shuffled order.
        assertEquals(order.charAt(5) + "3", moves(playlist, "nn"));
    }

    @Test
    public void loaderLoadsBackWhatItSavedAndPlaylistsAreToldApart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Playlist playlist = playlist(3);
        playlist.getItem(1).artist = "Artist";
        playlist.getItem(1).source = AudioItem.Source.LIVE_STREAM;
        playlist.description = "About";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(app, "list.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "list.json");
        Playlist loaded = loader.createPlaylist(app);
        // The loaded timestamp falls between the moments just before and just after the save.
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        // The loaded copy matches on tracks and on isSamePlaylist, yet sameAs tells it apart from
        // the original.
        assertTrue(loaded.hasSameTracks(playlist) && loaded.isSamePlaylist(playlist) && !loaded.sameAs(playlist));
        // A two-track playlist with the same id counts as the same playlist without having the
        // same tracks.
        assertTrue(playlist.isSamePlaylist(playlist(2)) && !playlist.hasSameTracks(playlist(2)));
        assertEquals(2, playlist.indexOf(loaded.getItem(2)));
        // indexOf needs more than the URL, since a "t1" item with another title is not found,
        // while indexOfUrl matches on the URL alone.
        assertEquals(-1, playlist.indexOf(new AudioItem("t1", "Other", null, AudioItem.Source.ASSET)));
        assertEquals(1, playlist.indexOfUrl("t1"));
        // Artist, description, repeat mode, current index and the folder taken from the id all
        // survive the round trip.
        assertEquals("Artist|About|ALL_TRACKS|2|folder", loaded.getItem(1).artist + "|" + loaded.description + "|"
                + loaded.repeatMode + "|" + loaded.getCurrentIndex() + "|" + loaded.folder);
    }

    @Test
    public void onlyARemotePlaylistMakesTheArraysExpandableAndTheyBuildAtOnce() {
        Context app = RuntimeEnvironment.getApplication();
        int files = R.array.Audioplayer_1609370021_1553490387_track_files;
        int titles = R.array.Audioplayer_1609370021_1553490387_track_titles;
        int types = R.array.Audioplayer_1609370021_1553490387_track_types;
        assertTrue(Playlist.isExpandable(app, types, files));
        // The same types with titles in place of files are not expandable, so the check reads the
        // file entries and not only the types.
        assertFalse(Playlist.isExpandable(app, types, titles));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistId = "Audioplayer_1609370021_1553490387/playlist_0";
        // build here makes no request: the four tracks keep the m3u URL at index 3 as a single
        // row.
        Playlist built = expander.withResources(app, files, titles,
                R.array.Audioplayer_1609370021_1553490387_track_descriptions, types).build();
        assertEquals("Audioplayer_1609370021_1553490387 4 LIVE_STREAM http://localhost:8000/playlist.m3u",
                built.folder + " " + built.size() + " " + built.getItem(2).source + " " + built.getUrl(3));
    }

    @Test
    public void expandPutsTheEntriesOfRemotePlaylistsInTheirPlaceAndKeepsAnUnreadableOne() throws Exception {
        // Port 0 lets the system choose a free port; "/missing.m3u" is not served, and the pls
        // lists File2 before File1.
        ServedPlaylist served = new ServedPlaylist(0, null,
                "/list.m3u", "#EXTM3U\n#EXTINF:-1,Radio\nradio\n#EXTINF:60,\nsongs/a.mp3\n",
                "/radio.pls", "[playlist]\nFile2=http://localhost/b\nFile1=http://localhost/a\nTitle1=A\nNumberOfEntries=2\n",
                "/empty.m3u", "#EXTM3U\n");
        try {
            String base = "http://localhost:" + served.server.getAddress().getPort();
            Playlist playlist = new Playlist.PlaylistExpander("id", "name").expand(
                    new String[]{"tone.wav", base + "/list.m3u", base + "/radio.pls", base + "/missing.m3u", base + "/empty.m3u"},
                    new String[]{"Tone", "List", "Radio list", "Missing", "Empty"},
                    new String[]{"d0", "d1", "d2", "d3", "d4"},
                    new String[]{"asset", "remote", "stream", "remote", "remote"}).build();
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.getItem(i);
                // Stripping the base keeps the expected text free of the chosen port.
                items.append(item.url.replace(base, "")).append(' ').append(item.title).append(' ')
                        .append(item.description).append(' ').append(item.source).append('\n');
            }
            // list.m3u becomes two rows with its description d1: the -1 entry becomes LIVE_STREAM,
            // and the untitled entry takes the title "List". The pls rows follow their numbers,
            // and File2 with no title takes "Radio list". The missing and the empty playlist each
            // stay as one REMOTE row.
            assertEquals("tone.wav Tone d0 ASSET\n"
                    + "/radio Radio d1 LIVE_STREAM\n/songs/a.mp3 List d1 REMOTE\n"
                    + "http://localhost/a A d2 LIVE_STREAM\nhttp://localhost/b Radio list d2 LIVE_STREAM\n"
                    + "/missing.m3u Missing d3 REMOTE\n/empty.m3u Empty d4 REMOTE\n", items.toString());
        } finally {
            // Closing in finally frees the server even when an assertion fails.
            served.close();
        }
    }
}
