/*
 * Base runner for NLP recipes that send completion queries to an LLM. `init` loads the auth
 * context and recipe, resets the outputs map, runs pre-run schema propagation, records whether
 * advanced LLM Mesh features are licensed, and then calls `initOutputs`. Subclasses store an LLM
 * id with `setLlmId` before calling `buildCompletionRecipeClient`, because that method decodes the
 * stored id. It returns either a redirecting mesh client or a local parallel client, depending on
 * a recipe property and an instance-wide parameter. After a run, `handleCRU` reports the client's
 * total completion resource usage.
 */
package com.daltetra.dip.recipes.nlp.common;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.AbstractInitializedRunner;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.PreRunSchemaPropagationHandler;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.governance.GuardrailsPipelineUtils;
import com.daltetra.dip.llm.online.CompletionRecipeLLMMeshClient;
import com.daltetra.dip.llm.online.ParallelLLMClient;
import com.daltetra.dip.llm.online.RedirectCompletionRecipeLLMMeshClient;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageReportingService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.IRecipeLLMUsageService;
import com.daltetra.dip.server.services.RecipeLLMUsageReporter;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.LicenseFeaturesStatusBuilder;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class NLPLLMRecipeRunnerBase extends AbstractInitializedRunner implements RecipeRunner, FlowRunnable, RecipeRunnerWithPayload {

    @Autowired
    protected JobAuthCtxService authCtxService;

    @Autowired
    protected ComputeResourceUsageReportingService cruReportingService;

    @Autowired
    protected LicenseStatusService licenseStatusService;

    @Autowired
    protected IRecipeLLMUsageService recipeLLMUsageService;

    /**
     * Filled by `init` from the job's auth service; the client builders below pass it on, so they
     * need `init` to have run first.
     */
    protected AuthCtx authCtx;

    /**
     * Raw encoded LLM id; it is decoded only when a client is built.
     */
    private String llmId;
    protected EnrichedLLMStructuredRef enrichedLLMRef;
    protected CompletionRecipeLLMMeshClient.CompletionsStreamer plcStream;

    /**
     * Stays false until `init` reads the license features status.
     */
    protected boolean advancedLLMMeshLicensed;

    public NLPLLMRecipeRunnerBase(JobActivity activity) {
        super(activity);
        // Activity status is initialised at construction, before `init` runs.
        this.activity.initStatus();
    }

    protected void setLlmId(String llmId) {
        this.llmId = llmId;
    }

    @Override
    public void init() throws Exception {
        this.authCtx = authCtxService.getAuthCtx();
        this.recipe = ((RecipeRunnableSubgraph) activity.getSubgraph()).getRecipe();
        // Starts with an empty map on every `init`, before `initOutputs` is called at the end.
        this.outputs = Maps.newHashMap();

        // Propagation runs before the license lookup and before `initOutputs`.
        new PreRunSchemaPropagationHandler(activity, recipe).propagateIfNeeded();

        LicenseStatusService.LicensingStatus ls = licenseStatusService.getLicensingStatus();
        AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus featuresStatus = LicenseFeaturesStatusBuilder.getFeaturesStatus(ls);

        this.advancedLLMMeshLicensed = featuresStatus.advancedLLMMeshAllowed;

        initOutputs();
    }

    /**
     * Seeds a transmogrifier, using "_" as its separator, with every column name of the main input
     * dataset marked as already used. Output column names derived through it are checked against
     * those input names.
     */
    protected StringTransmogrifier getOutputColTransmogrifier() throws IOException {
        StringTransmogrifier transmogrifier = new StringTransmogrifier("_");
        // Resolved through `getMainInputLoc`, so it reads the dataset of the "main" role, or of
        // the first input found in any role.
        List<SchemaColumn> inputColumns = datasetsDAO.getMandatoryUnsafe(getMainInputLoc()).getSchema().columns;
        for (SchemaColumn inputColumn : inputColumns) {
            transmogrifier.addAlreadyTransmogrified(inputColumn.getName());
        }
        return transmogrifier;
    }

    /**
     * Each loop returns on its first item. The first input of role "main" wins; otherwise the
     * first item of the first role in the inputs map's iteration order is used; with no inputs at
     * all the result is null.
     */
    public AnyLoc getMainInputLoc() {
        for (SerializedRecipe.RecipeInput recipeInput : recipe.getModel().getInputsForRole("main")) {
            return recipeInput.getLoc(recipe.getProjectKey());
        }

        for (Map.Entry<String, SerializedRecipe.InputRole> e : recipe.getModel().getInputsUnsafe().entrySet()) {
            for (SerializedRecipe.RecipeInput recipeInput : e.getValue().items) {
                return recipeInput.getLoc(recipe.getProjectKey());
            }
        }

        return null;
    }

    @Override
    public void notifyBeforeAborting() {}

    /**
     * Picks the client implementation. Usage-time guardrails are passed straight to the redirect
     * client; on the bypass path they are merged with connection-level and LLM-level guardrails
     * first.
     */
    protected CompletionRecipeLLMMeshClient buildCompletionRecipeClient(GuardrailsPipelineSettings usageTimeGuardrails) throws Exception {
        String projectKey = recipe.getProjectKey();
        AnyLoc usedDataset = getMainInputLoc();
        LLMStructuredRef llmRef = LLMStructuredRef.decodeId(llmId);

        Params p = AbstractSQLConnection.CustomDatabaseProperty.toParams(recipe.getModel().dkuProperties);
        // A per-recipe property takes precedence over the instance parameter, which defaults to
        // true. For example, with neither set the value is true and the redirect client is
        // returned; a recipe property of false forces the bypass path whatever the instance
        // setting.
        boolean llmBackendCentralizationEnabled = p.getBoolParam("dku.llm.recipe.backendCentralization", DKUApp.getParams().getBoolParam("dku.llm.recipes.backendCentralization", true));

        if (llmBackendCentralizationEnabled) {
            return new RedirectCompletionRecipeLLMMeshClient(authCtx, llmRef, projectKey, usedDataset, JobContext.getCurrentJobContext(), usageTimeGuardrails);
        }

        logger.info("LLM backend centralization bypassed");
        // Only the bypass path fetches connection-level and LLM-level guardrail settings, because
        // the redirect client receives just the usage-time ones.
        GuardrailsPipelineSettings connectionGuardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, projectKey, llmRef);
        GuardrailsPipelineSettings guardrailsPipelineSettings = GuardrailsPipelineUtils.mergeEnforcementSettings(connectionGuardrailsPipelineSettings, usageTimeGuardrails);
        return new ParallelLLMClient(authCtx, llmRef, guardrailsPipelineSettings, projectKey, usedDataset, Integer.MAX_VALUE);
    }

    protected RecipeLLMUsageReporter buildRecipeLLMUsageReporter() {
        return RecipeLLMUsageReporter.forCurrentActivity(recipeLLMUsageService);
    }

    /**
     * Reports only completion-type usage, and skips reporting when the client returns null for the
     * total.
     */
    protected void handleCRU(CompletionRecipeLLMMeshClient plc) {
        ComputeResourceUsage totalCRU = plc.getTotalCRU(ComputeResourceUsage.LLMUsageType.COMPLETION);
        if (totalCRU != null) {
            cruReportingService.reportComplete(totalCRU);
        }
    }

    static DKULogger logger = DKULogger.getLogger("dku.recipes.nlp.base");
}
