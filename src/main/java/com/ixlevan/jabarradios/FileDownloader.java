/*
 * Downloads one URL per request to a local file on the IntentService worker thread and reports
 * each stage through LocalBroadcastManager. onHandleIntent reads the request extras and hands them
 * to downloadFile, which resolves the target file, holds a Wi-Fi lock, opens the connection
 * through HttpUtils and streams the body with a BroadcastTransferListener that sends progress.
 * Every broadcast copies the request intent's extras, so receivers can match results to requests.
 * Cancel intents are handled in onStartCommand on the main thread, which sets the volatile flags
 * that the worker and listener read. broadcastManager is assigned in onCreate and must exist
 * before any broadcast is sent.
 */
package com.ixlevan.jabarradios;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling downloading files (and pages).
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.ixlevan.jabarradios.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "com.ixlevan.jabarradios.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.ixlevan.jabarradios.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.ixlevan.jabarradios.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.ixlevan.jabarradios.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.ixlevan.jabarradios.FileDownloader.broadcast.PROGRESS";
    public static final String EXTRA_FROM_URI = "com.ixlevan.jabarradios.extra.FROM_URI";
    /**
     * Optional.
     * Accept: header to send to server.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.ixlevan.jabarradios.extra.ACCEPT_HEADER";
    /**
     * Optional.
     * If specified and if remote content-type matches any of these then it is considered unacceptable.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlevan.jabarradios.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Optional.
     * Default is true.
     */
    public static final String EXTRA_OVERWRITE = "com.ixlevan.jabarradios.extra.OVERWRITE";
    /**
     * Optional.
     * (Included in broadcast requests.)
     */
    public static final String EXTRA_TIMESTAMP = "com.ixlevan.jabarradios.extra.TIMESTAMP";
    /**
     * The local filename to save as, or an existing local directory to save into.
     */
    public static final String EXTRA_TO_PATH = "com.ixlevan.jabarradios.extra.TO_PATH";
    /**
     * Progress value in bytes.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.ixlevan.jabarradios.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.ixlevan.jabarradios.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.ixlevan.jabarradios.extra.ERROR_MESSAGE";

    /**
     * Timestamp of the current load. Cancel requests with an older timestamp are ignored.
     */
    private volatile long timestamp;

    /**
     * Set from the main thread by a cancel request or onDestroy and read by the worker after the
     * download returns. It is never reset to false.
     */
    private volatile boolean cancelled;
    /**
     * URI of the current request, compared against a cancel request's URI in onStartCommand.
     */
    private volatile String fromUri;

    /**
     * Assigned in onCreate; every send method depends on it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download and kept in this field so that a cancel arriving from the main
     * thread can flag the running transfer.
     */
    BroadcastTransferListener transferListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Download content to a local file.
     *
     * @param fromUri               Source url to download.
     * @param toPath                Target filename to save as, or target directory to save into, in which
     *                              case the filename is guessed from the URL.
     * @param acceptHeader          Optional. Accept: header to send to server.
     * @param unacceptableMimeTypes Optional. Content types that are rejected.
     * @param overwrite             Should existing local file be overwritten?
     * @param fromIntent            Optional. Source intent, will be included in broadcast requests.
     * @return                      Downloaded local file, or null on error.
     */
    private File downloadFile(@Nullable String fromUri, String toPath, @Nullable String acceptHeader, @Nullable Collection<String> unacceptableMimeTypes, boolean overwrite, @Nullable Intent fromIntent) {
        // onHandleIntent already rejects nulls, so this only guards direct calls.
        if (fromUri == null || toPath == null) return null;
        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            // With no content-disposition or MIME type given, the name comes from the URL alone: a
            // directory /sdcard/pods and a URL ending in ep1.mp3 give /sdcard/pods/ep1.mp3.
            String contentFilename = URLUtil.guessFileName(fromUri, null, null);
            if (contentFilename == null) {
                // Thrown before the try block, so it is not turned into an error broadcast and
                // leaves the method as an exception.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, contentFilename);
        }
        if (!overwrite && toFile.exists()) {
            // Returns without a DOWNLOADING broadcast; onHandleIntent still broadcasts DOWNLOADED
            // with this existing path.
            return toFile;
        }

        File downloadedFile = null;
        WifiManager.WifiLock wifiLock;
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally fully releases the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // If acquiring fails, the download proceeds without the lock.
                    e.printStackTrace();
                }
            }
            // Notify that the download has started
            Intent i = new Intent();
            i.setAction(BROADCAST_DOWNLOADING);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if (fromIntent != null) i.putExtras(fromIntent.getExtras());
            i.putExtra(EXTRA_FROM_URI, fromUri);
            i.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
            broadcastManager.sendBroadcast(i);

            transferListener = new BroadcastTransferListener(fromUri, new Intent(fromIntent));
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // FileNotFoundException is an IOException, so a rejected content type goes to the
                // catch below and is broadcast as an error with the message "Unacceptable
                // content-type."
                if (unacceptableMimeTypes != null && HttpUtils.hasContentType(connection, unacceptableMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpUtils.downloadToFile(connection, toFile, transferListener);
            } else {
                // A null connection is raised as an IOException so it gets the same error
                // broadcast as other I/O failures.
                throw new IOException("Unable to open connection.");
            }
            // Reached only when a connection was opened and the transfer returned.
            downloadedFile = toFile;
        } catch (IOException e) {
            e.printStackTrace();
            // downloadedFile stays null here, so onHandleIntent sends no DOWNLOADED broadcast for
            // this request.
            sendError(fromUri, e.getMessage(), fromIntent);
        } finally {
            // isHeld covers the case where acquire threw, so release is only called on a held
            // lock.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return downloadedFile;
    }

    private void sendCancelled(String fromUri, @Nullable Intent fromIntent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (fromIntent != null) i.putExtras(fromIntent.getExtras());
        i.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(i);
    }

    private void sendError(String fromUri, String errorMessage, @Nullable Intent fromIntent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (fromIntent != null) i.putExtras(fromIntent.getExtras());
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running transfer so that an in-progress copy can stop
        // when the service is destroyed.
        this.cancelled = true;
        if (transferListener != null) {
            transferListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // 0 means the request carries no timestamp, which the cancel check treats as matching any
        // cancel.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        File downloadedPath;
        if (fromUri != null && toPath != null) {
            downloadedPath = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        } else {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Checked before the result, so a cancelled request broadcasts CANCELLED even if
        // downloadFile returned a file.
        if (cancelled) {
            sendCancelled(fromUri, intent);
            return;
        }
        // Null here means the error was already broadcast by downloadFile, so nothing more is
        // sent.
        if (downloadedPath != null) {
            // Notify that the download has finished
            Intent i = new Intent();
            i.setAction(BROADCAST_DOWNLOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) i.putExtras(intent.getExtras());
            i.putExtra(EXTRA_FROM_URI, fromUri);
            i.putExtra(EXTRA_TO_PATH, downloadedPath.getAbsolutePath());
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Runs on the main thread, so a cancel takes effect while onHandleIntent is still busy on the
     * worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (action != null &&
                    action.equals(ACTION_CANCEL)) {
                String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // If a timestamp was specified, then cancel only if the request is not older than the current load
                // Otherwise, default to cancel
                boolean cancelTimestampValid = !(cancelTimestamp != 0 && this.timestamp != 0 && cancelTimestamp < this.timestamp);
                // A null URI cancels whatever is running, while an empty URI never matches; any
                // other URI must equal the current request's URI.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(this.fromUri) && cancelTimestampValid)) {
                    cancelled = true;
                    if (transferListener != null) {
                        transferListener.cancelled = true;
                    }
                    // Sends the current request's URI, not the one from the cancel intent, which
                    // differs when the cancel carried a null URI.
                    sendCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Cancel intents also reach the superclass, like every other intent.
        return super.onStartCommand(intent, flags, startId);
    }

    /** TransferListener that sends broadcast progress messages. */

    final class BroadcastTransferListener implements HttpUtils.TransferListener {
        /**
         * Holds the per-download URI and request intent that each progress broadcast carries.
         */
        private String fromUri;
        private long totalBytes;
        /**
         * Written from the main thread by onStartCommand and onDestroy and read in onProgress on
         * the worker thread.
         */
        boolean cancelled;
        private Intent intent;

        BroadcastTransferListener(String fromUri, Intent i) {
            this.fromUri = fromUri;
            this.intent = i;
        }

        @Override
        public final int getBufferSize() {
            // Buffer = 5% of total, at least 2MB
            return Math.max((int)(0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // Send progress broadcast
            if (!cancelled) {
                // Progress broadcasts stop once cancelled is set, though the flag is still
                // returned below.
                Intent i = new Intent();
                i.setAction(BROADCAST_PROGRESS);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) i.putExtras(intent.getExtras());
                i.putExtra(EXTRA_FROM_URI, fromUri);
                i.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
                // Whatever setTotalBytes last stored, or 0 if it was never called.
                i.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(i);
            }
            // Returns the cancel flag to HttpUtils on each progress report.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
