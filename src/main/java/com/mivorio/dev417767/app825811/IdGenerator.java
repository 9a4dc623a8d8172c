/*
 * Hands out request codes from one atomic counter, seeded with the clock's low 20 bits, each call
 * one higher than the last.
 */
package com.mivorio.dev417767.app825811;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ for every PendingIntent made in this process.
 */
final class IdGenerator {
    private static final AtomicInteger LAST = new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFFF));

    private IdGenerator() {
    }

    static int next() {
        return LAST.incrementAndGet();
    }
}
