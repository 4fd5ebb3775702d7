package com.albeto.messenger.utils;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * MIME types by file extension.
 */
public final class FileTypes {

    private FileTypes() {
    }

    /** The MIME type for an extension (without the dot), or null if it is unknown. */
    public static String getMimeType(String extension) {
        if (extension == null) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
    }
}
