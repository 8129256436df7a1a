/*
 * A parameter attached to a logged model. It is read from a row with PARAM_* columns, bound into
 * insert statements and converted to the MLflow protobuf parameter that LoggedModel adds to its
 * data part.
 */
package com.daltetra.dip.experimenttracking;

import com.daltetra.dss.shadelib.org.mlflow.api.proto.Service;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public class ModelParam extends MLflowKeyValue {
    /**
     * Filled when read from the database; fillInsertStatement takes the model id as an argument
     * and ignores this field.
     */
    public @Nullable String model_id;

    public ModelParam() {
        super();
    }

    public ModelParam(String key, String value) {
        super();
        this.key = key;
        this.value = value;
    }

    public ModelParam(@Nullable String model_id, String key, String value) {
        super();
        this.key = key;
        this.value = value;
        this.model_id = model_id;
    }

    /**
     * The key must be non-null because protobuf setters reject null, while a null value is simply
     * left unset.
     */
    public Service.LoggedModelParameter toMLflowLoggedModelParam() {
        Service.LoggedModelParameter.Builder parambuilder = Service.LoggedModelParameter.newBuilder()
                                                                                        .setKey(key);
        if (value != null) {
            parambuilder.setValue(value);
        }
        return parambuilder.build();
    }

    /**
     * Keeps the input order; the list passed in must not hold null elements.
     */
    public static List<Service.LoggedModelParameter> toMLflowLoggedModelParams(List<ModelParam> modelTags) {
        return modelTags.stream()
                        .map(ModelParam::toMLflowLoggedModelParam)
                        .collect(Collectors.toList());
    }

    /**
     * Binds four parameters in order: project key, model id, key, value; the value may be null.
     */
    public void fillInsertStatement(PreparedStatement ps, String projectKey, String modelId) throws SQLException {
        int i = 0;
        ps.setString(++i, projectKey);
        ps.setString(++i, modelId);
        ps.setString(++i, key);
        ps.setString(++i, value);
    }

    /**
     * Reads the owning model id as well, so parameters loaded for several models can be grouped by
     * it.
     */
    public static ModelParam fromDBResult(ResultSet rs) throws SQLException {
        return new ModelParam(rs.getString("PARAM_MODEL_ID"), rs.getString("PARAM_KEY"), rs.getString("PARAM_VALUE"));
    }
}
