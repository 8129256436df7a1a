/*
 * Holds an MLflow run's descriptive fields as public mutable state for the UI model layer, and
 * builds the MLflow protobuf RunInfo message from them through toMLflowRunInfo. Equality and
 * hashing use only a subset of the fields.
 */
package com.daltetra.dip.experimenttracking;

import com.daltetra.dss.shadelib.org.mlflow.api.proto.Service;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

@UIModel
public class RunInfo {
    public String experimentId;

    public String runId;
    public String artifactUri;
    public String runUuid;
    public long startTime;
    public long endTime;
    public RunStatus status;
    public String userId;
    public String lifecycleStage;
    public String runName;

    public Service.RunInfo toMLflowRunInfo() {
        Service.RunInfo.Builder mlflowRunInfoBuilder = Service.RunInfo.newBuilder();
        mlflowRunInfoBuilder.setExperimentId(experimentId);
        mlflowRunInfoBuilder.setRunId(runId);
        mlflowRunInfoBuilder.setArtifactUri(artifactUri);
        mlflowRunInfoBuilder.setRunUuid(runUuid);
        // runName is copied only when non-null, so an absent name leaves that field unset in the
        // built message.
        if (runName != null) {
            mlflowRunInfoBuilder.setRunName(runName);
        }
        mlflowRunInfoBuilder.setStartTime(startTime);
        mlflowRunInfoBuilder.setEndTime(endTime);
        mlflowRunInfoBuilder.setStatus(status != null ? status.toMLflowRunStatus() : null);
        mlflowRunInfoBuilder.setUserId(userId);
        mlflowRunInfoBuilder.setLifecycleStage(lifecycleStage);
        return mlflowRunInfoBuilder.build();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RunInfo runInfo)) return false;
        // Only experimentId, runId, runUuid and runName take part, each compared with
        // null-tolerant Objects.equals; times, status, user, artifact URI and lifecycle stage are
        // ignored.
        return Objects.equals(experimentId, runInfo.experimentId)
            && Objects.equals(runId, runInfo.runId)
            && Objects.equals(runUuid, runInfo.runUuid)
            && Objects.equals(runName, runInfo.runName);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the four fields equals compares, so instances that are equal always hash
        // alike.
        return Objects.hash(experimentId, runId, runUuid, runName);
    }
}
