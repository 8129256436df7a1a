/*
 * Turns chart definitions from tool requests into ChartDef objects, and trims a raw
 * chart-definition JSON object down to the keys its chart type's schema allows. Any parse failure
 * becomes a CobuildToolValidationException whose message names the field. parseChartDefs sends
 * each Jackson node through its string form into a Gson object and then through parseChartDef.
 * cleanChartDef resolves the chart type, looks up its schema definition and reads the generated
 * schema's properties through a static per-type cache.
 */
package com.daltetra.dip.server.cobuild.tools.common;

import com.daltetra.dip.charts.ai.AIChartGenerationModels;
import com.daltetra.dip.charts.ai.AIChartGenerationModels.SchemaDefinition;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.ChartType;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaGenerator;
import com.daltetra.dip.utils.JSON;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CobuildChartDefParser {
    /**
     * Static map shared by all callers, holding one generated schema per chart type;
     * computeIfAbsent fills a key on first use and later calls reuse that entry.
     */
    private static final Map<ChartType, JsonObject> DEFINE_CHART_SCHEMA_CACHE = new ConcurrentHashMap<>();

    private CobuildChartDefParser() {}

    /**
     * Any exception from JSON.parse is rethrown as a validation error, with double quotes in the
     * cause's message turned into single quotes.
     */
    public static ChartDef parseChartDef(JsonObject chartDef) {
        try {
            return JSON.parse(chartDef, ChartDef.class);
        } catch (Exception e) {
            throw new CobuildToolValidationException("Invalid 'chartDef': "
                    + exceptionMessage(e).replace("\"", "'"));
        }
    }

    /**
     * Fails on a null or empty list and stops at the first bad element, naming it by index: a null
     * third element gives "Invalid 'chartDefs[2]': value cannot be null".
     */
    public static List<ChartDef> parseChartDefs(List<ObjectNode> rawDefs) {
        if (rawDefs == null || rawDefs.isEmpty()) {
            throw new CobuildToolValidationException("Invalid request: missing chart definitions, provide non-empty 'chartDefs'");
        }
        List<ChartDef> parsedDefs = new ArrayList<>(rawDefs.size());
        for (int i = 0; i < rawDefs.size(); i++) {
            String fieldName = "chartDefs[" + i + "]";
            ObjectNode rawDef = rawDefs.get(i);
            if (rawDef == null) {
                throw new CobuildToolValidationException("Invalid '" + fieldName + "': value cannot be null");
            }
            try {
                // The node's string form is parsed into a Gson JsonObject because parseChartDef
                // takes the Gson type.
                parsedDefs.add(parseChartDef(JSON.parse(rawDef.toString(), JsonObject.class)));
            } catch (CobuildToolValidationException e) {
                // Errors from parseChartDef are passed on as they are, so their message is not
                // wrapped a second time with the index prefix.
                throw e;
            } catch (Exception e) {
                throw new CobuildToolValidationException("Invalid '" + fieldName + "': "
                        + exceptionMessage(e).replace("\"", "'"));
            }
        }
        return parsedDefs;
    }

    /**
     * Returns the input object itself when the type is missing, not a primitive or not a ChartType
     * name, or when schemaFor throws IllegalArgumentException. Otherwise it builds a new object
     * holding id, type and variant plus only those schema properties present in the input.
     */
    public static JsonObject cleanChartDef(JsonObject chartDef) {
        ChartType type = chartType(chartDef);
        if (type == null) {
            return chartDef;
        }
        final SchemaDefinition schemaDefinition;
        try {
            schemaDefinition = AIChartGenerationModels.schemaFor(type);
        } catch (IllegalArgumentException ignored) {
            return chartDef;
        }
        JsonObject schema = cachedDefineChartSchema(type, schemaDefinition);
        JsonObject cleanedDef = new JsonObject();
        if (chartDef.has("id")) {
            cleanedDef.add("id", chartDef.get("id"));
        }
        if (chartDef.has("type")) {
            cleanedDef.add("type", chartDef.get("type"));
        }
        if (chartDef.has("variant")) {
            cleanedDef.add("variant", chartDef.get("variant"));
        }
        // With no usable "properties" object in the schema, only id, type and variant survive.
        if (schema == null || !schema.has("properties") || !schema.get("properties").isJsonObject()) {
            return cleanedDef;
        }
        JsonObject properties = schema.getAsJsonObject("properties");
        for (String key : properties.keySet()) {
            // "message" is dropped even when the schema lists it and the input has it.
            if ("message".equals(key)) {
                continue;
            }
            if (chartDef.has(key)) {
                cleanedDef.add(key, chartDef.get(key));
            }
        }
        return cleanedDef;
    }

    /**
     * Falls back to toString when the message is null, so the text at least carries the exception
     * class name.
     */
    private static String exceptionMessage(Exception e) {
        return e.getMessage() == null ? e.toString() : e.getMessage();
    }

    private static JsonObject cachedDefineChartSchema(ChartType chartType, SchemaDefinition schemaDefinition) {
        return DEFINE_CHART_SCHEMA_CACHE.computeIfAbsent(chartType,
                ignored -> JsonSchemaGenerator.generateSchema(schemaDefinition.schemaClass(), false));
    }

    /**
     * valueOf needs an exact constant name, so any mismatched spelling yields null and the caller
     * leaves the definition unchanged.
     */
    private static ChartType chartType(JsonObject chartDef) {
        if (!chartDef.has("type") || !chartDef.get("type").isJsonPrimitive()) {
            return null;
        }
        try {
            return ChartType.valueOf(chartDef.get("type").getAsString());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
