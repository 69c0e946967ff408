/*
 * Turns a StreamInfoTask result into the station's older two-method callback. A status is
 * flattened into an HTML string, and a failure is wrapped in an exception, before the abstract
 * methods see either.
 */
package com.ixlevan.jabarradios;

import java.io.IOException;

/**
 * Radio175482's listener for a live stream's status lookup (StreamInfoTask); the station calls it
 * StreamInfoTask.Callback, a name another station gives a listener of another shape. Each lookup
 * ends on the UI thread in processStreamInfo, with the status page the status was read from, or in
 * processError when the page could not be read.
 */
abstract class Radio175482StreamInfoCallback implements StreamInfoTask.ResultListener {
    abstract void processStreamInfo(String info);

    abstract void processError(Exception e);

    @Override
    public void onResult(ShoutcastStatus status) {
        if (status != ShoutcastStatus.empty()) {
            // Seven fields are joined by commas inside a body tag. For example, listeners 5,
            // status 1, peak 9, max 100, unique 4, bitrate 128 and title X give
            // "<html><body>5,1,9,100,4,128,X</body></html>". The empty status produces no call at
            // all.
            processStreamInfo("<html><body>" + status.currentListeners + "," + status.status + ","
                    + status.peakListeners + "," + status.maxListeners + "," + status.uniqueListeners + ","
                    + status.bitrate + "," + status.getTitle() + "</body></html>");
        }
    }

    @Override
    public void onError(String html, int code) {
        // The html and code go into the message. For example, html "page" with code 404 gives "No
        // status page for page (404)".
        processError(new IOException("No status page for " + html + " (" + code + ")"));
    }
}
