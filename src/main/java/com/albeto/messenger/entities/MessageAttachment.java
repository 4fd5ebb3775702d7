package com.albeto.messenger.entities;

/**
 * A file transfer of a message, or a placeholder telling its state (getCode()).
 */
public interface MessageAttachment {
    int STATUS_FAILED = 514;
    int STATUS_OFFER = 515;
    int STATUS_DOWNLOADING = 516;
    int STATUS_DELETED = 517;
    int STATUS_CHECKING = 518;
    int STATUS_UNKNOWN = 519;

    int getCode();

    /** Progress in percent. */
    int getCount();

    /** False when the transfer cannot start now (not connected). */
    boolean isReady();

    void cancel();
}
