package com.mivorio.dev245803.app667319;

import android.content.ContentProvider;

/**
 * Base class for the application's SQLite-backed content providers.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Per thread, so each thread keeps its own transaction flag.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
