/*
 * Checks that the static health counters each count only their own incidents and drop back to zero
 * after resetAll. Each counter gets a different number of increments, from one to five, so a
 * counter wired to another incident's increment would read a wrong value.
 */
package com.bytedance.bytehouse.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DriverHealthMetricsTest {

    /**
     * Runs incident n times in a row; an n of zero or less runs it not at all.
     */
    private static void times(int n, Runnable incident) {
        for (int i = 0; i < n; i++) {
            incident.run();
        }
    }

    @Test
    void eachCounterCountsItsOwnIncidentsUntilResetAll() {
        // The counters are static and shared, so they are cleared first to drop counts left by
        // earlier tests in the same JVM.
        DriverHealthMetrics.resetAll();
        times(1, DriverHealthMetrics::incrProtocolMismatches);
        times(2, DriverHealthMetrics::incrResultSetDrainFailures);
        times(3, DriverHealthMetrics::incrInsertFailureResets);
        times(4, DriverHealthMetrics::incrConnectionResets);
        times(5, DriverHealthMetrics::incrConcurrentConnectionUseViolations);

        assertEquals(1, DriverHealthMetrics.protocolMismatches());
        assertEquals(2, DriverHealthMetrics.resultSetDrainFailures());
        assertEquals(3, DriverHealthMetrics.insertFailureResets());
        assertEquals(4, DriverHealthMetrics.connectionResets());
        assertEquals(5, DriverHealthMetrics.concurrentConnectionUseViolations());

        DriverHealthMetrics.resetAll();
        // A single sum checks all five counters at once after the reset.
        assertEquals(0, DriverHealthMetrics.protocolMismatches() + DriverHealthMetrics.resultSetDrainFailures()
                + DriverHealthMetrics.insertFailureResets() + DriverHealthMetrics.connectionResets()
                + DriverHealthMetrics.concurrentConnectionUseViolations());
    }
}
