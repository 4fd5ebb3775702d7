package com.albeto.messenger.xmpp.transfer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The file transfers waiting to be tried again.
 */
public class RetryQueue {
    public final List<RetryTask> tasks = new CopyOnWriteArrayList<>();
}
