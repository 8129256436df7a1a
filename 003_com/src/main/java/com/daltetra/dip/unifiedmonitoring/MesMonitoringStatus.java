/*
 * Keeps the latest outcome of each named check for one monitored entity set, sorted into success,
 * warning and error maps keyed by check label. A status is either parsed from a JSON file whose
 * name gives its id, or updated by applyCheckResults. That method moves each label into the map
 * matching its new outcome, then refreshes latestCheckTimestamp and timestamp.
 */
package com.daltetra.dip.unifiedmonitoring;

import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

public class MesMonitoringStatus {
    public String mesName;
    public String id;
    public Long timestamp;
    /**
     * Null when all three maps are empty, since that is what computeLatestCheckTimestamp returns
     * then.
     */
    public @Nullable Long latestCheckTimestamp;
    public Map<String, CheckInfo> successes = new HashMap<>();
    public Map<String, CheckInfo> warnings = new HashMap<>();
    public Map<String, CheckInfo> errors = new HashMap<>();

    public static class CheckInfo {
        public String message;
        public Long timestamp;
        /**
         * applyCheckResults always sets this to false; other values come only from parsed files or
         * other callers.
         */
        public boolean hasMoreRecentRunOnDifferentSMV;

        public CheckInfo(String message, Long timestamp, boolean hasMoreRecentRunOnDifferentSMV) {
            this.message = message;
            this.timestamp = timestamp;
            this.hasMoreRecentRunOnDifferentSMV = hasMoreRecentRunOnDifferentSMV;
        }
    }

    public static MesMonitoringStatus readMonitoringStatus(File monitoringStatusFile) throws IOException {
        MesMonitoringStatus ret = JSON.parseFile(monitoringStatusFile, MesMonitoringStatus.class);
        // The id is the file name with ".json" removed, so a file named abc.json gives the id abc;
        // replace removes every occurrence of ".json", not only a trailing one.
        ret.id = monitoringStatusFile.getName().replace(".json", "");
        return ret;
    }

    /**
     * Create a monitoring status for a Monitored Entity Set.
     */
    public MesMonitoringStatus(String id) {
        this.id = id;
    }

    public Long computeLatestCheckTimestamp() {
        // Takes the largest timestamp over all entries of the three maps, or null when no entry
        // exists.
        return Stream.of(successes, warnings, errors)
            .flatMap(m -> m.values().stream())
            .map(info -> info.timestamp)
            .max(Long::compareTo)
            .orElse(null);
    }

    /**
     * This will overwrite the results of any previously applied check that has the same name
     */
    public void applyCheckResults(Map<String, AbstractCheckContext.CheckResult> checkResults, Long mesUpdateTimestamp) {
        checkResults.forEach((checkLabel, checkResult) -> {
            // Removing the label from all three maps first keeps each label in at most one map, so
            // a check that went from ERROR to OK leaves the errors map.
            successes.remove(checkLabel);
            warnings.remove(checkLabel);
            errors.remove(checkLabel);
            // The stored check time is the given mesUpdateTimestamp, not the current time.
            CheckInfo checkInfo = new CheckInfo(checkResult.message, mesUpdateTimestamp, false);

            // An outcome matching none of these cases puts the label in no map, so it ends up
            // removed.
            switch (checkResult.outcome) {
                case OK:
                    successes.put(checkLabel, checkInfo);
                    break;
                case WARNING:
                    warnings.put(checkLabel, checkInfo);
                    break;
                case ERROR:
                    errors.put(checkLabel, checkInfo);
                    break;
            }
        });

        this.latestCheckTimestamp = computeLatestCheckTimestamp();
        // timestamp records when results were last applied and is set after the latest check time
        // is recomputed.
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * True only when no check result is recorded in any of the three maps.
     */
    public boolean isEmpty() {
        return this.successes.isEmpty() && this.warnings.isEmpty() && this.errors.isEmpty();
    }
}
