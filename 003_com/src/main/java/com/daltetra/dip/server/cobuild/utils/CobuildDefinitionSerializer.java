/*
 * Converts any definition object into a Gson JSON tree by pretty-printing it with HTML escaping
 * undone and parsing the text back. A null parse result fails with the given message.
 */
package com.daltetra.dip.server.cobuild.utils;

import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.gson.JsonElement;

public final class CobuildDefinitionSerializer {
    private CobuildDefinitionSerializer() {
    }

    public static JsonElement toJsonElement(Object definition) {
        JsonElement htmlUnescapedDefinition = JSON.parse(JSON.prettyUnescapeHtml(definition), JsonElement.class);
        return Preconditions.checkNotNull(htmlUnescapedDefinition, "Could not serialize definition as JSON");
    }
}
