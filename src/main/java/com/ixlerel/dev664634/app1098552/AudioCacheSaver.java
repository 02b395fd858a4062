package com.ixlerel.dev664634.app1098552;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the {@link AudioCacheMap} registered with {@link AudioCacheService#putCacheMap} under the
 * request's FILENAME to the app's file of that name, on a worker thread. It is started with
 * startForegroundService, so it goes foreground at once and leaves foreground when the save is
 * done. The outcome is broadcast as SAVED, CANCELLED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    static private int NOTIFICATION_ID = R.id.audio_cache_save_notification;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The save now running, cancelled by onDestroy.
     */
    private volatile DownloadTask downloadTask;

    /**
     * True while startForeground is in effect, so that foreground is stopped only once.
     */
    private volatile boolean foreground;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The notification channel is AudioCacheService's, created before it starts this service.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService requires startForeground promptly, so it is called here on the
        // main thread, before the worker thread picks up the intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            foreground = true;
            startForeground(NOTIFICATION_ID, AudioCacheUpdater.buildSaveNotification(this));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        DownloadTask task = downloadTask;
        if (task != null) {
            task.cancel();
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String fileName = intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.FILENAME");
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            String action;
            if (cacheMap == null) {
                // Nothing is registered under the name (or the name is empty).
                action = "com.ixlerel.dev664634.app1098552.AudioCacheSaver.broadcast.ERROR";
            } else {
                DownloadTask task = new CancelableDownloadTask();
                downloadTask = task;
                try {
                    cacheMap.save(this, fileName, task);
                    action = (task.isCancelled()
                            ? "com.ixlerel.dev664634.app1098552.AudioCacheSaver.broadcast.CANCELLED"
                            : "com.ixlerel.dev664634.app1098552.AudioCacheSaver.broadcast.SAVED");
                } catch (IOException e) {
                    e.printStackTrace();
                    action = "com.ixlerel.dev664634.app1098552.AudioCacheSaver.broadcast.ERROR";
                }
                downloadTask = null;
            }

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(action);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.FILENAME", fileName);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }

        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }
}
