/*
 * Exposes a saved ML prediction model as an agent tool that scores one record per call. META reads
 * the saved-model reference from the tool params and resolves the model's active version. From the
 * model's INPUT-role features it builds the LLM-facing description and JSON input schema, plus a
 * confirmation message and a sample query. buildRunner passes the params to Runner, whose init
 * must run before run. init autowires services, restores the model files, checks Java scoring
 * compatibility and creates the Predictor that every later run call reuses. run turns the JSON
 * record into an observation and returns the prediction, intervals or probabilities as a JSON
 * object.
 */
package com.daltetra.dip.agents.tools.ml;

import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolMeta;
import com.daltetra.dip.agents.tools.AgentToolParams;
import com.daltetra.dip.agents.tools.AgentToolRunner;
import com.daltetra.dip.agents.tools.utils.JsonSchema;
import com.daltetra.dip.agents.tools.utils.JsonSchemaElement;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.model.CompatibilityWithReason;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelDetails;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.ForbiddenObjectException;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.offload.restoration.OffloadRestorationService;
import com.daltetra.dip.scoring.Predictor;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.scoring.builders.ObservationBuilder;
import com.daltetra.scoring.util.RawObservation;
import com.google.common.collect.Lists;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ClassicalPredictionModelPredictTool {
    
    private static final DKULogger logger = DKULogger.getLogger("dku.agents.tools.ml.prediction");

    /**
     * smRef is resolved against the tool's project with AnyLoc.resolveSmart; each META method
     * handles a null value in its own way, while Runner.init also rejects a blank one.
     */
    public static class Params implements AgentToolParams {
        public String smRef;
    }

    /**
     * Holds no state of its own: every method reads the params again from the tool it is given,
     * and model lookups go through the private helpers at the end.
     */
    public static final AgentToolMeta META = new AgentToolMeta(true) {

        @Override
        public String getType() {
            return "ClassicalPredictionModelPredict";
        }

        @Override
        public Class<? extends AgentToolParams> paramsClass() {
            return Params.class;
        }

        @Override
        public List<SavedModel.AgentDependency> getDependencies(AgentTool tool) {
            Params p = tool.getParamsCopyAs(Params.class);
            // With no model selected the tool declares no dependency; otherwise it declares
            // exactly one SAVED_MODEL dependency on the reference.
            if (p.smRef != null) {
                return Lists.newArrayList(new SavedModel.AgentDependency(ITaggingService.TaggableType.SAVED_MODEL, p.smRef));
            } else {
                return new ArrayList<>();
            }
        }

        @Override
        public void checkAccessDependency(AuthCtx authCtx, AgentTool tool) throws IOException, ForbiddenObjectException {
            Params p = tool.getParamsCopyAs(Params.class);
            // A missing reference only logs a warning, so the check passes; otherwise
            // failIfLocNotAvailableInProject is relied on to reject a model location the tool's
            // project cannot use.
            if (p.smRef == null) {
                logger.warn("No model selected. Skipping access check to dependency.");
            } else {
                AnyLoc smLoc = AnyLoc.resolveSmart(tool.projectKey, p.smRef);
                SpringUtils.getBean(ProjectsService.class).failIfLocNotAvailableInProject(ITaggingService.TaggableType.SAVED_MODEL, smLoc, tool.projectKey);
            }
        }

        @Override
        public AgentToolMeta.ToolDescriptor getResultingDescriptor(AuthCtx authCtx, String projectKey, AgentTool tool, JsonObject context) throws IOException {
            // Callers must not hold an attached transaction, because getSavedModel opens or
            // retrieves its own read transaction.
            TransactionContext.assertNoAttachedTransaction();

            Params p = tool.getParamsCopyAs(Params.class);
            AgentToolMeta.ToolDescriptor td = new AgentToolMeta.ToolDescriptor(tool.name);
            td.description = "Predicts a record using a ML prediction model";

            // In this branch inputSchema stays unset, and the error appears only as a description
            // suffix.
            if (p.smRef == null) {
                td.description += " (error: no model selected).";
            } else {
                SavedModel sm = getSavedModel(tool.projectKey, p.smRef);

                PredictionModelDetails predictionModelDetails = getPredictionModelDetails(sm);
                td.description += ": " + sm.name + "\n\n";
                td.description += "Provide the record to predict as a single JSON dictionary called \"record\", with one key per column.\n";
                // Only classical model details add hints: classification always mentions
                // probabilities, while regression mentions intervals only when they are enabled;
                // other categories add nothing.
                if (predictionModelDetails instanceof ClassicalPredictionModelDetails pmd) {
                    if (pmd.coreParams.prediction_type.category == PredictionMLTask.PredictionTypeCategory.CLASSIFICATION) {
                        td.description += "Probabilities will also be returned if supported by the model.\n";
                    } else if (pmd.coreParams.prediction_type.category == PredictionMLTask.PredictionTypeCategory.REGRESSION && pmd.coreParams.isPredictionIntervalEnabled()) {
                        td.description += "Prediction intervals will also be returned.\n";
                    }
                }
                // Each INPUT feature becomes an optional property of "record": NUMERIC features
                // are typed as numbers and every other type as strings, so features age (NUMERIC)
                // and city (CATEGORY) give {age: number, city: string}.
                JsonSchemaElement record = JsonSchemaElement.object("The record to predict");
                getInputFeaturesStream(predictionModelDetails).forEach(e -> {
                    if (e.getValue().type == FeaturePreprocessingParams.FeatureType.NUMERIC) {
                        record.properties.put(e.getKey(), JsonSchemaElement.number("Value for " + e.getKey() + ". Optional. "));
                    } else {
                        record.properties.put(e.getKey(), JsonSchemaElement.string("Value for " + e.getKey() + ". Optional. "));
                    }
                });

                // The tool's extra LLM text goes after the generated hints and is skipped when
                // blank.
                if (StringUtils.isNotBlank(tool.additionalDescriptionForLLM)) {
                    td.description += "\n\n" + tool.additionalDescriptionForLLM;
                }
                td.inputSchema = JsonSchema.newObject("https://daltetra.com/agents/tools/ml/predict/input", "Input for record prediction tool");
                td.inputSchema.properties.put("record", record);
                // Only "record" itself is required; none of its feature properties are, so partial
                // records pass the schema.
                td.inputSchema.withRequired("record");
            }

            return td;
        }

        @Override
        public AgentToolMeta.ToolCallDescription getToolCallDescription_NT(AuthCtx authCtx, String projectKey, AgentTool tool, LLMClient.FunctionTool descriptor, AgentToolRunner.AgentToolInput input) throws Exception {
            TransactionContext.assertNoAttachedTransaction();

            Params p = tool.getParamsCopyAs(Params.class);
            SavedModel sm = getSavedModel(tool.projectKey, p.smRef);

            TranslationService ts = SpringUtils.getBean(TranslationService.class);
            // The key is looked up with the English text as fallback and the model name supplied
            // as the "model" parameter; the fallback carries HTML bold markup around the name.
            String description = ts.translate(
                    "AGENT_TOOLS.MODEL_PREDICT.CONFIRM_PREDICT",
                    "I'm about to use model <b>" + sm.name + "</b> to predict the outcome for the following record.",
                    "model", sm.name
            ) + "\n";
            description += "\n";
            description += ts.translate("AGENT_TOOLS.CONFIRM_PROCEED", "Do you want to proceed?");
            return new AgentToolMeta.ToolCallDescription(description);
        }

        @Override
        public JsonObject loadSampleQuery(AuthCtx authCtx, String projectKey, AgentTool tool) throws Exception {
            Params p = tool.getParamsCopyAs(Params.class);

            JsonObject quickTestRecord = new JsonObject();
            // Unlike getResultingDescriptor, a missing model reference is an error here rather
            // than a degraded result.
            if (p.smRef == null) {
                throw new IllegalArgumentException("No saved model selected.");
            } else {
                SavedModel sm = getSavedModel(tool.projectKey, p.smRef);

                // Numeric features get 1 and others a placeholder string, wrapped under "record"
                // so the sample matches the input schema built above.
                getInputFeaturesStream(getPredictionModelDetails(sm)).forEach(e -> {
                    if (e.getValue().type == FeaturePreprocessingParams.FeatureType.NUMERIC) {
                        quickTestRecord.addProperty(e.getKey(), 1);
                    } else {
                        quickTestRecord.addProperty(e.getKey(), "<Your value here>");
                    }
                });
            }
            JsonObject sampleInput = new JsonObject();
            sampleInput.add("record", quickTestRecord);
            return sampleInput;
        }

        @Override
        public AgentToolRunner buildRunner(AuthCtx authCtx, String projectKey, AgentTool tool, boolean devKernel) throws CodedException {
            // The runner resolves the model against tool.projectKey, not the projectKey argument,
            // matching the META methods.
            return new Runner(authCtx, tool.projectKey, tool.getParamsCopyAs(Params.class));
        }

        // The read transaction is closed by try-with-resources before the model is returned, so
        // callers work with the loaded SavedModel outside any transaction.
        private SavedModel getSavedModel(String sourceProjectKey, String smRef) throws IOException {
            SavedModel sm;
            try (Transaction t = SpringUtils.getBean(TransactionService.class).retrieveOrBeginRead()) {
                AnyLoc smLoc = AnyLoc.resolveSmart(sourceProjectKey, smRef);
                sm = SpringUtils.getBean(SavedModelsDAO.class).getMandatory(smLoc);
            }
            return sm;
        }

        // Features with any role other than INPUT are dropped, so the schema and sample list only
        // the columns the caller must supply, in the map's iteration order.
        private Stream<Map.Entry<String, FeaturePreprocessingParams>> getInputFeaturesStream(PredictionModelDetails predictionModelDetails) throws IOException {
            Map<String, FeaturePreprocessingParams> featureParamsMap = predictionModelDetails.getPreprocessing().per_feature;
            return featureParamsMap.entrySet().stream().filter(e -> e.getValue().role.equals(FeaturePreprocessingParams.Role.INPUT));
        }

        // Uses the version active at call time, so descriptors follow whichever version is
        // activated later.
        private static PredictionModelDetails getPredictionModelDetails(SavedModel sm) throws IOException {
            // this will fail if model does not exist
            FullModelId fmi = new FullModelId(sm.projectKey, sm.id, sm.getActiveVersion());
            PredictionModelDetails predictionModelDetails = PredictionResultsReader.makeModelDetails(fmi);
            return predictionModelDetails;
        }
    };

    public static class Runner implements AgentToolRunner {
        private final Params params;
        private final String sourceProjectKey;
        private final AuthCtx authCtx;
        private FullModelId fmi;
        private Predictor predictor;

        @Autowired
        private DatasetsDAO datasetsDAO;

        @Autowired
        private SavedModelsDAO smDAO;
        
        @Autowired
        private TransactionService transactionService;

        @Autowired
        private OffloadRestorationService offloadRestorationService;

        public Runner(AuthCtx authCtx, String sourceProjectKey, Params p) {
            this.authCtx = authCtx;
            this.sourceProjectKey = sourceProjectKey;
            this.params = p;
        }

        @Override
        public void init() throws Exception {
            // Must come first: transactionService, smDAO and offloadRestorationService are
            // injected here and used below.
            SpringUtils.getInstance().autowire(this);
            if (StringUtils.isBlank(params.smRef)) {
                throw new IllegalArgumentException("Model to use is not specified in tool");
            }

            SavedModel sm;
            try (Transaction t = transactionService.beginRead()) {
                sm = smDAO.getMandatory(AnyLoc.resolveSmart(sourceProjectKey, params.smRef));
            }
            // Pins the version active at init time; activating another version later does not
            // change what this runner scores with.
            fmi = new FullModelId(sm.projectKey, sm.id, sm.getActiveVersion());

            // Restoration happens before the model folder and details are read below, since both
            // depend on the files being present.
            offloadRestorationService.restoreIfNeeded(fmi);

            File modelFolder = fmi.getModelFolder();
            CompatibilityWithReason javaCompatibility = PredictionResultsReader.makeModelDetails(fmi).javaScoreCompatibility;
            // A model that cannot be scored in Java fails init with the stated reason, and no
            // Predictor is created.
            if (!javaCompatibility.compatible) {
                throw new IllegalArgumentException("Model can't be used with this tool: " + javaCompatibility.reason);
            }
            predictor = new Predictor(modelFolder);
        }

        @Override
        public AgentToolOutput run(AgentToolInput input) throws Exception {
            JsonObject record = safeReadObjectArgument(input, "record");
            // The builder is sized from the number of keys in the record, including keys skipped
            // below.
            ObservationBuilder.NormalizingCoercingBuilder builder = predictor.getNormalizingCoercingBuilder(record.size());
            for (Map.Entry<String, JsonElement> entry : record.entrySet()) {
                // Only primitives are passed on; nested objects, arrays and JSON nulls are
                // skipped, so those columns are absent from the observation.
                if (entry.getValue().isJsonPrimitive()) {
                    JsonPrimitive prim = entry.getValue().getAsJsonPrimitive();
                    // Numbers are passed as Double; the Long path is reached only if getAsDouble
                    // throws, so 42 arrives as 42.0.
                    if (prim.isNumber()) {
                        try {
                            double v = prim.getAsDouble();
                            builder.with(entry.getKey(), Double.valueOf(v));
                        } catch (Exception e) {
                            long v = prim.getAsLong();
                            builder.with(entry.getKey(), Long.valueOf(v));
                        }
                    } else {
                        // Booleans and strings both go in as strings, so true becomes "true".
                        builder.with(entry.getKey(), prim.getAsString());
                    }
                }
            }
            RawObservation s = builder.build();
            PredictionResponse.PredictionResponseItem item = predictor.predict(s);
            JF.ObjectBuilder ob = JF.obj();
            // Regression results give prediction plus any non-null interval bounds; classification
            // results give prediction, probaPercentile if present and probas; any other item type
            // yields an empty object.
            if (item instanceof PredictionResponse.RegressionResponseItem regressionResponseItem) {
                ob.with("prediction", Double.valueOf(regressionResponseItem.prediction));
                if (regressionResponseItem.predictionIntervalLower != null) {
                    ob.with("predictionIntervalLower", regressionResponseItem.predictionIntervalLower);
                }
                if (regressionResponseItem.predictionIntervalUpper != null) {
                    ob.with("predictionIntervalUpper", regressionResponseItem.predictionIntervalUpper);
                }
            } else if (item instanceof PredictionResponse.ClassificationResponseItem classificationResponseItem) {
                ob.with("prediction", classificationResponseItem.prediction);
                if (classificationResponseItem.probaPercentile != null) {
                    ob.with("probaPercentile", classificationResponseItem.probaPercentile);
                }
                // An empty probability map is left out rather than emitted as an empty value.
                if (classificationResponseItem.probas != null && !classificationResponseItem.probas.isEmpty()) {
                    ob.with("probas", JSON.toJsonElement(classificationResponseItem.probas));
                }
            }
            AgentToolOutput ret = new AgentToolOutput();
            ret.output = ob.get();
            return ret;
        }

        @Override
        public void close() throws Exception {
            // Nothing to do
        }

    }
    
}
