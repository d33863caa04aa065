package com.solnezo.Mp3.Ani.Carera.Offline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one each call, so that no two replace each other.
 */
public final class RequestCodes {
    /**
     * Codes start at 1001 and are unique only within one process run.
     */
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
