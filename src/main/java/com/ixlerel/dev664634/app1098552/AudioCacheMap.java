package com.ixlerel.dev664634.app1098552;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: track URL -> {@link CacheItem}, in the order the URLs were added. Past its
 * capacity the oldest entries are evicted and their downloaded files deleted. The setters add an
 * entry for a URL they do not know. The map is saved to and loaded from a JSON file in the app's
 * files. Its methods may be called from the main thread and a worker thread at once.
 */
public class AudioCacheMap {

    /**
     * Told of each evicted entry whose downloaded file existed.
     */
    public interface EvictionListener {
        /**
         * @param fromUri The evicted entry's URL.
         * @param toPath The path of its downloaded file.
         * @param result True if the file was deleted.
         */
        void onEvicted(String fromUri, String toPath, boolean result);
    }

    /**
     * A shared map that stands for "no map". It must not be written to.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * The folder of the downloaded files under the public Music directory.
     */
    private static final String FOLDER_NAME = "com.ixlerel.dev664634.app1098552";

    CacheListener.StatusListener statusListener;

    EvictionListener evictionListener;

    private final int capacity;

    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    /**
     * A map with the service's default capacity and no listeners.
     */
    public AudioCacheMap() {
        this(AudioCacheService.defaultCacheSize(), null);
    }

    public AudioCacheMap(int capacity, EvictionListener evictionListener) {
        this.capacity = capacity;
        this.evictionListener = evictionListener;
    }

