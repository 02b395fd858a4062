package com.ixlerel.dev664634.app1098552;

/**
 * A running load, save or download that another thread can ask to stop. The work checks
 * isCancelled as it goes and stops when it returns true.
 */
public interface DownloadTask {

    void cancel();

    boolean isCancelled();
}
