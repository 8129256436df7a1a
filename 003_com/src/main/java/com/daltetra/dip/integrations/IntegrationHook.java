/*
 * Holds an integration hook as a type string plus a configuration object, and supplies a Gson
 * adapter that must be registered through registerAdapter before hooks are converted with the JSON
 * utility. On reading, the adapter takes "type" first, then asks IntegrationHooksRegistry for that
 * hook's metadata to choose the concrete configuration class. Writing uses the same lookup.
 * Equality and hashing compare configurations by their JSON text, not by reference.
 */
package com.daltetra.dip.integrations;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.Objects;

public class IntegrationHook {

    public String type;
    public IntegrationParams configuration;

    public String getType() {
        return type;
    }

    public IntegrationParams getConfiguration() {
        return configuration;
    }

    public <T extends IntegrationParams> T getConfigurationAs(Class<T> clazz) {
        // A configuration of another class throws ClassCastException, while a null configuration
        // comes back as null.
        return clazz.cast(configuration);
    }

    public IntegrationHook withType(String type) {
        this.type = type;
        return this;
    }

    public IntegrationHook withConfiguration(IntegrationParams configuration) {
        this.configuration = configuration;
        return this;
    }

    public static void registerAdapter() {
        JSON.registerAdapter(IntegrationHook.class, new JSON.Adapter<IntegrationHook>() {

            @Override
            public IntegrationHook deserialize(JsonElement json, Type paramType, JsonDeserializationContext context) throws JsonParseException {
                JsonObject jsonObj = json.getAsJsonObject();
                IntegrationHook hook = new IntegrationHook();
                JsonElement jsonType = jsonObj.get("type");
                if (jsonType != null) {
                    hook = hook.withType(jsonType.getAsString());
                }
                JsonElement jsonParams = jsonObj.get("configuration");
                // The configuration is only read when a type is present, because the registry
                // lookup depends on the type, so a configuration with no type is dropped.
                if (jsonParams != null && jsonType != null) {
                    // The hook passed to getMeta already carries the type set just above, which is
                    // why the type is handled first.
                    hook = hook.withConfiguration(context.deserialize(jsonParams, IntegrationHooksRegistry.getMeta(hook).configurationClass()));
                }
                return hook;
            }

            @Override
            public JsonElement serialize(IntegrationHook src, Type typeOfSrc, JsonSerializationContext context) {
                JsonObject jsonObj = new JsonObject();
                jsonObj.addProperty("type", src.getType());
                if (src.getConfiguration() != null) {
                    jsonObj.add("configuration", context.serialize(src.getConfiguration(), IntegrationHooksRegistry.getMeta(src).configurationClass()));
                }
                return jsonObj;
            }

        });
    }

    @Override
    public int hashCode() {
        // The configuration is hashed by its JSON form, which keeps hashCode consistent with
        // equals.
        return Objects.hash(type, JSON.json(configuration));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        IntegrationHook other = (IntegrationHook) obj;

        if (!Objects.equals(type, other.type)) return false;
            else if (configuration == null) return other.configuration == null;
            else if (other.configuration == null) return false;
            else return Objects.equals(configuration.getClass(), other.configuration.getClass()) && Objects.equals(JSON.json(configuration), JSON.json(other.configuration));
    }

}
