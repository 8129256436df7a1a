/*
 * Computes the validation status shown for an extract-fields recipe without running it. The check
 * builds a status with config and output step sections and a single in-memory engine, then runs
 * the shared structure checks. It then adds a fatal config message if the chosen vision model is
 * not listed for the project, and another if the extraction schema does not parse. In the two
 * smart update modes it compares a stored schema fingerprint with the current schema and warns on
 * drift. Target writability failures go to the top-level messages.
 */
package com.daltetra.dip.recipes.nlp.extract_fields;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.PretrainedModelsService;
import com.daltetra.dip.recipes.FakeJobActivityFromRecipeBuilder;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.recipes.nlp.common.doc_extraction.DocExtractionRecordManager;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

public class ExtractFieldsRecipeStatusComputer extends RecipeStatusComputer {

    @Autowired
    private PretrainedModelsService pretrainedModelsService;

    /**
     * Adds a config step section to the base status, and gatherAllMessages merges top-level,
     * config and output messages in that order, skipping the null sections.
     */
    public static class ExtractFieldsRecipeStatus extends RecipeStatus {
        RecipeStatus.StepStatus config;

        @Override
        public InfoMessage.InfoMessages gatherAllMessages() {
            var ret = new InfoMessage.InfoMessages();
            ret.mergeFrom(topLevelMessages);

            if(config != null) {
                ret.mergeFrom(config);
            }

            if (output != null) {
                ret.mergeFrom(output);
            }

            return ret;
        }
    }

    public ExtractFieldsRecipeStatusComputer(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
    }

    @Override
    public RecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws Exception {
        // The read transaction stays open for the whole fast check, which loads dataset
        // definitions; partitions are not examined, so the full status equals the fast one.
        try (Transaction t = transactionService.beginRead()) {
            return fastStatusIgnorePartitions(authCtx);
        }
    }

    @Override
    public RecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws Exception {

        ExtractFieldsRecipeStatus status = new ExtractFieldsRecipeStatus();
        status.config = new RecipeStatus.StepStatus();
        status.output = new RecipeStatus.StepStatus();

        // The recipe offers exactly one engine, so the same object is both the whole engine list
        // and the selected engine.
        RecipeEngineStatus engineStatus = new RecipeEngineStatus("DSS", "DSS", "MEMORY", "In-memory", "DSS");
        status.engines = Lists.newArrayList(engineStatus);
        status.selectedEngine = engineStatus;

        performBasicStructureChecks(status, authCtx);

        JobActivity activity = new FakeJobActivityFromRecipeBuilder().buildFakeJobActivity(recipe);

        ExtractFieldsRecipeParams params = recipe.getParamsAs(ExtractFieldsRecipeParams.class);
        // A null or empty vlmId, or an id missing from the listed image-input models, gives this
        // fatal message; a failure to list models counts as missing.
        if (!isVlmUsable(authCtx, params.vlmId)) {
            status.config.withFatal(RecipeCodes.ERR_RECIPE_INCONSISTENT_RECIPE, "Select a vision model to extract fields from documents");
        }

        // The fingerprint comparison runs only when the schema parses. A parse failure's exception
        // message becomes a fatal config message, so the user sees the parser's reason.
        boolean extractionSchemaIsValid = true;
        try {
            ExtractFieldsRecipeSchemaComputer.toJsonObject(params.extractionSchema, true, true);
        } catch (Exception e) {
            extractionSchemaIsValid = false;
            status.config.withFatal(RecipeCodes.ERR_RECIPE_INCONSISTENT_RECIPE, e.getMessage());
        }
        // Only smart updates decide from stored state whether to reprocess a document, so only
        // they can silently keep results from an older schema.
        if (extractionSchemaIsValid && isSmartMode(params.updateMethod)) {
            checkExtractionSchemaFingerprint(status, params, authCtx);
        }

        // check that output targets are writable
        try  {
            recipesValidationService.checkTargetsAreWritable(activity);
        } catch (CodedRuntimeException e) {
            // Writability problems go to the top-level messages with the exception's own code, not
            // under config.
            status.topLevelMessages.withFatalV(e.code, e.getMessage());
        }

        return status;
    }

