/*
 * Tracks retries with exponential backoff for a fixed set of error codes. canRetry checks the code
 * and the attempt limit, incrAttempt counts an attempt, and delay() computes intervalMs times the
 * truncated rate raised to the current count. For example, 1000, 1.6 and three attempts give 1000
 * * 4 = 4000 ms.
 */
package com.brasavex.utils;

import java.util.HashSet;
import java.util.Set;

public class Retryer {
    private int intervalMs;
    private int maxAttempts;
    private float exponentialRate;
    private int currentAttempts;
    private Set<Integer> retryErrorCodes;

    public static Retryer createNew(final int intervalMs, final int maxAttempts, final float exponentialRate) {
        final Retryer obj = new Retryer();
        obj.maxAttempts = maxAttempts;
        obj.intervalMs = intervalMs;
        obj.exponentialRate = exponentialRate;
        obj.currentAttempts = 0;
        obj.retryErrorCodes = new HashSet<>();
        return obj;
    }

    public void retryOn(Set<Integer> errorCodes) {
        retryErrorCodes.addAll(errorCodes);
    }

    public boolean canRetry(final int errorCode) {
        return retryErrorCodes.contains(errorCode) && currentAttempts < maxAttempts;
    }

    public long delay() {
        return (long)intervalMs * (long)Math.pow(exponentialRate, currentAttempts);
    }

    public void incrAttempt() {
        currentAttempts += 1;
    }
}
