package com.ixlerel.dev664634.app1098552;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's info in the background and hands it on on the main thread. A task made with a
 * Callback hands on station data: a LoadedItem, LoadedItem.empty() for a track that has none, or
 * null when nothing could be read. A file task made with a TrackInfoCallback hands on the file's
 * tags instead, or runs its unreadable Runnable when they could not be read. A cancelled task
 * hands on nothing.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, LoadedItem> {

    interface Callback {
        void setLoadedItem(LoadedItem loadedItem);
    }

    private final Callback callback;
    private final TrackInfoCallback trackInfoCallback;
    private final Runnable unreadable;

    /**
     * The tags a file task has read; null until then and when they could not be read.
     */
    private TrackInfo trackInfo;

    TrackInfoTask(Callback callback) {
        this.callback = callback;
        this.trackInfoCallback = null;
        this.unreadable = null;
    }

    TrackInfoTask(TrackInfoCallback trackInfoCallback, Runnable unreadable) {
        this.callback = null;
        this.trackInfoCallback = trackInfoCallback;
        this.unreadable = unreadable;
    }

    /**
     * Keeps the artist, album and genre tags of the retriever's source. A file has no station
     * data, so its LoadedItem is the empty one.
     */
    LoadedItem readTags(MediaMetadataRetriever retriever) {
        trackInfo = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        return LoadedItem.empty();
    }

    @Override
    protected void onPostExecute(LoadedItem loadedItem) {
        if (trackInfoCallback == null)
            callback.setLoadedItem(loadedItem);
        else if (trackInfo != null)
            trackInfoCallback.onTrackInfoLoaded(trackInfo);
        else
            unreadable.run();
    }
}
