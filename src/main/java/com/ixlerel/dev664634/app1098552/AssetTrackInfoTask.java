package com.ixlerel.dev664634.app1098552;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from its opened file descriptor, which it closes when done.
 * The result is LoadedItem.empty() (an asset has no station data), or null when the asset cannot
 * be read as audio.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetTrackInfoTask(Callback callback) {
        super(callback);
    }

    AssetTrackInfoTask(TrackInfoCallback trackInfoCallback, Runnable unreadable) {
        super(trackInfoCallback, unreadable);
    }

    @Override
    protected LoadedItem doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
