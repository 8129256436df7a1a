/*
 * Turns submitted chart definitions, given as JSON trees, into native ChartDef objects, and
 * exposes the JSON schemas they are checked against. Input first goes through normalizeChartDef
 * (nulls stripped, "message" dropped, custom-aggregation keys renamed, variant normalized). It
 * then goes through cleanChartDef (empty values removed, only schema properties kept).
 * validateAndParse maps the cleaned tree onto the type's schema class, runs Bean Validation and
 * the stacked_100 rule, and only then parses a ChartDef. Patches are validated on their own
 * fields, deep-merged onto the serialized existing chart, pruned when the type changes, and
 * parsed. Generated schemas are cached per ChartType in two static maps shared by all callers.
 */
package com.daltetra.dip.server.cobuild.tools.common;

import com.daltetra.dip.charts.ai.AIChartGenerationModels;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.ChartType;
import com.daltetra.dip.pivot.frontend.model.ChartVariant;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.utils.CobuildValidationErrorFormatter;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaGenerator;
import com.daltetra.dip.utils.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/// Parses and normalizes submitted `chartDef` objects against chart schemas.
public final class CobuildChartDefParser {
    /**
     * Define-chart schemas keyed by ChartType; callers inside this class read the cached object
     * directly, so it must never be mutated in place.
     */
    private static final Map<ChartType, JsonObject> DEFINE_CHART_SCHEMA_CACHE = new ConcurrentHashMap<>();
    /**
     * Complete schemas keyed by ChartType; completeSchema hands out deep copies so callers can
     * edit their copy without touching the cache.
     */
    private static final Map<ChartType, JsonObject> COMPLETE_CHART_SCHEMA_CACHE = new ConcurrentHashMap<>();
    /**
     * Unknown properties are ignored so that cleaned definitions still carrying id, type and
     * variant can be mapped onto schema classes that may not declare them.
     */
    private static final ObjectMapper VALIDATOR_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    /**
     * One Bean Validation validator is shared by all calls, which the Bean Validation API allows
     * because validators are thread-safe.
     */
    private static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();

    /**
     * Fields whose objects' "column" values are collected as dimension columns by
     * extractChartColumns.
     */
    private static final Set<String> DIMENSION_FIELDS = Set.of(
            "genericDimension0",
            "genericDimension1",
            "xDimension",
            "yDimension",
            "groupDimension",
            "uaXDimension",
            "uaYDimension",
            "uaColor",
            "uaSize",
            "uaShape",
            "geometry",
            "boxplotBreakdownDim"
    );

    /**
     * Fields whose "column" values are collected as measure columns; entries with function CUSTOM
     * are skipped for these only.
     */
    private static final Set<String> MEASURE_FIELDS = Set.of(
            "genericMeasures",
            "xMeasure",
            "yMeasure",
            "colorMeasure",
            "sizeMeasure",
            "boxplotValue"
    );

    /**
     * Both lists are deduplicated and keep the order in which each column was first seen.
     */
    public record ChartColumns(List<String> dimensions, List<String> measures) {}

    private CobuildChartDefParser() {
    }

    /// Parses a full chart definition and returns the native [ChartDef] object.
    public static ChartDef parseChartDef(ObjectNode chartDef) {
        // Full validation path: errors surface as CobuildToolValidationException with double
        // quotes turned into single quotes.
        return parseChartDef(toJsonObject(chartDef));
    }

    /// Applies a patch-shaped chart definition over an existing chart and returns the merged native chart.
    public static ChartDef mergeChartDefPatch(ChartDef existing, ObjectNode chartDefPatch) {
        // The patch is validated alone first, so a bad patch fails before any merge happens; the
        // merged result is only normalized and parsed, not schema-validated again.
        JsonObject patch = toJsonObject(chartDefPatch);
        validateChartDefPatch(existing, patch);
        JsonObject mergedChartDef = JSON.toJsonObject(existing);
        mergeObjectPatch(mergedChartDef, patch);
        // If the patch did not set a type, mergedType is the existing type and no pruning happens.
        ChartType mergedType = getChartType(mergedChartDef);
        if (mergedType != null && mergedType != existing.type) {
            removeFieldsUnsupportedByNewChartType(mergedChartDef, existing.type, mergedType);
        }
        return parseNativeChartDef(mergedChartDef);
    }

