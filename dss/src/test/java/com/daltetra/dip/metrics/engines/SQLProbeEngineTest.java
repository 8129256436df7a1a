package com.daltetra.dip.metrics.engines;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

/** Each SQL probe runs its own query, so the scheduler must keep the runs of two probes apart. */
class SQLProbeEngineTest {
    @Test
    void runsOfTwoProbesAreNotMergedByTheScheduler() {
        SQLProbeEngine.SQLProbeEngineRun first = new SQLProbeEngine.SQLProbeEngineRun();
        SQLProbeEngine.SQLProbeEngineRun second = new SQLProbeEngine.SQLProbeEngineRun();
        assertFalse(first.canMergeWith(second, 0));
    }
}
