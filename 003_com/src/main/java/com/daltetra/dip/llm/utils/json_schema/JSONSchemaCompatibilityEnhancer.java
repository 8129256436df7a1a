/*
 * Rewrites a JSON Schema into the shape a chosen LLM provider accepts, working on a deep copy of
 * the caller's schema and caching the result per schema and provider. The static enhance entry
 * builds a one-shot instance holding the working root, the provider and per-call state. The
 * instance's enhance repeats a pass until a pass leaves the schema unchanged or eight passes have
 * run. Each pass rewrites nodes bottom-up, builds a graph of definition dependencies, inlines
 * references, drops unreferenced definitions and adjusts the root type. Reference lookups go
 * through resolveRef against the working root, so they see edits made earlier in the same pass.
 */
package com.daltetra.dip.llm.utils.json_schema;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Instances are created only by the static enhance and serve a single call, because root,
 * firstPass and emittedWarnings change as the passes run.
 */
public class JSONSchemaCompatibilityEnhancer {

    /**
     * Caps the number of schema-changing passes in enhance; if all eight passes still change the
     * schema, the loop stops there, a warning is logged and the last state is returned.
     */
    public static final int MAX_ITERATIONS = 8;

    /**
     * Selects which rewrites fixSchemaRecursive, resolveRefsRecursive and ensureRootIsObject
     * apply; NOVA and MISTRAL get only a few, and every provider except PASSTHROUGH also gets the
     * shared steps at the end of fixSchemaRecursive.
     */
    public enum Provider {
        OPENAI,
        GEMINI,
        NOVA,
        BEDROCK_CONVERSE,
        MISTRAL,
        SNOWFLAKE_CORTEX,
        SNOWFLAKE_CORTEX_OPENAI,

        /**
         * Don't modify the schema at all.
         */
        PASSTHROUGH;
    }
    /**
     * Read from a configuration parameter that defaults to true; when false, enhance neither reads
     * from nor writes to CACHE.
     */
    private final boolean useCache;  

    /**
     * Shared by all instances and threads; the key pairs the caller's input schema with the
     * provider and is matched by content, since Gson JsonObject equality compares members; at most
     * 200 entries, each expiring one hour after it is written, and a hit returns the stored
     * enhanced object itself.
     */
    private static final Cache<Pair<JsonObject, Provider>, JsonObject> CACHE = CacheBuilder.newBuilder()
            .maximumSize(200)
            .expireAfterWrite(1, TimeUnit.HOURS)
            .build();


    private final Provider provider;
    /**
     * Starts as the caller's schema and is replaced by a deep copy in enhance before any edit;
     * resolveRef reads definitions from whatever object this holds.
     */
    private JsonObject root;

    /**
     * Message texts already logged by this instance, so a warning raised on several nodes or in
     * several passes is logged once per call.
     */
    private Set<String> emittedWarnings = new HashSet<>();

    /**
     * True only during the first pass of fixSchemaRecursive.
     */
    private boolean firstPass = true;

    /**
     * The cache flag is read once here, so a configuration change affects only later calls.
     */
    private JSONSchemaCompatibilityEnhancer(JsonObject root, Provider provider) {
        this.root = root;
        this.provider = provider;
        this.useCache = ApplicationConfigurator.getParams().getBoolParam("dku.llm.json_schema_cache.enabled", true);
    }

    public static JsonObject enhance(JsonObject root, Provider provider) {
        return new JSONSchemaCompatibilityEnhancer(root, provider).enhance();
    }

    /**
     * Set.add returns false for a text already present, which suppresses the repeat.
     */
    private void warn(String message) {
        if (emittedWarnings.add(message)) {
            logger.warn(message);
        }
    }

    /**
     * Runs the passes to a fixed point; PASSTHROUGH returns the caller's object before any copy or
     * cache access.
     */
    private JsonObject enhance() {
        if (provider == Provider.PASSTHROUGH) {
            return root;
        }

        // Built from the input before it is copied, so a later call with an equal input schema and
        // the same provider finds the stored result.
        Pair<JsonObject, Provider> cacheKey = Pair.of(root, provider);
        if (useCache) {
            JsonObject cached = CACHE.getIfPresent(cacheKey);
            if (cached != null) {
                return cached;
            }
        }

        // Every later edit hits this copy, so the caller's schema, which is also the object inside
        // the cache key, stays as given.
        root = (JsonObject) JSON.deepCopy(root);
        logger.info("Enhancing JSON schema for mode: " + provider);
        if (logger.isDebugEnabled()) {
            logger.debug("Original schema: \n" + JSON.prettyLog(root));
        }
        int iterations = 0;
        while (iterations < MAX_ITERATIONS) {
            // Snapshot used after the pass to detect whether anything changed.
            JsonObject previous = (JsonObject) JSON.deepCopy(root);

            // Some rewrites only take effect in a later pass: for OPENAI, a nullable flag added to
            // a property by its parent's transformNonRequiredPropertiesIntoNullableProperties
            // becomes an anyOf with null only when the property node is visited again.
            fixSchemaRecursive(root);
            // Cleared after the whole tree has been walked once, so requireNonNullableProperties
            // runs on every node in pass one and on none afterwards.
            firstPass = false;
            // Built after the node rewrites so the dependency sets reflect the definitions as they
            // now stand.
            Map<String, Set<String>> defsGraph = collectAllDefsAndTheirDependencies(root);
            resolveRefsRecursive(root, defsGraph);
            // Runs after inlining, since inlining can leave a definition with no remaining
            // reference.
            clearUnusedDefinitions(root);
            ensureRootIsObject(root);
            // A pass that changes nothing ends the loop, and iterations counts only changing
            // passes; if passes one and two change the schema and pass three does not, the loop
            // ends with iterations at 2.
            if (Objects.equals(previous, root)) {
                break;
            } else {
                iterations++;
            }
        }

        // Reached only when every one of the eight passes changed the schema.
        if (iterations == MAX_ITERATIONS) {
            warn("Enhanced schema reached the maximum number of iterations (" + MAX_ITERATIONS + "). The schema may not have been fully transformed.");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Enhanced schema (" + iterations + " iterations): \n" + JSON.prettyLog(root));
        }

        if (useCache) {
            CACHE.put(cacheKey, root);
        }

        return root;
    }

