/*
 * Parses the plain comma line a Shoutcast server writes between body tags into six counts and a
 * title, and offers one shared all-zero instance that stands for a failed lookup. Parsing happens
 * only in the constructor, so every instance is complete and unchanging. A malformed page never
 * yields a half-filled object; it throws IllegalArgumentException, and that includes the
 * NumberFormatException a bad count raises.
 */
package com.ixlevan.jabarradios;

import java.util.Locale;

/**
 * A Shoutcast server's status, as its status page (/7.html) gives it:
 * {@code <html><body>CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>}.
 * The song title comes last and may itself hold commas.
 */
final class ShoutcastStatus {
    /**
     * Its zero counts and empty title could also come from a real idle server, so only identity,
     * not the values, marks this instance.
     */
    private static final ShoutcastStatus EMPTY = new ShoutcastStatus(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 while the stream is up, 0 when the server has no source. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String title;

    private ShoutcastStatus(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    /**
     * Reads a status page: the comma-separated line between its body tags.
     *
     * @throws IllegalArgumentException when the page has no body, the line has fewer than seven
     *         fields or a count is not a number
     */
    ShoutcastStatus(String html) {
        // The tags are found in a lower-cased copy so that <BODY> matches too, and the positions
        // found there cut the original text, which keeps the title's case.
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        // Searching from start keeps a closing tag placed before the body from matching; a start
        // of -1 is read as 0 and is rejected just below.
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            throw new IllegalArgumentException("Not a Shoutcast status page");
        }
        // The limit of 7 stops splitting after the sixth comma, so "12,1,40,100,30,128,Artist,
        // Song" gives the title "Artist, Song".
        String[] fields = html.substring(start + "<body>".length(), end).trim().split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a Shoutcast status line");
        }
        currentListeners = Integer.parseInt(fields[0].trim());
        status = Integer.parseInt(fields[1].trim());
        peakListeners = Integer.parseInt(fields[2].trim());
        maxListeners = Integer.parseInt(fields[3].trim());
        uniqueListeners = Integer.parseInt(fields[4].trim());
        bitrate = Integer.parseInt(fields[5].trim());
        title = fields[6];
    }

    /** The one status that stands for "no status": callers compare against it by identity. */
    static ShoutcastStatus empty() {
        return EMPTY;
    }

    /** The song now playing; empty when the server gives none. */
    String getTitle() {
        return title;
    }
}
