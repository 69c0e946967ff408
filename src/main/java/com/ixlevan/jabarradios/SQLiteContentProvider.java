/*
 * Abstract ContentProvider base holding a Boolean kept separately for each calling thread.
 */
package com.ixlevan.jabarradios;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
