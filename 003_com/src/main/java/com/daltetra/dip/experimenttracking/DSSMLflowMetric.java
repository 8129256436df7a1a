/*
 * Represents one logged metric value, tied to either a run or a model, and moves it between JSON,
 * MLflow protobuf messages and JDBC statements. A static block registers a custom serializer with
 * the JSON utility when the class loads, so non-finite values are never written as raw numbers.
 * fromModelDBResult reads a model metric row, while the fill methods bind parameters in fixed
 * positions that must line up with the caller's SQL. Equality depends on whether both metrics
 * carry a run id.
 */
package com.daltetra.dip.experimenttracking;

import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.mlflow.api.proto.Service;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

@UIModel
public class DSSMLflowMetric {

    /**
     * Key identifying this metric.
     */
    public String key;

    /**
     * Value associated with this metric.
     */
    @UINullable
    public Double value;

    /**
     * The timestamp at which this metric was recorded.
     */
    public long timestamp;

    /**
     * Integer model training step (iteration) at which was the metric calculated. Defaults to 0.
     */
    public long step;

    /**
     * Value is not finite (it's not a real number)
     * */
    @UINullable
    public String invalidValue;

    /**
     * Only set if metric was logged for a run
     * */
    @UINullable
    public @Nullable String run_id;

    /**
     * Only set if metric was logged for a run
     * */
    @UINullable
    public @Nullable String run_uuid;

    /**
     * Only set if metric was logged for a model
     * */
    @UINullable
    public @Nullable String model_id;

    public DSSMLflowMetric() {}

    public DSSMLflowMetric(String key, double value, long step, long timestamp) {
        this.key = key;
        this.value = value;
        this.timestamp = timestamp;
        this.step = step;
    }

    public DSSMLflowMetric(String model_id, String key, double value, long step, long timestamp) {
        this(key, value, step, timestamp);
        this.model_id = model_id;
    }

    static {
        // The serializer writes only key, timestamp, step and value, plus a computed invalidValue.
        // The stored invalidValue, run_id, run_uuid and model_id fields are never emitted.
        JSON.registerAdapter(DSSMLflowMetric.class, new JsonSerializer<DSSMLflowMetric>() {
            public JsonElement serialize(final DSSMLflowMetric metric, final Type type, final JsonSerializationContext ctx) {
                // Non-finite values are written as 0, with the raw value in invalidValue
                final JsonObject ret = new JsonObject();
                ret.addProperty("key", metric.key);
                ret.addProperty("timestamp", metric.timestamp);
                ret.addProperty("step", metric.step);
                // A null value passes this test and is written as JSON null. NaN takes the else
                // branch and gives value 0 with invalidValue "NaN".
                if (metric.value == null || Double.isFinite(metric.value)) {
                    ret.addProperty("value", metric.value);
                } else {
                    ret.addProperty("value", 0);
                    ret.addProperty("invalidValue", Double.toString(metric.value));
                }
                return ret;
            }
        });
    }

    public Service.Metric toMLflowMetric() {
        // key and value must be non-null: protobuf setters reject null strings, and setValue takes
        // a primitive double, so a null Double throws when unboxed.
        Service.Metric.Builder mlflowMetricBuilder = Service.Metric.newBuilder();

        // set normal values
        mlflowMetricBuilder.setKey(key);
        mlflowMetricBuilder.setValue(value);
        mlflowMetricBuilder.setTimestamp(timestamp);
        mlflowMetricBuilder.setStep(step);

        return mlflowMetricBuilder.build();
    }

    /**
     * Converts each metric in list order, and an empty list gives an empty list.
     */
    public static List<Service.Metric> toMLflowMetrics(List<DSSMLflowMetric> modelMetrics) {
        return modelMetrics
                .stream()
                .map(DSSMLflowMetric::toMLflowMetric)
                .collect(Collectors.toList());
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DSSMLflowMetric)) return false;
        DSSMLflowMetric metric = (DSSMLflowMetric) o;
        // Run ids are compared only when both sides have a non-blank run_id. Otherwise model_id is
        // compared, so a run metric and a model metric with equal key, step and timestamp are
        // equal when both model_ids are null.
        if (!StringUtils.isBlank(run_id) && !StringUtils.isBlank(metric.run_id)) {
            // both is logged with run id
            return timestamp == metric.timestamp && step == metric.step &&
                    Objects.equals(run_id, metric.run_id) &&
                    Objects.equals(key, metric.key);
        } else {
            // is logged for model
            return timestamp == metric.timestamp && step == metric.step &&
                    Objects.equals(model_id, metric.model_id) &&
                    Objects.equals(key, metric.key);
        }
    }

    /**
     * Hashes only fields that both equals branches compare, so equal metrics always share a hash.
     */
    public int hashCode() {
        return Objects.hash(key, timestamp, step);
    }

    public static DSSMLflowMetric fromModelDBResult(ResultSet rs) throws SQLException {
        // JDBC getDouble returns 0 for SQL NULL, so a stored null value comes back as 0.0 rather
        // than null.
        return new DSSMLflowMetric(rs.getString("METRIC_MODEL_ID"),
                rs.getString("METRIC_KEY"),
                rs.getDouble("METRIC_VALUE"),
                rs.getLong("METRIC_STEP"),
                rs.getLong("METRIC_TIMESTAMP")
        );
    }

    public void fillModelInsertStatement(PreparedStatement ps, String projectKey, String modelId) throws SQLException {
        // Binds six parameters in order: project key, model id, key, value or SQL NULL, timestamp,
        // step.
        int i = 0;
        ps.setString(++i, projectKey);
        ps.setString(++i, modelId);
        ps.setString(++i, this.key);
        if (this.value != null) {
            ps.setDouble(++i, this.value);
        } else {
            ps.setNull(++i, Types.DOUBLE);
        }
        ps.setLong(++i, this.timestamp);
        ps.setLong(++i, this.step);
    }

    public void fillRunInsertStatement(final PreparedStatement ps, final String projectKey, final String runId, final String runUUID) throws SQLException {
        // Binds seven parameters: project key, run UUID, run id, key, value or NULL, timestamp,
        // step. runUUID is bound before runId, the reverse of the argument order.
        int i = 0;

        ps.setString(++i, projectKey);
        ps.setString(++i, runUUID);
        ps.setString(++i, runId);
        ps.setString(++i, this.key);
        if (this.value != null) {
            ps.setDouble(++i, this.value);
        } else {
            ps.setNull(++i, Types.DOUBLE);
        }
        ps.setLong(++i, this.timestamp);
        ps.setLong(++i, this.step);
    }

    public void fillRunUpdateStatement(final PreparedStatement ps, final String projectKey) throws SQLException {
        // Binds value first, then project key, the object's own run_id, key, step and timestamp,
        // with step before timestamp, unlike in the insert methods.
        int i = 0;
        if (this.value != null) {
            ps.setDouble(++i, this.value);
        } else {
            ps.setNull(++i, Types.DOUBLE);
        }
        ps.setString(++i, projectKey);
        ps.setString(++i, run_id);
        ps.setString(++i, this.key);
        ps.setLong(++i, this.step);
        ps.setLong(++i, this.timestamp);
    }
}
