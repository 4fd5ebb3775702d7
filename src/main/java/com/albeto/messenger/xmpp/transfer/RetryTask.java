package com.albeto.messenger.xmpp.transfer;

import com.albeto.messenger.entities.Message;
import com.albeto.messenger.services.QTMMessageService;

/**
 * A file transfer that failed and may be tried again. attempts counts the tries; 4 is the
 * last one and 99 marks a transfer that must not be retried.
 */
public class RetryTask {
    public final Message message;
    public int attempts;
    private final QTMMessageService service;
    private final boolean download;

    public RetryTask(QTMMessageService service, Message message, boolean download) {
        this.service = service;
        this.message = message;
        this.download = download;
    }

    public void retry() {
        attempts++;
        service.retryQueue.tasks.remove(this);
        if (download) {
            service.downloader.download(message, false);
        } else {
            service.sendMessage(message, true, false);
        }
    }
}
