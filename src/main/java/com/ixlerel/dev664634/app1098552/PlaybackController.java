package com.ixlerel.dev664634.app1098552;

/**
 * Loads a live stream's station data for a player screen, over ShoutcastInfoTask.
 */
final class PlaybackController implements TrackInfoTask.Callback {

    /**
     * Gets the result of a load on the main thread. When the station data cannot be read, onError
     * gets the stream's URL and why (ShoutcastInfoTask.ERROR_UNREACHABLE, -1, or
     * ShoutcastInfoTask.ERROR_UNREADABLE, -3), and onLoaded follows with LoadedItem.empty(), so
     * every load that is not cancelled ends in onLoaded.
     */
    interface LoadCallback {
        void onLoaded(LoadedItem loadedItem);

        void onError(String url, int code);
    }

    private final String url;
    private final LoadCallback callback;
    private final ShoutcastInfoTask task;

    private PlaybackController(String url, LoadCallback callback) {
        this.url = url;
        this.callback = callback;
        task = new ShoutcastInfoTask(this);
    }

    /**
     * Starts loading the station data of the live stream at url. The returned task may be
     * cancelled; a cancelled load calls back nothing.
     */
    static ShoutcastInfoTask loadStationData(String url, LoadCallback callback) {
        PlaybackController controller = new PlaybackController(url, callback);
        controller.task.execute(url);
        return controller.task;
    }

    @Override
    public void setLoadedItem(LoadedItem loadedItem) {
        if (loadedItem != null) {
            callback.onLoaded(loadedItem);
        } else {
            callback.onError(url, task.error);
            callback.onLoaded(LoadedItem.empty());
        }
    }
}
