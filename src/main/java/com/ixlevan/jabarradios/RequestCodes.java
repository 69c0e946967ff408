/*
 * The counter starts at 0, so next() returns 1, 2, 3 and so on, each value once even across
 * threads. It starts over in every new process.
 */
package com.ixlevan.jabarradios;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out distinct PendingIntent request codes, so no PendingIntent replaces another. */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
