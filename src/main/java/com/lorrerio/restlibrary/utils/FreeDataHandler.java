/*
 * Tells whether the data partition, where the app keeps its database, has room for more data
 * (the users index): at least MIN_FREE_BYTES available.
 */
package com.lorrerio.restlibrary.utils;

import android.os.Environment;
import android.os.StatFs;

public class FreeDataHandler {

    public static final long MIN_FREE_BYTES = 100L * 1024 * 1024;

    private static FreeDataHandler instance;

    public static synchronized FreeDataHandler getInstance() {
        if (instance == null) instance = new FreeDataHandler();
        return instance;
    }

    public boolean has_free_space() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long available = stat.getAvailableBytes();
        Logger.debug("FreeDataHandler available bytes=" + available);
        return available >= MIN_FREE_BYTES;
    }
}
