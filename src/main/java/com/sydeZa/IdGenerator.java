package com.sydeZa;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. Each call gives a new value, so two PendingIntents
 * that differ only in their extras are never merged into one.
 */
public final class IdGenerator {

    // Seeded from the clock, so codes from an earlier process are unlikely to come back.
    private static final AtomicInteger nextValue =
        new AtomicInteger((int) (System.currentTimeMillis() & 0x3fffffff));

    private IdGenerator() {
    }

    public static int nextId() {
        return nextValue.getAndIncrement() & 0x7fffffff;
    }
}
