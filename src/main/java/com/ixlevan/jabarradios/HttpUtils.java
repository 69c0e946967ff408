/*
 * A download runs in order: a connection is opened and checked for an error status, optionally
 * matched against accepted content types, then passed to the file copy, which always disconnects
 * it. The TransferListener chosen by the caller sets how often progress is reported and can end
 * the copy early, in which case the file is removed.
 */
package com.ixlevan.jabarradios;

import android.support.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Downloads over {@link HttpURLConnection}, reporting progress to a {@link TransferListener}.
 */
public final class HttpUtils {

    /** Follows a transfer; it is asked for the buffer size and may stop the transfer. */
    public interface TransferListener {
        /** Bytes read between two progress reports. */
        int getBufferSize();

        /** Bytes downloaded so far; returning true stops the transfer. */
        boolean onProgress(long downloadedBytes);

        /** Content length reported by the server, or -1 when unknown. */
        void setTotalBytes(long totalBytes);
    }

    private HttpUtils() {
    }

    /**
     * Opens a GET connection to url, following redirects.
     *
     * @return the connected connection, or null when url is not an http(s) address.
     * @throws IOException on a connection failure or an error status from the server.
     */
    public static HttpURLConnection openConnection(String url, @Nullable String acceptHeader, @Nullable String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        URLConnection urlConnection = new URL(url).openConnection();
        // new URL throws for unknown protocols; known non-HTTP ones such as file: give a
        // connection of another type and come back as null.
        if (!(urlConnection instanceof HttpURLConnection)) {
            return null;
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // Asking for the code sends the request and follows redirects as set above, so the
        // connection is live on return.
        int code = connection.getResponseCode();
        // 4xx and 5xx statuses close the connection and become FileNotFoundException, an
        // IOException; 2xx and 3xx statuses are returned to the caller.
        if (code >= 400) {
            connection.disconnect();
            throw new FileNotFoundException("HTTP " + code + " " + url);
        }
        return connection;
    }

    /** True if the connection's content type (without parameters) is one of mimeTypes. */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // Parameters are dropped, so "audio/mpeg; charset=x" compares as "audio/mpeg", ignoring
        // case.
        int paramIndex = contentType.indexOf(';');
        if (paramIndex >= 0) {
            contentType = contentType.substring(0, paramIndex);
        }
        contentType = contentType.trim();
        for (String mimeType : mimeTypes) {
            if (contentType.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the connection's content to toFile, reporting progress after every buffer-full and
     * at the end. A stopped or failed transfer leaves no partial file behind.
     */
    public static void downloadToFile(HttpURLConnection connection, File toFile, TransferListener listener) throws IOException {
        try (InputStream in = new BufferedInputStream(connection.getInputStream())) {
            listener.setTotalBytes(connection.getContentLength());
            // This is the reporting interval in bytes, not the read size, which is fixed at 8192.
            int bufferSize = listener.getBufferSize();
            boolean completed = false;
            try (OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                boolean stopped = false;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    // With an interval of 20000, reads of 8192 report at 24576 and then at 49152;
                    // an interval of 0 or less reports after every read.
                    if (total - reported >= bufferSize) {
                        reported = total;
                        if (listener.onProgress(total)) {
                            stopped = true;
                            break;
                        }
                    }
                }
                // A final report covers the bytes after the last one, so the listener sees the
                // full total unless it stopped earlier; an empty body reports nothing.
                if (!stopped && reported != total) {
                    stopped = listener.onProgress(total);
                }
                completed = !stopped;
            } finally {
                // A stop, or an exception while reading or writing, leaves completed false and the
                // file is deleted.
                if (!completed) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
