/*
 * Builds the content URIs callers use to reach the provider's two tables, each a path appended to
 * one shared authority.
 */
package com.dalbeza.smartagriculture.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Content URIs of the device table and log table
 * */

public final class SmartAgricultureContract {
    /**
     * This authority must equal the one in DataProvider's matcher, or every request fails as an
     * unknown URI.
     */
    private static final Uri BASE_CONTENT_URI = Uri.parse("content://com.dalbeza.smartagriculture");

    public static final class DeviceEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath
                ("Device").build();
    }

    public static final class LogEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath
                ("Log").build();
    }
}
