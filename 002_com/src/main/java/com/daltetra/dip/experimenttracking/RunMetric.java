/*
 * Represents one tracked metric point (key, value, step and timestamp) and converts it to an
 * MLflow protobuf metric. A static initializer registers a custom Gson serializer with the JSON
 * helper when the class loads. That serializer keeps JSON output valid for non-finite values.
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

    // NaN or Infinity are not handled so we store it here
    @UINullable
    public String invalidValue;

    public RunMetric() {
    }

    /**
     * Parameter order is step before timestamp, unlike the field order, so callers must pass them
     * that way.
     */
    public RunMetric(String key, double value, long step, long timestamp) {
        this.key = key;
        this.value = value;
        this.timestamp = timestamp;
        this.step = step;
    }

    public Service.Metric toMLflowMetric() {
        Service.Metric.Builder mlflowMetricBuilder = Service.Metric.newBuilder();
        mlflowMetricBuilder.setKey(key);
        // Passes value unchanged, including NaN or infinite values; only the JSON path rewrites
        // them.
        mlflowMetricBuilder.setValue(value);
        mlflowMetricBuilder.setTimestamp(timestamp);
        mlflowMetricBuilder.setStep(step);
        return mlflowMetricBuilder.build();
    }

    static {
        JSON.registerAdapter(RunMetric.class, new JsonSerializer<RunMetric>() {
            @Override
            public JsonElement serialize(RunMetric runMetric, Type type, JsonSerializationContext jsonSerializationContext) {
                JsonObject ret = new JsonObject();
                // The invalidValue field on the object is ignored here and is recomputed from
                // value each time.
                ret.addProperty("key", runMetric.key);
                ret.addProperty("timestamp", runMetric.timestamp);
                ret.addProperty("step", runMetric.step);
                // Example: a value of positive infinity serializes as "value": 0 with
                // "invalidValue": "Infinity".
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RunMetric)) return false;
        RunMetric runMetric = (RunMetric) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. This matches
        // the boxed value used by hashCode. invalidValue takes no part in equality.
        return Double.compare(runMetric.value, value) == 0 &&
                timestamp == runMetric.timestamp && step == runMetric.step &&
                Objects.equals(key, runMetric.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value, timestamp, step);
    }
}
