/*
 * Turns the different callbacks of the info tasks into the one onResult(Object) that subclasses
 * implement.
 */
package com.ixlevan.jabarradios;

/**
 * Radio175480's one listener for every track-info lookup (StreamInfoTask, AssetInfoTask,
 * RemoteInfoTask). Each lookup ends in a single onResult on the UI thread, with a live stream's
 * ShoutcastStatus, the url of a stream whose status page was not one or answered with an HTTP
 * error (a String), null when the stream could not be reached, or a file's TrackInfo (null when
 * it could not be read).
 */
abstract class MetadataFetchResult implements StreamInfoTask.ResultListener, TrackInfoTask.Listener {
    private String badHtml;

    public abstract void onResult(Object metadata);

    @Override
    public void onResult(ShoutcastStatus status) {
        // Any status other than the instance ShoutcastStatus.empty() returns is passed on;
        // otherwise the page kept by onError, or null if none was kept.
        onResult(status != ShoutcastStatus.empty() ? status : badHtml);
    }

    /** Only a page that is not a status page or an HTTP error is kept; a network failure is not. */
    @Override
    public void onError(String html, int code) {
        if (code == StreamInfoTask.ERROR_BAD_PAGE || code == StreamInfoTask.ERROR_HTTP_STATUS) {
            badHtml = html;
        }
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        // The cast makes the Object overload the one called, so a TrackInfo, even null, skips the
        // status check.
        onResult((Object) info);
    }
}
