package com.TelviLia.musik.rapper.BonezMC;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes and notification ids, a new one on every call, so PendingIntents that
 * differ only in their extras stay distinct.
 */
public final class NotificationIds {

    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private NotificationIds() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
