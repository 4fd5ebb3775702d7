package com.albeto.messenger.ui;

/**
 * Result of a background service operation. Either method may be called off the UI thread.
 */
public interface ResultCallback<T> {
    void onSuccess(T result);

    void onFailure(int errorStringRes);
}
