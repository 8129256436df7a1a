/*
 * Rewrites a list of prepare steps written in the assistant's vocabulary into the step types and
 * parameter names the Prepare recipe expects. translateStepsList copies each step and resolves its
 * type from the first non-blank of type, processorType or name. It then moves parameters to params
 * and applies a per-type rewrite in a switch. The helpers check required params, trim params to an
 * allowed set and wrap single values in arrays. Steps of an unknown type, and ColumnSelector steps
 * without a non-empty exclude array, are dropped. A step with no type, no params object or a
 * missing required parameter throws IllegalArgumentException, and no list is returned.
 */
package com.daltetra.dip.aigenerations.text2prepare;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Translate AI Assistant like step to the step actually expected by Prepare recipe
 */
public final class Text2PrepareStepTranslator {

    private Text2PrepareStepTranslator() {
    }

    /**
     * Output order follows input order with skipped steps removed; all edits are made on step,
     * while error messages log rawStep as it was received.
     */
    public static List<JsonObject> translateStepsList(List<JsonObject> stepsList) {
        var cleanStepsList = new ArrayList<JsonObject>();
        for (var rawStep : stepsList) {
            var step = (JsonObject) JSON.deepCopy(rawStep);
            // For example {"type":" ","processorType":"Formula"} resolves to Formula, because
            // blank or non-primitive values are passed over.
            String type = firstNonBlankString(step, "type", "processorType", "name");
            if (type == null) {
                throw new IllegalArgumentException("Unable to find a type in one of the processors: " + JSON.log(rawStep));
            }

            // If both keys are present, the parameters value replaces params.
            if (step.has("parameters")) {
                step.add("params", step.get("parameters"));
                step.remove("parameters");
            }
            // params must be a JSON object; a missing key, JSON null or an array fails here.
            if (!step.has("params") || !step.get("params").isJsonObject()) {
                throw new IllegalArgumentException("Unable to find params in one of the processors: " + JSON.log(rawStep));
            }
            // params points into step, so each addProperty or add below changes step directly
            // until keepOnlyParams swaps in a new object.
            var params = step.getAsJsonObject("params");

            // Cases ending in break add the rewritten step to the result; cases ending in continue
            // drop it.
            switch (type) {
                case "ColumnSelector":
                    // The step is kept only when include exists and exclude is a non-empty array;
                    // it then becomes a column removal of the exclude list, and include is dropped
                    // by the trim.
                    if (!params.has("include") || !params.has("exclude") || !params.get("exclude").isJsonArray() || params.getAsJsonArray("exclude").isEmpty()) {
                        continue;
                    }

                    step.addProperty("type", "ColumnsSelector");
                    params.addProperty("appliesTo", "COLUMNS");
                    params.add("columns", params.get("exclude"));
                    params.addProperty("keep", false);
                    step.add("params", keepOnlyParams(params, "appliesTo", "columns", "keep"));
                    break;
                case "SimplifyText":
                    // inCol and outCol are copies, while the original inputColumn and outputColumn
                    // keys stay because params is not trimmed.
                    step.addProperty("type", "TextSimplifierProcessor");
                    params.add("inCol", params.get("inputColumn"));
                    params.add("outCol", params.get("outputColumn"));
                    break;
                case "RenameColumns":
                    step.addProperty("type", "ColumnRenamer");
                    // the rest seems aligned - example:
                    // "params":{"items":[{"from":"Price (USD)","to":"price"}]}
                    break;
                case "FlagOnValue":
                // These types pass through unchanged apart from the parameters rename.
                case "DateFormatter":
                case "MultiColumnByPrefixFold":
                    // the rest seems aligned
                    break;
                case "Formula":
                    step.addProperty("type", "CreateColumnWithGREL");
                    // outputColumn is copied into column before the check, and errorColumn
                    // defaults to an empty string, so only expression and a column or outputColumn
                    // can be missing.
                    if (params.has("outputColumn")) {
                        params.add("column", params.get("outputColumn"));
                    }
                    if (!params.has("errorColumn")) {
                        params.addProperty("errorColumn", "");
                    }
                    requireParams(type, params, "expression", "column", "errorColumn");
                    step.add("params", keepOnlyParams(params, "expression", "column", "errorColumn"));
                    break;
                case "FillEmptyWithValue":
                    requireParams(type, params, "columns", "value");
                    // The type name is kept and only appliesTo is chosen by count: ["a"] gives
                    // SINGLE_COLUMN, while ["a","b"] or an empty array gives COLUMNS.
                    if (params.getAsJsonArray("columns").size() == 1) {
                        params.addProperty("appliesTo", "SINGLE_COLUMN");
                    } else {
                        params.addProperty("appliesTo", "COLUMNS");
                    }
                    break;
                case "KeepOrRemoveRowsOnEmpty":
                    step.addProperty("type", "RemoveRowsOnEmpty");
                    requireParams(type, params, "column", "keep");
                    // For example {"column":"x","keep":true} becomes
                    // {"keep":true,"columns":["x"]}.
                    params.add("columns", singletonArray(params.get("column")));
                    params.remove("column");
                    break;
                case "RemoveColumns":
                    // RemoveColumns and KeepColumns map to the same ColumnsSelector shape and
                    // differ only in keep.
                    step.addProperty("type", "ColumnsSelector");
                    requireParams(type, params, "columns");
                    params.addProperty("appliesTo", "COLUMNS");
                    params.addProperty("keep", false);
                    step.add("params", keepOnlyParams(params, "appliesTo", "columns", "keep"));
                    break;
                case "KeepColumns":
                    step.addProperty("type", "ColumnsSelector");
                    requireParams(type, params, "columns");
                    params.addProperty("appliesTo", "COLUMNS");
                    params.addProperty("keep", true);
                    step.add("params", keepOnlyParams(params, "appliesTo", "columns", "keep"));
                    break;
                case "ColumnCopier":
                    // example : "params":{"columns":["file_modification_time_dt_tz"]}
                    break;
                case "ConcatColumns":
                    step.addProperty("type", "ColumnsConcat");
                    requireParams(type, params, "columns", "outputColumn");
                    // The delimiter defaults to one space and is copied into join; the trim then
                    // drops delimiter, so columns [a,b] with output c gives join " ".
                    if (!params.has("delimiter")) {
                        params.addProperty("delimiter", " ");
                    }
                    params.add("join", params.get("delimiter"));
                    step.add("params", keepOnlyParams(params, "columns", "outputColumn", "join"));
                    break;
                case "StringOperations":
                    // example {"type": "StringTransformer" ,"params": {"columns": ["category"], "mode": "TO_LOWER", "appliesTo": "SINGLE_COLUMN"}}
                    step.addProperty("type", "StringTransformer");
                    requireParams(type, params, "column", "mode");
                    // Mode is upper-cased, so "to_lower" becomes "TO_LOWER"; truncate_limit
                    // survives the trim only when it was given.
                    params.addProperty("mode", params.get("mode").getAsString().toUpperCase());
                    params.add("columns", singletonArray(params.get("column")));
                    params.addProperty("appliesTo", "SINGLE_COLUMN");
                    step.add("params", keepOnlyParams(params, "appliesTo", "columns", "mode", "truncate_limit"));
                    break;
                case "NumericalFormatConverter":
                    // example: {"type": "NumericalFormatConverter", "params": {"inFormat": "system", "input_column": "file_modification_time", "output_column": "file_modification_time_dt", "outFormat": "iso-date-time"}}
                    requireParams(type, params, "input_column", "output_column", "inFormat", "outFormat");
                    params.add("columns", singletonArray(params.get("input_column")));
                    // Unlike other mappings, outCol is also wrapped in an array here.
                    params.add("outCol", singletonArray(params.get("output_column")));
                    params.addProperty("appliesTo", "SINGLE_COLUMN");
                    step.add("params", keepOnlyParams(params, "appliesTo", "columns", "outCol", "inFormat", "outFormat"));
                    break;
                case "FilterOnNumericalRange":
                    // example : "type":"FilterOnNumericalRange", "params":{"column":"height_cm","mode":"KEEP","min":-Infinity,"max":1000}
                    String mode = params.has("mode") ? params.get("mode").getAsString() : "KEEP";
                    params.addProperty("action", "KEEP".equals(mode) ? "KEEP_ROW" : "REMOVE_ROW");
                    params.addProperty("appliesTo", "SINGLE_COLUMN");
                    params.add("columns", singletonArray(params.get("column")));
                    step.add("params", keepOnlyParams(params, "action", "appliesTo", "columns", "min", "max"));
                    break;
                case "FilterOnValues":
                    // example: "type":"FilterOnValues", "params":{"column":"city","mode":"REMOVE","values":["Paris"]}}
                    step.addProperty("type", "FilterOnValue");
                    params.addProperty("appliesTo", "SINGLE_COLUMN");
                    params.add("columns", singletonArray(params.get("column")));
                    // Mode is checked only after column is wrapped, and params is not trimmed, so
                    // column, mode and values remain alongside the new keys.
                    requireParams(type, params, "mode");
                    params.addProperty("action", "KEEP".equals(params.get("mode").getAsString()) ? "KEEP_ROW" : "REMOVE_ROW");
                    break;
                case "FilterOnDate":
                    // Example {"type": "FilterOnDate","params": {"mode": "KEEP","begin": 1704067200000,"end": 1880256000000,"column": "file_modification_time"}}
                    requireParams(type, params, "column", "mode");
                    params.addProperty("appliesTo", "SINGLE_COLUMN");
                    params.addProperty("filterType", "RANGE");
                    params.addProperty("timezone_id", "UTC");
                    params.add("columns", singletonArray(params.get("column")));
                    params.addProperty("action", "KEEP".equals(params.get("mode").getAsString()) ? "KEEP_ROW" : "REMOVE_ROW");
                    // begin and end become min and max only when present; with the example above,
                    // min is 1704067200000 and max is 1880256000000.
                    if (params.has("begin")) {
                        params.add("min", params.get("begin"));
                    }
                    if (params.has("end")) {
                        params.add("max", params.get("end"));
                    }
                    step.add("params", keepOnlyParams(params, "min", "max", "action", "appliesTo", "columns", "filterType", "timezone_id"));
                    break;
                case "FindReplaceString":
                    // {"type":"FindReplaceString", "params":{"inputColumn":"age","stringToReplace":"Twenty-nine","replacementString":"29"}}
                    step.addProperty("type", "FindReplace");
                    requireParams(type, params, "inputColumn", "stringToReplace", "replacementString");
                    params.add("columns", singletonArray(params.get("inputColumn")));
                    params.addProperty("appliesTo", "SINGLE_COLUMN");
                    params.addProperty("matching", "SUBSTRING");
                    // The single find and replace pair becomes a one-entry mapping array of from
                    // and to objects.
                    var substringReplacement = new JsonObject();
                    substringReplacement.add("from", params.get("stringToReplace"));
                    substringReplacement.add("to", params.get("replacementString"));
                    params.add("mapping", singletonArray(substringReplacement));
                    step.add("params", keepOnlyParams(params, "columns", "appliesTo", "matching", "mapping"));
                    break;
                case "FindReplaceMultipleStrings":
                    step.addProperty("type", "FindReplace");
                    requireParams(type, params, "inputColumn", "replacements");
                    params.add("columns", singletonArray(params.get("inputColumn")));
                    params.addProperty("appliesTo", "SINGLE_COLUMN");
                    params.addProperty("matching", "SUBSTRING");
                    // replacements is passed on as the mapping without checking its shape.
                    params.add("mapping", params.get("replacements"));
                    step.add("params", keepOnlyParams(params, "columns", "appliesTo", "matching", "mapping"));
                    break;
                case "FindReplaceRegexp":
                    // {"type":"FindReplaceRegexp", "params":{"inputColumn":"zip","patternToMatch":"[^0-9].*$","replacementString":""}}
                    step.addProperty("type", "FindReplace");
                    requireParams(type, params, "inputColumn", "patternToMatch", "replacementString");
                    params.add("columns", singletonArray(params.get("inputColumn")));
                    params.addProperty("appliesTo", "SINGLE_COLUMN");
                    // Same shape as FindReplaceString, but the mapping is matched as a pattern
                    // instead of a substring.
                    params.addProperty("matching", "PATTERN");
                    var regexpReplacement = new JsonObject();
                    regexpReplacement.add("from", params.get("patternToMatch"));
                    regexpReplacement.add("to", params.get("replacementString"));
                    params.add("mapping", singletonArray(regexpReplacement));
                    step.add("params", keepOnlyParams(params, "columns", "appliesTo", "matching", "mapping"));
                    break;
                case "RoundNumbers":
                    // example: "type":"RoundNumbers", "params":{"mode":"ROUND_HALF_UP","columns":["height_cm","weight_kg"],"places":1}}
                    step.addProperty("type", "RoundProcessor");
                    requireParams(type, params, "columns");
                    params.addProperty("appliesTo", "COLUMNS");
                    // Only columns is required; mode, places and precision are kept when given.
                    step.add("params", keepOnlyParams(params, "appliesTo", "columns", "mode", "places", "precision"));
                    break;
                case "ComputeDateDifferenceNow":
                    // example: "type":"ComputeDateDifferenceNow", "params":{"inputColumn":"birth_date","inputTimeUnit":"DAYS","outputColumn":"age_days","outputTimeUnit":"DAY"}}
                    step.addProperty("type", "DateDifference");
                    // output and input1 are copied before the check and are not validated; params
                    // is not trimmed.
                    params.add("output", params.get("outputColumn"));
                    params.add("input1", params.get("inputColumn"));
                    requireParams(type, params, "outputTimeUnit");
                    String outputUnit = params.get("outputTimeUnit").getAsString();
                    // The unit is pluralised when needed: "DAY" becomes "DAYS", and "DAYS" is left
                    // as it is.
                    if (!outputUnit.endsWith("S")) {
                        outputUnit += "S";
                    }
                    params.addProperty("outputUnit", outputUnit);
                    params.addProperty("compareTo", "NOW");
                    break;
                case "DateComponentsExtractor":
                    // example: "type":"DateComponentsExtractor", "params":{"columns":["current_date"],"components":["year"]}}
                    params.addProperty("timezone_id", "UTC");
                    break;
                case "ParseDateAuto":
                    // example: "type":"ParseDateAuto", "params":{"inputColumn":"sale_date","outputColumn":"sale_date_parsed"}}
                    requireParams(type, params, "inputColumn", "outputColumn");
                    break;
                case "ParseDateExplicitFormat":
                    // {"type":"ParseDateExplicitFormat","params":{"inputColumn":"sale_date","outputColumn":"sale_date_parsed","format":"dd-MM-yyyy","trimFirst":false}}
                    step.addProperty("type", "DateParser");
                    requireParams(type, params, "inputColumn", "outputColumn", "format");
                    params.add("columns", singletonArray(params.get("inputColumn")));
                    params.addProperty("appliesTo", "SINGLE_COLUMN");
                    params.add("outCol", params.get("outputColumn"));
                    // The single format is wrapped into the formats array.
                    params.add("formats", singletonArray(params.get("format")));
                    step.add("params", keepOnlyParams(params, "columns", "appliesTo", "outCol", "formats"));
                    break;
                case "RegexpExtractor":
                    // example : "type":"RegexpExtractor", "params":{"inputColumn":"email","patternToMatch":"([^@]+)","outputColumnsPrefix":"email_components_","removeInputColumn":false}}
                    requireParams(type, params, "inputColumn", "patternToMatch", "outputColumnsPrefix");
                    params.add("column", params.get("inputColumn"));
                    params.add("pattern", params.get("patternToMatch"));
                    params.add("prefix", params.get("outputColumnsPrefix"));
                    // removeInputColumn and the original names are dropped by the trim.
                    step.add("params", keepOnlyParams(params, "column", "pattern", "prefix"));
                    break;
                case "ColumnReorder":
                    // example : "type":"ColumnReorder", "params":{"mode":"LEFT","columns":["id","location","sent_email","sent_email_column_1","sent_email_column_2","listened","clicked"]}}
                    break;
                case "GeoIPResolver":
                    // example : "type":"GeoIPResolver", "params":{"ipColumnName":"client_ip"}}
                    break;
                case "ColumnSplitter":
                    // "type":"ColumnSplitter","params":{"column":"full_name","outColumns":["first_name","count","limitOutput"],"separator":" ","discardExtra":false,"discardMissing":false,"limit":3}}
                    if (params.has("limitOutput")) {
                        params.addProperty("startFrom", "beginning");
                    }
                    break;
                case "RemoveInvalidMeaning":
                    // {"type":"RemoveInvalidMeaning", "params":{"column":"gender","meaningToCheck":"GENDER"}}
                    step.addProperty("type", "FilterOnBadType");
                    requireParams(type, params, "column", "meaningToCheck");
                    params.addProperty("action", "REMOVE_ROW");
                    params.addProperty("appliesTo", "SINGLE_COLUMN");
                    params.add("columns", singletonArray(params.get("column")));
                    // This sets a type key inside params from meaningToCheck; the step type was
                    // already set to FilterOnBadType.
                    params.add("type", params.get("meaningToCheck"));
                    break;
                default:
                    // unsupported step types are skipped
                    continue;
            }

            cleanStepsList.add(step);
        }

        return cleanStepsList;
    }

