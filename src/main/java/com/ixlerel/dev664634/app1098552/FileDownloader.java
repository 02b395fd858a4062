package com.ixlerel.dev664634.app1098552;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Handles download requests one at a time on the IntentService worker thread. Cancel requests
 * arrive on the main thread through onStartCommand, which is why the shared fields are volatile.
 * Each state change is broadcast with the sender's extras attached.
 */
public class FileDownloader extends IntentService {

    /**
     * Flag indicating that downloading was cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Reports the progress of the current download.
     */
    BroadcastProgressListener downloadListener;

    /**
     * Sends broadcast messages to the registered receivers.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Keeps the timestamp of the download request being handled.
     */
    private volatile long timestamp;

    /**
     * Keeps the Uri of the download request being handled.
     */
    private volatile String fromUri;

    final class BroadcastProgressListener implements FileDownloadTask.DownloadListener {
        BroadcastProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        boolean cancelled;

        private long totalBytes;
        private String fromUri;
        private Intent intent;

        @Override
        public final int getBufferSize() {
            // Buffer is 5% of the total size, but never under 2 MiB nor over 8 MiB. For example,
            // 100 MB gives 5 MB, 10 MB gives 2 MiB, 4 GB gives 8 MiB, and an unknown size of 0
            // gives 2 MiB.
            return Math.min(Math.max((int)(0.05 * totalBytes), 2 * 1024 * 1024), 8 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }

        @Override
        public final boolean onProgress(long progressedBytes) {
            // No progress is sent after cancellation. The flag is handed back to the download
            // task.
            if (!cancelled) {
                broadcastProgress(fromUri, progressedBytes, totalBytes, intent);
            }
            return cancelled;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the listener, so a download still running sees the stop.
        cancelled = true;
        if (downloadListener != null)
            downloadListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL was acted on in onStartCommand. Each download starts uncancelled.
        if ("com.ixlerel.dev664634.app1098552.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        cancelled = false;
        fromUri = intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.FROM_URI");
        // A missing timestamp stays 0, which turns off the age check on cancel requests.
        timestamp = intent.getLongExtra("com.ixlerel.dev664634.app1098552.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev664634.app1098552.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev664634.app1098552.extra.OVERWRITE", true);
        File file = null;
        if ((fromUri != null) && (toPath != null)) {
            file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked first, so a cancelled download never reports DOWNLOADED even
            // if a file came back.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (file != null) {
                broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
            }
        } else {
            // fromUri may be null here.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Downloads the specified file, stores it at the specified folder and/or with the specified file name
     * @param fromUri The Uri of the file to download.
     * @param toPath Absolute filename or folder to save the downloaded file to.
     * @param acceptHeader Value for the HTTP Accept header.
     * @param unacceptableMimeTypes Types of MIME media that are considered as an error.
     * @param overwrite If FALSE, a file with such name will not be downloaded in case if exists already. If TRUE, it will be enforced to be overwritten.
     * @param sender Sender of the intent.
     * @return A file reference.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent sender) {

        if ((fromUri != null) && (toPath != null)) {

            File toFile = new File(toPath);
            // For a folder target, the file name is guessed from the URL. That failure throws
            // outside the try block, so it is not turned into an ERROR broadcast.
            if (toFile.isDirectory()) {
                final String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) {
                    toFile = new File(toFile, filename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            if (!overwrite) {
                // An existing file is returned without downloading, and the caller then reports it
                // as downloaded.
                if (toFile.exists()) {
                    return toFile;
                }
            }

            final WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "AppBuilder-FileDownloader");

            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees the lock
                    // however often it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // If acquiring fails, the download goes on without the lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException ex) {
                        // just log it
                        ex.printStackTrace();
                    }
                }
                final String toPathCompleted = toFile.getAbsolutePath();
                // The resolved absolute path is announced before any bytes are transferred.
                broadcastDownloading(fromUri, toPathCompleted, sender);
                // The listener keeps its own copy of the sender, so progress broadcasts carry the
                // request's extras.
                downloadListener = new BroadcastProgressListener(fromUri, new Intent(sender));
                FileDownloadTask.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, downloadListener);
                return toFile;
            } catch (IOException ex) {
                ex.printStackTrace();
                broadcastError(fromUri, ex.getMessage(), sender);
            } finally {
                // Checks isHeld because acquire may have failed.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return null;
    }

    private void broadcastDownloading(final String fromUri, final String toPath, final Intent sender) {
        // noinspection ConstantConditions
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev664634.app1098552.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sender != null) {
            // Sender extras go in first so the FROM_URI and TO_PATH put below override any
            // same-named keys.
            intent.putExtras(sender);
        }
        intent.putExtra("com.ixlerel.dev664634.app1098552.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev664634.app1098552.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(final String fromUri, final String toPath, final Intent sender) {
        // noinspection ConstantConditions
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev664634.app1098552.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sender != null) {
            intent.putExtras(sender);
        }
        intent.putExtra("com.ixlerel.dev664634.app1098552.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev664634.app1098552.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(final String fromUri, final Intent sender) {
        // noinspection ConstantConditions
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev664634.app1098552.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sender != null) {
            intent.putExtras(sender);
        }
        intent.putExtra("com.ixlerel.dev664634.app1098552.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String fromUri, final String errorMessage, final Intent sender) {
        // noinspection ConstantConditions
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev664634.app1098552.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sender != null) {
            intent.putExtras(sender);
        }
        intent.putExtra("com.ixlerel.dev664634.app1098552.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev664634.app1098552.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(final String fromUri, final long progressedBytes, final long totalBytes, final Intent sender) {
        // noinspection ConstantConditions
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev664634.app1098552.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sender != null) {
            intent.putExtras(sender);
        }
        intent.putExtra("com.ixlerel.dev664634.app1098552.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlerel.dev664634.app1098552.extra.PROGRESS_BYTES", progressedBytes);
        intent.putExtra("com.ixlerel.dev664634.app1098552.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.ixlerel.dev664634.app1098552.FileDownloader.action.CANCEL")) {
                    String checkUri = intent.getStringExtra("com.ixlerel.dev664634.app1098552.extra.FROM_URI");
                    long checkTime = intent.getLongExtra("com.ixlerel.dev664634.app1098552.extra.TIMESTAMP", 0);
                    // A 0 on either side skips the age check. Otherwise a cancel request older
                    // than the running request is ignored. For example, with running timestamp
                    // 1000, a cancel at 900 is ignored, while 1000 or 1200 is accepted.
                    boolean approved = ((checkTime == 0) || (timestamp == 0) || (checkTime >= timestamp));
                    // A null URI cancels whatever is running. An empty URI never cancels. Any
                    // other URI must match the current download and pass the age check.
                    if ((checkUri == null) ||
                            ((checkUri.length() > 0) && (checkUri.equals(fromUri)) && approved))
                    {
                        cancelled = true;
                        if (downloadListener != null) {
                            downloadListener.cancelled = true;
                        }
                        // Reports the running download's URI with the cancel intent's extras. The
                        // service goes on with the downloads queued behind this one.
                        broadcastCancelled(fromUri, intent);
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
