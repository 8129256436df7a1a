/*
 * Describes the data preparation recipe type to the rest of the flow. It picks and builds the
 * runner for the chosen engine, supplies schema, status, creation and pipeline helpers, and
 * declares the recipe's input roles. Engine settings live in ShakerRecipeParams, read and written
 * through SerializedRecipe.getParamsAs, while the script of steps lives in the JSON payload, which
 * getPluginifiables and getRecipeLineage parse. Column lineage is built by walking the script
 * steps in order, each enabled processor updating a RecipeLineage in turn. A single shared
 * instance is exposed as META, created only after the step classes are loaded.
 */
package com.daltetra.dip.recipes.shaker;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.custom.IPluginifiedHolderMeta;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.pipeline.RecipePipelineHelper;
import com.daltetra.dip.dataflow.pipeline.ShakerRecipePipelineHelper;
import com.daltetra.dip.datalineage.DatasetPairLineage;
import com.daltetra.dip.datalineage.RecipeLineage;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.MetaWithSelectableCodeEnvContainerPayload;
import com.daltetra.dip.recipes.RecipeDesc;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.SelectableCodeEnvContainer;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.CDECompatibilityCheckerService;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.ServiceUtils;
import com.daltetra.dip.server.services.DataLineageService;
import com.daltetra.dip.shaker.model.GroupScriptStep;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.mrimpl.ShakerMRRecipeRunner;
import com.daltetra.dip.shaker.sql.AbstractSqlQueryWithSchemaBuilder;
import com.daltetra.dip.spark.InputDatasetsReadParams;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShakerRecipeMeta extends RecipeMeta implements MetaWithSelectableCodeEnvContainerPayload, IPluginifiedHolderMeta {

    static {
        // Static initializers run in textual order, so this runs before META is constructed below.
        ScriptStep.loadClass(); // load step classes before the meta instance is created
    }

    public static final ShakerRecipeMeta META = new ShakerRecipeMeta();

    public ShakerRecipeMeta() {
    }

    @Override
    public Class<? extends RecipeParams> paramsClass() {
        return ShakerRecipeParams.class;
    }

    @Override
    public String getType() {
        return "shaker";
    }

    /**
     * Resolves the engine from the recipe status computed without partitions, checks that it can
     * be used, may swap Spark for a fallback, records it on the activity summary and returns the
     * matching runner. An engine type not listed in the switch falls through to the Error at the
     * end.
     */
    @Override
    public RecipeRunner buildRunner(JobActivity activity) throws Exception {

        RecipeRunnableSubgraph rsubgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        FlowRecipe recipe = rsubgraph.getRecipe();
        ShakerRecipeParams params = (ShakerRecipeParams) recipe.getModel().params;

        // A recipe with no stored params runs with the defaults, where engineType is null, meaning
        // no user choice.
        if (params == null) {
            params = new ShakerRecipeParams();
        }

        AuthCtx authCtx = SpringUtils.getBean(JobAuthCtxService.class).getAuthCtx();
        String payload = SpringUtils.getBean(RecipesDAO.class).getPayloadOrNull(recipe.getProjectKey(), recipe.getName());
        ShakerRecipeStatusComputer statusComputer = new ShakerRecipeStatusComputer(recipe.getModel(), payload);
        // The status computer reads both the recipe model and its raw payload; its selectedEngine
        // may differ from params.engineType, which is why both are logged.
        ShakerRecipeStatusComputer.ShakerRecipeStatus status = statusComputer.fastStatusIgnorePartitions(authCtx);
        RecipeEngineStatus engine = status.selectedEngine;

        logger.infoV("User-selected engine: %s - used engine: %s", params.engineType, engine.type);

        // An engine the status computer marks as not selectable stops the build with its label and
        // status message instead of running.
        if (!engine.isSelectable) {
            throw ErrorContext.iae(engine.label + " cannot be used as engine for this recipe. " + engine.statusMessage);
        }

        // Fall back from Spark to another engine if Spark cannot be used
        if (params.engineType == null && engine.type.equals("SPARK")) {
            engine = ServiceUtils.fallbackSparkEngineIfNeeded(authCtx, activity, recipe.getProjectKey(), getType(), status.engines, engine);
        }

        LicenseStatusService licenseStatusService = SpringUtils.getBean(LicenseStatusService.class);
        boolean isCE = licenseStatusService.getLicensingStatus().community;

        // Set before the license checks, so the summary shows the engine even when a check below
        // throws.
        JobContext.getCurrentActivitySummary().engineType = engine.type;

        switch (engine.type) {

            case "SPARK":
                // On a community license both the Spark and MapReduce engines throw
                // SecurityException; the other engines do not check the license.
                if (isCE) throw new SecurityException("Running on Spark is not supported on DSS Free Edition");
                return new ShakerSparkRecipeRunner(activity, params);

            case "HADOOP_MAPREDUCE":
                if (isCE) throw new SecurityException("Running on Hadoop is not supported on DSS Free Edition");
                // MapReduce still runs, but with a deprecation warning added to the activity.
                activity.warnContext.addWarning(WarningsContext.WarningType.ENGINE_DEPRECATED, "MR engine is deprecated for the Prepare recipe", logger);
                return new ShakerMRRecipeRunner(activity);

            case "DSS":
                return new ShakerRecipeRunner(activity);

            case "SQL":
                return new ShakerRecipeSQLRunner(activity);

            case "HIVE":
                return new ShakerRecipeHiveRunner(activity);

            case "IMPALA":
                return new ShakerRecipeImpalaRunner(activity);
        }

        throw new Error(); // Should not reach
    }

    @Override
    public RecipeMeta.OutputSchemaComputability getOutputSchemasComputability() {
        return RecipeMeta.OutputSchemaComputability.RELIABLE_DYNAMIC;
    }

    @Override
    public RecipeSchemaComputer buildSchemaComputer(AuthCtx authCtx, JobActivity activity) {
        return new ShakerRecipeSchemaComputer(authCtx, activity);
    }

    @Override
    public RecipeStatusComputer buildStatusComputer(SerializedRecipe recipe, String payload) {
        return new ShakerRecipeStatusComputer(recipe, payload);
    }

    @Override
    public RecipeCreator buildCreator(AuthCtx authCtx) {
        return new ShakerRecipeCreator(authCtx, this);
    }

    @Override
    public RecipeDesc getRecipeDesc() {
        return getRecipeDesc("en");
    }

    /**
     * Builds a single-input single-output description and appends two n-ary input roles that users
     * cannot edit directly: scriptDeps, filled by join steps, and reference, filled by
     * find-and-replace steps. Labels are translated for lang, with English fallbacks.
     */
    @Override
    public RecipeDesc getRecipeDesc(String lang) {
        TranslationService ts = SpringUtils.getBean(TranslationService.class);
        RecipeDesc desc = RecipeDesc.newSisoDesc(ts.translateNoContext(lang, "RECIPE.SHAKER.NAME", "data preparation"), null);
        // The main input is saved and reloaded after it is edited in the editor.
        desc.inputRoles.get(0).saveAndReloadAfterEditInEditor = true;
        RecipeDesc.IORoleDef secondaryRole = new RecipeDesc.IORoleDef("scriptDeps", ts.translateNoContext(lang, "RECIPE.SHAKER.DESC.JOINED_DATASETS", "Joined datasets")).withEditable(false, false);
        secondaryRole.arity = RecipeDesc.IOArity.NARY;
        secondaryRole.description = ts.translateNoContext(lang, "RECIPE.SHAKER.DESC.JOINED_DATASETS.HELP", "These inputs are automatically added by 'join' steps.\nEdit the recipe to change them.");
        desc.inputRoles.add(secondaryRole);

        RecipeDesc.IORoleDef replacementsRole = new RecipeDesc.IORoleDef("reference", ts.translateNoContext(lang, "RECIPE.SHAKER.DESC.REFERENCE_DATASETS", "Reference datasets")).withEditable(false, false);
        replacementsRole.arity = RecipeDesc.IOArity.NARY;
        replacementsRole.description = ts.translateNoContext(lang, "RECIPE.SHAKER.DESC.REFERENCE_DATASETS.HELP", "These inputs are automatically added by 'Find and replace' steps.\nEdit the recipe to change them.");
        desc.inputRoles.add(replacementsRole);
        // Marks the recipe as runnable on several engines, matching the choice made in
        // buildRunner.
        desc.isMultiEngine = true;
        return desc;
    }

    @Override
    public RecipeCategoryFlags getCategoryFlags() {
        return new RecipeCategoryFlags().withVisualRecipe();
    }

    @Override
    public boolean hasJsonPayload() {
        return true;
    }

    /**
     * This and the following engine accessors work on the ShakerRecipeParams from getParamsAs; the
     * setters return the payload unchanged because these settings live in the params, not in the
     * payload script.
     */
    @Override
    public SparkOverrideConfig getSparkConf(SerializedRecipe sr, String payload) {
        ShakerRecipeParams params = sr.getParamsAs(ShakerRecipeParams.class);
        return params.engineParams.spark.sparkConfig;
    }

    @Override
    public String setSparkConf(SerializedRecipe sr, String payload, SparkOverrideConfig config) {
        ShakerRecipeParams params = sr.getParamsAs(ShakerRecipeParams.class);
        params.engineParams.spark.sparkConfig = config;
        return payload;
    }

    @Override
    public String setEngine(SerializedRecipe sr, String payload, String engine) {
        ShakerRecipeParams params = sr.getParamsAs(ShakerRecipeParams.class);
        params.engineType = engine;
        return payload;
    }

    @Override
    public HiveRecipeMeta.HiveExecutionEngine getHiveEngine(SerializedRecipe sr, String payload) {
        ShakerRecipeParams params = sr.getParamsAs(ShakerRecipeParams.class);
        return params.engineParams.hive.executionEngine;
    }

    @Override
    public String setHiveEngine(SerializedRecipe sr, String payload, HiveRecipeMeta.HiveExecutionEngine executionEngine) {
        ShakerRecipeParams params = sr.getParamsAs(ShakerRecipeParams.class);
        params.engineParams.hive.executionEngine = executionEngine;
        return payload;
    }

    @Override
    public String setSparkEngine(SerializedRecipe sr, String payload, AbstractSparkRecipeParams.SparkExecutionEngine executionEngine) {
        ShakerRecipeParams params = sr.getParamsAs(ShakerRecipeParams.class);
        params.engineParams.spark.executionEngine = executionEngine;
        return payload;
    }

    @Override
    public InputDatasetsReadParams getInputDatasetsReadParams(SerializedRecipe sr, String payload) {
        return sr.getParamsAs(ShakerRecipeParams.class).engineParams.spark.readParams;
    }

    @Override
    public String setInputDatasetsReadParams(SerializedRecipe sr, String payload, InputDatasetsReadParams inputDatasetsReadParams) {
        ShakerRecipeParams params = sr.getParamsAs(ShakerRecipeParams.class);
        params.engineParams.spark.readParams = inputDatasetsReadParams;
        return payload;
    }

    /**
     * Parses the payload script and turns each enabled processor, with groups expanded, into a
     * Pluginifiable of kind processor keyed by the processor type; a payload that parses to null
     * gives an empty list.
     */
    @Override
    public List<IPluginifiedHolderMeta.Pluginifiable> getPluginifiables(Object params, String payload) {
        SerializedShakerScript sss = JSON.parse(payload, SerializedShakerScript.class);
        ArrayList<Pluginifiable> components = Lists.newArrayList();
        if (sss != null) {
            for (ProcessorScriptStep processor: AbstractSqlQueryWithSchemaBuilder.getFlattenedEnabledProcessorsList(sss)) {
                components.add(new Pluginifiable("processor", processor.type, processor));
            }
        }
        return components;
    }

    @Override
    public RecipePipelineHelper buildPipelineHelper(SerializedRecipe recipe,
            String payload, RecipePipelineHelper.PipelineType pipelineType, AuthCtx authCtx,
            JobActivity jobActivity,
            CDECompatibilityCheckerService cdeCompatibilityCheckerService) {
        return new ShakerRecipePipelineHelper(authCtx, recipe, payload, pipelineType, jobActivity, cdeCompatibilityCheckerService);
    }

    @Override
    public RecipeLineage getRecipeLineage(DataLineageService.SerializedGraphNodes predecessors,
            DataLineageService.SerializedGraphNodes successors, String payload, AuthCtx authCtx,
            JobActivity activity, SerializedRecipe serializedRecipe) {
        // Without both an input and an output dataset there is nothing to relate, so an empty
        // lineage is returned before the payload is even parsed.
        if (predecessors.datasetsByFullName.isEmpty() || successors.datasetsByFullName.isEmpty()) {
            return new RecipeLineage();
        }
        SerializedShakerScript script = JSON.parse(payload, SerializedShakerScript.class);

        // Fails with IllegalArgumentException when more than one dataset is on either side.
        Preconditions.checkArgument(predecessors.datasetsByFullName.size() == 1, "Prepare recipe can have only one input dataset");
        Preconditions.checkArgument(successors.datasetsByFullName.size() == 1, "Prepare recipe can have only one output dataset");
        SerializedDataset inputDataset = predecessors.datasetsByFullName.values().stream().findFirst().get();
        SerializedDataset outputDataset = successors.datasetsByFullName.values().stream().findFirst().get();
        DatasetPairLineage datasetPairLineage = new DatasetPairLineage(inputDataset.getFullName(), inputDataset.getSchema(), outputDataset.getFullName(), outputDataset.getSchema());
        // Starts from direct column relations between the input and output schemas, which the
        // steps then rewrite.
        datasetPairLineage.initializeDirectColumnRelations();

        RecipeLineage recipeLineage = new RecipeLineage(inputDataset.getFullName(), outputDataset.getFullName(), datasetPairLineage);
        try {
            recipeLineage = getRecipeLineageFromSteps(script.steps, recipeLineage);
        } catch (Exception e) {
            throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_DATA_LINEAGE_FAILED, "Failed to get columns relations for prepare recipe: " + e.getMessage());
        }

        // Pruning runs once after all steps, so relations left invalid by intermediate steps are
        // dropped here.
        recipeLineage.keepValidRelations();

        return recipeLineage;
    }

    /**
     * Applies the steps in script order: a group contributes its own steps in their order, a
     * processor contributes itself, and any other meta type contributes nothing. Each processor
     * not marked disabled returns an updated lineage that replaces the current one.
     */
    public RecipeLineage getRecipeLineageFromSteps(List<ScriptStep> steps, RecipeLineage recipeLineage) {
        for (ScriptStep step: steps) {
            List<ProcessorScriptStep> processorScriptSteps;
            if (step.metaType.equals(ScriptStep.MetaType.GROUP)) {
                GroupScriptStep gss = (GroupScriptStep) step;
                processorScriptSteps = gss.steps;
            } else if (step.metaType.equals(ScriptStep.MetaType.PROCESSOR)) {
                ProcessorScriptStep pss = (ProcessorScriptStep) step;
                processorScriptSteps = Collections.singletonList(pss);
            } else {
                processorScriptSteps = Collections.emptyList();
            }

            for (ProcessorScriptStep pss: processorScriptSteps) {
                if (pss.disabled) {
                    continue;
                }
                // Uncertainty only accumulates: if the lineage was uncertain before a step it
                // stays uncertain even when the step returns a certain one, so true before and
                // false after gives true.
                boolean isUncertain = recipeLineage.isUncertain();
                recipeLineage = pss.getUpdatedRecipeLineage(recipeLineage);
                recipeLineage.setUncertain(recipeLineage.isUncertain() || isUncertain);
            }
        }

        return recipeLineage;
    }

    /**
     * Code environments for this recipe are Python ones, with the environment selection carried by
     * SerializedShakerScript, the payload class.
     */
    @Override
    public CodeEnvModel.EnvLang getEnvLang() {
        return CodeEnvModel.EnvLang.PYTHON;
    }

    @Override
    public Class<? extends SelectableCodeEnvContainer> getCodeEnvBearingParamsClass() {
        return SerializedShakerScript.class;
    }

    @Override
    public VisualRecipeFamily getVisualFamily() {
        return VisualRecipeFamily.SCALAR;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.shaker");
}
