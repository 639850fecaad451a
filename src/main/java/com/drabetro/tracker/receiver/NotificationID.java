package com.drabetro.tracker.receiver;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new id for each notification and pending intent of this process.
 */
public class NotificationID {

    private static final AtomicInteger counter = new AtomicInteger(0);

    public static int getID() {
        return counter.incrementAndGet();
    }
}