    /**
     * References are gathered from the whole root, including those inside definitions, so a
     * definition used only by another definition is kept, and so is one that refers only to
     * itself. Only the root-level $defs and definitions objects are pruned, and only references
     * written exactly as #/<container>/<name> count as uses.
     */
    private void clearUnusedDefinitions(JsonObject jsonSchema) {
        Set<String> usedRefs = new HashSet<>();
        collectAllRefs(jsonSchema, usedRefs);

        for (String key : List.of("$defs", "definitions")) {
            JsonElement definitionsElm = jsonSchema.get(key);

            if (definitionsElm != null && definitionsElm.isJsonObject()) {
                JsonObject definitions = definitionsElm.getAsJsonObject();

                // Names are gathered first and removed afterwards so the key set is not changed
                // while it is being iterated.
                List<String> definitionsToRemove = new ArrayList<>();
                for (String defName : definitions.keySet()) {
                    String ref = "#/" + key + "/" + defName;
                    if (!usedRefs.contains(ref)) {
                        definitionsToRemove.add(defName);
                    }
                }

                for (String defToRemove : definitionsToRemove) {
                    definitions.remove(defToRemove);
                }

                // An emptied container is removed entirely rather than left as an empty object.
                if (definitions.size() == 0) {
                    jsonSchema.remove(key);
                }
            }
        }
    }

    /**
     * Walks every nested object, including objects inside arrays, and records the value of each
     * $ref key whose value is neither an object nor an array; array items that are not objects are
     * not searched.
     */
    private static void collectAllRefs(JsonObject jsonSchema, Set<String> refs) {
        for (String key : jsonSchema.keySet()) {
            JsonElement value = jsonSchema.get(key);
            if (value.isJsonObject()) {
                collectAllRefs(value.getAsJsonObject(), refs);
            } else if (value.isJsonArray()) {
                for (JsonElement element : value.getAsJsonArray()) {
                    if (element.isJsonObject()) {
                        collectAllRefs(element.getAsJsonObject(), refs);
                    }
                }
            } else if (key.equals("$ref")) {
                refs.add(value.getAsString());
            }
        }
    }

    /**
     * Maps each root definition's full reference, such as #/$defs/A, to every reference reachable
     * from it. Example: A refers to B and B to A; the first sweep gives A {B, A} and B {A, B}, so
     * both contain themselves and resolveRefsRecursive treats them as recursive.
     */
    private Map<String, Set<String>> collectAllDefsAndTheirDependencies(JsonObject jsonSchema) {
        Map<String, Set<String>> defsGraph = new HashMap<>();
        for (String key : List.of("$defs", "definitions")) {
            JsonElement definitions = jsonSchema.get(key);
            if (definitions != null && definitions.isJsonObject()) {
                for (String defName : definitions.getAsJsonObject().keySet()) {
                    JsonElement def =  definitions.getAsJsonObject().get(defName);
                    if (def != null && def.isJsonObject()) {
                        String fullKey = "#/" + key + "/" + defName;
                        Set<String> dependencies = new HashSet<>();
                        collectAllRefs(def.getAsJsonObject(), dependencies);
                        defsGraph.put(fullKey, dependencies);
                    }
                }
            }
        }

        // closure on the graph to get all dependencies of a definition
        boolean changed;
        // Repeats sweeps until no set grows; once changed is true, the short-circuit skips the
        // remaining addAll calls in that sweep, but another sweep follows, so the closure still
        // completes. Iterating a copy of each set lets addAll grow that set, even when a
        // definition depends on itself. References with no entry in the map stay in the sets but
        // add nothing.
        do {
            changed = false;
            for (String defName : defsGraph.keySet()) {
                for (String depName : new ArrayList<>(defsGraph.get(defName))) {
                    if (defsGraph.containsKey(depName)) {
                        changed = changed ||defsGraph.get(defName).addAll(defsGraph.get(depName));
                    }
                }
            }
        } while (changed);
        return defsGraph;
    }

