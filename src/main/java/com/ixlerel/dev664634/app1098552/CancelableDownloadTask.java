package com.ixlerel.dev664634.app1098552;

/**
 * A {@link DownloadTask} that is cancelled once cancel has been called, from any thread.
 */
public class CancelableDownloadTask implements DownloadTask {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
