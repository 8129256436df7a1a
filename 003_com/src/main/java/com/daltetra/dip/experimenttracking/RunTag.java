/*
 * Represents a run tag as a key/value pair, inheriting key and value from MLflowKeyValue, and
 * converts it to the MLflow protobuf RunTag message.
 */
package com.daltetra.dip.experimenttracking;

import com.daltetra.dss.shadelib.org.mlflow.api.proto.Service;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class RunTag extends MLflowKeyValue {

    public RunTag() {
    }

    public RunTag(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public Service.RunTag toMLflowRunTag() {
        Service.RunTag.Builder mlflowRunTagBuilder = Service.RunTag.newBuilder();
        // Unlike RunParam, both key and value go to the builder with no null check.
        mlflowRunTagBuilder.setKey(key);
        mlflowRunTagBuilder.setValue(value);
        return mlflowRunTagBuilder.build();
    }
}
