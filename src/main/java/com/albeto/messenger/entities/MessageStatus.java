package com.albeto.messenger.entities;

/**
 * A fixed transfer state with no running transfer, e.g. 517 = the file was deleted.
 */
public class MessageStatus implements MessageAttachment {
    private final int code;

    public MessageStatus(int code) {
        this.code = code;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void cancel() {
    }
}
