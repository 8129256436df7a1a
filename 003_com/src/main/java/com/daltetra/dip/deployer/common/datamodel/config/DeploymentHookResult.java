/*
 * Turns a hook's JSON reply into a status, a message and sensitive data through a custom Gson
 * deserializer, which registerJsonAdapters hands to the JSON utility. The status field is
 * required, and a missing or unrecognised status is reported as a JsonParseException that quotes
 * the reply's message.
 */
package com.daltetra.dip.deployer.common.datamodel.config;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Common response returned by hooks
 */
public class DeploymentHookResult {

    public enum ExecutionStatus {
        SUCCESS,
        WARNING,
        ERROR
    }

    public ExecutionStatus status;
    public String message;
    public String sensitiveData;

    /**
     * Parses of this class through JSON go through the deserializer below once this registration
     * has run.
     */
    public static void registerJsonAdapters() {
        JSON.registerAdapter(DeploymentHookResult.class, new Deserializer());
    }

    private static class Deserializer implements JsonDeserializer<DeploymentHookResult> {
        @Override
        public DeploymentHookResult deserialize(JsonElement jsonElement, Type type,
                                                JsonDeserializationContext jsonDeserializationContext)
            throws JsonParseException {
            DeploymentHookResult result = new DeploymentHookResult();
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            // message and sensitiveData are read before status so that both error texts below can
            // quote message.
            if (jsonObject.has("message")) {
                result.message = jsonDeserializationContext.deserialize(jsonObject.get("message"), String.class);
            }
            if (jsonObject.has("sensitiveData")) {
                result.sensitiveData = jsonDeserializationContext.deserialize(jsonObject.get("sensitiveData"),
                        String.class);
            }

            if (jsonObject.has("status")) {
                String responseStatus = jsonDeserializationContext.deserialize(jsonObject.get("status"), String.class);
                // Exact, case-sensitive match against the enum names: "WARNING" maps to WARNING,
                // but "warning" matches nothing. The return inside the loop means only an
                // unmatched status reaches the throw.
                for (ExecutionStatus status : ExecutionStatus.values()) {
                    if (status.name().equals(responseStatus)) {
                        result.status = status;
                        return result;
                    }
                }
                // The text lists the accepted names joined by commas, for example "SUCCESS,
                // WARNING, ERROR".
                throw new JsonParseException(String.format(
                        "Unknown status returned by hook: %s. The possible statuses are: %s (message in response is: %s)",
                        responseStatus,
                        Arrays.stream(ExecutionStatus.values())
                                .map(Enum::name)
                                .collect(Collectors.joining(", ")),
                        result.message));
            } else {
                // A reply without a status fails even when it carries a message or sensitive data.
                throw new JsonParseException(String.format("Missing status field in hook response (message in response is: %s)", result.message));
            }
        }
    }
}
