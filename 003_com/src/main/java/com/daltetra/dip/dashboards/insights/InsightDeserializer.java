/*
 * Turns insight JSON into Insight objects by copying the common fields by hand and deserializing
 * the type-specific params with the class registered for the insight's type. The single enum
 * instance registers itself as the Insight adapter with JSON when the enum class is initialized.
 * Param classes are added through registerType, so a type must be registered before any insight of
 * that type is read, otherwise parsing fails.
 */
package com.daltetra.dip.dashboards.insights;

import com.daltetra.dip.coremodel.Checklists;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.InsightParams;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum InsightDeserializer implements JsonDeserializer<Insight> {

    INSTANCE;

    // register as the JSON adapter for insights on class initialization
    static {
        JSON.registerAdapter(Insight.class, INSTANCE);
    }

    /**
     * Synchronized so registration and lookups from different threads do not corrupt the map; a
     * second registration for a type replaces the first.
     */
    private static final Map<String, Class<? extends InsightParams>> paramsMap = Collections.synchronizedMap(new HashMap<String, Class<? extends InsightParams>>());

    public static void registerType(String type, Class<? extends InsightParams> paramsClass) {
        paramsMap.put(type, paramsClass);
    }

    @Override
    public Insight deserialize(JsonElement jsonElement, Type scriptType, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        Insight ret = new Insight();
        JsonObject jsonObj = jsonElement.getAsJsonObject();

        // Fields other than type are optional and keep the Insight defaults when absent.
        if (jsonObj.has("id")) {
            ret.id = jsonObj.get("id").getAsString();
        }
        // Only name also tolerates an explicit JSON null; the other string fields call getAsString
        // directly.
        if (jsonObj.has("name") && !jsonObj.get("name").isJsonNull()) {
            ret.name = jsonObj.get("name").getAsString();
        }
        if (!jsonObj.has("type")) {
            // A missing type raises IllegalArgumentException rather than JsonParseException.
            throw new IllegalArgumentException("Type field is required for insights.");
        }
        ret.type = jsonObj.get("type").getAsString();

        Class<? extends InsightParams> paramsClass = paramsMap.get(ret.type);
        // An unregistered type, such as one whose InsightMeta was never registered, is rejected
        // with the insight id in the message.
        if (paramsClass == null) {
            throw new JsonParseException("Insight type " + ret.type + " is unknown. (id: " + ret.id + ")");
        }
        JsonElement paramJson = jsonObj.get("params");
        // With no params key, params stays unset rather than being defaulted.
        if (paramJson != null) {
            ret.params = jsonDeserializationContext.deserialize(paramJson, paramsClass);
        }
        if (jsonObj.has("projectKey")) {
            ret.projectKey = jsonObj.get("projectKey").getAsString();
        }
        if (jsonObj.has("owner")) {
            ret.owner = jsonObj.get("owner").getAsString();
        }
        if (jsonObj.has("shortDesc")) {
            ret.shortDesc = jsonObj.get("shortDesc").getAsString();
        }
        if (jsonObj.has("description")) {
            ret.description = jsonObj.get("description").getAsString();
        }
        if (jsonObj.has("checklists")) {
            ret.checklists = jsonDeserializationContext.deserialize(jsonObj.get("checklists"), Checklists.class);
        }
        if (jsonObj.has("tags")) {
            // Deserialized against the raw List type, so element types come from Gson's default
            // mapping.
            ret.tags = jsonDeserializationContext.deserialize(jsonObj.get("tags"), List.class);
        }
        if (jsonObj.has("listed")) {
            ret.listed = jsonObj.get("listed").getAsBoolean();
        }
        if (jsonObj.has("dashboardCreationId")) {
            ret.dashboardCreationId = jsonObj.get("dashboardCreationId").getAsString();
        }
        if (jsonObj.has("versionTag")) {
            ret.versionTag = jsonDeserializationContext.deserialize(jsonObj.get("versionTag"), VersionTag.class);
        }
        if (jsonObj.has("creationTag")) {
            ret.creationTag = jsonDeserializationContext.deserialize(jsonObj.get("creationTag"), VersionTag.class);
        }
        if (jsonObj.has("cobuildTags")) {
            ret.cobuildTags = jsonDeserializationContext.deserialize(jsonObj.get("cobuildTags"), TaggableObjectsService.CobuildTags.class);
        }
        if (jsonObj.has("customFields")) {
            // Kept as the raw JSON object tree, not mapped to a Java type.
            ret.customFields = jsonObj.getAsJsonObject("customFields");
        }
        return ret;
    }

}
