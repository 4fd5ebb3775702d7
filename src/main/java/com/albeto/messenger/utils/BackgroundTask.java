package com.albeto.messenger.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs tasks off the UI thread, one after another, in the order they were given. All instances
 * share one worker thread.
 */
public class BackgroundTask implements Executor {

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "BackgroundTask");
            thread.setDaemon(true);
            return thread;
        }
    });

    @Override
    public void execute(Runnable runnable) {
        WORKER.execute(runnable);
    }
}