    /**
     * Puts the entries of the other map into this one, where they replace entries of the same
     * URL. The items are shared, not copied; the other map is left as it was.
     */
    public void transferDataFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * True if the entry's downloaded file is kept as its cached copy (the item is pinned).
     */
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.pinned;
    }

    /**
     * Returns the entry of the URL, or an empty item if there is none.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null? item: CacheItem.empty());
    }

    /**
     * Returns the entry's state, NONE if there is no entry.
     */
    public synchronized CacheItem.CacheState getState(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null? item.state: CacheItem.CacheState.NONE);
    }

    public synchronized void setState(String fromUri, CacheItem.CacheState cacheState) {
        boolean known = items.containsKey(fromUri);
        CacheItem item = obtain(fromUri);
        changeState(fromUri, item, cacheState, !known);
    }

    public synchronized void setCached(String fromUri, boolean cached) {
        obtain(fromUri).pinned = cached;
    }

    public synchronized void setSize(String fromUri, int size) {
        obtain(fromUri).size = size;
    }

    public synchronized void setSizeAndState(String fromUri, int size, CacheItem.CacheState cacheState) {
        boolean known = items.containsKey(fromUri);
        CacheItem item = obtain(fromUri);
        item.size = size;
        changeState(fromUri, item, cacheState, !known);
    }

    /**
     * Returns the path of the entry's downloaded file. The argument is the entry's URL or, as the
     * screen passes it, the entry's file name. Returns "" when neither names an entry.
     */
    public synchronized String getPath(String fromUriOrFileName) {
        CacheItem item = items.get(fromUriOrFileName);
        if (item != null) {
            return item.path;
        }
        if (fromUriOrFileName != null && fromUriOrFileName.length() > 0) {
            for (CacheItem other : items.values()) {
                if (fromUriOrFileName.equals(other.fileName)) {
                    return other.path;
                }
            }
        }
        return "";
    }

    /**
     * Sets the path of the entry's downloaded file; its file name is the path's last segment.
     */
    public synchronized void setPath(String fromUri, String path) {
        CacheItem item = obtain(fromUri);
        item.path = (path != null? path: "");
        item.fileName = (path != null? new File(path).getName(): "");
    }

    /**
     * Returns the file name of the entry's download, "" when there is no entry.
     */
    public synchronized String getName(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null? item.fileName: "");
    }

    /**
     * Returns a new path in the cache directory for a download of the URL, named after the URL's
     * last path segment. A name already on disk or held by another entry gets a number:
     * "track.mp3", "track-1.mp3", "track-2.mp3" and so on.
     */
    public synchronized String createPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dotIndex = name.lastIndexOf('.');
        String baseName = (dotIndex > 0? name.substring(0, dotIndex): name);
        String extension = (dotIndex > 0? name.substring(dotIndex): "");

        File directory = new File(getDirectory());
        File file = new File(directory, name);
        for (int i = 1; file.exists() || isPathTaken(file.getPath(), fromUri); ++i) {
            file = new File(directory, baseName + "-" + i + extension);
        }
        return file.getPath();
    }

    /**
     * The folder of the downloaded files: the app's folder in the public Music directory of the
     * external storage.
     */
    public String getDirectory() {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, FOLDER_NAME).getPath();
    }

    /**
     * Adds the entries saved in the app's file fileName. Stops when the task is cancelled.
     * @throws java.io.FileNotFoundException If the file does not exist.
     * @throws IOException If it cannot be read or is not a saved map.
     */
    public void load(Context context, String fileName, DownloadTask task) throws IOException {
        String text;
        InputStream in = context.openFileInput(fileName);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            text = bytes.toString("UTF-8");
        } finally {
            in.close();
        }

        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); ++i) {
                if (task.isCancelled()) {
                    return;
                }
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = object.optString("path", "");
                item.fileName = new File(item.path).getName();
                item.state = CacheItem.CacheState.valueOf(object.getString("state"));
                item.pinned = object.optBoolean("pinned", false);
                item.size = object.optInt("size", 0);
                synchronized (this) {
                    put(object.getString("url"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a saved audio cache: " + fileName, e);
        }
    }

    /**
     * Writes the entries to the app's file fileName, oldest first, as a JSON array of objects
     * (url, path, state, pinned, size; the file name is the path's last segment). Nothing is written if the task is cancelled
     * before the entries are gathered.
     */
    public void save(Context context, String fileName, DownloadTask task) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    if (task.isCancelled()) {
                        return;
                    }
                    CacheItem item = entry.getValue();
                    JSONObject object = new JSONObject();
                    object.put("url", entry.getKey());
                    object.put("path", item.path);
                    object.put("state", item.state.name());
                    object.put("pinned", item.pinned);
                    object.put("size", item.size);
                    array.put(object);
                }
            }
        } catch (JSONException e) {
            throw new IOException("Unable to save the audio cache: " + fileName, e);
        }

        byte[] data = array.toString().getBytes("UTF-8");
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /**
     * The status listener hears of a new entry and of every change of state.
     */
    private void changeState(String fromUri, CacheItem item, CacheItem.CacheState cacheState, boolean added) {
        if (added || item.state != cacheState) {
            item.state = cacheState;
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, cacheState);
            }
        }
    }

    /**
     * Returns the entry of the URL, adding a new one if there is none.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            put(fromUri, item);
        }
        return item;
    }

    /**
     * Puts the entry, then evicts the oldest entries past the capacity.
     */
    private void put(String fromUri, CacheItem item) {
        items.put(fromUri, item);
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();
            evict(eldest.getKey(), eldest.getValue());
        }
    }

    /**
     * Deletes the evicted entry's downloaded file, if it exists, and reports the result.
     */
    private void evict(String fromUri, CacheItem item) {
        if (item.path != null && item.path.length() > 0) {
            File file = new File(item.path);
            if (file.exists()) {
                boolean result = file.delete();
                if (evictionListener != null) {
                    evictionListener.onEvicted(fromUri, item.path, result);
                }
            }
        }
    }

    /**
     * True if an entry other than the URL's own holds the path.
     */
    private boolean isPathTaken(String path, String fromUri) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (path.equals(entry.getValue().path) && !fromUri.equals(entry.getKey())) {
                return true;
            }
        }
        return false;
    }
}
