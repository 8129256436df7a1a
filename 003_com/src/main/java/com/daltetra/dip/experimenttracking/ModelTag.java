/*
 * A tag attached to a logged model. It is read from a row with TAG_* columns, bound into insert
 * and update statements and converted to the MLflow protobuf tag that LoggedModel adds to its info
 * part.
 */
package com.daltetra.dip.experimenttracking;

import com.daltetra.dss.shadelib.org.mlflow.api.proto.Service;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public class ModelTag extends MLflowKeyValue {
    /**
     * Set when read from the database; the statement fillers take the model id as an argument
     * instead of using this field.
     */
    public @Nullable String model_id;

    public ModelTag() {
        super();
    }

    public ModelTag(String key, String value) {
        super();
        this.key = key;
        this.value = value;
    }

    public ModelTag(@Nullable String model_id, String key, String value) {
        super();
        this.key = key;
        this.value = value;
        this.model_id = model_id;
    }

    /**
     * Both key and value are passed to protobuf setters unconditionally, and those reject null, so
     * a tag with a null value cannot be converted.
     */
    public Service.LoggedModelTag toMLflowLoggedModelTag() {
        return Service.LoggedModelTag.newBuilder()
                                     .setKey(key)
                                     .setValue(value)
                                     .build();
    }

    /**
     * Keeps the input order; the list passed in must not hold null elements.
     */
    public static List<Service.LoggedModelTag> toMLflowLoggedModelTags(List<ModelTag> modelTags) {
        return modelTags.stream()
                        .map(ModelTag::toMLflowLoggedModelTag)
                        .collect(Collectors.toList());
    }

    /**
     * Binds four parameters in order: project key, model id, key, value.
     */
    public void fillInsertStatement(PreparedStatement ps, String projectKey, String modelId) throws SQLException {
        int i = 0;
        ps.setString(++i, projectKey);
        ps.setString(++i, modelId);
        ps.setString(++i, key);
        ps.setString(++i, value);
    }

    /**
     * Binds the new value first, then project key, model id and key. The value is the only column
     * that changes, and these positions must match the update SQL.
     */
    public void fillUpdateStatement(PreparedStatement ps, String projectKey, String modelId) throws SQLException {
        int i = 0;
        ps.setString(++i, value);
        ps.setString(++i, projectKey);
        ps.setString(++i, modelId);
        ps.setString(++i, key);
    }

    /**
     * Reads the owning model id too, so tags loaded for several models can be grouped by it.
     */
    public static ModelTag fromDBResult(ResultSet rs) throws SQLException {
        return new ModelTag(rs.getString("TAG_MODEL_ID"), rs.getString("TAG_KEY"), rs.getString("TAG_VALUE"));
    }
}
