/*
 * Base type for one feature's preprocessing settings, with a subclass for each feature kind. A
 * static block registers a JSON adapter that reads the "type" field and passes the element to the
 * category, text, vector or image subclass. Every other value goes to the numeric subclass, after
 * the adapter has checked the constant imputation value. Subclasses implement check and
 * usesCustomHandling. The connection, LLM-id and replacement hooks by default report nothing and
 * change nothing, and a subclass overrides them when a feature refers to a model.
 */
package com.daltetra.dip.analysis.model.preprocessing;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@UIModel
public abstract class FeaturePreprocessingParams {
    public abstract void check(String featureName, MLTask task) throws Exception;
    public Optional<String> getUsedConnection() {
        return Optional.empty();
    }
    public Optional<String> getUsedLLMId() {
        return Optional.empty();
    }
    /**
     * Returns whether any reference was rewritten; the base holds none, so it reports false.
     */
    public boolean replaceConnections(Map<String, String> connectionsReplacements) {
        return false;
    }

    public enum Role {
        INPUT, REJECT, TARGET, WEIGHT, TIMESERIES_IDENTIFIER, TIME, INPUT_PAST_ONLY, TREATMENT, PROFILING;
        /**
         * True for both INPUT and INPUT_PAST_ONLY; subclasses use it to decide whether a feature
         * is validated or can use custom handling.
         */
        public boolean isInput() {
            return this == INPUT || this == INPUT_PAST_ONLY;
        }
    }

    public enum FeatureHandlingReason {
        REJECT_ZERO_VARIANCE,
        REJECT_MISSING,
        REJECT_IDENTIFIER,
        REJECT_DEFAULT_TEXT_HANDLING,
        REJECT_DEFAULT_IMAGE_HANDLING,
        REJECT_CARDINALITY
    }


    public static class FeatureState {
        public boolean userModified;
        public boolean autoModifiedByDSS;

        public FeaturePreprocessingParams previousSettings;
        public FeaturePreprocessingParams dssWantsToSet;

        public String recordedMeaning;
    }

    public enum FeatureType {
        NUMERIC, CATEGORY, VECTOR, TEXT, IMAGE
    }

    public abstract boolean usesCustomHandling();

    static {
        com.daltetra.dip.utils.JSON.registerAdapter(FeaturePreprocessingParams.class, new JSON.Adapter<FeaturePreprocessingParams>() {
            @Override
            public FeaturePreprocessingParams deserialize(JsonElement jsonElement, Type scriptType,
                    JsonDeserializationContext jsonDeserializationContext)
                    throws JsonParseException {
                JsonObject jsonObj = jsonElement.getAsJsonObject();
                // The "type" field must be present, since a missing one makes get return null and
                // getAsString fail. Dispatch compares the raw string, so any value other than the
                // four listed, NUMERIC included, falls through to the numeric branch.
                if (jsonObj.get("type").getAsString().equals("CATEGORY")) {
                    return jsonDeserializationContext.deserialize(jsonElement, CatFeaturePreprocessingParams.class);
                } else if (jsonObj.get("type").getAsString().equals("TEXT")) {
                    return jsonDeserializationContext.deserialize(jsonElement, TextFeaturePreprocessingParams.class);
                } else if (jsonObj.get("type").getAsString().equals("VECTOR")) {
                    return jsonDeserializationContext.deserialize(jsonElement, VectorFeaturePreprocessingParams.class);
                } else if (jsonObj.get("type").getAsString().equals("IMAGE")) {
                    return jsonDeserializationContext.deserialize(jsonElement, ImageFeaturePreprocessingParams.class);
                } else {
                    try {
                        // This call only tests parsing: a missing field or a value that is not a
                        // number throws and lands in the catch block, while a parseable value
                        // leaves the object untouched.
                        jsonObj.get("impute_constant_value").getAsDouble();
                    } catch (Exception e) {
                        // The value matters only for an input role (INPUT or INPUT_PAST_ONLY) that imputes with a constant,
                        // so only that case is rejected. The "role" field must be present here.
                        String role = jsonObj.get("role").getAsString();
                        boolean input = StringUtils.equals("INPUT", role) || StringUtils.equals("INPUT_PAST_ONLY", role);
                        // An absent missing_handling or missing_impute_with counts as not imputing
                        // with a constant, so the value is then not required.
                        boolean impute = jsonObj.get("missing_handling") != null && StringUtils.equals("IMPUTE", jsonObj.get("missing_handling").getAsString());
                        boolean constant = jsonObj.get("missing_impute_with") != null && StringUtils.equals("CONSTANT", jsonObj.get("missing_impute_with").getAsString());
                        if (input && impute && constant) {
                            // Tells an absent field apart from one that is present but does not
                            // parse, so the error can quote the bad text; for example "abc" gives:
                            // Invalid impute value for a numeric feature: 'abc'.
                            if (jsonObj.get("impute_constant_value") == null) {
                                throw ErrorContext.iae("Unspecified impute value");
                            } else {
                                String imputeValue = jsonObj.get("impute_constant_value").getAsString();
                                throw ErrorContext.iaef("Invalid impute value for a numeric feature: '%s'", imputeValue);
                            }
                        } else {
                            logger.info("Invalid numerical impute value (not used). Replace by 0.");
                            // The element is changed before deserialization so the primitive
                            // double field receives 0.0; for example role REJECT with
                            // impute_constant_value "abc" deserializes with 0.0.
                            jsonObj.addProperty("impute_constant_value", 0.0);
                        }
                    }
                    return jsonDeserializationContext.deserialize(jsonElement, NumFeaturePreprocessingParams.class);
                }
            }

            @Override
            public JsonElement serialize(FeaturePreprocessingParams modelingParams, Type type,
                    JsonSerializationContext ctx) {
                // Delegates to the context's default serialization of the given object; the
                // written type field is what lets the deserializer above route it back.
                return ctx.serialize(modelingParams);
            }
        });
    }

    public String name;

    public Role role;
    /**
     * Set by each subclass constructor shown here, for example NUMERIC or IMAGE, and read back by
     * the adapter as the "type" field.
     */
    public FeatureType type;

    public FeatureState state;

    public FeatureHandlingReason autoReason;

    // Custom code for feature handling
    public String customHandlingCode = "";
    /**
     * customHandlingCode defaults to the empty string, which usesCustomHandling treats as blank,
     * so no feature counts as custom-handled until code is set.
     */
    public boolean customProcessorWantsMatrix = false;

    // Plugin
    public String pluginId;
    public String pluginElementId;
    public String pluginVersion;
    public JsonObject pluginParams;

    public String sendToInput = "main";

    /**
     * Assigned after the static block in textual order; the adapter only reads it when deserialize
     * runs, which is after class initialization has finished.
     */
    private static Logger logger = Logger.getLogger("dku.analysis.preprocessing");
}
