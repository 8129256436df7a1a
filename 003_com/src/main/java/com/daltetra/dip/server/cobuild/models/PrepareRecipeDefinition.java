/*
 * Wraps a prepare recipe's JSON payload as a list of step objects and renames processor types
 * through an alias table in both directions. The nested Config parses the payload's steps when it
 * is built and stores each one under its alias name. updateWithDefinition writes the steps back
 * under internal names and keeps the payload's other keys. validate walks the steps, allowing
 * processors at the top level and inside one level of GROUP; it checks parameter names by
 * reflection and runs each params class's own validation. toJsonForCobuild serializes the
 * definition and strips includeEmptyValues from filter-and-flag steps.
 */
package com.daltetra.dip.server.cobuild.models;

import com.daltetra.dip.shaker.model.ScriptStep.MetaType;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.processors.BaseProcessorsFactory;
import com.daltetra.dip.shaker.processors.FilterAndFlagProcessor;
import com.daltetra.dip.shaker.processors.ProcessorMeta;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.JSON;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableBiMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PrepareRecipeDefinition extends RecipeDefinition<PrepareRecipeDefinition.Config, IRecipeDefinition.RecipeUpdateContext> {

    /**
     * Maps an internal processor type to its external alias: "CreateColumnWithGREL" is shown as
     * "CreateColumnWithFormula" when steps are read, and the inverse maps it back when writing,
     * validating or looking up metadata. A bimap keeps both directions one-to-one.
     */
    private static final ImmutableBiMap<String, String> PROCESSOR_ALIASES = new ImmutableBiMap.Builder<String, String>()
        .put("CreateColumnWithGREL", "CreateColumnWithFormula")
        .build();

    private static final String INCLUDE_EMPTY_VALUES_PARAMETER = "includeEmptyValues";

    public static class Config extends RecipeDefinition.RecipeConfig {
        /**
         * Holds alias type names, because the constructor copies each step with useAlias set to
         * true.
         */
        public List<JsonObject> steps;

        public Config(RecipeWithPayload rp) {
            super(rp);
            this.steps = new ArrayList<>();
            // A null payload gives an empty step list rather than an error.
            if (rp.payload == null) {
                return;
            }

            try {
                JsonObject payloadJson = JsonParser.parseString(rp.payload).getAsJsonObject();
                // A payload without a "steps" array also leaves the list empty; later, entries
                // that are not objects are dropped silently.
                if (!payloadJson.has("steps") || !payloadJson.get("steps").isJsonArray()) {
                    return;
                }

                for (JsonElement el : payloadJson.get("steps").getAsJsonArray()) {
                    if (!el.isJsonObject()) {
                        continue;
                    }
                    this.steps.add(copyStep(el.getAsJsonObject(), true));
                }
            } catch (Exception e) {
                // Malformed JSON, or a payload whose root is not an object, ends here, wrapped
                // with its cause kept.
                throw new RuntimeException("Failed parsing prepare recipe definition due to: " + e, e);
            }
        }

        /**
         * Leaves steps null, which is why validate and updateWithDefinition check config.steps for
         * null.
         */
        protected Config() {
        }
    }

    public PrepareRecipeDefinition(RecipeWithPayload rp) {
        super(rp);
    }

    @Override
    protected Config createConfig(RecipeWithPayload rp) {
        return new Config(rp);
    }

    /**
     * Edits the serialized tree rather than the fields. If the serialized form has no "config"
     * object, the definition is returned unchanged.
     */
    public JsonElement toJsonForCobuild() {
        JsonElement definition = JSON.toJsonElement(this);
        JsonObject configJson = definition.getAsJsonObject().getAsJsonObject("config");
        if (configJson != null) {
            removeIncludeEmptyValuesFromFilterAndFlagSteps(configJson.getAsJsonArray("steps"));
        }
        return definition;
    }

    /**
     * Recurses into a step's own "steps" array before checking that step's type, so children of
     * groups are cleaned too, at any depth.
     */
    private static void removeIncludeEmptyValuesFromFilterAndFlagSteps(JsonArray steps) {
        if (steps == null) {
            return;
        }

        for (JsonElement element : steps) {
            if (element == null || !element.isJsonObject()) {
                continue;
            }

            JsonObject step = element.getAsJsonObject();
            removeIncludeEmptyValuesFromFilterAndFlagSteps(step.getAsJsonArray("steps"));

            JsonElement type = step.get("type");
            if (!isJsonElementString(type)) {
                continue;
            }

            try {
                // The stored type is an alias, so it is mapped back to the internal name before
                // lookup. Only steps whose params class is FilterAndFlagParams, or a subclass of
                // it, lose the key.
                ProcessorMeta<?, ?> meta = BaseProcessorsFactory.getMeta(getProcessorTypeFromAlias(type.getAsString()));
                if (FilterAndFlagProcessor.FilterAndFlagParams.class.isAssignableFrom(meta.stepParamClass())) {
                    JsonObject paramsAsJsonObject = step.getAsJsonObject("params");
                    if (paramsAsJsonObject != null) {
                        paramsAsJsonObject.remove(INCLUDE_EMPTY_VALUES_PARAMETER);
                    }
                }
            } catch (Exception e) {
                // Cobuild validation will surface invalid processor types with a proper error.
            }
        }
    }

    /**
     * Collects every problem instead of stopping at the first one. Each message is prefixed with
     * its JSON path, for example "config.steps[2].metaType: ..." for a bad value at index 2. An
     * empty list means the steps passed.
     */
    public List<String> validate() {
        List<String> errors = new ArrayList<>();
        if (config.steps == null) {
            return errors;
        }
        for (int i = 0; i < config.steps.size(); i++) {
            validateStep(config.steps.get(i), "config.steps[" + i + "]", errors);
        }
        return errors;
    }

    private static void validateStep(JsonObject step, String path, List<String> errors) {
        if (step == null) {
            errors.add(path + ": Step must be an object.");
            return;
        }

        MetaType metaType = readMetaType(step, path, errors);
        if (metaType == null) {
            return;
        }

        // Any step that is not GROUP, including one with no metaType, is checked as a processor.
        if (metaType == MetaType.GROUP) {
            validateGroupStep(step, path, errors);
        } else {
            validateProcessorStep(step, path, errors);
        }
    }

    /**
     * Returns null only after recording an error; callers then skip the rest of that step's
     * checks.
     */
    private static MetaType readMetaType(JsonObject step, String path, List<String> errors) {
        JsonElement metaTypeElt = step.get("metaType");
        if (metaTypeElt == null || metaTypeElt.isJsonNull()) {
            // Steps without "metaType" are treated as processors.
            return MetaType.PROCESSOR;
        }

        if (!metaTypeElt.isJsonPrimitive() || !metaTypeElt.getAsJsonPrimitive().isString()) {
            errors.add(path + ".metaType: Invalid value. Expected PROCESSOR or GROUP.");
            return null;
        }

        String raw = metaTypeElt.getAsString();
        switch (raw) {
            case "PROCESSOR":
                return MetaType.PROCESSOR;
            case "GROUP":
                return MetaType.GROUP;
            default:
                errors.add(path + ".metaType: Invalid value '" + raw + "'. Expected PROCESSOR or GROUP.");
                return null;
        }
    }

    /**
     * Allows only one level of grouping: a nested GROUP is reported and not descended into, and a
     * child whose metaType is invalid is skipped after its error is recorded.
     */
    private static void validateGroupStep(JsonObject groupStep, String path, List<String> errors) {
        JsonElement stepsElt = groupStep.get("steps");
        if (stepsElt == null || stepsElt.isJsonNull() || !stepsElt.isJsonArray()) {
            errors.add(path + ".steps: GROUP expects a non-empty array of processor steps.");
            return;
        }

        JsonArray children = stepsElt.getAsJsonArray();
        if (children.isEmpty()) {
            errors.add(path + ": GROUP must contain at least one processor step.");
            return;
        }

        for (int i = 0; i < children.size(); i++) {
            String childPath = path + ".steps[" + i + "]";
            JsonElement childElt = children.get(i);
            if (childElt == null || !childElt.isJsonObject()) {
                errors.add(childPath + ": Step must be an object.");
                continue;
            }
            JsonObject child = childElt.getAsJsonObject();
            MetaType childMetaType = readMetaType(child, childPath, errors);
            if (childMetaType == MetaType.GROUP) {
                errors.add(childPath + ": GROUP cannot contain nested GROUP steps.");
            } else if (childMetaType != null) {
                validateProcessorStep(child, childPath, errors);
            }
        }
    }

    private static void validateProcessorStep(JsonObject processorStep, String path, List<String> errors) {
        // Type and params are both read before the early return, so a step missing both gets two
        // errors. The checks then run in order: unknown names, parsing, then the parsed object's
        // own validate.
        String processorType = readProcessorType(processorStep, path, errors);
        JsonObject params = readParams(processorStep, path, processorType, errors);
        if (processorType == null || params == null) {
            return;
        }

        ProcessorMeta<?, ?> meta;
        try {
            meta = BaseProcessorsFactory.getMeta(processorType);
        } catch (Exception e) {
            errors.add(path + ".type: Unknown processor '" + processorType + "'.");
            return;
        }
        Class<? extends StepParams> stepParamClass = meta.stepParamClass();
        // Params classes that are Maps take arbitrary keys, so the name check is skipped for them.
        if (!isDynamicParamsProcessor(stepParamClass)) {
            Set<String> knownParams = collectKnownParameterNames(stepParamClass);
            // Unknown keys are reported, but parsing still runs so that value errors appear in the
            // same pass.
            for (Map.Entry<String, JsonElement> entry : params.entrySet()) {
                String key = entry.getKey();
                if (!knownParams.contains(key)) {
                    errors.add(path + ".params." + key + ": Unknown parameter for " + processorType + ".");
                }
            }
        }

        StepParams parsed;
        try {
            parsed = JSON.parse(params, stepParamClass);
        } catch (Exception e) {
            errors.add(path + ".params: Invalid params for " + processorType + ": " + rootMessage(e));
            return;
        }
        // A null result from parsing is reported without a cause message.
        if (parsed == null) {
            errors.add(path + ".params: Invalid params for " + processorType + ".");
            return;
        }

        try {
            parsed.validate();
        } catch (Exception e) {
            errors.add(path + ".params: Invalid params for " + processorType + ": " + rootMessage(e));
        }
    }

    private static String readProcessorType(JsonObject processorStep, String path, List<String> errors) {
        JsonElement typeElt = processorStep.get("type");
        if (!isJsonElementString(typeElt)) {
            errors.add(path + ".type: Missing processor type.");
            return null;
        }
        // An alias is mapped back first, so "CreateColumnWithFormula" is validated as
        // "CreateColumnWithGREL". A blank result counts as missing.
        String type = getProcessorTypeFromAlias(typeElt.getAsString());
        if (type == null || type.trim().isEmpty()) {
            errors.add(path + ".type: Missing processor type.");
            return null;
        }
        return type;
    }

    /**
     * processorType is null here when the type was missing; safeProcessorType puts "<unknown>"
     * into the message instead.
     */
    private static JsonObject readParams(JsonObject processorStep, String path, String processorType, List<String> errors) {
        JsonElement paramsElt = processorStep.get("params");
        if (paramsElt == null || paramsElt.isJsonNull()) {
            errors.add(path + ".params: Missing params object for processor '" + safeProcessorType(processorType) + "'.");
            return null;
        }
        if (!paramsElt.isJsonObject()) {
            errors.add(path + ".params: Invalid params for " + safeProcessorType(processorType) + ". Expected an object.");
            return null;
        }
        return paramsElt.getAsJsonObject();
    }

    private static boolean isDynamicParamsProcessor(Class<? extends StepParams> stepParamClass) {
        return Map.class.isAssignableFrom(stepParamClass);
    }

    /**
     * Walks the class and its superclasses up to Object. It accepts each field's Java name, its
     * Gson SerializedName value and alternates, and its Jackson JsonProperty value, so any of
     * these spellings counts as known. The set removes duplicates.
     */
    private static Set<String> collectKnownParameterNames(Class<? extends StepParams> stepParamClass) {
        Set<String> names = new LinkedHashSet<>();
        Class<?> current = stepParamClass;
        while (current != null && current != Object.class) {
            for (Field field : current.getDeclaredFields()) {
                if (shouldIgnoreParameterField(field)) {
                    continue;
                }

                names.add(field.getName());

                SerializedName serializedName = field.getAnnotation(SerializedName.class);
                if (serializedName != null) {
                    if (serializedName.value() != null && !serializedName.value().isBlank()) {
                        names.add(serializedName.value());
                    }
                    for (String alt : serializedName.alternate()) {
                        if (alt != null && !alt.isBlank()) {
                            names.add(alt);
                        }
                    }
                }

                JsonProperty jsonProperty = field.getAnnotation(JsonProperty.class);
                if (jsonProperty != null && jsonProperty.value() != null && !jsonProperty.value().isBlank()) {
                    names.add(jsonProperty.value());
                }
            }
            current = current.getSuperclass();
        }
        return names;
    }

    /**
     * Static, transient and synthetic fields, and fields marked JsonIgnore or FileTransient, are
     * not treated as parameters.
     */
    private static boolean shouldIgnoreParameterField(Field field) {
        int modifiers = field.getModifiers();
        return field.isSynthetic()
            || Modifier.isStatic(modifiers)
            || Modifier.isTransient(modifiers)
            || field.getAnnotation(JsonIgnore.class) != null
            || field.getAnnotation(JSON.FileTransient.class) != null;
    }

    private static String safeProcessorType(String processorType) {
        return processorType == null ? "<unknown>" : processorType;
    }

    /**
     * Follows the cause chain to its deepest exception and stops if a cause points to itself. It
     * falls back to toString when the message is blank and flattens newlines so each error stays
     * on one line.
     */
    private static String rootMessage(Throwable e) {
        Throwable root = e;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        String message = root.getMessage();
        if (message == null || message.isBlank()) {
            message = root.toString();
        }
        return message.replace('\n', ' ').trim();
    }

    @Override
    public void updateWithDefinition(RecipeWithPayload recipeWithPayload, IRecipeDefinition.RecipeUpdateContext context) {
        // The parent update runs first. The payload is then parsed again; if it cannot be parsed
        // or is not an object, an empty object is used instead, and its other keys are lost.
        super.updateWithDefinition(recipeWithPayload, context);
        JsonObject payloadJson;
        if (recipeWithPayload.payload != null) {
            try {
                payloadJson = JsonParser.parseString(recipeWithPayload.payload).getAsJsonObject();
            } catch (Exception e) {
                payloadJson = new JsonObject();
            }
        } else {
            payloadJson = new JsonObject();
        }
        JsonArray stepsArray = new JsonArray();
        if (config.steps != null) {
            for (JsonObject step : config.steps) {
                // Copies with useAlias set to false, so the stored payload holds internal names
                // such as "CreateColumnWithGREL".
                stepsArray.add(copyStep(step, false));
            }
        }
        payloadJson.add("steps", stepsArray);
        recipeWithPayload.payload = JSON.pretty(payloadJson);
    }

    /**
     * Builds a copy that keeps only type, params, metaType, steps, disabled, name, comment,
     * mainColor and secondaryColor; every other key is left out. A type that is not a string, or
     * steps that are not an array, are copied as they are, and child steps are copied recursively
     * with the same alias direction.
     */
    private static JsonObject copyStep(JsonObject src, boolean useAlias) {
        JsonObject step = new JsonObject();
        if (src.has("type")) {
            JsonElement type = src.get("type");
            if (isJsonElementString(type)) {
                step.addProperty("type", useAlias ? getProcessorTypeAlias(type.getAsString()) : getProcessorTypeFromAlias(type.getAsString()));
            } else {
                step.add("type", type);
            }
        }
        JsonUtils.copyIfExists(src, step, "params");
        JsonUtils.copyIfExists(src, step, "metaType");
        if (src.has("steps")) {
            JsonElement steps = src.get("steps");
            if (steps.isJsonArray()) {
                JsonArray copiedSteps = new JsonArray();
                for (JsonElement childStep : steps.getAsJsonArray()) {
                    if (childStep != null && childStep.isJsonObject()) {
                        copiedSteps.add(copyStep(childStep.getAsJsonObject(), useAlias));
                    } else {
                        copiedSteps.add(childStep);
                    }
                }
                step.add("steps", copiedSteps);
            } else {
                step.add("steps", steps);
            }
        }
        JsonUtils.copyIfTrue(src, step, "disabled");
        JsonUtils.copyIfNonEmptyString(src, step, "name");
        JsonUtils.copyIfNonEmptyString(src, step, "comment");
        JsonUtils.copyIfNonEmptyString(src, step, "mainColor");
        JsonUtils.copyIfNonEmptyString(src, step, "secondaryColor");
        return step;
    }

    private static boolean isJsonElementString(JsonElement element) {
        return element != null && !element.isJsonNull() && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString();
    }

    /**
     * Turns an alias back into the internal name, for example "CreateColumnWithFormula" into
     * "CreateColumnWithGREL". A name with no alias is returned unchanged.
     */
    private static String getProcessorTypeFromAlias(String type) {
        return PROCESSOR_ALIASES.inverse().getOrDefault(type, type);
    }

    /**
     * Turns an internal name into its alias and passes unknown names through unchanged.
     */
    private static String getProcessorTypeAlias(String type) {
        return PROCESSOR_ALIASES.getOrDefault(type, type);
    }
}