    /**
     * Any other update method, including null, is treated as not smart.
     */
    private boolean isSmartMode(ExtractFieldsRecipeParams.UpdateMethod updateMethod) {
        return updateMethod == ExtractFieldsRecipeParams.UpdateMethod.SMART_APPEND || updateMethod == ExtractFieldsRecipeParams.UpdateMethod.SMART_OVERWRITE;
    }

    /**
     * Looks up the schema fingerprint of the last run in the record manager
     * and compares it against the current extraction schema.
     * See {@link ExtractionSchemaFingerprinter}.
     */
    private void checkExtractionSchemaFingerprint(ExtractFieldsRecipeStatus status,
                                                  ExtractFieldsRecipeParams params,
                                                  AuthCtx authCtx) {
        try {
            // Only the first output bound to the "main" role is inspected; a recipe without one
            // gets no fingerprint check.
            SerializedRecipe.RecipeOutput outputDatasetRO = recipe.getOutputsForRole("main").stream().findFirst().orElse(null);
            if(outputDatasetRO == null){
                return;
            }

            Dataset outputDataset = Dataset.fromSerialized(datasetsDAO.getMandatory(outputDatasetRO.getLoc(recipe.projectKey)));

            // Only open the record manager if its cache file already exists
            File recordManagerFolder = DKUApp.getFile("dataset_resources", outputDataset.getProjectKey(), outputDataset.getName());
            File recordManagerFile = DKUApp.getFile(recordManagerFolder, "dss_record_manager_cache.sqlite");
            if (!recordManagerFile.exists()) {
                return;
            }
            // A missing metadata entry, for example when no run has recorded a fingerprint yet,
            // yields an empty Optional and no warning.
            DocExtractionRecordManager recordManager = new DocExtractionRecordManager(recordManagerFolder, recipe.projectKey, null,false);
            recordManager.getMetadata("extract_fields.schema_hash.v1").ifPresent(oldFingerprint -> {
                String currentFingerprint = ExtractionSchemaFingerprinter.computeWholeSchemaFingerprint(params.extractionSchema);
                // A differing fingerprint is only a warning, because the output dataset schema
                // still matches and the run can proceed.
                if (!oldFingerprint.equals(currentFingerprint)) {
                    status.config.withWarning(
                            RecipeCodes.WARN_RECIPE_EXTRACT_FIELDS_SCHEMA_CHANGED_IN_SMART_MODE,
                            "The extraction schema has changed since the last run, but remains compatible with " +
                                    "the output dataset schema, so Smart Update will not reprocess unchanged documents. " +
                                    "Set the update method to Overwrite (in Output > Update Settings) to reprocess all " +
                                    "documents with the new extraction schema."
                    );
                }
            });
        } catch (Exception e) {
            // Best effort: never let the fingerprint comparison break the status step
            logger.warn("Unable to compare the Extract Fields schema with the last successful run", e);
        }
    }

    /**
     * Listing errors are logged and turned into an empty list, so the status check reports an
     * unusable model instead of failing.
     */
    private List<EnrichedLLMStructuredRef> getAvailableVLM(AuthCtx authCtx){
        try {
            return pretrainedModelsService.listAvailableLLMs(authCtx, recipe.projectKey, AbstractLLMConnection.LLMUsagePurpose.IMAGE_INPUT).identifiers;
        } catch (IOException | DKUSecurityException | CodedException e) {
            logger.error("Failed to list available VLMs for recipe: " + recipe.projectKey + "." + recipe.name, e);
            return new ArrayList<>();
        }
    }

    /**
     * Matching is exact string equality on the model id; the first match is enough.
     */
    private boolean isVlmAmongUsable(String vlmId, List<EnrichedLLMStructuredRef> availableVlms){
        if (Strings.isNullOrEmpty(vlmId)) {
            return false;
        }

        Optional<EnrichedLLMStructuredRef> llmRef = availableVlms.stream()
            .filter(enrichedLLM -> vlmId.equals(enrichedLLM.id))
            .findFirst();

        return llmRef.isPresent();
    }

    private boolean isVlmUsable(AuthCtx authCtx, String vlmId){
        return isVlmAmongUsable(vlmId, getAvailableVLM(authCtx));
    }

    static DKULogger logger = DKULogger.getLogger("dku.recipes.nlp.extract_fields_status_computer");
}