    /**
     * Children are rewritten before their parent: definitions, single-schema items, property
     * schemas and allOf, anyOf and oneOf branches, in that order. Then the provider's rewrites run
     * on this node, followed by the shared steps; since root definitions come first, every branch
     * resolved through resolveRef has already been rewritten in the current pass.
     */
    private void fixSchemaRecursive(JsonObject jsonSchema) {
        visitDefinitions(jsonSchema);
        visitArray(jsonSchema);
        visitProperties(jsonSchema);
        visitUnionAndIntersection(jsonSchema);


        // reorderPropertiesToMoveDiscriminatorToFirstPosition sees a const discriminator as a
        // one-item enum, because the branch property schemas were rewritten by
        // transformConstIntoEnum before this node.
        if (provider == Provider.OPENAI) {
            setAdditionalPropertiesFalse(jsonSchema);
            removePropertyOrdering(jsonSchema);
            convertNullableToUnion(jsonSchema);
            // Reorder the properties so that the discriminator is the first property in all subschemas
            reorderPropertiesToMoveDiscriminatorToFirstPosition(jsonSchema);
        }

        // convertUnionWithNullToNullable runs before distributeAllPropertiesToEachAnyOfChild, so
        // the nullable flag it sets on this node is then copied into every remaining branch.
        if (provider == Provider.GEMINI) {
            removeDiscriminator(jsonSchema);
            removeJsonSchemaMetaAttributes(jsonSchema);
            addTypeToEnumOfStrings(jsonSchema);
            removeAdditionalProperties(jsonSchema);
            removeMultipleOf(jsonSchema);
            convertUnionWithNullToNullable(jsonSchema);
            injectPropertyOrdering(jsonSchema);
            distributeAllPropertiesToEachAnyOfChild(jsonSchema);
            transformBooleanEnumIntoString(jsonSchema);
            removePatternProperties(jsonSchema);
        }

        if (provider == Provider.NOVA) {
            removeJsonSchemaMetaAttributes(jsonSchema);
        }

        if (provider == Provider.BEDROCK_CONVERSE) {
            setAdditionalPropertiesFalse(jsonSchema);
            convertNullableToUnion(jsonSchema);
            removePropertyOrdering(jsonSchema);
            removeMultipleOf(jsonSchema);
            removeDiscriminator(jsonSchema);
            removePatternProperties(jsonSchema);
        }

        if (provider == Provider.MISTRAL) {
            setAdditionalPropertiesFalse(jsonSchema);
            removeSchemaFormatFields(jsonSchema);
        }

        // On the first pass required is rebuilt from nullability, and nullable flags become anyOf
        // unions before relaxNullableProperties unwraps any property whose union is one schema
        // plus null. A nullable property thus ends up as its plain schema, left out of required.
        if (provider == Provider.SNOWFLAKE_CORTEX || provider == Provider.SNOWFLAKE_CORTEX_OPENAI) {
            if (provider == Provider.SNOWFLAKE_CORTEX_OPENAI) {
                setAdditionalPropertiesFalse(jsonSchema);
                // On the first pass only, replaces required with every property that is not
                // nullable. relaxNullableProperties below then drops the properties it unwraps
                // from that list.
                if (firstPass) {
                    requireNonNullableProperties(jsonSchema);
                }
            } else {
                // Unlike setAdditionalPropertiesFalse, this removes both keys whatever the node's
                // type.
                removeAdditionalAndUnevaluatedProperties(jsonSchema);
            }
            // When format is a single value, this call already removes it;
            // removeSchemaFormatFields below also covers a format given as an object or array.
            convertTemporalFormatsToPlainStrings(jsonSchema);
            removeJsonSchemaMetaAttributes(jsonSchema);
            removeDiscriminator(jsonSchema);
            removeMultipleOf(jsonSchema);
            removeUnsupportedConstraints(jsonSchema);
            removeSchemaFormatFields(jsonSchema);
            removePropertyOrdering(jsonSchema);
            convertNullableToUnion(jsonSchema);
            addTypeToEnumOfStrings(jsonSchema);
            relaxNullableProperties(jsonSchema);
        }

        // Cortex providers handle optional properties through requireNonNullableProperties and
        // relaxNullableProperties instead.
        if (provider != Provider.SNOWFLAKE_CORTEX && provider != Provider.SNOWFLAKE_CORTEX_OPENAI) {
            transformNonRequiredPropertiesIntoNullableProperties(jsonSchema);
        }
        // These shared steps run for every provider that reaches this method, and they run last so
        // they see the output of the provider rewrites.
        transformConstIntoEnum(jsonSchema);
        mergeNestedAnyOf(jsonSchema);
        flattenUnionAndIntersectionOfOne(jsonSchema);
        removeDefaultValuesIfNull(jsonSchema);
    }

    /**
     * Each object-valued property schema is rewritten through the full recursion; non-object
     * values are left alone.
     */
    private void visitProperties(JsonObject jsonSchema) {
        JsonElement properties = jsonSchema.get("properties");
        if (properties != null && properties.isJsonObject()) {
            for (String key : properties.getAsJsonObject().keySet()) {
                JsonElement value = properties.getAsJsonObject().get(key);
                if (value != null && value.isJsonObject()) {
                    fixSchemaRecursive(value.getAsJsonObject());
                }
            }
        }
    }

    /**
     * Rewrites each object-valued definition in both container names, at whatever level the
     * containers appear.
     */
    private void visitDefinitions(JsonObject jsonSchemaElement) {
        JsonObject jsonSchema = jsonSchemaElement.getAsJsonObject();
        for (String key : List.of("$defs", "definitions")) {
            JsonElement defs = jsonSchema.get(key);
            if (defs != null && defs.isJsonObject()) {
                for (String defName : defs.getAsJsonObject().keySet()) {
                    JsonElement def = defs.getAsJsonObject().get(defName);
                    if (def != null && def.isJsonObject()) {
                        fixSchemaRecursive(def.getAsJsonObject());
                    }
                }
            }
        }
    }

    /**
     * Makes every property required while marking the formerly optional ones nullable. Example:
     * properties a and b with required [a] gives b nullable true and required [a, b]. Once all
     * properties are required, a second pass marks nothing, so the step is stable.
     */
    private void transformNonRequiredPropertiesIntoNullableProperties(JsonObject jsonSchema) {
        JsonElement properties = jsonSchema.get("properties");
        if (properties == null || !properties.isJsonObject()) {
            return;
        }

        JsonElement requiredProperties = jsonSchema.get("required");
        if (requiredProperties == null) {
            // If the "required" field is missing, no property is required
            // and all properties are made nullable
            requiredProperties = new JsonArray();
        }

        // A required value that is neither absent nor an array leaves the node untouched.
        if (!requiredProperties.isJsonArray()) {
            return; // requiredProperties is not an array, skip processing
        }

        Set<String> requiredPropertiesSet = new HashSet<>();
        for (JsonElement requiredProperty : requiredProperties.getAsJsonArray()) {
            requiredPropertiesSet.add(requiredProperty.getAsString());
        }

        for (String key : properties.getAsJsonObject().keySet()) {
            JsonElement value = properties.getAsJsonObject().get(key);
            if (value != null && value.isJsonObject() && !requiredPropertiesSet.contains(key)) {
                value.getAsJsonObject().addProperty("nullable", true);
            }
        }

        // Update the required properties to include all properties
        jsonSchema.add("required", properties.getAsJsonObject().keySet().stream()
                .collect(JsonArray::new, JsonArray::add, JsonArray::addAll));
    }

