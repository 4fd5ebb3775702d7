package com.albeto.messenger.utils;

import android.util.Patterns;

/**
 * Tells whether a message body is a single web address.
 */
public final class LinkUtils {

    private LinkUtils() {
    }

    public static boolean isUrl(String text) {
        return text != null && Patterns.WEB_URL.matcher(text.trim()).matches();
    }
}
