/*
 * Holds the list of training diagnostics for one model, together with a fixed ordered table that
 * maps each diagnostic warning type to its display label, description and documentation anchor. On
 * JSON deserialization, each DoctorDiagnostic fills its display label by looking its type up in
 * that table. Static helpers take a FullModelId, read its diagnostics file only when it exists,
 * and either count diagnostics per type or copy them into a WarningsContext. Instance methods copy
 * the loaded list into warnings or group its messages by type.
 */
package com.daltetra.dip.analysis.model;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TrainDiagnostics {
    /**
     * The instance methods iterate this list without a null check, so it must be set before
     * mergeIntoWarnings or groupByType is called.
     */
    public List<DoctorDiagnostic> diagnostics;

    public static class DiagnosticDefinition {
        public String displayableType;
        public String description;
        public String documentationAnchor;

        public DiagnosticDefinition(String displayableType, String description, String documentationAnchor) {
            this.displayableType = displayableType;
            this.description = description;
            this.documentationAnchor = documentationAnchor;
        }
    }

    /**
     * The LinkedHashMap keeps the seven types in insertion order, and the unmodifiable wrapper
     * makes put on this map throw.
     */
    public final static Map<WarningsContext.WarningType, DiagnosticDefinition> DIAGNOSTICS_TYPES;

    static {
        Map<WarningsContext.WarningType, DiagnosticDefinition> types = new LinkedHashMap<>();
        types.put(WarningsContext.WarningType.ML_DIAGNOSTICS_DATASET_SANITY_CHECKS, new DiagnosticDefinition("Dataset sanity checks",
                "Checks on train and test datasets to ensure reliable performance estimation", "dataset-sanity-checks"));
        types.put(WarningsContext.WarningType.ML_DIAGNOSTICS_MODELING_PARAMETERS, new DiagnosticDefinition("Modeling parameters",
                "Checks on modeling parameters with respect to the characteristics of the data", "modeling-parameters"));
        types.put(WarningsContext.WarningType.ML_DIAGNOSTICS_RUNTIME, new DiagnosticDefinition("Training speed",
                "Check to ensure the model training speed is optimal", "training-speed"));
        types.put(WarningsContext.WarningType.ML_DIAGNOSTICS_TRAINING_OVERFIT, new DiagnosticDefinition("Overfit detection",
                "Checks on trained model attributes to identify potential overfitting", "overfitting-detection"));
        types.put(WarningsContext.WarningType.ML_DIAGNOSTICS_LEAKAGE_DETECTION, new DiagnosticDefinition("Leakage detection",
                "Checks on performance metrics and feature importances to detect possible data leakage", "leakage-detection"));
        types.put(WarningsContext.WarningType.ML_DIAGNOSTICS_MODEL_CHECK, new DiagnosticDefinition("Model check",
                "Check to ensure the model outperforms a baseline dummy classifier model",
                "model-checks"));
        types.put(WarningsContext.WarningType.ML_DIAGNOSTICS_ML_ASSERTIONS, new DiagnosticDefinition("ML assertions",
                "Check to ensure the model satisfies the ml assertions",
                "ml-assertions"));
        DIAGNOSTICS_TYPES = Collections.unmodifiableMap(types);
    }

    public static class DoctorDiagnostic {
        public WarningsContext.WarningType type;
        public String message;
        public String step;

        /**
         * Not read from JSON; the deserializer below rebuilds it from DIAGNOSTICS_TYPES each time
         * a diagnostic is read.
         */
        @JSON.FileTransient
        public String displayableType;

        static {
            JSON.registerAdapter(DoctorDiagnostic.class, new JsonDeserializer<DoctorDiagnostic>() {

                @Override
                public DoctorDiagnostic deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext ctx) throws JsonParseException {
                    JsonObject object = jsonElement.getAsJsonObject();
                    final DoctorDiagnostic diagnostic = new DoctorDiagnostic();
                    diagnostic.type = ctx.deserialize(object.get("type"), WarningsContext.WarningType.class);
                    // A missing "message" or "step" key makes get return null, so the getAsString
                    // call throws NullPointerException.
                    diagnostic.message = object.get("message").getAsString();
                    diagnostic.step = object.get("step").getAsString();
                    // A type with no entry in DIAGNOSTICS_TYPES makes get return null, so reading
                    // displayableType throws NullPointerException and the whole parse fails.
                    diagnostic.displayableType = DIAGNOSTICS_TYPES.get(diagnostic.type).displayableType;
                    return diagnostic;
                }

            });
        }
    }

    /**
     * Returns an empty map when the model has no diagnostics file; otherwise it tallies per type,
     * e.g. types [RUNTIME, RUNTIME, MODEL_CHECK] give {RUNTIME=2, MODEL_CHECK=1}. Types with no
     * diagnostics get no key, not zero.
     */
    public static Map<WarningsContext.WarningType, Integer> countDiagnostics(FullModelId fmi) throws IOException {
        Map<WarningsContext.WarningType, Integer> counts = new HashMap<>();

        if (fmi.getTrainDiagnosticsFile().exists()) {
            TrainDiagnostics diagnostics = fmi.parseTrainDiagnostics();
            for (DoctorDiagnostic diag : diagnostics.diagnostics) {
                if(!counts.containsKey(diag.type)) {
                    counts.put(diag.type, 1);
                }
                else {
                    counts.put(diag.type, counts.get(diag.type)+1);
                }
            }
        }
        return counts;
    }

    /**
     * A missing diagnostics file is not an error; the context is left untouched and the method
     * returns.
     */
    public static void mergeIntoWarnings(FullModelId fmi, WarningsContext into) throws IOException {
        File trainDiagnosticsFile = fmi.getTrainDiagnosticsFile();
        if (!trainDiagnosticsFile.exists()) {
            return;
        }
        TrainDiagnostics diagnostics = fmi.parseTrainDiagnostics(trainDiagnosticsFile);
        diagnostics.mergeIntoWarnings(into);
    }

    /**
     * Adds one warning per diagnostic, in list order, passing null as the third argument; the step
     * field is not passed on.
     */
    public void mergeIntoWarnings(WarningsContext into) {
        for (DoctorDiagnostic diag : diagnostics) {
            into.addWarning(diag.type, diag.message, null);
        }
    }

    /**
     * Each type's list keeps messages in their original order, but the HashMap does not keep the
     * type order of DIAGNOSTICS_TYPES.
     */
    public Map<WarningsContext.WarningType, List<String>> groupByType() {
        Map<WarningsContext.WarningType, List<String>> groupedDiags = new HashMap<>();

        for (DoctorDiagnostic diag : diagnostics) {
            if (!groupedDiags.containsKey(diag.type)) {
                groupedDiags.put(diag.type, new ArrayList<String>());
            }
            List<String> messages = groupedDiags.get(diag.type);
            messages.add(diag.message);
        }

        return groupedDiags;
    }
}
