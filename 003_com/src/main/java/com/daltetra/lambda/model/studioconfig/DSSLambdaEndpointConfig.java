/*
 * Base of all design-side endpoint configs, holding id, type, tags and an optional OpenAPI
 * document. A static block registers a JSON adapter for this base class that reads the "type"
 * string and hands the whole element back to the Gson context as the matching concrete subclass,
 * so endpoints held as the base type come back with their subclass fields. The adapter is
 * registered once, when this class is initialized. Serialization goes straight to the context.
 */
package com.daltetra.lambda.model.studioconfig;

import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig.EndpointType;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public abstract class DSSLambdaEndpointConfig {
    public String id;
    /**
     * Default applies only to objects built in code; JSON input must carry an explicit "type" for
     * the adapter to dispatch.
     */
    public EndpointType type = EndpointType.STD_PREDICTION;
    /**
     * Declared non-null and starts empty.
     */
    public @NonNull List<String> tags = new ArrayList<>();

    public @Nullable OpenAPIDoc openAPI;

    static {
        JSON.registerAdapter(DSSLambdaEndpointConfig.class, new JSON.Adapter<DSSLambdaEndpointConfig>() {

            @Override
            public DSSLambdaEndpointConfig deserialize(JsonElement jsonElement, Type scriptType, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
                JsonObject jsonObj = jsonElement.getAsJsonObject();
                // The five standard model types all map to DSSPredictionEndpointConfig. A missing
                // "type" key makes get return null, so getAsString throws a NullPointerException
                // before any branch is chosen.
                if (jsonObj.get("type").getAsString().equals(EndpointType.STD_PREDICTION.toString()) ||
                        jsonObj.get("type").getAsString().equals(EndpointType.STD_FORECAST.toString()) ||
                        jsonObj.get("type").getAsString().equals(EndpointType.STD_CAUSAL_PREDICTION.toString()) ||
                        jsonObj.get("type").getAsString().equals(EndpointType.STD_MULTITARGET_PREDICTION.toString()) ||
                        jsonObj.get("type").getAsString().equals(EndpointType.STD_CLUSTERING.toString())) {
                    return jsonDeserializationContext.deserialize(jsonElement, DSSPredictionEndpointConfig.class);
                } else if (jsonObj.get("type").getAsString().equals(EndpointType.CUSTOM_PREDICTION.toString())) {
                    return jsonDeserializationContext.deserialize(jsonElement, DSSCustomPythonPredictionEndpointConfig.class);
                } else if (jsonObj.get("type").getAsString().equals(EndpointType.CUSTOM_R_PREDICTION.toString())) {
                    return jsonDeserializationContext.deserialize(jsonElement, DSSCustomRPredictionEndpointConfig.class);
                } else if (jsonObj.get("type").getAsString().equals(EndpointType.R_FUNCTION.toString())) {
                    return jsonDeserializationContext.deserialize(jsonElement, DSSRFunctionEndpointConfig.class);
                } else if (jsonObj.get("type").getAsString().equals(EndpointType.PY_FUNCTION.toString())) {
                    return jsonDeserializationContext.deserialize(jsonElement, DSSPyFunctionEndpointConfig.class);
                } else if (jsonObj.get("type").getAsString().equals(EndpointType.SQL_QUERY.toString())) {
                    return jsonDeserializationContext.deserialize(jsonElement, DSSSQLQueryEndpointConfig.class);
                } else if (jsonObj.get("type").getAsString().equals(EndpointType.DATASETS_LOOKUP.toString())) {
                    return jsonDeserializationContext.deserialize(jsonElement, DSSDatasetsLookupEndpointConfig.class);
                } else if (jsonObj.get("type").getAsString().equals("LLM_PROMPT")) {
                    DSSLambdaEndpointConfig dummyConfig = new DSSLambdaEndpointConfig() {};
                    dummyConfig.id = jsonObj.get("id").getAsString();
                    dummyConfig.type = EndpointType.LLM_PROMPT;
                    return dummyConfig;
                }
                else {
                    // Any other value fails parsing, including an EndpointType constant not listed
                    // above. The message shows the raw JSON element, so "type": "FOO" gives
                    // Unknown endpoint type: "FOO" with the quotes.
                    throw new JsonParseException("Unknown endpoint type: " + jsonObj.get("type"));
                }
            }

            @Override
            public JsonElement serialize(DSSLambdaEndpointConfig task, Type type, JsonSerializationContext ctx) {
                // The context is given the object alone, so it works from the object's runtime
                // class and writes subclass fields too.
                return ctx.serialize(task);
            }
        });
    }
}
