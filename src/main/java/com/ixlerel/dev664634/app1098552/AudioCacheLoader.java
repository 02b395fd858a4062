package com.ixlerel.dev664634.app1098552;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a saved {@link AudioCacheMap} by file name on a worker thread and registers it with
 * {@link AudioCacheService#putCacheMap} under that name, in place of any map registered there.
 * The outcome is broadcast as LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The load now running, cancelled by onDestroy.
     */
    private volatile DownloadTask downloadTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        DownloadTask task = downloadTask;
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev664634.app1098552.extra.MERGE_AND_DELETE", false);
        if (fileName == null || fileName.length() == 0) {
            broadcast("com.ixlerel.dev664634.app1098552.AudioCacheLoader.broadcast.ERROR", fileName, mergeAndDelete);
            return;
        }

        // The file is read into a map of its own, so the map in use is never written from this
        // thread. The service takes the loaded one from the registry when LOADED arrives.
        AudioCacheMap cacheMap = new AudioCacheMap();
        DownloadTask task = new CancelableDownloadTask();
        downloadTask = task;
        String action;
        try {
            cacheMap.load(this, fileName, task);
            if (task.isCancelled()) {
                action = "com.ixlerel.dev664634.app1098552.AudioCacheLoader.broadcast.CANCELLED";
            } else {
                AudioCacheService.putCacheMap(fileName, cacheMap);
                action = "com.ixlerel.dev664634.app1098552.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException e) {
            action = "com.ixlerel.dev664634.app1098552.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.ixlerel.dev664634.app1098552.AudioCacheLoader.broadcast.ERROR";
        }
        downloadTask = null;
        broadcast(action, fileName, mergeAndDelete);
    }

    private void broadcast(String action, String fileName, boolean mergeAndDelete) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.FILENAME", fileName);
        broadcastIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.MERGE_AND_DELETE", mergeAndDelete);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
