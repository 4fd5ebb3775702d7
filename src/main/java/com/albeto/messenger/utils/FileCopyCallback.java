package com.albeto.messenger.utils;

import com.albeto.messenger.entities.Attachment;

import java.io.File;

/**
 * Result of QtmHelper.copyFile: the attachment and the copy made of it, or a failure.
 */
public interface FileCopyCallback {

    void onError();

    void onCopied(Attachment source, File copy);
}
