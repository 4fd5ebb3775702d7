package com.albeto.messenger.protocol;

import com.albeto.messenger.crypto.trust.OmemoKeyService;

/**
 * Told when a fetch of a contact's device keys (OMEMO bundle) ended.
 */
public interface KeyFetchListener {
    void onKeyFetchResult(OmemoKeyService.SessionState status);
}
