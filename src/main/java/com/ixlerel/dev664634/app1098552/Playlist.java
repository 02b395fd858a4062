package com.ixlerel.dev664634.app1098552;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * The tracks of one screen, with a current track and the shuffle and repeat modes that move
 * through them. Indexes are the tracks' positions in the list; shuffling changes only the order
 * in which advance and previous visit them. PlaylistExpander builds a playlist from the four
 * track arrays, PlaylistLoader saves and loads it as JSON.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * AUTOMATIC: the remote playlists among the tracks are replaced by their entries.
     */
    public enum ExpandMode {
        AUTOMATIC
    }

    /**
     * MANUAL is a next-button press, AUTOMATIC a track's natural end.
     */
    public enum AdvanceSource {
        MANUAL,
        AUTOMATIC
    }

    /**
     * Shared by every playlist's shuffle; reset() starts a new sequence.
     */
    private static Random random = new Random();

    String id;
    String name;
    /**
     * The assets folder of the asset tracks: the part of id before its last '/'.
     */
    String folder;
    String ownerClass;
    ExpandMode expandMode = ExpandMode.AUTOMATIC;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    String artist;
    String coverArt;
    String album;
    String genre;
    String description;
    String copyright;

    private final List<AudioItem> items;
    private int currentIndex;
    /**
     * Track indexes in the order they are played while shuffled; made by shuffle().
     */
    private List<Integer> shuffleOrder;

    private Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        int slash = id != null ? id.lastIndexOf('/') : -1;
        folder = slash >= 0 ? id.substring(0, slash) : "";
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Starts a new random sequence for the following shuffles.
     */
    static void reset() {
        random = new Random();
    }

    /**
     * True when one of the tracks is a remote playlist (an m3u or pls file) that expanding would
     * replace by its entries.
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            if (isRemotePlaylist(files[i], types[i]))
                return true;
        }
        return false;
    }

    /**
     * A "remote" or "stream" entry whose URL path ends in .m3u or .pls.
     */
    private static boolean isRemotePlaylist(String url, String trackType) {
        if (AudioItem.Source.fromType(trackType) == AudioItem.Source.ASSET)
            return false;
        String path = Uri.parse(url).getPath();
        if (path == null)
            return false;
        path = path.toLowerCase(Locale.US);
        return path.endsWith(".m3u") || path.endsWith(".pls");
    }

    int size() {
        return items.size();
    }

    /**
     * Null when the index is out of range.
     */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * -1 when the playlist has no tracks.
     */
    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrentTrack(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSameItems(items.get(i), item))
                return i;
        }
        return -1;
    }

    int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).url, url))
                return i;
        }
        return -1;
    }

    /**
     * Playlists with the same id are the same playlist, even as different objects.
     */
    boolean isSamePlaylist(Playlist playlist) {
        return playlist != null && id != null && id.equals(playlist.id);
    }

    /**
     * The same tracks at the same indexes.
     */
    boolean hasSameTracks(Playlist playlist) {
        if (playlist == null || playlist.items.size() != items.size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSameItems(items.get(i), playlist.items.get(i)))
                return false;
        }
        return true;
    }

    /**
     * The same object.
     */
    boolean sameAs(Object object) {
        return this == object;
    }

    /**
     * Makes a new random play order that starts with the current track.
     */
    void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex)
                order.add(i);
        }
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex))
            order.add(0, currentIndex);
        shuffleOrder = order;
    }

    /**
     * Moves to the track before the current one in play order. Before the first track it wraps to
     * the last only with repeat ALL_TRACKS; otherwise it stays and returns false.
     */
    boolean previous() {
        if (items.isEmpty())
            return false;
        int position = playPosition(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = items.size() - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the next track in play order. At a track's natural end repeat ONE_TRACK keeps the
     * current track. After the last track it wraps to the first only with repeat ALL_TRACKS;
     * otherwise it stays and returns false.
     */
    boolean advance(AdvanceSource source) {
        if (items.isEmpty())
            return false;
        if (source == AdvanceSource.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        int position = playPosition(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * The position of a track in play order, -1 for no track. A shuffled playlist without a play
     * order for its tracks gets one first.
     */
    private int playPosition(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return isValidIndex(index) ? index : -1;
        if (shuffleOrder == null || shuffleOrder.size() != items.size())
            shuffle();
        return shuffleOrder.indexOf(index);
    }

    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's files directory. The
     * file holds the save time as "timestamp". Setting loadMode to CANCEL stops a load or a save
     * that has not written yet.
     */
    public static class PlaylistLoader {

        public enum LoadMode {
            NORMAL,
            CANCEL
        }

        volatile LoadMode loadMode = LoadMode.NORMAL;
        /**
         * When the playlist file was saved, in milliseconds since the epoch.
         */
        volatile long timestamp;

        private volatile Playlist playlist;
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean failed;

        /**
         * For loading.
         */
        PlaylistLoader() {
        }

        /**
         * For saving the given playlist.
         */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return loadMode == LoadMode.CANCEL;
        }

        /**
         * True when the file was read but holds no playlist.
         */
        boolean isFailed() {
            return failed;
        }

        /**
         * A load or save is under way.
         */
        boolean isRunning() {
            return running;
        }

        /**
         * No load or save has started yet.
         */
        boolean isPending() {
            return !started;
        }

        /**
         * Reads the file and the playlist in it. A missing file throws FileNotFoundException; a
         * file that holds no playlist leaves isFailed() true. After a cancel nothing is read.
         */
        void load(Context context, String fileName) throws IOException {
            started = true;
            running = true;
            try {
                if (isCancelled())
                    return;
                String text = readFile(context, fileName);
                if (isCancelled())
                    return;
                try {
                    JSONObject json = new JSONObject(text);
                    Playlist loaded = fromJson(json);
                    timestamp = json.getLong("timestamp");
                    playlist = loaded;
                } catch (JSONException | IllegalArgumentException exception) {
                    failed = true;
                }
            } finally {
                running = false;
            }
        }

        /**
         * The playlist read by load; null if none was.
         */
        Playlist createPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist with the current time as its timestamp. A cancel before the write
         * throws InterruptedIOException and leaves the file as it was.
         */
        void save(Context context, String fileName) throws IOException {
            started = true;
            running = true;
            try {
                long now = System.currentTimeMillis();
                byte[] bytes;
                try {
                    bytes = toJson(playlist, now).toString().getBytes("UTF-8");
                } catch (JSONException exception) {
                    failed = true;
                    throw new IOException(exception);
                }
                if (isCancelled())
                    throw new InterruptedIOException("Saving " + fileName + " was cancelled");
                OutputStream output = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    output.write(bytes);
                } finally {
                    output.close();
                }
                timestamp = now;
            } finally {
                running = false;
            }
        }

        private String readFile(Context context, String fileName) throws IOException {
            InputStream input = context.openFileInput(fileName);
            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1 && !isCancelled())
                    output.write(buffer, 0, count);
                return output.toString("UTF-8");
            } finally {
                input.close();
            }
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("ownerClass", playlist.ownerClass);
            json.put("expandMode", playlist.expandMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("artist", playlist.artist);
            json.put("coverArt", playlist.coverArt);
            json.put("album", playlist.album);
            json.put("genre", playlist.genre);
            json.put("description", playlist.description);
            json.put("copyright", playlist.copyright);
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("url", item.url);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("album", item.album);
                itemJson.put("artist", item.artist);
                itemJson.put("year", item.year);
                itemJson.put("source", item.source.name());
                items.put(itemJson);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray itemsJson = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < itemsJson.length(); i++) {
                JSONObject itemJson = itemsJson.getJSONObject(i);
                AudioItem item = new AudioItem(itemJson.getString("url"), itemJson.optString("title", null),
                        itemJson.optString("description", null), AudioItem.Source.valueOf(itemJson.getString("source")));
                item.album = itemJson.optString("album", null);
                item.artist = itemJson.optString("artist", null);
                item.year = itemJson.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(json.getString("id"), items);
            playlist.name = json.optString("name", null);
            playlist.ownerClass = json.optString("ownerClass", null);
            playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.artist = json.optString("artist", null);
            playlist.coverArt = json.optString("coverArt", null);
            playlist.album = json.optString("album", null);
            playlist.genre = json.optString("genre", null);
            playlist.description = json.optString("description", null);
            playlist.copyright = json.optString("copyright", null);
            playlist.currentIndex = json.optInt("currentIndex", playlist.currentIndex);
            return playlist;
        }
    }

    /**
     * Builds a playlist. Made with a Context, it builds one with the given id, modes and owner,
     * from the four track arrays given to withResources (or with no tracks). Made with an id and
     * name, expand takes the four arrays and fetches each remote playlist among them, putting its
     * entries in its place; cancel stops it.
     */
    public static class PlaylistExpander {

        String playlistId;
        String name;
        String ownerClass;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        String artist;
        String coverArt;
        String album;
        String genre;
        String description;
        String copyright;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        /**
         * The playlist is named after the screen's title.
         */
        PlaylistExpander(Context context) {
            name = context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null;
        }

        PlaylistExpander(String id, String name) {
            this.playlistId = id;
            this.name = name;
        }

        /**
         * Takes the tracks from the four string arrays as they are; remote playlists stay single
         * tracks.
         */
        PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            String[] fileArray = resources.getStringArray(files);
            String[] titleArray = resources.getStringArray(titles);
            String[] descriptionArray = resources.getStringArray(descriptions);
            String[] typeArray = resources.getStringArray(types);
            for (int i = 0; i < fileArray.length; i++)
                items.add(new AudioItem(fileArray[i], titleArray[i], descriptionArray[i], AudioItem.Source.fromType(typeArray[i])));
            return this;
        }

        /**
         * Takes the tracks from the arrays, fetching each remote playlist and putting its entries
         * in its place. A remote playlist that cannot be read, or has no entries, stays a single
         * track. Runs on the caller's thread; a cancel stops it after the entry in hand.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Source source = AudioItem.Source.fromType(trackTypes[i]);
                    if (isRemotePlaylist(files[i], trackTypes[i])) {
                        List<AudioItem> entries = readRemotePlaylist(files[i], titles[i], descriptions[i], source.isLiveStream());
                        if (entries != null && !entries.isEmpty()) {
                            items.addAll(entries);
                            continue;
                        }
                    }
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], source));
                }
            } finally {
                running = false;
            }
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist(playlistId, new ArrayList<>(items));
            playlist.name = name;
            playlist.ownerClass = ownerClass;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.artist = artist;
            playlist.coverArt = coverArt;
            playlist.album = album;
            playlist.genre = genre;
            playlist.description = description;
            playlist.copyright = copyright;
            return playlist;
        }

        /**
         * Also breaks off a fetch in progress.
         */
        void cancel() {
            cancelled = true;
            HttpURLConnection current = connection;
            if (current != null)
                current.disconnect();
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isRunning() {
            return running;
        }

        /**
         * expand has not started yet.
         */
        boolean isPending() {
            return !started;
        }

        /**
         * The entries of an m3u or pls playlist, or null when it cannot be read. Entries without
         * a title of their own take the playlist's title, and all take its description. Entries
         * of a live-stream playlist, and entries of length -1, are live streams.
         */
        private List<AudioItem> readRemotePlaylist(String url, String title, String description, boolean liveStream) {
            try {
                HttpURLConnection current = (HttpURLConnection) new URL(url).openConnection();
                connection = current;
                try {
                    if (current.getResponseCode() != HttpURLConnection.HTTP_OK)
                        return null;
                    BufferedReader reader = new BufferedReader(new InputStreamReader(current.getInputStream(), "UTF-8"));
                    try {
                        if (Uri.parse(url).getPath().toLowerCase(Locale.US).endsWith(".pls"))
                            return readPls(reader, current.getURL(), title, description, liveStream);
                        return readM3u(reader, current.getURL(), title, description, liveStream);
                    } finally {
                        reader.close();
                    }
                } finally {
                    connection = null;
                    current.disconnect();
                }
            } catch (IOException exception) {
                return null;
            }
        }

        /**
         * Lines are URLs, relative ones resolved against the playlist's; "#EXTINF:length,title"
         * describes the URL that follows it.
         */
        private List<AudioItem> readM3u(BufferedReader reader, URL base, String title, String description,
                                        boolean liveStream) throws IOException {
            List<AudioItem> entries = new ArrayList<>();
            String entryLength = null;
            String entryTitle = null;
            String line;
            while ((line = reader.readLine()) != null && !cancelled) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    String info = line.substring("#EXTINF:".length());
                    int comma = info.indexOf(',');
                    entryLength = (comma >= 0 ? info.substring(0, comma) : info).trim().split("\\s+")[0];
                    entryTitle = comma >= 0 ? info.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    entries.add(newEntry(new URL(base, line).toString(), entryTitle, entryLength, title, description, liveStream));
                    entryLength = null;
                    entryTitle = null;
                }
            }
            return entries;
        }

        /**
         * "FileN=", "TitleN=" and "LengthN=" lines, in the order of N.
         */
        private List<AudioItem> readPls(BufferedReader reader, URL base, String title, String description,
                                        boolean liveStream) throws IOException {
            Map<Integer, String> files = new TreeMap<>();
            Map<Integer, String> titles = new TreeMap<>();
            Map<Integer, String> lengths = new TreeMap<>();
            String line;
            while ((line = reader.readLine()) != null && !cancelled) {
                int equals = line.indexOf('=');
                if (equals < 0)
                    continue;
                String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
                String value = line.substring(equals + 1).trim();
                if (key.startsWith("file"))
                    putNumbered(files, key.substring("file".length()), value);
                else if (key.startsWith("title"))
                    putNumbered(titles, key.substring("title".length()), value);
                else if (key.startsWith("length"))
                    putNumbered(lengths, key.substring("length".length()), value);
            }
            List<AudioItem> entries = new ArrayList<>();
            for (Map.Entry<Integer, String> file : files.entrySet()) {
                entries.add(newEntry(new URL(base, file.getValue()).toString(), titles.get(file.getKey()),
                        lengths.get(file.getKey()), title, description, liveStream));
            }
            return entries;
        }

        private static void putNumbered(Map<Integer, String> map, String number, String value) {
            if (number.length() > 0 && TextUtils.isDigitsOnly(number))
                map.put(Integer.valueOf(number), value);
        }

        private static AudioItem newEntry(String url, String entryTitle, String entryLength, String title,
                                          String description, boolean liveStream) {
            AudioItem.Source source = liveStream || "-1".equals(entryLength)
                    ? AudioItem.Source.LIVE_STREAM
                    : AudioItem.Source.REMOTE;
            return new AudioItem(url, TextUtils.isEmpty(entryTitle) ? title : entryTitle, description, source);
        }
    }
}
