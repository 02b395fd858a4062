package com.ixlerel.dev664634.app1098552;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code each time, so PendingIntents that differ only in extras stay apart.
 */
public class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger(1000);

    public static int next() {
        return last.incrementAndGet();
    }
}
