/*
 * Hands out increasing ints from one atomic counter for the whole process, starting at 1; the
 * numbering restarts whenever the process does.
 */
package com.mivorio.dev455392.app971171;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new number, so PendingIntents that differ
 * only in their extras stay apart.
 */
public final class UniqueIds {
    private static final AtomicInteger counter = new AtomicInteger();

    private UniqueIds() {}

    public static int next() {
        // The atomic increment keeps numbers unique across threads.
        return counter.incrementAndGet();
    }
}
