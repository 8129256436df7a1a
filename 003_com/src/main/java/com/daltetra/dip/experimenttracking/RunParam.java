/*
 * Represents a run parameter as a key/value pair, inheriting key and value from MLflowKeyValue,
 * and converts it to the MLflow protobuf Param message.
 */
package com.daltetra.dip.experimenttracking;

import com.daltetra.dss.shadelib.org.mlflow.api.proto.Service;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class RunParam extends MLflowKeyValue {

    public RunParam() {
    }

    public RunParam(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public Service.Param toMLflowParam() {
        Service.Param.Builder mlflowParamBuilder = Service.Param.newBuilder();
        mlflowParamBuilder.setKey(key);
        // The value is set only when non-null and is otherwise left unset, while the key is always
        // passed.
        if (value != null) {
            mlflowParamBuilder.setValue(value);
        }
        return mlflowParamBuilder.build();
    }

}
