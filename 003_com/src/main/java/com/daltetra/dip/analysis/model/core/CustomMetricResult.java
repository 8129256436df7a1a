/*
 * Base of the results produced by evaluating a custom metric, holding the measure that was
 * evaluated and whether the evaluation succeeded. Its static block registers a JSON adapter when
 * the class is initialized; the adapter picks the concrete subclass from the fields present in the
 * JSON, checking a failed didSucceed first and then rowByRowValues, rowByRowStringValues, value
 * and values in that order. Serialization hands the object back to the JSON context.
 */
package com.daltetra.dip.analysis.model.core;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;

@UIModel
public abstract class CustomMetricResult {
    public BaseCustomEvaluationMeasure metric;
    public boolean didSucceed;

    static {
        JSON.registerAdapter(CustomMetricResult.class, new JSON.Adapter<CustomMetricResult>() {
            @Override
            public CustomMetricResult deserialize(JsonElement jsonElement, Type scriptType, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {

                JsonObject jsonObj = jsonElement.getAsJsonObject();

                // A missing didSucceed does not mean failure; only an explicit false does. For
                // example {"didSucceed": false, "value": 1.0} still becomes a CustomMetricFailure
                // because this check runs first.
                if (jsonObj.has("didSucceed") && !jsonObj.get("didSucceed").getAsBoolean()) {
                    return jsonDeserializationContext.deserialize(jsonElement, CustomMetricFailure.class);
                }
                // Checked before "value", so JSON carrying both rowByRowValues and value becomes a
                // RowByRowCustomMetricSuccess.
                if (jsonObj.has("rowByRowValues")) {
                    return jsonDeserializationContext.deserialize(jsonElement, RowByRowCustomMetricSuccess.class);
                }

                if (jsonObj.has("rowByRowStringValues")) {
                    return jsonDeserializationContext.deserialize(jsonElement, RowByRowStringSuccess.class);
                }

                if (jsonObj.has("value")) {
                    return jsonDeserializationContext.deserialize(jsonElement, CustomMetricSuccess.class);
                }
                // "values" is tried last among the success shapes, so a single "value" key takes
                // precedence.
                if (jsonObj.has("values")) {
                    return jsonDeserializationContext.deserialize(jsonElement, MultiCutCustomMetricSuccess.class);
                }

                // JSON matching none of the known shapes is logged in full before deserialization
                // is stopped.
                CustomMetricResult.logger.error("Failed to parse custom metric result:");
                CustomMetricResult.logger.error(jsonObj.toString());

                throw new IllegalArgumentException("Failed to parse custom metric result");
            }

            @Override
            public JsonElement serialize(CustomMetricResult params, Type type, JsonSerializationContext ctx) {
                return ctx.serialize(params);
            }
        });
    }

    /**
     * Declared after the static block but used only inside deserialize, which runs after class
     * initialization has set it.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.analysis.model.core");
}
