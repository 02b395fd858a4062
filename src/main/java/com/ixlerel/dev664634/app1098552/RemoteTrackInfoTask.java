package com.ixlerel.dev664634.app1098552;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL. The result is LoadedItem.empty() (a file has no
 * station data), or null when the URL cannot be read as audio.
 */
final class RemoteTrackInfoTask extends TrackInfoTask<String> {

    RemoteTrackInfoTask(Callback callback) {
        super(callback);
    }

    RemoteTrackInfoTask(TrackInfoCallback trackInfoCallback, Runnable unreadable) {
        super(trackInfoCallback, unreadable);
    }

    @Override
    protected LoadedItem doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
