/*
 * Carries a project key, a model evaluation store id and an evaluation run id under the name
 * "evaluation-created". It adds no interfaces and no behaviour beyond getName.
 */
package com.daltetra.dip.server.notifications.backend;

public class EvaluationCreatedEvent extends BackendEvent {

    public static final String NAME = "evaluation-created";

    public final String projectKey;

    public final String modelEvaluationStoreId;
    public final String evaluationRunId;

    public EvaluationCreatedEvent(String projectKey, String modelEvaluationStoreId, String evaluationRunId) {
        this.projectKey = projectKey;
        this.modelEvaluationStoreId = modelEvaluationStoreId;
        this.evaluationRunId = evaluationRunId;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
