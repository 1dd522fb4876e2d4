/*
 * Keeps five JVM-wide incident counts in static atomic longs, each with an increment and a read
 * method, plus a reset that zeroes all five; any thread may call any method without locking.
 */
package com.bytedance.bytehouse.misc;

import java.util.concurrent.atomic.AtomicLong;

/** Lightweight JVM-local counters for driver-health incidents. */
public final class DriverHealthMetrics {

    /**
     * Shared by all callers in the JVM; incrementAndGet is atomic, so two increments racing on one
     * counter both land.
     */
    private static final AtomicLong PROTOCOL_MISMATCHES = new AtomicLong();
    private static final AtomicLong RESULTSET_DRAIN_FAILURES = new AtomicLong();
    private static final AtomicLong INSERT_FAILURE_RESETS = new AtomicLong();
    private static final AtomicLong CONNECTION_RESETS = new AtomicLong();
    private static final AtomicLong CONCURRENT_CONNECTION_USE_VIOLATIONS = new AtomicLong();

    private DriverHealthMetrics() {
    }

    public static void incrProtocolMismatches() {
        PROTOCOL_MISMATCHES.incrementAndGet();
    }

    public static long protocolMismatches() {
        // Returns a snapshot that may already be stale by the time the caller uses it.
        return PROTOCOL_MISMATCHES.get();
    }

    public static void incrResultSetDrainFailures() {
        RESULTSET_DRAIN_FAILURES.incrementAndGet();
    }

    public static long resultSetDrainFailures() {
        return RESULTSET_DRAIN_FAILURES.get();
    }

    public static void incrInsertFailureResets() {
        INSERT_FAILURE_RESETS.incrementAndGet();
    }

    public static long insertFailureResets() {
        return INSERT_FAILURE_RESETS.get();
    }

    public static void incrConnectionResets() {
        CONNECTION_RESETS.incrementAndGet();
    }

    public static long connectionResets() {
        return CONNECTION_RESETS.get();
    }

    public static void incrConcurrentConnectionUseViolations() {
        CONCURRENT_CONNECTION_USE_VIOLATIONS.incrementAndGet();
    }

    public static long concurrentConnectionUseViolations() {
        return CONCURRENT_CONNECTION_USE_VIOLATIONS.get();
    }

    /**
     * Zeroes each counter in turn, not as one atomic step, so an increment racing with this call
     * may survive or be cleared.
     */
    public static void resetAll() {
        PROTOCOL_MISMATCHES.set(0);
        RESULTSET_DRAIN_FAILURES.set(0);
        INSERT_FAILURE_RESETS.set(0);
        CONNECTION_RESETS.set(0);
        CONCURRENT_CONNECTION_USE_VIOLATIONS.set(0);
    }
}
