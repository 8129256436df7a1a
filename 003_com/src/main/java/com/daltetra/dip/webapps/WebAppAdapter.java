/*
 * Gson adapter for WebApp, written by hand because params is polymorphic. The "type" field selects
 * the WebAppParams subclass from a static registry that registerType fills. Deserialization
 * requires a registered type and a params object, which comes either from the JSON or from the
 * subclass's no-argument constructor. All other fields are copied only when present and not JSON
 * null. Serialization always writes type, hasLegacyBackendURL and isVirtual, writes file-transient
 * fields only when the context allows them, and writes every other field only when it is non-null.
 */
package com.daltetra.dip.webapps;

import com.daltetra.dip.coremodel.Checklists;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum WebAppAdapter implements com.daltetra.dip.utils.JSON.Adapter<WebApp> {
    INSTANCE;

    /**
     * A synchronized map, so registration and lookup can run on different threads. Registering the
     * same type again replaces the earlier class.
     */
    private final static Map<String, Class<? extends WebApp.WebAppParams>> webAppParamsMap = Collections.synchronizedMap(new HashMap<String, Class<? extends WebApp.WebAppParams>>());

    public static void registerType(String type, Class<? extends WebApp.WebAppParams> clazz) {
        webAppParamsMap.put(type, clazz);
    }

    @Override
    public WebApp deserialize(JsonElement jsonElement, Type webAppType,
            JsonDeserializationContext ctx) {
        WebApp webApp = new WebApp();

        JsonObject jsonObj = jsonElement.getAsJsonObject();
        // type is checked first because it decides which params class the rest of the method uses.
        if (!has(jsonObj, "type")) {
            throw new IllegalStateException("Cannot deserialize web app: 'type' is required");
        }
        webApp.type = jsonObj.get("type").getAsString();
        webApp.projectKey = getStringOrNull(jsonObj, "projectKey");
        webApp.id = getStringOrNull(jsonObj, "id");
        if (has(jsonObj, "storageFile")) {
            webApp.storageFile = ctx.deserialize(jsonObj.get("storageFile"), RelFile.class);
        }
        // The lookup happens before params are read, so an unregistered type fails even when the
        // JSON has no params at all.
        Class<? extends WebApp.WebAppParams> clazz = webAppParamsMap.get(webApp.type);
        if (clazz == null) {
            throw new JsonParseException("Web app type " + webApp.type + " is unknown");
        }
        if (has(jsonObj, "params")) {
            webApp.params = ctx.deserialize(jsonObj.get("params"), clazz);
        } else {
            // With no params in the JSON, a default instance is built. A failure to build it is
            // only logged here and then turned into a JsonParseException by the null check below.
            try {
                webApp.params = clazz.newInstance();
            } catch(Exception e) {
                logger.info("Failed to instanciate webapp params", e);
            }
        }
        if (webApp.params == null) {
            throw new JsonParseException("Web params are required");
        }
        if (has(jsonObj, "config")) {
            // A present config must be a JSON object, or Gson's getAsJsonObject throws. When
            // config is absent, WebApp's default empty object stays.
            webApp.config = jsonObj.get("config").getAsJsonObject();
        }
        webApp.name = getStringOrNull(jsonObj, "name");
        webApp.apiKey = getStringOrNull(jsonObj, "apiKey");
        // Absent or null boolean fields keep WebApp's false defaults.
        if (has(jsonObj, "hasLegacyBackendURL")) {
            webApp.hasLegacyBackendURL = jsonObj.get("hasLegacyBackendURL").getAsBoolean();
        }

        if (has(jsonObj, "versionTag")) {
            webApp.versionTag = ctx.deserialize(jsonObj.get("versionTag"), VersionTag.class);
        }

        if (has(jsonObj, "creationTag")) {
            webApp.creationTag = ctx.deserialize(jsonObj.get("creationTag"), VersionTag.class);
        }

        if (has(jsonObj, "cobuildTags")) {
            webApp.cobuildTags = ctx.deserialize(jsonObj.get("cobuildTags"), TaggableObjectsService.CobuildTags.class);
        }

        webApp.description = getStringOrNull(jsonObj, "description");
        webApp.shortDesc = getStringOrNull(jsonObj, "shortDesc");
        if (has(jsonObj, "tags")) {
            // Deserialized as a raw List, so element types follow Gson's default mapping for
            // untyped JSON values.
            webApp.tags = ctx.deserialize(jsonObj.get("tags"), List.class);
        }
        if (has(jsonObj, "checklists")) {
            webApp.checklists = ctx.deserialize(jsonObj.get("checklists"), Checklists.class);
        }

        if (has(jsonObj, "customFields")) {
            // Keeps the JsonObject node from the input tree itself instead of converting it.
            webApp.customFields = jsonObj.getAsJsonObject("customFields");
        }

        if (has(jsonObj, "isVirtual")) {
            webApp.isVirtual = jsonObj.get("isVirtual").getAsBoolean();
        }
        return webApp;
    }

    @Override
    public JsonElement serialize(WebApp webApp, Type webAppType,
            JsonSerializationContext ctx) {
        JsonObject jsonObj = new JsonObject();
        jsonObj.addProperty("type", webApp.type);
        // Written even when false, as isVirtual is below, so these flags always appear in stored
        // files.
        jsonObj.addProperty("hasLegacyBackendURL", webApp.hasLegacyBackendURL);
        // projectKey, id and storageFile are written only when the context does not exclude
        // file-transient fields. On-disk files therefore omit them, and the DAO fills them back in
        // from the path.
        if (!JSON.excludesFileTransient(ctx)) {
            if (webApp.projectKey != null) {
                jsonObj.addProperty("projectKey", webApp.projectKey);
            }
            if (webApp.id != null) {
                jsonObj.addProperty("id", webApp.id);
            }
            if (webApp.storageFile != null) {
                jsonObj.add("storageFile", ctx.serialize(webApp.storageFile));
            }
        }
        if (webApp.params != null) {
            jsonObj.add("params", ctx.serialize(webApp.params));
        }
        if (webApp.config != null) {
            jsonObj.add("config", ctx.serialize(webApp.config));
        }
        if (webApp.name != null) {
            jsonObj.addProperty("name", webApp.name);
        }
        if (webApp.apiKey != null) {
            jsonObj.addProperty("apiKey", webApp.apiKey);
        }

        if (webApp.versionTag != null) {
            jsonObj.add("versionTag", ctx.serialize(webApp.versionTag));
        }
        if (webApp.creationTag != null) {
            jsonObj.add("creationTag", ctx.serialize(webApp.creationTag));
        }
        if (webApp.cobuildTags != null) {
            jsonObj.add("cobuildTags", ctx.serialize(webApp.cobuildTags));
        }

        if (webApp.description != null) {
            jsonObj.addProperty("description", webApp.description);
        }
        if (webApp.shortDesc != null) {
            jsonObj.addProperty("shortDesc", webApp.shortDesc);
        }
        if (webApp.tags != null) {
            jsonObj.add("tags", ctx.serialize(webApp.tags));
        }
        if (webApp.checklists != null) {
            jsonObj.add("checklists", ctx.serialize(webApp.checklists));
        }

        if (webApp.customFields != null) {
            jsonObj.add("customFields", webApp.customFields);
        }

        jsonObj.addProperty("isVirtual", webApp.isVirtual);

        return jsonObj;
    }

    /**
     * Treats an explicit JSON null the same as a missing field. For example, {"name":null} leaves
     * name null and keeps boolean defaults.
     */
    public boolean has(JsonObject jsonObj, String field) {
        return jsonObj.has(field) && !jsonObj.get(field).isJsonNull();
    }

    public String getStringOrNull(JsonObject jsonObj, String field) {
        if (has(jsonObj, field)) {
            // Non-string primitives come back as their text, for example 3 becomes "3". An object
            // or array value makes Gson throw.
            return jsonObj.get(field).getAsString();
        }
        return null;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.webapps.serialization");
}