    /**
     * Nested objects are merged key by key, while arrays and primitives replace the target value
     * whole. Example: target {"s":{"a":1,"b":2}} with patch {"s":{"b":3}} gives
     * {"s":{"a":1,"b":3}}. Values are deep-copied so the merged tree shares nothing with the
     * patch. A JSON null in the patch is stored as-is, and the later stripNulls step then removes
     * that key.
     */
    private static void mergeObjectPatch(JsonObject target, JsonObject patch) {
        for (Map.Entry<String, JsonElement> entry : patch.entrySet()) {
            JsonElement targetValue = target.get(entry.getKey());
            JsonElement patchValue = entry.getValue();
            if (targetValue != null && targetValue.isJsonObject() && patchValue.isJsonObject()) {
                mergeObjectPatch(targetValue.getAsJsonObject(), patchValue.getAsJsonObject());
            } else {
                target.add(entry.getKey(), patchValue.deepCopy());
            }
        }
    }

    /**
     * Drops keys that the old type's schema declares and the new one does not, so leftovers from
     * the previous chart type do not reach the parser. Keys in neither schema are left alone. If
     * either type has no schema, nothing is removed.
     */
    private static void removeFieldsUnsupportedByNewChartType(JsonObject chartDef, ChartType previousType, ChartType newType) {
        JsonObject previousProperties = chartSchemaProperties(previousType);
        JsonObject newProperties = chartSchemaProperties(newType);
        if (previousProperties == null || newProperties == null) {
            return;
        }
        for (String key : previousProperties.keySet()) {
            if (!newProperties.has(key)) {
                chartDef.remove(key);
            }
        }
    }

