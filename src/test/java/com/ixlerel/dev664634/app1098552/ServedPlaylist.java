/*
 * Runs a JDK HttpServer on localhost that answers each given path with a fixed UTF-8 text,
 * counting requests and holding each answer while the gate latch is unopened. With a manager
 * prefix, it also registers itself with LocalBroadcastManager for five actions under that prefix
 * plus "broadcast.", and adds each one it receives to heard. close opens the gate, stops the
 * server and unregisters.
 */
package com.ixlerel.dev664634.app1098552;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Serves texts on localhost (answers wait while the gate is closed) and records a playlist
 * manager's broadcasts as "NAME STATUS".
 */
final class ServedPlaylist extends BroadcastReceiver {

    static final String EXTRA = "com.ixlerel.dev664634.app1098552.PlaylistManager.extra.";
    final HttpServer server;
    final List<String> heard = new ArrayList<>();
    /**
     * A count of 0 lets handlers answer at once. A test swaps in a latch with a count to hold
     * answers, and volatile lets the server's threads see the new latch.
     */
    volatile CountDownLatch gate = new CountDownLatch(0);
    volatile int requests;
    private final String broadcast;

    /**
     * managerPrefix: "com.ixlerel.dev664634.app1098552.Audioplayer_X.PlaylistManager.", or null.
     */
    ServedPlaylist(int port, String managerPrefix, String... pathsAndTexts) throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // Pairs: an even index holds a path and the next index the text it serves, so ("/a", "x")
        // makes one context. An odd length throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pathsAndTexts.length; i += 2) {
            byte[] body = pathsAndTexts[i + 1].getBytes("UTF-8");
            server.createContext(pathsAndTexts[i], exchange -> {
                requests++;
                try {
                    // A gate that is never opened still answers after 20 seconds, and an interrupt
                    // answers at once.
                    gate.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        server.start();
        broadcast = managerPrefix + "broadcast.";
        if (managerPrefix == null)
            return;
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(broadcast + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String status = intent.getStringExtra(EXTRA + "STATUS");
        // Strips the broadcast prefix, so a PLAYLIST_LOADED action with STATUS "x" is recorded as
        // "PLAYLIST_LOADED x", and one without STATUS as "PLAYLIST_LOADED".
        heard.add(intent.getAction().substring(broadcast.length()) + (status != null ? " " + status : ""));
    }

    void close() {
        // Opening the gate first lets any handler still waiting send its answer before the server
        // stops.
        gate.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
    }
}
