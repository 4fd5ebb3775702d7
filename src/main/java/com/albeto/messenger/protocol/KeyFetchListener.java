package com.albeto.messenger.protocol;

import com.albeto.messenger.crypto.trust.LogPrefix;

/**
 * Told when a fetch of a contact's device keys (OMEMO bundle) ended.
 */
public interface KeyFetchListener {
    void onKeyFetchResult(LogPrefix.SessionState status);
}
