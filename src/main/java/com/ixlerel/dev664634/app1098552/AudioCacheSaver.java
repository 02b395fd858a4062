package com.ixlerel.dev664634.app1098552;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the {@link AudioCacheMap} registered with {@link AudioCacheService#putCacheMap} under the
 * request's FILENAME to the app's file of that name, on a worker thread. It is started with
 * startForegroundService, so it goes foreground at once and leaves foreground when the save is
 * done. The outcome is broadcast as SAVED, CANCELLED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The channel AudioCacheUpdater and AudioCacheService create and use.
     */
    static private String CHANNEL_ID = "audio_cache";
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

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForegroundService requires startForeground promptly, so it is called here on the
        // main thread, before the worker thread picks up the intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.app.Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.audio_notification_saving))
                    .setContentText("")
                    .setCategory(android.app.Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.ic_save_white_24dp)
                    .setShowWhen(false)
                    .build();
            foreground = true;
            startForeground(NOTIFICATION_ID, notification);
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
