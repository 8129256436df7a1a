/*
 * Reports a completed check run for a model evaluation: project key, mes id, evaluation id,
 * timestamp and a map from string keys to check results. The fields are public and not final, and
 * the map is kept by reference, so changes the caller makes later show through.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.metrics.checks.AbstractCheckContext;

import java.util.HashMap;

public class MesChecksRunCompletedEvent extends BackendEvent {
    public static final String NAME = "mes-checks-run-completed";
    public String projectKey;
    public String mesId;
    public String modelEvaluationId;
    /**
     * Boxed Long, so the timestamp can be null.
     */
    public Long timestamp;
    public HashMap<String, AbstractCheckContext.CheckResult> checkResults;

    public MesChecksRunCompletedEvent(String projectKey, String mesId, String modelEvaluationId, Long timestamp, HashMap<String, AbstractCheckContext.CheckResult> checkResults) {
        this.projectKey = projectKey;
        this.mesId = mesId;
        this.modelEvaluationId = modelEvaluationId;
        this.timestamp = timestamp;
        this.checkResults = checkResults;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
