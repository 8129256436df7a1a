/*
 * Holds one metric sample (key, value, step, timestamp) and converts it to an MLflow protobuf
 * Metric. A static initializer registers a custom JSON serializer so that non-finite values, which
 * JSON numbers can't express, are written as 0 plus a string in invalidValue. Equality and hashing
 * cover key, value, timestamp and step but not invalidValue.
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
import java.util.Objects;

@UIModel
public class RunMetric {
    public String key;

    @UINullable
    public double value;

    public long timestamp;
    public long step;

    @UINullable
    public String invalidValue;

    public RunMetric() {
    }

    /**
     * Arguments take step before timestamp, the reverse of the field order.
     */
    public RunMetric(String key, double value, long step, long timestamp) {
        this.key = key;
        this.value = value;
        this.timestamp = timestamp;
        this.step = step;
    }

    // Serialize NaN and Infinite values
    static {
        // Registration runs once, when the RunMetric class is first initialized.
        JSON.registerAdapter(RunMetric.class, new JsonSerializer<RunMetric>() {
            @Override
            public JsonElement serialize(RunMetric runMetric, Type type, JsonSerializationContext ctx) {
                JsonObject ret = new JsonObject();
                ret.addProperty("key", runMetric.key);
                ret.addProperty("timestamp", runMetric.timestamp);
                ret.addProperty("step", runMetric.step);
                // Example: value NaN gives "value": 0 and "invalidValue": "NaN"; negative infinity
                // gives "-Infinity". The invalidValue field itself is never read here.
                if (Double.isFinite(runMetric.value)) {
                    ret.addProperty("value", runMetric.value);
                } else {
                    ret.addProperty("value", 0);
                    ret.addProperty("invalidValue", Double.toString(runMetric.value));
                }
                return ret;
            }
        });
    }

    /**
     * Only the four core fields are copied; a non-finite value is passed through unchanged rather
     * than replaced by 0.
     */
    public Service.Metric toMLflowMetric() {
        Service.Metric.Builder mlflowMetricBuilder = Service.Metric.newBuilder();
        mlflowMetricBuilder.setKey(key);
        mlflowMetricBuilder.setValue(value);
        mlflowMetricBuilder.setTimestamp(timestamp);
        mlflowMetricBuilder.setStep(step);

        return mlflowMetricBuilder.build();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RunMetric)) return false;
        RunMetric runMetric = (RunMetric) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, matching the
        // boxed Double hash that Objects.hash uses.
        return Double.compare(runMetric.value, value) == 0 &&
                timestamp == runMetric.timestamp &&
                step == runMetric.step &&
                Objects.equals(key, runMetric.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value, timestamp, step);
    }
}
