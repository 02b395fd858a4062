package com.ixlerel.dev664634.app1098552;

/**
 * Station data of a live stream, as a SHOUTcast server reports it in its 7.html page. A track
 * with no station data has the one shared empty() instance, which callers compare by identity.
 */
public class LoadedItem {

    private static final LoadedItem EMPTY = new LoadedItem("", 0, 0, 0, 0, 0, 0);

    private final String name;
    final int currentListeners;
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;

    /**
     * The values come in the order of the 7.html reply: current listeners, status (1 online, 0
     * offline), peak, maximum and unique listeners, bitrate in kbit/s.
     */
    LoadedItem(String name, int currentListeners, int online, int peakListeners, int maxListeners,
               int uniqueListeners, int bitrate) {
        this.name = name;
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
    }

    static LoadedItem empty() {
        return EMPTY;
    }

    /**
     * The station name, or "" when the server gave none.
     */
    String getName() {
        return name;
    }
}
