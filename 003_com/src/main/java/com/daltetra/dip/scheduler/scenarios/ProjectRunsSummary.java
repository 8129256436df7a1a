/*
 * Tallies run counts per scenario, per day key and per outcome key, each level keeping a total.
 * The top-level compute fills every total bottom-up; until it runs, totals stay -1.
 */
package com.daltetra.dip.scheduler.scenarios;

import java.util.HashMap;
import java.util.Map;

public class ProjectRunsSummary {
    public static class ScenarioRunDaySummary {
        public Map<String, Long> countByOutcome = new HashMap<>();
        /**
         * Stays -1 until compute runs; an empty outcome map then gives 0.
         */
        public long total = -1;

        public void compute() {
            total = countByOutcome.values().stream().reduce(0L, Long::sum);
        }
    }

    public static class ScenarioRunsSummary {
        public Map<String, ScenarioRunDaySummary> countsByDay = new HashMap<>();
        public long total = -1;

        public void compute() {
            countsByDay.values().stream().forEach(ds -> ds.compute());
            total = countsByDay.values().stream().map(ds -> ds.total).reduce(0L, Long::sum);
        }
    }

    public Map<String, ScenarioRunsSummary> countsByScenario = new HashMap<>();
    public long total = -1;

    public void compute() {
        // Children are computed first because the following sum reads their totals.
        countsByScenario.values().stream().forEach(ds -> ds.compute());
        total = countsByScenario.values().stream().map(ds -> ds.total).reduce(0L, Long::sum);
    }
}
