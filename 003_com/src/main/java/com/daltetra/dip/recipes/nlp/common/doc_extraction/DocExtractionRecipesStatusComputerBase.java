/*
 * Validates the configuration of a document-extraction recipe and returns a status object.
 * fastStatusIgnorePartitions creates that status with two steps, strategy and output, and a single
 * in-memory engine. It then runs the inherited structure checks and a check that the targets are
 * writable. fillDocExtractionCommonStatus reads the recipe params and adds fatal errors or
 * warnings to those two steps. It depends on both steps already existing. Vision-model checks
 * compare the selected ids with the image-input LLMs that the pretrained models service lists for
 * the project, and subclasses decide when an output folder is required.
 */
package com.daltetra.dip.recipes.nlp.common.doc_extraction;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.docextraction.ContentExtractor;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.PretrainedModelsService;
import com.daltetra.dip.recipes.FakeJobActivityFromRecipeBuilder;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class DocExtractionRecipesStatusComputerBase extends RecipeStatusComputer {

    static DKULogger logger = DKULogger.getLogger("dku.recipes.nlp.doc_extraction_status_computer");

    /**
     * Used only to check that the Python code environment for structured extraction exists.
     */
    @Autowired
    private CodeEnvResolutionService codeEnvResolutionService;
    /**
     * Lists the LLMs usable for image input. getAvailableVLM swallows its listing errors.
     */
    @Autowired
    private PretrainedModelsService pretrainedModelsService;

    public DocExtractionRecipesStatusComputerBase(SerializedRecipe recipe, String payload) {
        super(recipe, payload);
    }

    /**
     * Adds a strategy step to the base status. gatherAllMessages always merges the top-level
     * messages, then the strategy and output steps only when they are non-null, so a status from
     * buildStatus that was never filled can still be gathered.
     */
    public static class DocExtractionRecipesStatus extends RecipeStatus {
        StepStatus strategy;

        @Override
        public InfoMessage.InfoMessages gatherAllMessages() {
            InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
            ret.mergeFrom(topLevelMessages);
            if (strategy != null) {
                ret.mergeFrom(strategy);
            }
            if (output != null) {
                ret.mergeFrom(output);
            }
            return ret;
        }
    }

    /**
     * Expects status.strategy and status.output to be non-null, as fastStatusIgnorePartitions sets
     * them. They are dereferenced without a check whenever a message is added. The checks do not
     * stop at the first failure, so one call can add several messages. Extraction modes other than
     * the three handled here get no strategy checks.
     */
    public void fillDocExtractionCommonStatus(DocExtractionRecipesStatus status, AuthCtx authCtx) {
        DocExtractionRecipesParams params = recipe.getParamsAs(DocExtractionRecipesParams.class);
        List<DocExtractionRule> allCustomRules = params.getAllCustomRules();

        // In visual-only mode, the default VLM id must appear in the list of image-input models
        // currently available.
        if (params.extractionMode == DocExtractionRecipesParams.ExtractionMode.MANAGED_VISUAL_ONLY) {
            String defaultVLMid = params.getDefaultVLMSelection();
            if (!isVlmUsable(authCtx, defaultVLMid)) {
                status.strategy.withFatal(RecipeCodes.ERR_RECIPE_INCONSISTENT_RECIPE, "Select a vision model to use Visual-first extraction");
            }
        } else if (params.extractionMode == DocExtractionRecipesParams.ExtractionMode.MANAGED_TEXT_ONLY) {
            // A missing code environment is only a warning here. The wording depends on whether
            // the user is an admin.
            if (!isStructuredExtractionCodeEnvAvailable()) {
                String message = authCtx.isAdmin()
                        ? "Text-first extraction requires the Document Extraction internal code environment. You can install it in Administration Settings."
                        : "Text-first extraction requires the Document Extraction internal code environment. You can request its installation.";
                status.strategy.withWarning(RecipeCodes.WARN_RECIPE_CODE_ENV_NOT_AVAILABLE, message);
            }
            // Describing images with a VLM in text-first mode also requires the default VLM to be
            // usable.
            if (params.defaultImageHandlingMode == ContentExtractor.ManagedImageHandlingMode.VLM_ANNOTATE) {
                String defaultVLMid = params.getDefaultVLMSelection();
                if (!isVlmUsable(authCtx, defaultVLMid)) {
                    status.strategy.withFatal(RecipeCodes.ERR_RECIPE_INCONSISTENT_RECIPE, "Select a vision model to describe images in documents");
                }
            }
        } else if (params.extractionMode == DocExtractionRecipesParams.ExtractionMode.CUSTOM_RULES) {
            // Fetched once and reused by every per-rule check below, so the service is called once
            // per status computation in this mode.
            List<EnrichedLLMStructuredRef> availableVlms = getAvailableVLM(authCtx);
            // With an empty rule list the allMatch check below is also true, because allMatch on
            // an empty stream returns true. An empty list therefore produces two fatal messages.
            if (allCustomRules.isEmpty()) {
                status.strategy.withFatal(RecipeCodes.ERR_RECIPE_VISUALSQL_INVALID_FILTER, "No custom rule defined");
            }
            if (allCustomRules.stream()
                    .anyMatch(rule -> rule.actionToPerform == null)) {
                status.strategy.withFatal(RecipeCodes.ERR_RECIPE_VISUALSQL_INVALID_FILTER, "At least one custom rule requires to select an action to be applied");
            }
            // Example: two rules that are both DONOTEXTRACT fail here, but one DONOTEXTRACT rule
            // and one VLM rule pass.
            if (allCustomRules.stream()
                    .allMatch(rule -> rule.actionToPerform == DocExtractionRule.ActionToPerform.DONOTEXTRACT)) {
                status.strategy.withFatal(RecipeCodes.ERR_RECIPE_VISUALSQL_INVALID_FILTER, "At least one custom rule requires to select an action to be applied");
            }
            // Reads vlmSettings.llmId on every VLM rule, so those rules must carry vlmSettings. An
            // empty id, DSS_NO_SELECTION, or an id not in the list fails.
            if (allCustomRules.stream()
                    .anyMatch(rule -> rule.actionToPerform == DocExtractionRule.ActionToPerform.VLM && !isVlmAmongUsable(rule.vlmSettings.llmId, availableVlms))) {
                status.strategy.withFatal(RecipeCodes.ERR_RECIPE_INCONSISTENT_RECIPE, "At least one custom rule requires a vision model to be selected");
            }
            // Adds one warning no matter how many STRUCTURED rules exist. The code environment is
            // checked only if at least one such rule is present.
            if (allCustomRules.stream()
                    .anyMatch(rule -> rule.actionToPerform == DocExtractionRule.ActionToPerform.STRUCTURED) && !isStructuredExtractionCodeEnvAvailable()) {
                String message = authCtx.isAdmin()
                        ? "At least one custom rule requires the Document Extraction internal code environment.\n You can install it in Administration Settings."
                        : "At least one custom rule requires the Document Extraction internal code environment.\n You can request its installation.";
                status.strategy.withWarning(RecipeCodes.WARN_RECIPE_CODE_ENV_NOT_AVAILABLE, message);
            }
            // A STRUCTURED rule that annotates images with a VLM must name a usable model in its
            // own structuredSettings.llmId, independent of the default VLM.
            if (allCustomRules.stream()
                    .anyMatch(rule -> rule.actionToPerform == DocExtractionRule.ActionToPerform.STRUCTURED &&
                                        rule.structuredSettings.imageHandlingMode == ContentExtractor.ImageHandlingMode.VLM_ANNOTATE &&
                                        !isVlmAmongUsable(rule.structuredSettings.llmId, availableVlms))) {
                status.strategy.withFatal(RecipeCodes.ERR_RECIPE_INCONSISTENT_RECIPE, "At least one custom rule requires a vision model to be selected");
            }
        }

        // The subclass decides whether a folder is needed. The recipe satisfies the requirement
        // with at least one output in the "images" role.
        boolean outputFolderIsRequired = isOutputFolderRequired(params, allCustomRules);
        if (outputFolderIsRequired && recipe.getOutputsForRole("images").stream().findFirst().isEmpty()) {
            status.output.withFatal(RecipeCodes.ERR_RECIPE_DOC_EXTRACTION_MISSING_FOLDER, "An output folder is required to store generated screenshots, detected images, or exported tables");
        }
    }

    protected abstract boolean isOutputFolderRequired(DocExtractionRecipesParams params, List<DocExtractionRule> customRules);

    /**
     * Returns the identifiers of the project's image-input LLMs. On IOException,
     * DKUSecurityException or CodedException it logs the error and returns an empty list, so every
     * VLM check then reports a missing vision model instead of failing the status call.
     */
    private List<EnrichedLLMStructuredRef> getAvailableVLM(AuthCtx authCtx) {
        try {
            return pretrainedModelsService.listAvailableLLMs(authCtx, recipe.projectKey, AbstractLLMConnection.LLMUsagePurpose.IMAGE_INPUT).identifiers;
        } catch (IOException | DKUSecurityException | CodedException e) {
            logger.error("Failed to list available VLMs for recipe: " + recipe.projectKey, e);
        }
        return new ArrayList<>();
    }

    /**
     * Returns false for null, empty or DSS_NO_SELECTION ids. Otherwise it does an exact,
     * case-sensitive match on id. For example, "m2" against the ids ["m1", "m2"] gives true.
     */
    private boolean isVlmAmongUsable(String vlmId, List<EnrichedLLMStructuredRef> availableVlms) {
        if (Strings.isNullOrEmpty(vlmId) || vlmId.equals("DSS_NO_SELECTION")) {
            return false;
        }
        Optional<EnrichedLLMStructuredRef> llmRef = availableVlms.stream().filter(
                        enrichedLLM -> vlmId.equals(enrichedLLM.id))
                .findFirst();
        return llmRef.isPresent();
    }

    /**
     * Lists the available models again on each call. It suits the single-model checks, which are
     * done once per mode.
     */
    private boolean isVlmUsable(AuthCtx authCtx, String vlmId) {
        return isVlmAmongUsable(vlmId, getAvailableVLM(authCtx));
    }

    /**
     * Takes the configured text-extraction environment name from the general settings and asks the
     * resolution service whether that Python environment exists. Only an IOException maps to
     * false; anything else checkEnvExists throws propagates.
     */
    private boolean isStructuredExtractionCodeEnvAvailable() {
        String structuredExtractionCodeEnv = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().generativeAISettings.embedDocumentsRecipeSettings.getTextExtractionCodeEnv();
        try {
            codeEnvResolutionService.checkEnvExists(CodeEnvModel.EnvLang.PYTHON, structuredExtractionCodeEnv);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Overridable factory, so a subclass can return a richer status type that
     * fastStatusIgnorePartitions then fills.
     */
    public DocExtractionRecipesStatus buildStatus() {
        return new DocExtractionRecipesStatus();
    }

    /**
     * Both steps are created before any check runs, so later checks, including
     * fillDocExtractionCommonStatus called on this status, find them non-null.
     */
    @Override
    public RecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws Exception {
        DocExtractionRecipesStatus status = buildStatus();

        status.strategy = new RecipeStatus.StepStatus();
        status.output = new RecipeStatus.StepStatus();
        // The single engine is listed and also selected, so the status offers no engine choice.
        RecipeEngineStatus engineStatus = new RecipeEngineStatus("DSS", "DSS", "MEMORY", "In-memory", "DSS");
        status.engines = Lists.newArrayList(engineStatus);
        status.selectedEngine = engineStatus;
        performBasicStructureChecks(status, authCtx);

        // A fake job activity built from the recipe lets the writability check run without a real
        // job. A CodedRuntimeException becomes a fatal top-level message carrying its code, while
        // other exceptions propagate to the caller.
        JobActivity activity = new FakeJobActivityFromRecipeBuilder().buildFakeJobActivity(recipe);
        try {
            recipesValidationService.checkTargetsAreWritable(activity);
        } catch (CodedRuntimeException e) {
            status.topLevelMessages.withFatalV(e.code, e.getMessage());
        }

        return status;
    }

}
