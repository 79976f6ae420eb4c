package com.AlmeRix.music;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from every earlier one in this process, so PendingIntents
 * made with them never replace each other.
 */
public final class RequestCodeGenerator {
    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    public static int next() {
        return nextCode.getAndIncrement();
    }
}
