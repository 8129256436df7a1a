/*
 * Enumerates run states, each bound at construction to the same-named MLflow protobuf RunStatus.
 */
package com.daltetra.dip.experimenttracking;

import com.daltetra.dss.shadelib.org.mlflow.api.proto.Service;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public enum RunStatus {
    RUNNING(Service.RunStatus.RUNNING),
    SCHEDULED(Service.RunStatus.SCHEDULED),
    FINISHED(Service.RunStatus.FINISHED),
    FAILED(Service.RunStatus.FAILED),
    KILLED(Service.RunStatus.KILLED);

    private final Service.RunStatus mlflowRunStatus;

    RunStatus(Service.RunStatus mlflowRunStatus) {
        this.mlflowRunStatus = mlflowRunStatus;
    }

    /**
     * Returns the stored constant, so no switch or lookup is needed.
     */
    public Service.RunStatus toMLflowRunStatus() {
        return this.mlflowRunStatus;
    }


}
