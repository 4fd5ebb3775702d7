package com.albeto.messenger.entities;

import com.albeto.messenger.utils.FileTypes;

import java.io.File;

/**
 * A message's file on disk.
 */
public class Attachment extends File {
    public Attachment(String path) {
        super(path);
    }

    /** From the file name's extension; null if unknown. */
    public String getMimeType() {
        return getMimeType(getName());
    }

    public static String getMimeType(String path) {
        int dot = path.lastIndexOf('.');
        return dot < 0 ? null : FileTypes.getMimeType(path.substring(dot + 1));
    }
}
