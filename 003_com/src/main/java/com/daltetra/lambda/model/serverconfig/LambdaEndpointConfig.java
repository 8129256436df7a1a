/*
 * Base of all endpoint configurations, carrying the id, type, tags and badges shared by every
 * kind. A static block registers a JSON adapter that reads the type string and hands the whole
 * object to the matching concrete class, so stored JSON is read back into the right subclass.
 * Helper methods use the type to tell whether the endpoint runs user-written code and which file
 * extension that code uses.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.badges.TypeBadge;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public abstract class LambdaEndpointConfig {
    public static enum EndpointType {
        STD_PREDICTION,
        STD_FORECAST,
        STD_CAUSAL_PREDICTION,
        STD_MULTITARGET_PREDICTION,
        CUSTOM_PREDICTION,
        CUSTOM_R_PREDICTION,
        R_FUNCTION,
        PY_FUNCTION,
        DATASETS_LOOKUP,
        SQL_QUERY,
        STD_CLUSTERING,
        LLM_PROMPT
    }

    public String id;
    /**
     * Defaults to STD_PREDICTION, which the adapter maps to PredictionEndpointConfig.
     */
    public EndpointType type = EndpointType.STD_PREDICTION;
    public List<String> tags = new ArrayList<>();
    public List<TypeBadge> typeBadges = new ArrayList<>();

    static {
        // Registration happens when this class is first initialized, so the adapter is in place
        // only after the class has been loaded.
        JSON.registerAdapter(LambdaEndpointConfig.class, new JSON.Adapter<LambdaEndpointConfig>(){
            @Override
            public LambdaEndpointConfig deserialize(JsonElement json, Type scriptType, JsonDeserializationContext context) throws JsonParseException {
                JsonObject jsonObj = json.getAsJsonObject();
                // The five standard model types share PredictionEndpointConfig. A missing type
                // field makes get return null, and the lookup fails with a NullPointerException
                // before any branch matches.
                if(jsonObj.get("type").getAsString().equals(EndpointType.STD_PREDICTION.toString())
                        || jsonObj.get("type").getAsString().equals(EndpointType.STD_FORECAST.toString())
                        || jsonObj.get("type").getAsString().equals(EndpointType.STD_CAUSAL_PREDICTION.toString())
                        || jsonObj.get("type").getAsString().equals(EndpointType.STD_MULTITARGET_PREDICTION.toString())
                        || jsonObj.get("type").getAsString().equals(EndpointType.STD_CLUSTERING.toString())) {
                    return context.deserialize(json, PredictionEndpointConfig.class);
                }

                // This check and the R and LLM checks use string literals equal to the enum
                // constant names.
                if(jsonObj.get("type").getAsString().equals("CUSTOM_PREDICTION")) {
                    return context.deserialize(json, CustomPythonPredictionEndpointConfig.class);
                }

                if(jsonObj.get("type").getAsString().equals("CUSTOM_R_PREDICTION")) {
                    return context.deserialize(json, CustomRPredictionEndpointConfig.class);
                }

                if(jsonObj.get("type").getAsString().equals(EndpointType.R_FUNCTION.toString())) {
                    return context.deserialize(json, RFunctionEndpointConfig.class);
                }

                if(jsonObj.get("type").getAsString().equals(EndpointType.PY_FUNCTION.toString())) {
                    return context.deserialize(json, PyFunctionEndpointConfig.class);
                }

                if(jsonObj.get("type").getAsString().equals(EndpointType.SQL_QUERY.toString())) {
                    return context.deserialize(json, SQLQueryEndpointConfig.class);
                }

                if(jsonObj.get("type").getAsString().equals(EndpointType.DATASETS_LOOKUP.toString())) {
                    return context.deserialize(json, DatasetsLookupEndpointConfig.class);
                }

                if(jsonObj.get("type").getAsString().equals("LLM_PROMPT")) {
                    // LLM prompt endpoints only keep their id and type, in a placeholder config
                    LambdaEndpointConfig dummyConfig = new LambdaEndpointConfig() {};
                    dummyConfig.id = jsonObj.get("id").getAsString();
                    dummyConfig.type = EndpointType.LLM_PROMPT;
                    return dummyConfig;
                }

                // Every EndpointType value is matched above, so only type strings outside the enum
                // get here, raising an Error rather than a JsonParseException.
                throw new Error("Unknown endpoint type: " + jsonObj.get("type"));
            }

            @Override
            public JsonElement serialize(LambdaEndpointConfig task, Type type,
                                         JsonSerializationContext ctx) {
                // Serialization is left to the context unchanged, with no type-based dispatch.
                return ctx.serialize(task);
            }
        });
    }

    /**
     * True for the four types with user-written code: custom Python and R predictions, and Python
     * and R functions.
     */
    public boolean hasCustomCode() {
        return type.equals(EndpointType.CUSTOM_R_PREDICTION) ||
                type.equals(EndpointType.R_FUNCTION) ||
                type.equals(EndpointType.PY_FUNCTION) ||
                type.equals(EndpointType.CUSTOM_PREDICTION);
    }

    public @Nullable String getCodeFileExtension() {
        if (this.hasCustomCode()) {
            // R for CUSTOM_R_PREDICTION and R_FUNCTION, py for CUSTOM_PREDICTION and PY_FUNCTION;
            // types without custom code get null.
            return (!(this.type.equals(EndpointType.CUSTOM_R_PREDICTION) || this.type.equals(EndpointType.R_FUNCTION))) ? "py": "R";
        } else {
            return null;
        }
    }
}
