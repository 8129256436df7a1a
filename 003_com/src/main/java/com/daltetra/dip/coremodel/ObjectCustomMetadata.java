/*
 * Holds key/value pairs in a JSON object that is empty, not null, when constructed.
 */
package com.daltetra.dip.coremodel;

import com.google.gson.JsonObject;

/**
 * Metadata extensions
 */
public class ObjectCustomMetadata {
    public JsonObject kv = new JsonObject();
}