    /**
     * Replaces required outright, ignoring its previous content. Example: a {type: string} and b
     * {nullable: true} give required [a]. It runs only on the first pass because
     * relaxNullableProperties later removes the null branch from b, after which b no longer looks
     * nullable and would be required again.
     */
    private void requireNonNullableProperties(JsonObject jsonSchema) {
        JsonElement properties = jsonSchema.get("properties");
        if (properties == null || !properties.isJsonObject()) {
            return;
        }

        JsonArray required = new JsonArray();
        for (Map.Entry<String, JsonElement> entry : properties.getAsJsonObject().entrySet()) {
            if (entry.getValue().isJsonObject() && !isNullablePropertySchema(entry.getValue().getAsJsonObject())) {
                required.add(entry.getKey());
            }
        }
        jsonSchema.add("required", required);
    }

    /**
     * Nullable means either nullable is true or an anyOf branch has the string type "null"; a type
     * given as an array is not inspected.
     */
    private boolean isNullablePropertySchema(JsonObject propertySchema) {
        JsonElement nullable = propertySchema.get("nullable");
        if (nullable != null && nullable.isJsonPrimitive() && nullable.getAsBoolean()) {
            return true;
        }

        JsonElement anyOf = propertySchema.get("anyOf");
        if (anyOf != null && anyOf.isJsonArray()) {
            for (JsonElement branch : anyOf.getAsJsonArray()) {
                if (!branch.isJsonObject()) {
                    continue;
                }
                JsonElement type = branch.getAsJsonObject().get("type");
                if (type != null && type.isJsonPrimitive() && "null".equals(type.getAsString())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Lists property names in the JsonObject's key order; a propertyOrdering already present is
     * left as it is.
     */
    private void injectPropertyOrdering(JsonObject jsonSchema) {
        JsonElement properties = jsonSchema.get("properties");
        if (properties != null && properties.isJsonObject() && !jsonSchema.has("propertyOrdering")) {
            JsonArray propertyOrder = new JsonArray();
            for (String key : properties.getAsJsonObject().keySet()) {
                propertyOrder.add(new JsonPrimitive(key));
            }
            jsonSchema.add("propertyOrdering", propertyOrder);
        }
    }

    /**
     * Applies only when type is the single string "object", and it overwrites any
     * additionalProperties already present, including a schema object.
     */
    private void setAdditionalPropertiesFalse(JsonObject jsonSchema) {
        JsonElement type = jsonSchema.get("type");
        if (type != null && type.isJsonPrimitive() && "object".equals(type.getAsString())) {
            jsonSchema.add("additionalProperties", new JsonPrimitive(false));
        }
    }

    private void removeSchemaFormatFields(JsonObject jsonSchema) {
        jsonSchema.remove("format");
    }

    /**
     * Example: const 5 becomes enum [5]; an enum already on the node is replaced.
     */
    private void transformConstIntoEnum(JsonObject jsonSchema) {
        JsonElement constValue = jsonSchema.get("const");
        if (constValue != null) {
            JsonArray enumArray = new JsonArray();
            enumArray.add(constValue);
            jsonSchema.add("enum", enumArray);
            jsonSchema.remove("const");
        }
    }

    /**
     * Removes the fields only on nodes whose type is the string "object"; nodes of any other type,
     * or with no type, keep them.
     */
    private void removeFields(JsonObject jsonSchema, String...fields) {
        JsonElement type = jsonSchema.get("type");
        if (type != null && type.isJsonPrimitive() && "object".equals(type.getAsString())) {
            for (String field : fields) {
                jsonSchema.remove(field);
            }
        }
    }

    private void removeJsonSchemaMetaAttributes(JsonObject jsonSchema) {
        removeFields(jsonSchema, "$schema", "$id");
    }

    private void removeDiscriminator(JsonObject jsonSchema) {
        JsonElement discriminator = jsonSchema.get("discriminator");
        if (discriminator != null) {
            jsonSchema.remove("discriminator");
        }
    }

    /**
     * Copied entries overwrite same-named keys on this node, so a first pattern schema {type:
     * string} replaces the node's own type; entries after the first pattern are ignored.
     */
    private void removePatternProperties(JsonObject jsonSchema) {
        JsonElement patternProperties = jsonSchema.get("patternProperties");
        if (patternProperties != null) {
            // Try make sense out of patternProperties and convert to properties when possible
            // We just take the first object in patternProperties and copy its entries into
            // the root of the schema if it exists
            JsonElement jsonElement = patternProperties.getAsJsonObject().entrySet().stream()
                    .findFirst()
                    .map(Map.Entry::getValue)
                    .orElse(null);
            if (jsonElement != null && jsonElement.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : jsonElement.getAsJsonObject().entrySet()) {
                    jsonSchema.add(entry.getKey(), entry.getValue());
                }
            }
            jsonSchema.remove("patternProperties");
        }
    }

    private void removeMultipleOf(JsonObject jsonSchema) {
        jsonSchema.remove("multipleOf");
    }

    /**
     * Cortex providers only; these keys are removed from every node whatever its type.
     */
    private void removeUnsupportedConstraints(JsonObject jsonSchema) {
        for (String key : List.of(
                "minimum",
                "maximum",
                "exclusiveMinimum",
                "exclusiveMaximum",
                "minLength",
                "maxLength",
                "uniqueItems",
                "contains",
                "minContains",
                "maxContains",
                "minItems",
                "maxItems",
                "minProperties",
                "maxProperties",
                "propertyNames")) {
            jsonSchema.remove(key);
        }
    }

    /**
     * Whenever format holds a single value, it ends up removed: the date, date-time, time and
     * duration case on a string type returns early, and every other value is removed by the
     * fallback.
     */
    private void convertTemporalFormatsToPlainStrings(JsonObject jsonSchema) {
        JsonElement format = jsonSchema.get("format");
        if (format == null || !format.isJsonPrimitive()) {
            return;
        }

        JsonElement type = jsonSchema.get("type");
        if (type != null && type.isJsonPrimitive() && "string".equals(type.getAsString())) {
            String formatValue = format.getAsString();
            if ("date".equals(formatValue)
                    || "date-time".equals(formatValue)
                    || "time".equals(formatValue)
                    || "duration".equals(formatValue)) {
                jsonSchema.remove("format");
                return;
            }
        }

        removeSchemaFormatFields(jsonSchema);
    }

    /**
     * Example: enum [true, false] with default true becomes enum ["true", "false"] with default
     * "true"; the type keyword stays "boolean".
     */
    private void transformBooleanEnumIntoString(JsonObject jsonSchema) {
        JsonElement enumValues = jsonSchema.get("enum");
        JsonElement type = jsonSchema.get("type");
        if (enumValues != null && type != null && enumValues.isJsonArray() && type.isJsonPrimitive() && "boolean".equals(type.getAsString())) {
            JsonElement jsonDefault = jsonSchema.get("default");
            // Only a primitive default is converted; an object or array default is kept.
            if (jsonDefault != null && jsonDefault.isJsonPrimitive()) {
                jsonSchema.addProperty("default", jsonDefault.getAsString());
            }
            JsonArray enumItems = enumValues.getAsJsonArray();
            for (int idx = 0; idx < enumItems.size(); idx++) {
                enumItems.set(idx, new JsonPrimitive(enumItems.get(idx).getAsString()));
            }
        }
    }

    /**
     * Goes through removeFields, so only nodes typed "object" lose the key.
     */
    private void removeAdditionalProperties(JsonObject jsonSchema) {
        removeFields(jsonSchema, "additionalProperties");
    }

    private void removeAdditionalAndUnevaluatedProperties(JsonObject jsonSchema) {
        for (String field : List.of("additionalProperties", "unevaluatedProperties")) {
            jsonSchema.remove(field);
        }
    }

    /**
     * Goes through removeFields, so only nodes typed "object" lose the key.
     */
    private void removePropertyOrdering(JsonObject jsonSchema) {
        removeFields(jsonSchema, "propertyOrdering");
    }


    /**
     * Only an object-valued items is visited; an array of item schemas is not descended into here.
     */
    private void visitArray(JsonObject jsonSchema) {
        JsonElement items = jsonSchema.get("items");
        if (items != null && items.isJsonObject()) {
            fixSchemaRecursive(items.getAsJsonObject());
        }
    }

    /**
     * Drops only the first branch whose type is "null" and sets nullable true. The loop stops
     * right after the removal, so the array is not changed while it is still being iterated. For
     * GEMINI, anyOf [{type: string}, {type: null}] ends the same call as {type: string, nullable:
     * true}, after distribution and flattenUnionAndIntersectionOfOne.
     */
    private void convertUnionWithNullToNullable(JsonObject jsonSchema) {
        JsonElement anyOf = jsonSchema.get("anyOf");
        if (anyOf == null || !anyOf.isJsonArray()) {
            return;
        }

        boolean isNullable = false;
        for (JsonElement element : anyOf.getAsJsonArray()) {
            if (!element.isJsonObject()) {
                continue; // Skip non-object elements
            }
            JsonObject obj = element.getAsJsonObject();
            JsonElement type = obj.get("type");
            if (type != null && type.isJsonPrimitive() && type.getAsString().equals("null")) {
                isNullable = true;
                anyOf.getAsJsonArray().remove(element);
                break;
            }
        }
        if (isNullable) {
            jsonSchema.addProperty("nullable", true);
        }
    }

    /**
     * Only branches that have an object-valued properties are compared, and at least two are
     * needed. Branches given as a root definition reference are resolved to the definition object
     * itself, so reordering edits that definition in place.
     */
    public void reorderPropertiesToMoveDiscriminatorToFirstPosition(JsonObject jsonSchema) {
        JsonElement anyOf = jsonSchema.get("anyOf");
        if (anyOf == null || !anyOf.isJsonArray()) {
            return;
        }

        List<JsonObject> subschemas = new ArrayList<>();
        for (JsonElement element : anyOf.getAsJsonArray()) {
            if (element.isJsonObject()) {
                JsonElement ref = element.getAsJsonObject().get("$ref");
                if (ref != null && ref.isJsonPrimitive()) {
                    JsonObject resolved = resolveRef(ref.getAsString());
                    if (resolved != null) {
                        subschemas.add(resolved);
                    }
                } else {
                    subschemas.add(element.getAsJsonObject());
                }
            }
        }

        subschemas.removeIf(subschema -> {
            JsonElement subschemaProperties = subschema.get("properties");
            return subschemaProperties == null || !subschemaProperties.isJsonObject();
        });
        if (subschemas.size() <= 1) {
            return; // Not a union type, no need to reorder properties
        }

        // First find what is the property common to all subschemas
        List<Pair<String, List<JsonObject>>> commonProperties = new ArrayList<>();
        // Candidates come from the first branch's property names, in its key order, and must
        // appear in every branch.
        for (String key : subschemas.get(0).get("properties").getAsJsonObject().keySet()) {
            boolean isCommon = true;
            List<JsonObject> commonValues = new ArrayList<>();
            for (JsonObject subschema : subschemas) {
                JsonObject properties = subschema.get("properties").getAsJsonObject();
                if (!properties.has(key)) {
                    isCommon = false;
                    break;
                }
                commonValues.add(properties.getAsJsonObject(key));
            }
            if (isCommon) {
                commonProperties.add(Pair.of(key, commonValues));
            }
        }

        if (commonProperties.isEmpty()) {
            return; // No common properties, nothing to reorder
        }

        // Now we need to check if this common property is a discriminator
        // we check every common property and value to see if they are all different
        String discriminator = null;
        // The first candidate whose schema in every branch is a one-item enum, with all those
        // items different, is chosen. Example: kind is enum ["a"] in one branch and ["b"] in the
        // other, so kind is chosen; two branches both holding ["a"] rule it out.
        for (Pair<String, List<JsonObject>> commonProperty : commonProperties) {
            boolean isDiscriminator = true;
            Set<JsonElement> seenValues = new HashSet<>();
            for (JsonObject commonValue : commonProperty.getRight()) {
                JsonElement enumValue = commonValue.get("enum");
                if (enumValue == null || !enumValue.isJsonArray() || enumValue.getAsJsonArray().size() != 1) {
                    isDiscriminator = false;
                    break;
                }
                if (!seenValues.add(enumValue.getAsJsonArray().get(0))) {
                    isDiscriminator = false;
                    break;
                }
            }
            if (isDiscriminator) {
                discriminator = commonProperty.getLeft();
                break;
            }
        }
        if (discriminator == null) {
            return; // No discriminator found, nothing to reorder
        }

        // Finally, we reorder the properties in each subschema, so the discriminator is in first position
        for (JsonObject subschema : subschemas) {
            JsonObject properties = subschema.get("properties").getAsJsonObject();
            if (properties.has(discriminator) && properties.size() > 1) {
                if (discriminator.equals(properties.keySet().iterator().next())) {
                    continue; // Already in first position, nothing to do
                }

                // Create a new properties object with the discriminator as the first property.
                JsonObject newProperties = new JsonObject();
                newProperties.add(discriminator, properties.get(discriminator));
                for (String key : properties.keySet()) {
                    if (!key.equals(discriminator)) {
                        newProperties.add(key, properties.get(key));
                    }
                }

                subschema.add("properties", newProperties);
                // A propertyOrdering would list the old key order, so it is dropped once
                // properties is rebuilt.
                subschema.remove("propertyOrdering");
            }
        }
    }

    /**
     * Moves every key beside anyOf into each object branch, overwriting same-named keys there,
     * then strips those keys from this node. Example: {description: d, anyOf: [{type: string},
     * {type: integer}]} becomes {anyOf: [{type: string, description: d}, {type: integer,
     * description: d}]}. The keys are stripped even when no branch is an object.
     */
    private void distributeAllPropertiesToEachAnyOfChild(JsonObject jsonSchema) {
        JsonElement anyOf = jsonSchema.get("anyOf");
        if (anyOf == null || !anyOf.isJsonArray()) {
            return;
        }

        for (JsonElement element : anyOf.getAsJsonArray()) {
            if (element.isJsonObject()) {
                JsonObject obj = element.getAsJsonObject();
                for (String key : jsonSchema.keySet()) {
                    if (!key.equals("anyOf")) {
                        obj.add(key, jsonSchema.get(key));
                    }
                }
            }
        }

        // Iterates a copy of the key set because removal changes the live one.
        for (String key : new ArrayList<>(jsonSchema.keySet())) {
            if (!key.equals("anyOf")) {
                jsonSchema.remove(key);
            }
        }
    }

    /**
     * Example: {title: T, type: string, nullable: true} becomes {title: T, anyOf: [{type: string},
     * {type: null}]}; title stays on the outer node and is not copied into the branch. Only a
     * nullable flag that reads as true triggers the change.
     */
    private void convertNullableToUnion(JsonObject jsonSchema) {
        JsonElement nullable = jsonSchema.get("nullable");
        if (nullable == null || !nullable.isJsonPrimitive() || !nullable.getAsBoolean()) {
            return;
        }
        JsonObject subSchema = new JsonObject();
        // A copied key list lets keys be removed from the node while looping.
        for (String key : new ArrayList<>(jsonSchema.keySet())) {
            if (!key.equals("nullable") && !key.equals("title")) {
                subSchema.add(key, jsonSchema.get(key));
            }
            if (!key.equals("title")) {
                jsonSchema.remove(key);
            }
        }
        jsonSchema.remove("nullable");
        JsonArray anyOf = new JsonArray();
        JsonObject jsonObjectNull = new JsonObject();
        jsonObjectNull.addProperty("type", "null");
        anyOf.add(subSchema);
        anyOf.add(jsonObjectNull);
        jsonSchema.add("anyOf", anyOf);
    }

    /**
     * Only object-valued branches are rewritten; branches are edited in place, so the arrays keep
     * their length.
     */
    private void visitUnionAndIntersection(JsonObject jsonSchema) {
        for (String key : List.of("allOf", "anyOf", "oneOf")) {
            JsonElement value = jsonSchema.get(key);
            if (value != null && value.isJsonArray()) {
                for (int i = 0; i < value.getAsJsonArray().size(); i++) {
                    JsonElement item = value.getAsJsonArray().get(i);
                    if (item != null && item.isJsonObject()) {
                        fixSchemaRecursive(item.getAsJsonObject());
                    }
                }
            }
        }
    }

    /**
     * A one-branch allOf or anyOf is lifted into this node, and the branch's keys overwrite
     * same-named keys already here. Example: {description: d, anyOf: [{type: string}]} becomes
     * {description: d, type: string}. A oneOf of one branch is left as it is.
     */
    private void flattenUnionAndIntersectionOfOne(JsonObject jsonSchema) {
        for (String key : List.of("allOf", "anyOf")) {
            JsonElement value = jsonSchema.get(key);
            if (value != null && value.isJsonArray() && value.getAsJsonArray().size() == 1) {
                JsonElement firstEntry = value.getAsJsonArray().get(0);
                if (firstEntry != null && firstEntry.isJsonObject()) {
                    jsonSchema.remove(key);
                    for (String subKey : firstEntry.getAsJsonObject().keySet()) {
                        jsonSchema.add(subKey, firstEntry.getAsJsonObject().get(subKey));
                    }
                }
            }
        }
    }

    /**
     * Each object branch carrying an anyOf array is replaced by that array's items, and branches
     * that are not objects are dropped. Example: anyOf [{anyOf: [A, B]}, C] becomes [A, B, C].
     * Only one level is merged per call; deeper branches were already merged when they were
     * visited first.
     */
    private void mergeNestedAnyOf(JsonObject jsonSchema) {
        JsonElement anyOf = jsonSchema.get("anyOf");
        if (anyOf == null || !anyOf.isJsonArray()) {
            return;
        }

        JsonArray newArray = new JsonArray();
        for (JsonElement element : anyOf.getAsJsonArray()) {
            if (element.isJsonObject()) {
                JsonObject obj = element.getAsJsonObject();
                JsonElement nestedAnyOf = obj.get("anyOf");
                if (nestedAnyOf != null && nestedAnyOf.isJsonArray()) {
                    for (JsonElement nestedElement : nestedAnyOf.getAsJsonArray()) {
                        newArray.add(nestedElement);
                    }
                } else {
                    newArray.add(obj);
                }
            }
        }
        // The anyOf array is replaced even when nothing was merged, which leaves the content and
        // thus the fixed-point comparison unchanged.
        jsonSchema.add("anyOf", newArray);
    }

    /**
     * A property whose anyOf holds object branches only, exactly one of them not null and at least
     * one null, is replaced by a deep copy of that one branch. Example: p is anyOf [{type:
     * string}, {type: null}] and required is [p, q]; p becomes {type: string} and required becomes
     * [q]. Any other key on p's schema is not carried over.
     */
    private void relaxNullableProperties(JsonObject jsonSchema) {
        JsonElement properties = jsonSchema.get("properties");
        if (properties == null || !properties.isJsonObject()) {
            return;
        }

        JsonArray required = jsonSchema.has("required") && jsonSchema.get("required").isJsonArray()
                ? jsonSchema.getAsJsonArray("required")
                : null;
        Set<String> propertiesToMakeOptional = new HashSet<>();

        for (Map.Entry<String, JsonElement> entry : properties.getAsJsonObject().entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                continue;
            }

            JsonObject propertySchema = entry.getValue().getAsJsonObject();
            JsonElement anyOf = propertySchema.get("anyOf");
            if (anyOf == null || !anyOf.isJsonArray()) {
                continue;
            }

            JsonObject nonNullSchema = null;
            boolean hasNullBranch = false;
            boolean simpleNullableUnion = true;

            for (JsonElement branch : anyOf.getAsJsonArray()) {
                if (!branch.isJsonObject()) {
                    simpleNullableUnion = false;
                    break;
                }

                JsonObject branchObject = branch.getAsJsonObject();
                JsonElement type = branchObject.get("type");
                if (type != null && type.isJsonPrimitive() && "null".equals(type.getAsString())) {
                    hasNullBranch = true;
                    continue;
                }

                // A second non-null branch means the union is more than nullable, so the property
                // is kept as it is.
                if (nonNullSchema != null) {
                    simpleNullableUnion = false;
                    break;
                }

                nonNullSchema = branchObject;
            }

            if (simpleNullableUnion && hasNullBranch && nonNullSchema != null) {
                properties.getAsJsonObject().add(entry.getKey(), JSON.deepCopy(nonNullSchema));
                propertiesToMakeOptional.add(entry.getKey());
            }
        }

        // If there is no required array, nothing needs removing, since an absent required already
        // leaves every property optional.
        if (required != null && !propertiesToMakeOptional.isEmpty()) {
            JsonArray updatedRequired = new JsonArray();
            for (JsonElement requiredProperty : required) {
                if (!propertiesToMakeOptional.contains(requiredProperty.getAsString())) {
                    updatedRequired.add(requiredProperty);
                }
            }
            jsonSchema.add("required", updatedRequired);
        }
    }

    /**
     * References are handled bottom-up: property, definition, items and branch schemas first, then
     * this node's own $ref. Only a reference found in the dependency graph is considered, which
     * limits it to root-level definition objects. Keys already on this node win over the
     * definition's keys. Example for OPENAI: {$ref: #/$defs/A, description: d} with A {type:
     * object, description: a} becomes {description: d, type: object}.
     */
    private void resolveRefsRecursive(JsonObject jsonSchema, Map<String, Set<String>> defsGraph) {
        for (String value : new String[]{"properties", "$defs", "definitions"}) {
            JsonElement element = jsonSchema.get(value);
            if (element != null && element.isJsonObject()) {
                for (String key : element.getAsJsonObject().keySet()) {
                    JsonElement item = element.getAsJsonObject().get(key);
                    if (item.isJsonObject()) {
                        resolveRefsRecursive(item.getAsJsonObject(), defsGraph);
                    }
                }
            }
        }
        for (String value : new String[]{"items"}) {
            JsonElement element = jsonSchema.get(value);
            if (element != null && element.isJsonObject()) {
                resolveRefsRecursive(element.getAsJsonObject(), defsGraph);
            }
        }
        for (String value: new String[]{"allOf", "anyOf", "oneOf"}) {
            JsonElement element = jsonSchema.get(value);
            if (element != null && element.isJsonArray()) {
                for (JsonElement item : element.getAsJsonArray()) {
                    if (item.isJsonObject()) {
                        resolveRefsRecursive(item.getAsJsonObject(), defsGraph);
                    }
                }
            }
        }
        JsonElement ref = jsonSchema.get("$ref");
        if (ref != null && ref.isJsonPrimitive() && ref.getAsJsonPrimitive().isString()) {
            Set<String> defDeps = defsGraph.get(ref.getAsString());
            if (defDeps == null) {
                return;
            }

            // A definition is recursive when its closed dependency set contains itself, either
            // directly or through other definitions.
            boolean isRecursive = defDeps.contains(ref.getAsString());
            // Gemini and Cortex inline every non-recursive reference. OpenAI inlines only a
            // non-recursive reference whose node has keywords besides $ref. Every other provider
            // keeps references.
            if (provider == Provider.GEMINI || provider == Provider.SNOWFLAKE_CORTEX || provider == Provider.SNOWFLAKE_CORTEX_OPENAI) {
                // Gemini and Cortex: recursive references are not merged
                // into the current schema
                if (isRecursive) {
                    warn(provider + " does not support recursive schemas, can't resolve reference: " + ref.getAsString());
                    return;
                }
            } else if (provider == Provider.OPENAI) {
                // OpenAI: a schema holding only the reference is kept as is
                if (jsonSchema.size() <= 1 || isRecursive) {
                    return;
                }
            } else {
                return;
            }

            // The graph check above only guarantees the name existed when the graph was built;
            // resolveRef looks it up again in the current root.
            JsonObject resolved = resolveRef(ref.getAsString());
            if (resolved == null) {
                warn("Could not resolve reference: " + ref.getAsString());
                return;
            }

            // A definition that is itself a bare reference is not merged here, so the node keeps
            // its $ref.
            if (resolved.has("$ref")) {
                return;  // the definition is itself a reference
            }

            // The copy keeps the inlined keys separate from the definition, which
            // clearUnusedDefinitions may remove once nothing refers to it.
            resolved = JSON.deepCopy(resolved);

            for (String key : resolved.keySet()) {
                if (!jsonSchema.has(key)) {
                    jsonSchema.add(key, resolved.get(key));
                }
            }

            // Removed only after the merge, so a $ref key held by the definition is never copied
            // onto this node.
            jsonSchema.remove("$ref");
        }
    }

    /**
     * Called only on the root by enhance. OPENAI gets type object only when the root has no type
     * at all. For Cortex, a root with properties whose type is not the string "object" gets type
     * object, replacing any other type value.
     */
    private void ensureRootIsObject(JsonObject jsonSchema) {
        if (provider == Provider.OPENAI) {
            if (!jsonSchema.has("type")) {
                jsonSchema.addProperty("type", "object");
            }
        } else if (provider == Provider.SNOWFLAKE_CORTEX || provider == Provider.SNOWFLAKE_CORTEX_OPENAI) {
            JsonElement type = jsonSchema.get("type");
            if (type != null && type.isJsonPrimitive() && "object".equals(type.getAsString())) {
                return;
            }
            if (jsonSchema.has("properties")) {
                jsonSchema.addProperty("type", "object");
            }
        }
    }

    /**
     * Example: enum ["a", "b"] with no type gets type string; an enum containing 1 or true, or an
     * empty enum, leaves the node untyped.
     */
    private void addTypeToEnumOfStrings(JsonObject jsonSchema) {
        if (jsonSchema.has("type")) {
            return; // If there's already a type, we don't need to add it
        }

        JsonElement enumArray = jsonSchema.get("enum");
        if (enumArray != null && enumArray.isJsonArray() && !enumArray.getAsJsonArray().isEmpty()) {
            for (JsonElement element : enumArray.getAsJsonArray()) {
                if (!(element.isJsonPrimitive() && element.getAsJsonPrimitive().isString())) {
                    return;
                }
            }
            jsonSchema.addProperty("type", "string");
        }
    }

    /**
     * Only a JSON null default is removed; defaults of any other kind stay.
     */
    private void removeDefaultValuesIfNull(JsonObject jsonSchema) {
        JsonElement defaultValue = jsonSchema.get("default");
        if (defaultValue != null && defaultValue.isJsonNull()) {
            jsonSchema.remove("default");
        }
    }

    /**
     * Supports only #/definitions/<name> and #/$defs/<name> at the root of the working schema, and
     * returns the live definition object, not a copy. An unknown prefix or path shape logs a
     * warning and returns null; an absent container or name returns null silently.
     */
    private JsonObject resolveRef(String ref) {
        if (!ref.startsWith("#/")) {
            warn("Unsupported reference: " + ref + " (only reference to definitions are supported)");
            return null;
        }

        // The name is split on every slash, so a name containing one yields more than two segments
        // and is rejected as unsupported.
        String[] pathSegments = ref.substring(2).split("/");
        if (pathSegments.length != 2 || (!"definitions".equals(pathSegments[0]) && !"$defs".equals(pathSegments[0]))) {
            warn("Unsupported reference: " + ref + " (only reference to definitions are supported)");
            return null;
        }
        JsonElement defs = root.getAsJsonObject().get(pathSegments[0]);

        if (defs == null || !defs.isJsonObject()) {
            return null; // Ref not found
        }
        JsonElement resolvedElement = defs.getAsJsonObject().get(pathSegments[1]);
        if (resolvedElement == null || !resolvedElement.isJsonObject()) {
            return null; // Ref not found
        }
        return resolvedElement.getAsJsonObject();
    }

    /**
     * One logger is shared by every instance; warnings pass through warn to log each text once per
     * call.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.json_schema.compat");
}
