package com.ixlerel.dev664634.app1098552;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks for the audio cache. They take no Context: they read the machine's network
 * interfaces.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * Returns true when a network interface other than the loopback one is up.
     */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                while (interfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = interfaces.nextElement();
                    if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                        return true;
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Whether downloaded files are kept in the cache while a network is at hand. The app has no
     * setting that drops them, so they always are.
     */
    public static boolean isCacheKeptOnNetwork() {
        return true;
    }

    /**
     * Queued downloads may start whenever a network is available.
     */
    public static boolean isDownloadAllowed() {
        return isAvailable();
    }
}