    @Nullable
    private static JsonObject chartSchemaProperties(ChartType chartType) {
        try {
            AIChartGenerationModels.SchemaDefinition schemaDefinition = AIChartGenerationModels.schemaFor(chartType);
            return cachedDefineChartSchema(chartType, schemaDefinition).getAsJsonObject("properties");
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /// Returns the complete schema without its `required` list.
    public static JsonObject partialSchema(AIChartGenerationModels.SupportedChartType supportedType) {
        JsonObject schema = completeSchema(supportedType);
        // Safe to edit because completeSchema returns a deep copy, not the cached schema.
        schema.remove("required");
        return schema;
    }

    private static ChartDef parseChartDef(JsonObject submittedChartDef) {
        JsonObject normalizedChartDef = normalizeChartDef(submittedChartDef);
        ValidationResult validation = validateAndParse(normalizedChartDef);
        if (validation.error() != null) {
            throw new CobuildToolValidationException(validation.error().replace("\"", "'"));
        }
        return validation.chartDef();
    }

    private static void validateChartDefPatch(ChartDef existing, JsonObject chartDefPatch) {
        JsonObject patchForValidation = chartDefPatch.deepCopy();
        // Type and variant fall back to the existing chart when the patch leaves them out, so the
        // patch can be checked against the right schema.
        ChartType patchType = patchForValidation.has("type") ? getChartType(patchForValidation) : existing.type;
        ChartVariant patchVariant = patchForValidation.has("variant") ? getChartVariant(patchForValidation) : existing.variant;
        if (patchType == null || patchVariant == null) {
            throw new CobuildToolValidationException("Invalid 'chartDef' patch: chart type or variant is invalid");
        }
        // Writing them back lets normalizeChartDef normalize the variant and cleanChartDef pick
        // the type's schema.
        patchForValidation.addProperty("type", patchType.name());
        patchForValidation.addProperty("variant", patchVariant.name());

        JsonObject cleanedPatch = cleanChartDef(normalizeChartDef(patchForValidation));
        // Removed before mapping because they were already checked above and may not exist on the
        // schema class.
        cleanedPatch.remove("id");
        cleanedPatch.remove("type");
        cleanedPatch.remove("variant");

        AIChartGenerationModels.SchemaDefinition schemaDefinition = AIChartGenerationModels.schemaFor(patchType);
        Object typedPatch;
        try {
            typedPatch = VALIDATOR_MAPPER.readValue(cleanedPatch.toString(), schemaDefinition.schemaClass());
        } catch (JsonProcessingException e) {
            throw new CobuildToolValidationException("Invalid 'chartDef' patch: " + CobuildValidationErrorFormatter.formatParseError(e));
        }
        Set<ConstraintViolation<Object>> violations = VALIDATOR.validate(typedPatch);
        // Only violations whose top-level property is present in the original patch count, so
        // required fields the patch does not touch raise no error. Messages are sorted because the
        // violation set has no stable order.
        List<String> errors = violations.stream()
                .filter(violation -> chartDefPatch.has(rootProperty(violation)))
                .map(CobuildValidationErrorFormatter::formatViolationMessage)
                .sorted()
                .toList();
        if (!errors.isEmpty()) {
            throw new CobuildToolValidationException("Invalid 'chartDef' patch:\n- " + String.join("\n- ", errors));
        }
    }

    /**
     * Used for merged charts: it normalizes and parses but skips schema validation and the
     * stacked_100 check.
     */
    private static ChartDef parseNativeChartDef(JsonObject submittedChartDef) {
        JsonObject normalizedChartDef = normalizeChartDef(submittedChartDef);
        try {
            return JSON.parse(normalizedChartDef, ChartDef.class);
        } catch (Exception e) {
            throw new CobuildToolValidationException("Invalid 'chartDef': " + exceptionMessage(e));
        }
    }

    /**
     * Cuts a violation path at its first '.' or '['. Example: "genericMeasures[0].column" gives
     * "genericMeasures", and "title" stays "title".
     */
    private static String rootProperty(ConstraintViolation<Object> violation) {
        String propertyPath = violation.getPropertyPath().toString();
        int separator = propertyPath.length();
        for (int i = 0; i < propertyPath.length(); i++) {
            char character = propertyPath.charAt(i);
            if (character == '.' || character == '[') {
                separator = i;
                break;
            }
        }
        return propertyPath.substring(0, separator);
    }

    /**
     * Converts the Jackson tree to a Gson tree through its JSON text; any parse failure becomes a
     * validation exception.
     */
    private static JsonObject toJsonObject(ObjectNode chartDef) {
        try {
            return JSON.parse(chartDef.toString(), JsonObject.class);
        } catch (Exception e) {
            throw new CobuildToolValidationException("Invalid 'chartDef': " + exceptionMessage(e).replace("\"", "'"));
        }
    }

    /// Returns the strict JSON schema for a supported [AIChartGenerationModels.SupportedChartType] supported by the AI chart flow.
    public static JsonObject completeSchema(AIChartGenerationModels.SupportedChartType supportedType) {
        ChartType type = supportedType.toChartType();
        // The lambda ignores its key and builds from supportedType, whose toChartType result is
        // the key. It swaps the model's "message" field for required "type" (only this type
        // allowed) and "variant" (the allowed variants) enums.
        return COMPLETE_CHART_SCHEMA_CACHE.computeIfAbsent(type, ignored -> {
            AIChartGenerationModels.SchemaDefinition schemaDefinition = AIChartGenerationModels.schemaFor(supportedType);
            JsonObject schema = JsonSchemaGenerator.generateSchema(schemaDefinition.schemaClass());
            JsonObject properties = schema.getAsJsonObject("properties");
            properties.remove("message");
            properties.add("type", enumSchema(List.of(type.name())));
            properties.add("variant", enumSchema(AIChartGenerationModels.allowedVariants(type).stream().map(Enum::name).toList()));
            JsonArray required = schema.getAsJsonArray("required");
            required.remove(new JsonPrimitive("message"));
            required.add("type");
            required.add("variant");
            return schema;
        }).deepCopy();
    }

    /// Returns the define-chart schema for a concrete [ChartType].
    public static JsonObject defineSchema(ChartType chartType) {
        // Deep copy protects the cache, because cleanChartDef and chartSchemaProperties read the
        // same cached instance.
        return cachedDefineChartSchema(chartType, AIChartGenerationModels.schemaFor(chartType)).deepCopy();
    }

    /**
     * Runs the same pipeline as parseChartDef but returns the raw message (quotes untouched) and
     * discards the parsed chart.
     */
    @Nullable
    /// Returns an actionable validation error, or null when [chartDef] can be parsed as a native chart.
    public static String validationError(JsonObject chartDef) {
        return validateAndParse(normalizeChartDef(chartDef)).error();
    }

    /// Normalizes an untrusted chart definition through the same cleanup used before parsing.
    public static JsonObject normalizeChartDef(JsonObject chartDef) {
        // stripNulls builds a new tree, so the caller's object is never mutated by the steps
        // below.
        JsonObject normalized = stripNulls(chartDef).getAsJsonObject();
        normalized.remove("message");
        normalizeDynamicCustomAggregations(normalized);
        ChartType type = getChartType(normalized);
        ChartVariant variant = getChartVariant(normalized);
        // The variant is rewritten only when both type and variant parse; otherwise it is left for
        // validateAndParse to reject.
        if (type != null && variant != null) {
            normalized.addProperty("variant", AIChartGenerationModels.normalizeVariant(type, variant).name());
        }
        return normalized;
    }

    /**
     * Each construction here sets exactly one of the two fields and leaves the other null.
     */
    private record ValidationResult(@Nullable ChartDef chartDef, @Nullable String error) {
    }

    /**
     * Checks run in a fixed order, and the first failure is returned as its error: type, variant,
     * schema lookup, mapping onto the schema class, Bean Validation, the stacked_100 rule, and
     * finally the native parse of the cleaned tree.
     */
    private static ValidationResult validateAndParse(JsonObject chartDef) {
        ChartType type = getChartType(chartDef);
        if (type == null) {
            return new ValidationResult(null, "Invalid 'chartDef': chart type is missing or unsupported");
        }
        ChartVariant variant = getChartVariant(chartDef);
        if (variant == null) {
            return new ValidationResult(null, "Invalid 'chartDef': chart variant is missing or unsupported");
        }
        AIChartGenerationModels.SchemaDefinition schemaDefinition;
        try {
            schemaDefinition = AIChartGenerationModels.schemaFor(type);
        } catch (IllegalArgumentException e) {
            return new ValidationResult(null, "Invalid 'chartDef': " + exceptionMessage(e));
        }

        JsonObject cleanedChartDef = cleanChartDef(chartDef);
        Object typedChartDef;
        try {
            typedChartDef = VALIDATOR_MAPPER.readValue(cleanedChartDef.toString(), schemaDefinition.schemaClass());
        } catch (JsonProcessingException e) {
            return new ValidationResult(null, "Invalid 'chartDef': " + CobuildValidationErrorFormatter.formatParseError(e));
        }
        Set<ConstraintViolation<Object>> violations = VALIDATOR.validate(typedChartDef);
        if (!violations.isEmpty()) {
            // Sorted so the joined message is deterministic despite the unordered set.
            List<String> messages = violations.stream()
                    .map(CobuildValidationErrorFormatter::formatViolationMessage)
                    .sorted()
                    .toList();
            return new ValidationResult(null, "Invalid 'chartDef':\n- " + String.join("\n- ", messages));
        }
        String stacked100Error = validateStacked100(chartDef);
        if (stacked100Error != null) {
            return new ValidationResult(null, stacked100Error);
        }
        try {
            return new ValidationResult(JSON.parse(cleanedChartDef, ChartDef.class), null);
        } catch (RuntimeException e) {
            return new ValidationResult(null, "Invalid 'chartDef': " + exceptionMessage(e));
        }
    }

    /// Removes empty fields and keeps only `id`, `type`, `variant` and the fields of the chart type's schema.
    public static JsonObject cleanChartDef(JsonObject chartDef) {
        // The type is read before empty-field removal and is used to find the schema.
        ChartType type = getChartType(chartDef);
        chartDef = removeEmptyFields(chartDef);
        // Without a known type or schema the result is only stripped of empty values, with no
        // property filtering.
        if (type == null) {
            return chartDef;
        }

        AIChartGenerationModels.SchemaDefinition schemaDefinition;
        try {
            schemaDefinition = AIChartGenerationModels.schemaFor(type);
        } catch (IllegalArgumentException ignored) {
            return chartDef;
        }
        JsonObject schema = cachedDefineChartSchema(type, schemaDefinition);

        // Only id, type, variant and the schema's own properties are copied; everything else in
        // the input is dropped.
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
        JsonObject properties = schema.getAsJsonObject("properties");
        for (String key : properties.keySet()) {
            // "message" is excluded even if the generated schema declares it.
            if (!"message".equals(key) && chartDef.has(key)) {
                cleanedDef.add(key, chartDef.get(key));
            }
        }
        return cleanedDef;
    }

    /// Extracts dataset column names used by the submitted chart schema.
    public static ChartColumns extractChartColumns(JsonObject chartDef) {
        ChartType type = getChartType(chartDef);
        if (type == null) {
            return new ChartColumns(List.of(), List.of());
        }
        try {
            AIChartGenerationModels.schemaFor(type);
        } catch (IllegalArgumentException ignored) {
            return new ChartColumns(List.of(), List.of());
        }

        LinkedHashSet<String> dimensions = new LinkedHashSet<>();
        LinkedHashSet<String> measures = new LinkedHashSet<>();
        JsonObject cleanedChartDef = cleanChartDef(chartDef);
        // Iterates the submitted object, so column order follows its field order, while values
        // come from the cleaned copy; fields the schema does not know are skipped. Example:
        // xDimension {"column":"region"} and genericMeasures
        // [{"column":"sales","function":"SUM"},{"column":"c","function":"CUSTOM"}] give dimensions
        // [region] and measures [sales].
        for (Map.Entry<String, JsonElement> entry : chartDef.entrySet()) {
            String field = entry.getKey();
            if (!cleanedChartDef.has(field)) {
                continue;
            }
            if (DIMENSION_FIELDS.contains(field)) {
                collectColumnNames(cleanedChartDef.get(field), dimensions, false);
            } else if (MEASURE_FIELDS.contains(field)) {
                collectColumnNames(cleanedChartDef.get(field), measures, true);
            }
        }
        return new ChartColumns(List.copyOf(dimensions), List.copyOf(measures));
    }

    /**
     * Arrays are walked recursively; only objects with a primitive "column" contribute, and blank
     * names are skipped.
     */
    private static void collectColumnNames(JsonElement element, Set<String> columns, boolean measures) {
        if (element instanceof JsonArray array) {
            array.forEach(item -> collectColumnNames(item, columns, measures));
            return;
        }
        if (!(element instanceof JsonObject object)) {
            return;
        }
        if (!object.has("column") || !object.get("column").isJsonPrimitive()) {
            return;
        }
        if (measures && object.has("function") && "CUSTOM".equals(object.get("function").getAsString())) {
            return;
        }
        String column = object.get("column").getAsString();
        if (!column.isBlank()) {
            columns.add(column);
        }
    }

    /**
     * Works on a deep copy so the caller's object keeps its empty fields.
     */
    static JsonObject removeEmptyFields(JsonObject object) {
        JsonObject cleanedObject = object.deepCopy();
        removeEmptyFieldsInPlace(cleanedObject);
        return cleanedObject;
    }

    /**
     * Returns true when the element counts as empty: null, JSON null, an empty string, or an
     * object or array left with no entries. Empty members are removed from objects, but array
     * elements are only cleaned in place and never removed.
     */
    static boolean removeEmptyFieldsInPlace(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return true;
        }
        if (element instanceof JsonObject object) {
            object.entrySet().removeIf(entry -> removeEmptyFieldsInPlace(entry.getValue()));
            return object.size() == 0;
        }
        if (element instanceof JsonArray array) {
            for (JsonElement arrayElement : array) {
                removeEmptyFieldsInPlace(arrayElement);
            }
            return array.size() == 0;
        }
        return element instanceof JsonPrimitive primitive && primitive.isString() && primitive.getAsString().isEmpty();
    }

    /**
     * Falls back to toString so an exception without a message still yields readable text.
     */
    private static String exceptionMessage(Exception e) {
        return e.getMessage() == null ? e.toString() : e.getMessage();
    }

    /**
     * The schema is built once per ChartType from the first definition passed in; later
     * definitions for the same type are not used.
     */
    private static JsonObject cachedDefineChartSchema(ChartType chartType, AIChartGenerationModels.SchemaDefinition schemaDefinition) {
        return DEFINE_CHART_SCHEMA_CACHE.computeIfAbsent(chartType, ignored -> JsonSchemaGenerator.generateSchema(schemaDefinition.schemaClass(), false));
    }

    /**
     * Example: values ["X"] give {"type":"string","enum":["X"]}.
     */
    private static JsonObject enumSchema(List<String> values) {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "string");
        JsonArray enumValues = new JsonArray();
        values.forEach(enumValues::add);
        schema.add("enum", enumValues);
        return schema;
    }

