/*
 * Turns a recipe type string and a JSON object into an AIRecipe instance. getMeta finds the target
 * class in a fixed table of eleven types, rejects unknown types, and then has JSON.parse fill that
 * class from the object.
 */
package com.daltetra.dip.aigenerations.recipes;

import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.collect.ImmutableMap;
import com.google.gson.JsonObject;

import java.util.Map;

public class AIRecipeFactory {

    /**
     * Building the ImmutableMap fails on duplicate keys, so the type constants must not clash with
     * the literal keys.
     */
    private final static Map<String, Class<? extends AIRecipe>> library = ImmutableMap.<String, Class<? extends AIRecipe>>builder()
            .put("distinct", AIDistinct.class)
            .put("grouping", AIGrouping.class)
            .put("join", AIJoin.class)
            .put("pivot", AIPivot.class)
            .put(AISampling.type, AISampling.class)
            .put(AIShaker.type, AIShaker.class)
            .put(AISort.type, AISort.class)
            .put("split", AISplit.class)
            .put("topn", AITopn.class)
            .put("vstack", AIVstack.class)
            .put("window", AIWindow.class)
            .build();

    public static AIRecipe getMeta(String type, JsonObject obj) throws Exception {
        final Class<? extends AIRecipe> aiMeta = library.get(type);
        // The lookup is exact and case-sensitive, so "Join" is rejected while "join" is accepted.
        if (aiMeta == null) {
            throw new IllegalArgumentException("Unknown type: " + type);
        }
        // Parsing runs only after the type check passes, and any parse failure propagates to the
        // caller.
        return JSON.parse(obj, aiMeta);
    }
}
