/*
 * Keeps a cache map that links remote audio URIs to local files for one named cache file at a
 * time. It starts FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater as
 * separate services, hears their results as local broadcasts, updates the map and re-broadcasts
 * its own AudioCache events. The current map lives in cacheMap, and the static cacheMaps registry
 * holds maps by file name so they can be handed to the saver and found after a load.
 * activeDownloads and pendingUrls count running downloads; when the count drops to zero the cache
 * is saved if it changed and the foreground notification is removed. savingFileName,
 * loadingFileName and queuedFileName make sure a load of a file waits until a running save of it
 * has ended.
 */
package com.ixlerel.dev664634.app1098552;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener {
    /**
     * Set in onCreate; every broadcast sent or received by this class goes through it, so none of
     * the broadcast methods can run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Name of the cache file that cacheMap belongs to. SAVE_CACHE and LOAD_CACHE fall back to it,
     * and each download carries it as AUDIO_CACHE_FILENAME so its result can be matched to the
     * file that was current when it started.
     */
    private String currentFileName = "";

    /**
     * A file whose load was asked for while that same file was being saved; the saver receiver
     * starts it once the save has succeeded, been cancelled or failed.
     */
    private String queuedFileName = "";

    /**
     * Static, so it is shared by every instance in the process and outlives a destroyed service.
     * It is created on the first putCacheMap and is a ConcurrentHashMap, which allows access from
     * several threads.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Turns each callback from AudioCacheMap into a broadcast: a true result sends DELETED with
     * the URI and path, and a false one sends ERROR with the unable_to_delete_file text naming
     * toPath.
     */
    private final AudioCacheMap.EvictionListener evictionListener = (fromUri, toPath, result) -> {
        if (result) {
            broadcastDeleted(fromUri, toPath);
        } else {
            broadcastErrorMessage(
                    fromUri,
                    getString(R.string.unable_to_delete_file, toPath)
            );
        }
    };

    /**
     * Field initializers run in declaration order, so evictionListener is already set here but
     * itemStatusListener is still null; onCreate attaches the status listener instead.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), evictionListener);
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URIs whose download this instance started and that have not yet ended. It is null rather
     * than empty: every site that removes a URI sets it back to null once it is empty.
     */
    private Set<String> pendingUrls;
    /**
     * Goes up by one in startForegroundNotification and down in the end handlers, which clamp it
     * at 0. Example: two downloads running, the first ends (2 to 1), the second ends (1 to 0), and
     * only then is the cache saved and the foreground stopped.
     */
    private int activeDownloads;

    /**
     * File whose save is running, null or empty when none. Saver results for any other name are
     * ignored, and startSaver refuses a second save of this name until it clears.
     */
    private String savingFileName;

    /**
     * When the running save started: a change made after it is not counted as saved by it.
     */
    private long savingStartTime;

    /**
     * File whose plain load is running; startLoader will not start a second load of this name, and
     * CANCELLED, FILE_NOT_FOUND and ERROR are only acted on for it.
     */
    private String loadingFileName;

    /**
     * Millisecond timestamps compared by isChangedSinceSave. Both start at 0, so a new instance
     * counts as unchanged until the first status change or load. Example: a save starts at 900, a
     * change comes at 1000, the save ends and sets lastSaveTime to 900, and 1000 > 900 keeps the
     * cache marked as changed.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Set in onCreate and used by the PROGRESS handler to update the download notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder; later setContentText and setProgress calls change this
     * same builder, so a value set by one update stays until another update overwrites it.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Outside listener that itemStatusListener calls after each STATUS_CHANGE broadcast, when it
     * is not null.
     */
    private CacheListener.StatusListener statusListener;

    /**
     * Each call counts one download. Every call uses the same notification id, so repeated
     * downloads share one notification rather than adding new ones.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty fileName is ignored; a null map removes the entry.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                // ConcurrentHashMap rejects null values, so a null map is turned into a removal
                // rather than a put.
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Sets the flag "notfound_" + fileName in the private preferences file named after this class;
     * loadCachedFile reads the same key and skips those files. apply writes to disk in the
     * background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(),
                    Context.MODE_PRIVATE
            );
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under fileName before AudioCacheSaver is started with that name, and
     * records when the save started so AudioCacheSaverReceiver can move lastSaveTime to that
     * moment.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            // A request for the file already being saved is dropped. Example: while "a" is saving,
            // startSaver("a", map) does nothing; changes made meanwhile stay newer than
            // lastSaveTime and are written by a later save.
            if (cacheMap != null && !fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(fileName, cacheMap);
                intent.putExtra("com.ixlerel.dev664634.app1098552.extra.FILENAME", fileName);
                savingFileName = fileName;
                savingStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * If no map is registered for fileName, a new one becomes current and the loader fills the
     * registry entry later. If a map is registered, it gets this service's listeners.
     */
    private void switchCurrentFile(String fileName, boolean switchOnly) {
        // Kept so its data can be passed on when switchOnly is set.
        AudioCacheMap outgoing = cacheMap;
        AudioCacheMap registeredMap = getCacheMap(fileName);
        if (registeredMap == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), evictionListener);
            cacheMap.statusListener = itemStatusListener;
            // The new map is registered before the loader starts, so a LOADED result can find
            // and fill it.
            putCacheMap(fileName, cacheMap);
            startLoader(fileName);
        } else {
            registeredMap.evictionListener = evictionListener;
            registeredMap.statusListener = itemStatusListener;
            cacheMap = registeredMap;
        }
        // With switchOnly, the new current map takes the outgoing map's data through
        // transferDataFrom. When the LOADED handler calls this and the registry still holds the
        // very map made here, cacheMap == outgoing and nothing is transferred; if the registry now
        // holds a different map, the placeholder used during the load hands its data to it.
        if (switchOnly && outgoing != null && cacheMap != outgoing) {
            cacheMap.transferDataFrom(outgoing);
        }
        // Set after startLoader has run; the LOADED broadcast arrives later and is only applied
        // when its name equals this field.
        this.currentFileName = fileName;
    }

    /**
     * Saves the current map under currentFileName only when a change is newer than the last
     * completed save; with an empty currentFileName startSaver does nothing.
     */
    private void saveCacheIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Sent by enqueueDownload when the URI is already cached and its file exists, so no download
     * is started.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev664634.app1098552.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Size passed to the constructor of every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Strictly greater: a change stamped in the same millisecond as the save's start counts as
     * saved.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses channel id "audio_cache", the channel onCreate creates on API 26 and later. Only the
     * content text and progress change afterwards; title, icon and ongoing flag stay as set here.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache"
            )
                    .setContentTitle(
                            getString(R.string.status_downloading)
                    )
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(
                            android.R.drawable.stat_sys_download
                    )
                    .setTicker(
                            ""
                    )
                    .setOnlyAlertOnce(
                            true
                    )
                    .setOngoing(
                            true
                    )
                    .setShowWhen(
                            false
                    );
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, which may differ from currentFileName when
     * SAVE_CACHE names a file; a null or empty name is ignored by startSaver.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder is built around this instance for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onCreate() {
        // Sets up the broadcast manager, the notification channel, a usable map and the four
        // receivers; each receiver is only created and registered if it is still null.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE
        );
        // Notification channels exist only from API 26; below that the builder's channel id is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET
            );
            notificationChannel.setShowBadge(
                    false
            );
            notificationChannel.enableLights(
                    false
            );
            notificationChannel.enableVibration(
                    false
            );
            notificationManager.createNotificationChannel(
                    notificationChannel
            );
        }
        // Replaces a missing map or the shared EMPTY map with a fresh one, so the listener set
        // next is not attached to EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), evictionListener);
        }
        // Cannot be done in the field initializer, where itemStatusListener is still null.
        cacheMap.statusListener = itemStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlerel.dev664634.app1098552.FileDownloader.broadcast.DOWNLOADED"
            );
            intentFilter.addAction(
                    "com.ixlerel.dev664634.app1098552.FileDownloader.broadcast.DOWNLOADING"
            );
            intentFilter.addAction(
                    "com.ixlerel.dev664634.app1098552.FileDownloader.broadcast.PROGRESS"
            );
            intentFilter.addAction(
                    "com.ixlerel.dev664634.app1098552.FileDownloader.broadcast.CANCELLED"
            );
            intentFilter.addAction(
                    "com.ixlerel.dev664634.app1098552.FileDownloader.broadcast.ERROR"
            );
            intentFilter.addCategory(
                    Intent.CATEGORY_DEFAULT
            );
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlerel.dev664634.app1098552.AudioCacheSaver.broadcast.SAVED"
            );
            intentFilter.addAction(
                    "com.ixlerel.dev664634.app1098552.AudioCacheSaver.broadcast.CANCELLED"
            );
            intentFilter.addAction(
                    "com.ixlerel.dev664634.app1098552.AudioCacheSaver.broadcast.ERROR"
            );
            intentFilter.addCategory(
                    Intent.CATEGORY_DEFAULT
            );
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // No save is tracked by a new instance, so saver results for any name are ignored
                // until startSaver sets one.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlerel.dev664634.app1098552.AudioCacheLoader.broadcast.LOADED"
            );
            intentFilter.addAction(
                    "com.ixlerel.dev664634.app1098552.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
            );
            intentFilter.addAction(
                    "com.ixlerel.dev664634.app1098552.AudioCacheLoader.broadcast.CANCELLED"
            );
            intentFilter.addAction(
                    "com.ixlerel.dev664634.app1098552.AudioCacheLoader.broadcast.ERROR"
            );
            intentFilter.addCategory(
                    Intent.CATEGORY_DEFAULT
            );
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Likewise no load is tracked yet.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlerel.dev664634.app1098552.AudioCacheUpdater.broadcast.SAVED"
            );
            intentFilter.addAction(
                    "com.ixlerel.dev664634.app1098552.AudioCacheUpdater.broadcast.CANCELLED"
            );
            intentFilter.addAction(
                    "com.ixlerel.dev664634.app1098552.AudioCacheUpdater.broadcast.ERROR"
            );
            intentFilter.addCategory(
                    Intent.CATEGORY_DEFAULT
            );
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action is handled at once and the method then returns START_NOT_STICKY, so after
        // the process is killed Android does not restart the service unless start requests are
        // still pending.
        String action = intent.getAction();
        if (action.equals("com.ixlerel.dev664634.app1098552.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.ixlerel.dev664634.app1098552.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFileName; if both are empty the
            // name stays empty or null and startSaver ignores it.
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }

            // Defaults to false, which saves whether or not anything changed.
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.ixlerel.dev664634.app1098552.extra.ONLY_IF_CHANGED",
                    false
            );

            if (!onlyIfChanged || isChangedSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.ixlerel.dev664634.app1098552.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.FILENAME");
            // Same fallback as SAVE_CACHE; startLoader ignores an empty name and a file already
            // loading.
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoader(fileName);
        } else if (action.equals("com.ixlerel.dev664634.app1098552.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.ixlerel.dev664634.app1098552.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE and AUTOPLAY default to false; AUTOPLAY_INTENT may be null.
            enqueueDownload(
                    intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.FROM_URI"),
                    intent.getBooleanExtra("com.ixlerel.dev664634.app1098552.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.ixlerel.dev664634.app1098552.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.ixlerel.dev664634.app1098552.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.ixlerel.dev664634.app1098552.AudioCache.action.DELETE")) {
            // Deletes the local file of a URI in the current map; see deleteCachedFile.
            deleteCachedFile(
                    intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.FROM_URI")
            );
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so the results of the save started below, and of any
        // running download, no longer reach this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before cacheMap is cleared; startSaver has put the map into the static registry, so
        // it can still be found by name after this instance lets go of it.
        saveCacheIfChanged();

        // Detached so later callbacks from this map no longer reach the destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.evictionListener = null;
        }
        // So do the maps left in the registry by earlier switches of the current file.
        if (cacheMaps != null) {
            for (AudioCacheMap registered : cacheMaps.values()) {
                // Only maps carrying this instance's listener are touched; maps attached to
                // another instance keep theirs.
                if (registered.statusListener == itemStatusListener) {
                    registered.statusListener = null;
                    registered.evictionListener = null;
                }
            }
        }
        // After this the public item methods do nothing and the getters return their empty values.
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPendingUrl(String fromUri) {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    /**
     * Creates the set on demand; as a Set it ignores a URI that is already pending, so the
     * DOWNLOADING handler adding it again changes nothing.
     */
    private void addPendingUrl(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * Starts a plain load of fileName through AudioCacheLoader; its result comes back to
     * AudioCacheLoaderReceiver and is applied only if fileName is still current. Empty names and
     * the file already loading are ignored.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            // A load of the file being saved is queued until the save has ended.
            if (fileName.equals(savingFileName)) {
                queuedFileName = fileName;
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ixlerel.dev664634.app1098552.extra.FILENAME", fileName);
            // Recorded before the service starts, so a repeat request for the same file is refused
            // until a result clears it.
            loadingFileName = fileName;
            startService(
                    intent
            );
            // The queued load is now running, so the queue no longer holds it.
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Tells clients that the map for fileName is ready, after a plain load or after a merge.
     */
    final void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev664634.app1098552.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used both for a cancelled save and for a cancelled load, with the same action.
     */
    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev664634.app1098552.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Each call marks the cache as changed, so the next saveCacheIfChanged writes it. The state
     * goes out as its enum name under STATUS and the URI under FILE.
     */
    private final CacheListener.StatusListener itemStatusListener = (fromUri, cacheState) -> {
        lastChangeTime = System.currentTimeMillis();

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev664634.app1098552.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.STATUS", cacheState.name());
        broadcastIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);

        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, cacheState);
        }
    };

    /**
     * Sent by evictionListener and by deleteCachedFile once the file is gone.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev664634.app1098552.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent by the DOWNLOADED handler and again by the updater SAVED reply, with the URI and the
     * local path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev664634.app1098552.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries no ERROR_MESSAGE and an empty FILE extra, so receivers cannot tell which item
     * failed.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev664634.app1098552.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Same action as broadcastError, with the message and the URI it concerns.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev664634.app1098552.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Handles results from FileDownloader. An event is applied to the current map when the
     * download was started for the file that is current now, or when the current map already holds
     * the URI; other events are skipped, except DOWNLOADED, which is also passed to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fileName = intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.AUDIO_CACHE_FILENAME");
            // False when the file was switched after the download started, or when FileDownloader
            // sent no cache file name.
            boolean currentFile = (fileName != null && fileName.equals(currentFileName));

            if ("com.ixlerel.dev664634.app1098552.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.TO_PATH");
                        // The URI is normally pending since enqueueDownload; adding it again
                        // covers downloads this instance did not start but whose URI the current
                        // map holds.
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingUrl(fromUri);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ixlerel.dev664634.app1098552.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            if ("com.ixlerel.dev664634.app1098552.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.TO_PATH");
                        // The item is flagged cached before its state changes, so a listener
                        // reacting to DOWNLOADED already sees it as cached.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.ixlerel.dev664634.app1098552.extra.AUTOPLAY", false)) {
                            // The pending intent goes back to whoever asked for autoplay; a
                            // CanceledException, thrown when it has been cancelled, is ignored and
                            // the rest of the handling goes on.
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ixlerel.dev664634.app1098552.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Read before the URI leaves pendingUrls, since after the removal
                        // isPendingUrl would return false and the count would not go down.
                        boolean notifyActiveDownloads = currentFile || isPendingUrl(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (notifyActiveDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the block above also ran. It starts AudioCacheUpdater with
                    // SET_DOWNLOADED, the event's cache file name, the URI as KEY and the path as
                    // PATH; its replies come to AudioCacheUpdaterReceiver.
                    if (!currentFile) {
                        String toPath = intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0 && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent("com.ixlerel.dev664634.app1098552.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The downloader's extras are copied first, so the three puts
                                // below replace any extras of the same names.
                                updaterIntent.putExtras(
                                        intent.getExtras()
                                );
                            }
                            updaterIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Only updates the notification; the map and the counters are left as they are.
            if ("com.ixlerel.dev664634.app1098552.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cacheMap.hasItem(fromUri)) {
                        // Both default to 0 when missing and are narrowed to int for setProgress.
                        long progress = intent.getLongExtra("com.ixlerel.dev664634.app1098552.extra.PROGRESS_BYTES", 0L);
                        long size = intent.getLongExtra("com.ixlerel.dev664634.app1098552.extra.TOTAL_BYTES", 0L);

                        String shownFileName = "";
                        String toPath = intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.TO_PATH");
                        if (toPath != null) {
                            // Takes the last path segment, trying '/' before '\\'. Example:
                            // "/x/y/song.mp3" shows "song.mp3", and a path with no separator is
                            // shown whole.
                            int slashIndex = toPath.lastIndexOf('/');
                            if (slashIndex < 0) {
                                slashIndex = toPath.lastIndexOf('\\');
                            }
                            shownFileName = (slashIndex >= 0? toPath.substring(slashIndex + 1): toPath);
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(
                                        shownFileName
                                )
                                .setProgress(
                                        (int) size,
                                        (int) progress,
                                        false
                                ).build();

                        // Uses the id passed to startForeground, so it replaces the foreground
                        // notification's content rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.ixlerel.dev664634.app1098552.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Unlike DOWNLOADED and ERROR, the count below depends only on pendingUrls and
                    // not on currentFile.
                    if (currentFile || cacheMap.hasItem(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);

                        // FileDownloader reports a cancel when it is asked and again when the
                        // download has stopped: only the first, while pending, is counted.
                        boolean notifyActiveDownloads = isPendingUrl(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        if (notifyActiveDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.ixlerel.dev664634.app1098552.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || cacheMap.hasItem(fromUri)) {
                        // The state is set before the broadcast, so a client reacting to ERROR
                        // already sees the item in the ERROR state.
                        cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ixlerel.dev664634.app1098552.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.ERROR_MESSAGE", errorMessage);
                            broadcastIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }

                        // Same rule as DOWNLOADED: downloads for the current file or still pending
                        // count down once.
                        boolean notifyActiveDownloads = (currentFile || isPendingUrl(fromUri));
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        if (notifyActiveDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver for the save this instance started. All three outcomes
     * clear savingFileName and then start any load that was queued behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev664634.app1098552.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.FILENAME");
                // Broadcasts for a save this instance did not start are ignored. Only SAVED moves
                // lastSaveTime, to the save's start, so a cancelled or failed save, and a change
                // made while the save ran, leave the cache marked as changed.
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = savingStartTime;

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ixlerel.dev664634.app1098552.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.ixlerel.dev664634.app1098552.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    // Cleared before the queued load, since startLoader queues any file that still
                    // equals savingFileName.
                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev664634.app1098552.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);

                    savingFileName = "";

                    // Cleared here too, so a cancelled save does not hold back the load waiting
                    // for it.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.ixlerel.dev664634.app1098552.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // The client gets the generic error with no file named.
                    broadcastError();

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. With MERGE_AND_DELETE, started by loadCachedFile, another
     * file's map is merged into the current cache and that file is then removed; without it,
     * started by startLoader, the loaded map replaces the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev664634.app1098552.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.ixlerel.dev664634.app1098552.extra.MERGE_AND_DELETE", false)) {
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // Merge results need a map registered under fileName; with none, the
                            // result is dropped without a broadcast.
                            AudioCacheMap loadedMap = getCacheMap(fileName);
                            if (loadedMap != null) {
                                if (loadedMap != null) {
                                    loadedMap.evictionListener = evictionListener;
                                    loadedMap.statusListener = itemStatusListener;
                                    // The current map's data goes into the loaded map, which then
                                    // becomes current and is registered under currentFileName, so
                                    // the current file now holds both sets of items.
                                    if (loadedMap != cacheMap && cacheMap != null) {
                                        loadedMap.transferDataFrom(cacheMap);
                                    }
                                    cacheMap = loadedMap;
                                    putCacheMap(currentFileName, cacheMap);
                                }

                                // delete file
                                File saveFile = getFileStreamPath(fileName);
                                String saveFilePath = saveFile.getAbsolutePath();
                                if (saveFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean result) {
                                            // The result is not used.
                                        }
                                    }).execute(saveFilePath);
                                }

                                // Flagged so loadCachedFile will not try to merge this file again,
                                // and dropped from the registry since its data now lives in the
                                // current map.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }

                                // Marks the merged map as changed so the next saveCacheIfChanged
                                // writes it under the current name.
                                lastChangeTime = System.currentTimeMillis();

                                broadcastLoaded(fileName);
                            }
                        }
                    } else {
                        // A plain load is applied only while its file is still current; a load for
                        // a file switched away from in the meantime is dropped.
                        if (fileName.equals(currentFileName)) {
                            // switchOnly is true, so if the registry now holds a different map
                            // than the current one, the current map's data is passed into it
                            // before it becomes current.
                            switchCurrentFile(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            // Marks the loaded map as changed, so the next saveCacheIfChanged
                            // writes it back.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);

                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.ixlerel.dev664634.app1098552.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the tracked load is reported and cleared.
                final String fileName = intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.ixlerel.dev664634.app1098552.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev664634.app1098552.extra.MERGE_AND_DELETE", false);

                // For a merge the file is flagged missing so later loadCachedFile calls skip it;
                // no broadcast is sent. For a plain load of the tracked file, clients get the
                // generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();

                    loadingFileName = "";
                }
            } else if ("com.ixlerel.dev664634.app1098552.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev664634.app1098552.extra.MERGE_AND_DELETE", false);

                // Errors during a merge are dropped without a broadcast, and no flag is set, so a
                // later loadCachedFile may try the same file again.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();

                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles replies to the SET_DOWNLOADED requests that the DOWNLOADED handler sends for files
     * other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev664634.app1098552.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.PATH");

                    if (intent.getBooleanExtra("com.ixlerel.dev664634.app1098552.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ixlerel.dev664634.app1098552.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // If the DOWNLOADED handler already took the URI out of pendingUrls, only the
                    // broadcast below is sent, so the download is not counted down twice.
                    boolean notifyActiveDownloads = isPendingUrl(fromUri);
                    if (notifyActiveDownloads) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.ixlerel.dev664634.app1098552.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.KEY");
                // Cancelled and failed updates only settle the count for URIs still pending;
                // clients get no broadcast for them.
                if (fromUri != null && fromUri.length() > 0 && isPendingUrl(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.ixlerel.dev664634.app1098552.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingUrl(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * This and the three setters below do nothing when cacheMap is null, which it is after
     * onDestroy.
     */
    public final void setItemSize(String fromUri, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(fromUri, size);
        }
    }

    public final void setItemSizeAndState(String fromUri, int size, CacheItem.CacheState cacheState) {
        if (cacheMap != null) {
            cacheMap.setSizeAndState(fromUri, size, cacheState);
        }
    }

    public final void setItemState(String fromUri, CacheItem.CacheState cacheState) {
        if (cacheMap != null) {
            cacheMap.setState(fromUri, cacheState);
        }
    }

    /**
     * Pinning is stored as the map's cached flag.
     */
    public final void setItemPinned(String fromUri, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, pinned);
        }
    }

    /**
     * No overwrite, no autoplay and no pending intent.
     */
    public final boolean downloadFile(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or a
     * download was started; false when there is no map, the URI is null or empty, or NetworkUtils
     * reports no network.
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPendingUrl(fromUri)) {
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A cached item whose file is gone falls through and is downloaded again; with
            // overwrite set, the cached file is not checked.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String existingPath = cacheMap.getPath(fromUri);
                if (new File(existingPath).exists()) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, existingPath);
                    return true;
                }
            }
            // Without a network the item's state is left unchanged and false is returned.
            if (NetworkUtils.isAvailable()) {
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                File cacheDirectory = new File(cacheMap.getDirectory());
                // Creates the cache directory and any missing parents; the result is not checked,
                // and a directory that already exists is fine.
                cacheDirectory.mkdirs();

                // The path comes from the map and is read back from it for TO_PATH, so the map and
                // FileDownloader share the same location.
                String toPath = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, toPath);

                // Each download started adds one to activeDownloads, and only the DOWNLOADED,
                // CANCELLED and ERROR handlers bring it back down.
                startForegroundNotification(
                        getNotificationBuilder().setContentText("").build()
                );

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ixlerel.dev664634.app1098552.extra.FROM_URI", fromUri);
                intent.putExtra("com.ixlerel.dev664634.app1098552.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.ixlerel.dev664634.app1098552.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ixlerel.dev664634.app1098552.extra.AUTOPLAY", autoPlay);
                // FileDownloader returns this name with each event, and FileDownloaderReceiver
                // compares it with the file current at that time.
                intent.putExtra("com.ixlerel.dev664634.app1098552.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.ixlerel.dev664634.app1098552.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.ixlerel.dev664634.app1098552.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                intent.putExtra("com.ixlerel.dev664634.app1098552.extra.OVERWRITE", false);
                // A response of type text/html is listed as unacceptable to FileDownloader.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.ixlerel.dev664634.app1098552.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                startService(intent);
                // Marked pending only after the service is started; results come as broadcasts on
                // a later pass of the main thread, so this runs first.
                addPendingUrl(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends CANCEL to FileDownloader only while the item is QUEUED or DOWNLOADING; in any other
     * state nothing is sent. The map and counters change later, in the CANCELLED handler.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState cacheState = cacheMap.getState(fromUri);
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.ixlerel.dev664634.app1098552.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ixlerel.dev664634.app1098552.extra.FROM_URI", fromUri);
                intent.putExtra("com.ixlerel.dev664634.app1098552.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ixlerel.dev664634.app1098552.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the URI is cached in the current map, even when its path is empty or
     * the delete later fails; the outcome is reported through DELETED or ERROR broadcasts.
     */
    public final boolean deleteCachedFile(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0
                && cacheMap.isCached(fromUri)) {
            final String toPath = cacheMap.getPath(fromUri);
            // The map is kept for the callback, which may come after onDestroy has let go of it.
            final AudioCacheMap cacheMap = this.cacheMap;
            if (toPath != null && toPath.length() > 0) {
                // delete file
                File saveFile = new File(toPath);
                if (saveFile.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean result) {
                            // On success the item is uncached and reset to READY before DELETED
                            // goes out; on failure it stays cached and an ERROR names the path.
                            if (result) {
                                cacheMap.setCached(fromUri, false);
                                cacheMap.setState(fromUri, CacheItem.CacheState.READY);

                                broadcastDeleted(fromUri, toPath);
                            } else {
                                broadcastErrorMessage(
                                        fromUri,
                                        getString(R.string.unable_to_delete_file, toPath)
                                );
                            }
                        }
                    }).execute(toPath);
                } else {
                    // The file is already gone, so the flags are reset at once and no DELETED
                    // broadcast is sent.
                    cacheMap.setCached(fromUri, false);
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Example: with "a" current, setCurrentFile("b") registers and saves the map of "a" under "a",
     * then takes "b" from the registry or makes a fresh map and starts loading it. The same name
     * does nothing; when no file was current yet, the new map takes the current map's data
     * instead.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCurrentFile(fileName, true);
                    return;
                }
                putCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            // Also reached when cacheMap is null, skipping the save of the previous file.
            switchCurrentFile(fileName, false);
        }
    }

    /**
     * Merges another saved cache file into the current one through AudioCacheLoader with
     * MERGE_AND_DELETE; the result is applied by the merge branch of AudioCacheLoaderReceiver.
     * Files flagged by markNotFound and the current file are skipped.
     */
    public final void loadCachedFile(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences preferences = getSharedPreferences(
                        AudioCacheService.class.getSimpleName(),
                        Context.MODE_PRIVATE
                );
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + fileName, false);
                }
            }
            // loadingFileName is not set, so this does not block or get blocked by a plain load of
            // another file.
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev664634.app1098552.extra.FILENAME", fileName);
                intent.putExtra("com.ixlerel.dev664634.app1098552.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * This and the getters below return empty values once onDestroy has cleared cacheMap.
     */
    public final String getCacheDirectory() {
        return (cacheMap != null? cacheMap.getDirectory(): "");
    }

    public final CacheItem getCacheItem(String fromUri) {
        // Returns CacheItem.empty() when there is no map.
        return (cacheMap != null? cacheMap.getItem(fromUri): CacheItem.empty());
    }

    public final boolean hasItem(String fromUri) {
        return cacheMap != null && cacheMap.hasItem(fromUri);
    }

    public final boolean isCached(String fromUri) {
        return cacheMap != null && cacheMap.isCached(fromUri);
    }

    public final String getItemPath(String fromUri) {
        return (cacheMap != null? cacheMap.getPath(fromUri): "");
    }

    public final String getItemName(String fromUri) {
        return (cacheMap != null? cacheMap.getName(fromUri): "");
    }
}