    /**
     * Returns a fresh tree without JSON nulls in objects or arrays; primitives are deep-copied.
     */
    private static JsonElement stripNulls(JsonElement element) {
        if (element.isJsonObject()) {
            JsonObject cleaned = new JsonObject();
            for (String key : element.getAsJsonObject().keySet()) {
                JsonElement child = element.getAsJsonObject().get(key);
                if (child != null && !child.isJsonNull()) {
                    cleaned.add(key, stripNulls(child));
                }
            }
            return cleaned;
        }
        if (element.isJsonArray()) {
            JsonArray cleaned = new JsonArray();
            for (JsonElement child : element.getAsJsonArray()) {
                if (child != null && !child.isJsonNull()) {
                    cleaned.add(stripNulls(child));
                }
            }
            return cleaned;
        }
        return element.deepCopy();
    }

    /**
     * In any nested customAggregation object, "function" is renamed to "customFunction" unless
     * "customFunction" is already set. The walk then continues through every child value.
     */
    private static void normalizeDynamicCustomAggregations(JsonElement element) {
        if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(CobuildChartDefParser::normalizeDynamicCustomAggregations);
            return;
        }
        if (!element.isJsonObject()) {
            return;
        }
        JsonObject object = element.getAsJsonObject();
        if (object.has("customAggregation") && object.get("customAggregation").isJsonObject()) {
            JsonObject customAggregation = object.getAsJsonObject("customAggregation");
            if (!customAggregation.has("customFunction") && customAggregation.has("function")) {
                customAggregation.add("customFunction", customAggregation.remove("function"));
            }
        }
        object.entrySet().forEach(entry -> normalizeDynamicCustomAggregations(entry.getValue()));
    }

    @Nullable
    private static String validateStacked100(JsonObject chartDef) {
        ChartType type = getChartType(chartDef);
        ChartVariant variant = getChartVariant(chartDef);
        // Only stacked_100 on stacked bars, columns or area is checked; every other combination
        // passes.
        if (variant != ChartVariant.stacked_100
                || (type != ChartType.stacked_bars && type != ChartType.stacked_columns && type != ChartType.stacked_area)) {
            return null;
        }
        int measureCount = arraySize(chartDef, "genericMeasures");
        int dimension0Count = arraySize(chartDef, "genericDimension0");
        int dimension1Count = arraySize(chartDef, "genericDimension1");
        // Needs exactly one genericDimension0. With one measure, it also needs exactly one
        // genericDimension1; with any other measure count, genericDimension1 must be absent.
        // Example: one measure and no genericDimension1 fails, while two measures and no
        // genericDimension1 passes.
        boolean valid = dimension0Count == 1
                && (measureCount == 1 ? dimension1Count == 1 : dimension1Count == 0);
        return valid ? null : "Invalid 'chartDef':\n- stacked_100 requires at least two series: add genericDimension1 or use at least two genericMeasures.";
    }

    private static int arraySize(JsonObject chartDef, String key) {
        // Missing keys and non-array values both count as zero.
        return chartDef.has(key) && chartDef.get(key).isJsonArray() ? chartDef.getAsJsonArray(key).size() : 0;
    }

    @Nullable
    public static ChartType getChartType(JsonObject chartDef) {
        // Returns null for a missing, non-primitive or unknown type; a numeric primitive is read
        // as its text and usually fails valueOf.
        if (chartDef.has("type") && chartDef.get("type").isJsonPrimitive()) {
            try {
                return ChartType.valueOf(chartDef.get("type").getAsString());
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        return null;
    }

    @Nullable
    public static ChartVariant getChartVariant(JsonObject chartDef) {
        if (chartDef.has("variant") && chartDef.get("variant").isJsonPrimitive()) {
            JsonPrimitive variant = chartDef.getAsJsonPrimitive("variant");
            // Unlike getChartType, non-string primitives are rejected outright.
            if (!variant.isString()) {
                return null;
            }
            try {
                return ChartVariant.valueOf(variant.getAsString());
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        return null;
    }
}
