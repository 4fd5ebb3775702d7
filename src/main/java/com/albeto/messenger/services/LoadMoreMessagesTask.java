package com.albeto.messenger.services;

import com.albeto.messenger.entities.Conversation;

/**
 * Loads the history older than a time for a conversation (database first, then the server's
 * archive) and reports to the callback; run on the service's executor.
 */
public class LoadMoreMessagesTask implements Runnable {
    private final QTMMessageService service;
    private final Conversation conversation;
    private final long before;
    private final QTMMessageService.MoreMessagesCallback callback;

    public LoadMoreMessagesTask(QTMMessageService service, Conversation conversation, long before,
                                QTMMessageService.MoreMessagesCallback callback) {
        this.service = service;
        this.conversation = conversation;
        this.before = before;
        this.callback = callback;
    }

    @Override
    public void run() {
        service.loadMoreMessages(conversation, before, callback);
    }
}
