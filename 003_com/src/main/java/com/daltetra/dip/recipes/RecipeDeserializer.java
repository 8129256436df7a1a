/*
 * Rebuilds a SerializedRecipe from JSON field by field. The params object is decoded into the
 * class registered for the recipe's "type", so each recipe type gets its own params class instead
 * of one generic shape. Loading the enum registers the singleton with JSON as the adapter for
 * SerializedRecipe. registerType fills the type-to-class table, and it must be called for a type
 * before any recipe of that type is read, or deserialization throws. Optional members are only
 * assigned when present, and nested objects go through the Gson context.
 */
package com.daltetra.dip.recipes;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.Checklists;
import com.daltetra.dip.coremodel.ObjectCustomMetadata;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.datalineage.RecipeManualLineageConfig;
import com.daltetra.dip.metrics.RecipeMetricsSettings;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.OverrideTable;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum RecipeDeserializer implements JsonDeserializer<SerializedRecipe> {
    INSTANCE;

    /**
     * Wrapped in a synchronized map, so registerType and lookups can run from different threads.
     * Registering a type a second time replaces its class.
     */
    private static final Map<String, Class<? extends RecipeParams>> paramsMap;
    
    static {
        JSON.registerAdapter(SerializedRecipe.class, INSTANCE);
        paramsMap = Collections.synchronizedMap(new HashMap<String, Class<? extends RecipeParams>>());
    }

    public static void registerType(String type, Class<? extends RecipeParams> paramsClass) {
        paramsMap.put(type, paramsClass);
    }

    @Override
    public SerializedRecipe deserialize(JsonElement jsonElement, Type scriptType, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        SerializedRecipe ret = new SerializedRecipe();

        JsonObject jsonObj = jsonElement.getAsJsonObject();

        // Fields missing from the JSON are not assigned, so they keep whatever a new
        // SerializedRecipe holds. "name" also skips an explicit JSON null.
        if (jsonObj.has("projectKey")) ret.projectKey = jsonObj.get("projectKey").getAsString();
        if (jsonObj.has("name") && !jsonObj.get("name").isJsonNull()) ret.name = jsonObj.get("name").getAsString();
        // Read without a presence check, because the params class lookup below depends on it.
        ret.type = jsonObj.get("type").getAsString();
        if (jsonObj.has("inputs")) {
            ret.setInputs_INT((Map<String, SerializedRecipe.InputRole>) jsonDeserializationContext.deserialize(
                    jsonObj.get("inputs"), new TypeToken<Map<String, SerializedRecipe.InputRole>>() {
                    }.getType()));
        }
        if (jsonObj.has("outputs")) {
            ret.setOutputs_INT((Map<String, SerializedRecipe.OutputRole>) jsonDeserializationContext.deserialize(
                    jsonObj.get("outputs"), new TypeToken<Map<String, SerializedRecipe.OutputRole>>() {
                    }.getType()));
        }
        if (jsonObj.has("neverRecomputeExistingPartitions")) ret.neverRecomputeExistingPartitions = jsonObj.get("neverRecomputeExistingPartitions").getAsBoolean();
        // Enum valueOf needs the exact constant name; any other string throws
        // IllegalArgumentException.
        if (jsonObj.has("hashPropagationBehavior")) ret.hashPropagationBehavior = SerializedRecipe.RecipeHashPropagationBehavior.valueOf(jsonObj.get("hashPropagationBehavior").getAsString());
        if (jsonObj.has("redispatchPartitioning")) ret.redispatchPartitioning = jsonObj.get("redispatchPartitioning").getAsBoolean();
        if (jsonObj.has("maxRunningActivities")) ret.maxRunningActivities = jsonObj.get("maxRunningActivities").getAsInt();
        if (jsonObj.has("manualLineageConfig")) ret.manualLineageConfig = jsonDeserializationContext.deserialize(jsonObj.get("manualLineageConfig"), new TypeToken<RecipeManualLineageConfig>(){}.getType());

        // The lookup runs whether or not "params" is present, so an unregistered type fails even
        // for a recipe without params. For example, after registerType("foo", FooParams.class), a
        // recipe of type "foo" gets its params decoded as FooParams.
        Class<? extends RecipeParams> paramsClass = paramsMap.get(ret.type);
        if (paramsClass == null) {
            throw new JsonParseException("recipe type " + ret.type + " is unknown");
        }

        JsonElement paramJson = jsonObj.get("params");
        if (paramJson != null) {
            // With no "params" member the field is left unassigned rather than set to a default
            // instance of the class.
            ret.params = jsonDeserializationContext.deserialize(paramJson, paramsClass);
        }

        if (jsonObj.has("shortDesc")) ret.shortDesc = jsonObj.get("shortDesc").getAsString();
        if (jsonObj.has("description")) ret.description = jsonObj.get("description").getAsString();
        if (jsonObj.has("checklists")) ret.checklists = jsonDeserializationContext.deserialize(jsonObj.get("checklists"), Checklists.class);
        if (jsonObj.has("doc")) ret.doc = jsonObj.get("doc").getAsString();
        // Decoded as a raw List, so the element types are whatever Gson picks for an untyped list.
        if (jsonObj.has("tags")) ret.tags = jsonDeserializationContext.deserialize(jsonObj.get("tags"), List.class);
        if (jsonObj.has("customMeta")) ret.customMeta = jsonDeserializationContext.deserialize(jsonObj.get("customMeta"), ObjectCustomMetadata.class);
        // Kept as a JsonObject tree instead of being mapped to a typed class.
        if (jsonObj.has("variables")) ret.variables = jsonDeserializationContext.deserialize(jsonObj.get("variables"), JsonObject.class);
        // An anonymous TypeToken subclass keeps the generic element type, so the list holds
        // CustomDatabaseProperty objects instead of untyped maps. The same applies to "labels"
        // below.
        if (jsonObj.has("dkuProperties")) ret.dkuProperties = jsonDeserializationContext.deserialize(jsonObj.get("dkuProperties"), new TypeToken<List<AbstractSQLConnection.CustomDatabaseProperty>>() {}.getType());
        if (jsonObj.has("overrideTable")) ret.overrideTable = jsonDeserializationContext.deserialize(jsonObj.get("overrideTable"), OverrideTable.class);
        if (jsonObj.has("metricsSettings")) ret.metricsSettings = jsonDeserializationContext.deserialize(jsonObj.get("metricsSettings"), RecipeMetricsSettings.class);
        if (jsonObj.has("versionTag")) ret.versionTag = jsonDeserializationContext.deserialize(jsonObj.get("versionTag"), VersionTag.class);
        if (jsonObj.has("creationTag")) ret.creationTag = jsonDeserializationContext.deserialize(jsonObj.get("creationTag"), VersionTag.class);
        if (jsonObj.has("cobuildTags")) ret.cobuildTags = jsonDeserializationContext.deserialize(jsonObj.get("cobuildTags"), TaggableObjectsService.CobuildTags.class);
        if (jsonObj.has("labels")) ret.labels = jsonDeserializationContext.deserialize(jsonObj.get("labels"), new TypeToken<List<SimpleKeyValue>>() {}.getType());

        // Stored as the JsonObject taken from the input tree without further decoding.
        // getAsJsonObject throws if the member is not an object.
        if (jsonObj.has("customFields")) ret.customFields = jsonObj.getAsJsonObject("customFields");

        return ret;
    }

}
