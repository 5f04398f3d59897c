/*
 * Keeps one Guava RateLimiter per user ID, created on first use at 1000 permits per second.
 * tryAcquire never waits; it answers immediately.
 */
package com.braralio.ai.util;

import com.google.common.util.concurrent.RateLimiter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RateLimiterUtil {
    private static final Map<String, RateLimiter> userLimiters = new ConcurrentHashMap<>();

    private static final double DEFAULT_PERMITS_PER_SECOND = 1000.0;

    public static boolean tryAcquire(String userId) {
        // computeIfAbsent runs atomically, so concurrent first calls share one limiter; entries
        // are never removed, and a null userId throws.
        RateLimiter limiter = userLimiters.computeIfAbsent(userId, id -> RateLimiter.create(DEFAULT_PERMITS_PER_SECOND));
        return limiter.tryAcquire();
    }
}