    /**
     * Collects every missing or JSON-null name in the given order before throwing, so one message
     * lists them all. For example, a Formula missing expression and column reports "Missing
     * parameter expression, column for prepare step Formula". The type reported is the one
     * resolved from the input, not the rewritten one.
     */
    private static void requireParams(String type, JsonObject params, String... requiredParams) {
        var missingParams = new LinkedHashSet<String>();
        for (var param : requiredParams) {
            if (!params.has(param) || params.get(param).isJsonNull()) {
                missingParams.add(param);
            }
        }

        if (!missingParams.isEmpty()) {
            throw new IllegalArgumentException("Missing parameter " + String.join(", ", missingParams) + " for prepare step " + type);
        }
    }

    /**
     * Builds a new object holding only the allowed keys, in the source's order; allowed keys that
     * are absent are not created.
     */
    private static JsonObject keepOnlyParams(JsonObject params, String... allowedParams) {
        var allowed = Set.of(allowedParams);
        var cleanParams = new JsonObject();
        params.entrySet().stream()
            .filter(entry -> allowed.contains(entry.getKey()))
            .forEach(entry -> cleanParams.add(entry.getKey(), entry.getValue()));
        return cleanParams;
    }

    private static JsonArray singletonArray(JsonElement element) {
        var array = new JsonArray();
        array.add(element);
        return array;
    }

    /**
     * Numbers and booleans count as strings through getAsString; returns null when no listed field
     * holds a non-blank primitive.
     */
    private static @Nullable String firstNonBlankString(JsonObject object, String... fields) {
        for (var field : fields) {
            if (object.has(field) && object.get(field).isJsonPrimitive()) {
                var value = object.get(field).getAsString();
                if (StringUtils.isNotBlank(value)) {
                    return value;
                }
            }
        }
        return null;
    }
}
