/*
 * Models a global-scope API key that carries admin and user JSON property bags, a managed flag and
 * an expiry, on top of the configurable key's fields. Subclasses must supply deepCopy.
 * registerAdapter installs a JSON adapter that picks the concrete subclass on read and writes each
 * key by its runtime class. registerAdapter has to run before keys of this abstract type are
 * parsed, or the subclass choice is not applied.
 */
package com.daltetra.dip.security.model;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.ArrayList;

public abstract class AbstractGlobalScopePublicAPIKey extends ConfigurablePublicAPIKey {

    /**
     * A named list type fixes the element type, so a list of keys can be referred to by a plain
     * class.
     */
    public static class KeyList extends ArrayList<AbstractGlobalScopePublicAPIKey> {
        private static final long serialVersionUID = 1L;

    }

    public JsonObject adminProperties = new JsonObject();
    public JsonObject userProperties = new JsonObject();

    /**
     * Boxed so that clearManagedKeyField can set it to null; readers should use isManagedKey,
     * which treats null as false.
     */
    public Boolean managedKey = false;

    public int expiry = 0;

    public AbstractGlobalScopePublicAPIKey() {
    }

    public AbstractGlobalScopePublicAPIKey(AbstractGlobalScopePublicAPIKey globalScopePublicAPIKey) {
        super(globalScopePublicAPIKey);
        // The property objects are deep-copied so edits on the copy do not reach the source; the
        // source's property objects must be non-null.
        this.adminProperties = globalScopePublicAPIKey.adminProperties.deepCopy();
        this.userProperties = globalScopePublicAPIKey.userProperties.deepCopy();
        this.managedKey = globalScopePublicAPIKey.managedKey;
        this.expiry = globalScopePublicAPIKey.expiry;
    }

    /**
     * This must be a deep copy method
     */
    @Override
    public abstract AbstractGlobalScopePublicAPIKey deepCopy();

    @Override
    public boolean isManagedKey() {
        return managedKey != null && managedKey;
    }

    public void clearManagedKeyField() {
        this.managedKey = null;
    }

    public static void registerAdapter() {
        JSON.registerAdapter(AbstractGlobalScopePublicAPIKey.class, new JSON.Adapter<AbstractGlobalScopePublicAPIKey>() {
            @Override
            public AbstractGlobalScopePublicAPIKey deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                // Input that is not a JSON object makes getAsJsonObject throw before any subclass
                // is chosen.
                JsonObject obj = json.getAsJsonObject();

                // A present, non-null groups member selects the groups subclass: {"groups":["a"]}
                // gives GlobalScopePublicAPIKeyWithGroups, while {"groups":null} or no groups
                // member at all falls back to LegacyGlobalScopePublicAPIKey.
                if (obj.has("groups") && !obj.get("groups").isJsonNull()) {
                    return context.deserialize(json, GlobalScopePublicAPIKeyWithGroups.class);
                } else {
                    return context.deserialize(json, LegacyGlobalScopePublicAPIKey.class);
                }
            }

            @Override
            public JsonElement serialize(AbstractGlobalScopePublicAPIKey src, Type typeOfSrc, JsonSerializationContext context) {
                // Serializing by the runtime class writes the subclass's own fields, such as
                // groups, which the deserializer above relies on to pick the same subclass when
                // the key is read back.
                return context.serialize(src, src.getClass());
            }
        });
    }

}
