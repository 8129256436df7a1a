package com.daltetra.dip.experimenttracking;

import com.daltetra.dss.shadelib.org.mlflow.api.proto.Service;
import com.daltetra.j2ts.annotations.UIModel;

/**
 * A key/value tag attached to an experiment, as stored in the experiment tags table and sent by
 * MLflow clients.
 */
@UIModel
public class ExperimentTag {
    public String key;
    public String value;

    public ExperimentTag() {
    }

    public ExperimentTag(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public Service.ExperimentTag toMLflowExperimentTag() {
        return Service.ExperimentTag.newBuilder()
                .setKey(key)
                .setValue(value)
                .build();
    }
}
