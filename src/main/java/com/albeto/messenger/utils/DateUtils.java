/*
 * Formats epoch milliseconds as local-time "yyyy-MM-dd HH:mm:ss" text for log lines.
 */
package com.albeto.messenger.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts for log lines.
 */
public final class DateUtils {

    private DateUtils() {
    }

    public static String formatTimestamp(long timestamp) {
        // A new SimpleDateFormat per call, because one shared instance is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timestamp));
    }
}
