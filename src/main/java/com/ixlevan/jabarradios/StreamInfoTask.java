/*
 * Fetches and parses a live stream's status page on a worker thread and reports back on the UI
 * thread. doInBackground derives the page url, reads the whole body and builds a ShoutcastStatus;
 * when something fails it records why in a field instead of throwing. onPostExecute then turns a
 * null result into onError followed by onResult with the empty status, so a listener always gets
 * exactly one onResult.
 */
package com.ixlevan.jabarradios;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status page, scheme://host:port/7.html, from the stream's url
 * (the only parameter).
 */
final class StreamInfoTask extends TrackInfoTask<String, ShoutcastStatus> {

    /** The page was read but is not a status page. */
    static final int ERROR_BAD_PAGE = -1;
    /** The server could not be reached or the read broke off. */
    static final int ERROR_NETWORK = -2;
    /** The server answered with another HTTP status than OK. */
    static final int ERROR_HTTP_STATUS = -3;

    /** Told on the UI thread. On failure onError comes first, then onResult with the empty status. */
    interface ResultListener {
        void onResult(ShoutcastStatus status);

        /** html is the stream url whose status page failed; code is one of the ERROR_ values. */
        void onError(String html, int code);
    }

    private final ResultListener listener;
    /**
     * Both fields are written on the worker thread and read in onPostExecute, which AsyncTask runs
     * after doInBackground has finished.
     */
    private String url;
    private int error;

    StreamInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastStatus doInBackground(String... params) {
        url = params[0];
        try {
            // A malformed stream url throws MalformedURLException, which is an IOException, so it
            // is reported as ERROR_NETWORK.
            URL stream = new URL(url);
            // Only the path changes; a url without a port gives -1 here, and the connection then
            // uses the scheme's default port.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // Shoutcast servers give the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = ERROR_HTTP_STATUS;
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream html = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    html.write(buffer, 0, n);
                }
                in.close();
                // A bad count makes parseInt throw NumberFormatException, a subclass of
                // IllegalArgumentException, so it ends up as ERROR_BAD_PAGE just like a missing
                // body does.
                return new ShoutcastStatus(html.toString("UTF-8"));
            } finally {
                // This also runs on the early return for a non-OK status.
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_NETWORK;
        } catch (IllegalArgumentException e) {
            error = ERROR_BAD_PAGE;
        }
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastStatus status) {
        if (status == null) {
            listener.onError(url, error);
            status = ShoutcastStatus.empty();
        }
        listener.onResult(status);
    }
}
