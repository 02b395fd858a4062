/*
 * Updates one entry of an on-disk audio cache map as a queued background job and reports the
 * outcome by local broadcast. A SET_DOWNLOADED request loads the map from the named file, marks
 * the given key as downloaded at the given path, and saves the map back; the result is sent as a
 * SAVED, CANCELLED or ERROR broadcast that carries the request's extras. A CANCEL request is acted
 * on in onStartCommand, which runs apart from the worker thread, by cancelling the task held in
 * downloadTask. That field and the foreground flag are shared by onStartCommand, onHandleIntent
 * and onDestroy.
 */
package com.ixlerel.dev664634.app1098552;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Channel id used both when building the notification and when registering the channel in
     * onCreate, so the two must match.
     */
    static private String CHANNEL_ID = "audio_cache";
    static private int NOTIFICATION_ID = R.id.audio_cache_save_notification;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The foreground notification of a cache save, here and in AudioCacheSaver.
     */
    static android.app.Notification buildSaveNotification(Context context) {
        // The application context is passed to the builder; on Android O and later the CHANNEL_ID
        // channel must already exist, which onCreate ensures before any start.
        return new NotificationCompat.Builder(context.getApplicationContext(), CHANNEL_ID)
                .setContentTitle(context.getString(R.string.audio_notification_saving))
                .setContentText("")
                .setCategory(android.app.Notification.CATEGORY_SERVICE)
                .setSmallIcon(R.drawable.ic_save_white_24dp)
                .setShowWhen(false)
                .build();
    }
    /**
     * Task passed to load and save so a CANCEL can stop them; non-null only while one of those
     * calls is running or just after it.
     */
    private DownloadTask downloadTask;
    /**
     * True while startForeground is in effect, so that stopForeground is called only once across
     * onHandleIntent, onStartCommand and onDestroy.
     */
    private boolean foreground;

    /**
     * Copies the request's extras so receivers can tell which file, key and path the result
     * belongs to.
     */
    private void sendCancelled(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev664634.app1098552.AudioCacheUpdater.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    private void sendError(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev664634.app1098552.AudioCacheUpdater.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(this.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance with no lights, vibration, badge or lock-screen content keeps the
            // save notification quiet.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Stops any load or save still in progress when the service is torn down, which is how a
        // CANCEL reaches the worker.
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }

        super.onDestroy();
    }

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each break handling skips the trailing sendError and jumps to the foreground cleanup at
        // the end.
        handling:
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev664634.app1098552.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.AUDIO_CACHE_FILENAME");
                // All three extras must be non-null and non-empty; if any is missing, control
                // falls through to sendError at the end of this branch.
                if (filename != null && filename.length() > 0) {
                    final String key = intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.KEY");
                    if (key != null && key.length() > 0) {
                        final String pathname = intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.PATH");
                        if (pathname != null && pathname.length() > 0) {
                            // A read-modify-write: the whole map is loaded, one key is changed,
                            // and the whole map is written back to the same file.
                            AudioCacheMap audioCache = new AudioCacheMap();
                            downloadTask = new CancelableDownloadTask();
                            try {
                                // The task is handed to load so a CANCEL arriving mid-load can
                                // stop it; the cancellation is checked right after the call
                                // returns.
                                audioCache.load(this, filename, downloadTask);
                                // onDestroy, after a CANCEL, cancels the task and clears the field.
                                if ((downloadTask == null) || downloadTask.isCancelled()) {
                                    // was cancelled
                                    sendCancelled(intent);
                                    downloadTask = null;
                                    break handling;
                                } else {
                                    downloadTask = null;
                                }
                            } catch (FileNotFoundException fnfe) {
                                //do nothing
                            } catch (IOException e) {
                                e.printStackTrace();
                                sendError(intent);
                                downloadTask = null;
                                break handling;
                            }

                            // For a request with filename, key and path all set, the key's entry
                            // gets that path, cached true and state DOWNLOADED before the save.
                            audioCache.setPath(key, pathname);
                            audioCache.setCached(key, true);
                            audioCache.setState(key, CacheItem.CacheState.DOWNLOADED);
                            if (filename != null && filename.length() > 0) {
                                downloadTask = new CancelableDownloadTask();
                                try {
                                    // The save uses a fresh task, so a CANCEL during the save is
                                    // seen by the check that follows, just as during the load.
                                    audioCache.save(this, filename, downloadTask);
                                    if ((downloadTask == null) || downloadTask.isCancelled()) {
                                        sendCancelled(intent);
                                        break handling;
                                    } else {
                                        downloadTask = null;
                                        Intent broadcastIntent = new Intent();
                                        broadcastIntent.setAction("com.ixlerel.dev664634.app1098552.AudioCacheUpdater.broadcast.SAVED");
                                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        if (intent != null) {
                                            broadcastIntent.putExtras(intent);
                                        }
                                        localBroadcastManager.sendBroadcast(broadcastIntent);
                                        break handling;
                                    }
                                } catch (IOException e) {
                                    // After a failed save control leaves the try and reaches
                                    // sendError.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                sendError(intent);
            } else if ("com.ixlerel.dev664634.app1098552.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }

        // Runs after every intent, including CANCEL, ending the foreground state entered in
        // onStartCommand.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Foreground is entered before the action is checked, so every start on Android O and
            // later posts the notification, CANCEL included.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                android.app.Notification notification = buildSaveNotification(this);
                foreground = true;
                this.startForeground(NOTIFICATION_ID, notification);
            }

            final String action = intent.getAction();
            // A CANCEL is handled here on the calling thread because a queued intent would wait
            // behind the running job; the cancelled task makes that job report CANCELLED.
            if (action != null && action.equals("com.ixlerel.dev664634.app1098552.AudioCacheUpdater.action.CANCEL")) {
                if (downloadTask != null) {
                    downloadTask.cancel();
                }

                stopForeground(true);
                foreground = false;
                stopSelf();
            }
        }

        // The intent is still queued for onHandleIntent, where a CANCEL does nothing further.
        return super.onStartCommand(intent, flags, startId);
    }

}
