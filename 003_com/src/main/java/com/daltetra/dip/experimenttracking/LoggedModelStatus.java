/*
 * Lists the local counterpart of each MLflow logged-model status, each constant holding the
 * protobuf value it maps to. LoggedModel stores the constant name in the database and hands over
 * the protobuf value when converting.
 */
package com.daltetra.dip.experimenttracking;

import com.daltetra.dss.shadelib.org.mlflow.api.proto.Service;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Arrays;

import org.jspecify.annotations.NonNull;

@UIModel
public enum LoggedModelStatus {
    LOGGED_MODEL_PENDING(Service.LoggedModelStatus.LOGGED_MODEL_PENDING),
    LOGGED_MODEL_READY(Service.LoggedModelStatus.LOGGED_MODEL_READY),
    LOGGED_MODEL_STATUS_UNSPECIFIED(Service.LoggedModelStatus.LOGGED_MODEL_STATUS_UNSPECIFIED),
    LOGGED_MODEL_UPLOAD_FAILED(Service.LoggedModelStatus.LOGGED_MODEL_UPLOAD_FAILED);

    private final Service.LoggedModelStatus mlflowLoggedModelStatus;

    /**
     * The name is first parsed as a protobuf constant, which throws on unknown text, and then
     * matched to the local constant holding that value. orElseThrow is only reached when no local
     * constant holds a valid protobuf value.
     */
    public static LoggedModelStatus fromMLflowStatus(@NonNull String status) {
        Service.LoggedModelStatus mlflowStatus = Service.LoggedModelStatus.valueOf(status);
        return Arrays.stream(LoggedModelStatus.values())
                     .filter(lms -> lms.mlflowLoggedModelStatus == mlflowStatus)
                     .findFirst()
                     .orElseThrow(() -> new IllegalArgumentException("Unknown status: " + status));
    }

    LoggedModelStatus(Service.LoggedModelStatus mlflowRunStatus) {
        this.mlflowLoggedModelStatus = mlflowRunStatus;
    }

    public Service.LoggedModelStatus toMLflowLoggedModelStatus() {
        return mlflowLoggedModelStatus;
    }
}
