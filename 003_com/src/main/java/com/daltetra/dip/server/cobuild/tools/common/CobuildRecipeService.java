package com.daltetra.dip.server.cobuild.tools.common;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.flow.EvaluationRecipePayloadParams;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.PretrainedModelsService;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.models.AgentEvaluationRecipeDefinition;
import com.daltetra.dip.server.cobuild.models.DistinctRecipeDefinition;
import com.daltetra.dip.server.cobuild.models.EvaluationRecipeDefinition;
import com.daltetra.dip.server.cobuild.models.ExtractFailedRowsRecipeDefinition;
import com.daltetra.dip.server.cobuild.models.FuzzyJoinRecipeDefinition;
import com.daltetra.dip.server.cobuild.models.GeoJoinRecipeDefinition;
import com.daltetra.dip.server.cobuild.models.GroupingRecipeDefinition;
import com.daltetra.dip.server.cobuild.models.IRecipeDefinition;
import com.daltetra.dip.server.cobuild.models.JoinRecipeDefinition;
import com.daltetra.dip.server.cobuild.models.PivotRecipeDefinition;
import com.daltetra.dip.server.cobuild.models.PluginRecipeDefinition;
import com.daltetra.dip.server.cobuild.models.PrepareRecipeDefinition;
import com.daltetra.dip.server.cobuild.models.RawRecipeDefinition;
import com.daltetra.dip.server.cobuild.models.RecipeDefinition;
import com.daltetra.dip.server.cobuild.models.RecipeWithPayload;
import com.daltetra.dip.server.cobuild.models.SamplingRecipeDefinition;
import com.daltetra.dip.server.cobuild.models.SortRecipeDefinition;
import com.daltetra.dip.server.cobuild.models.SplitRecipeDefinition;
import com.daltetra.dip.server.cobuild.models.StandaloneEvaluationRecipeDefinition;
import com.daltetra.dip.server.cobuild.models.SupportedRecipe;
import com.daltetra.dip.server.cobuild.models.SyncRecipeDefinition;
import com.daltetra.dip.server.cobuild.models.TextPayloadRecipeDefinition;
import com.daltetra.dip.server.cobuild.models.TopNRecipeDefinition;
import com.daltetra.dip.server.cobuild.models.VStackRecipeDefinition;
import com.daltetra.dip.server.cobuild.models.WindowRecipeDefinition;
import com.daltetra.dip.server.cobuild.plugins.CobuildPluginRecipeService;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.agenteval.CobuildAgentEvaluationRecipePatchScope;
import com.daltetra.dip.server.cobuild.utils.JSONPatchUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildRecipeService {

    /**
     * Debug logging below prints whole definitions, so each call is guarded by isDebugEnabled to
     * avoid the pretty-print cost.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.tools.recipe-definition-service");

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private RecipesDAO recipesDAO;
    @Autowired
    private SavedModelsDAO savedModelsDAO;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private DatasetAccessService datasetAccessService;
    /**
     * Consulted before the SupportedRecipe switch in both getDefinition and applyPatchInMemory, so
     * a type it recognises as a plugin recipe never reaches the built-in cases.
     */
    @Autowired
    private CobuildPluginRecipeService cobuildPluginRecipeService;
    /**
     * Used to read evaluation store flavors for the ML, standalone and agent evaluation contexts;
     * getMandatory is used in the ML branch and getOrNull in the others.
     */
    @Autowired
    private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;
    @Autowired
    private PredictionSMMgmtService predictionSMMgmtService;
    @Autowired
    private ProjectsService projectsService;
    /**
     * Source of the LLM identifier lists that getAvailableLLMIds and getAvailableVersionsByAgentId
     * turn into id sets for validation.
     */
    @Autowired
    private PretrainedModelsService pretrainedModelsService;

    /**
     * Returns the recipe and its payload read in one read transaction, after the READ_CONF check;
     * a missing recipe raises IllegalArgumentException naming recipe and project, while a missing
     * payload is passed on as null. It differs from getRecipeWithPayload only in calling
     * getOrNullUnsafe instead of getOrNull, and it is the variant getDefinition uses.
     */
    public RecipeWithPayload getRecipeWithPayloadUnsafe(AuthCtx authCtx, String projectKey, String recipeName) throws DKUSecurityException, IOException {
        try (Transaction ignored = transactionService.beginRead()) {
            // The privilege check runs before any DAO read, so a caller without READ_CONF gets
            // DKUSecurityException without learning whether the recipe exists.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            SerializedRecipe recipe = recipesDAO.getOrNullUnsafe(projectKey, recipeName);
            if (recipe == null) {
                throw new IllegalArgumentException("Recipe '" + recipeName + "' not found in project " + projectKey);
            }
            // The payload is read separately from the recipe and may be null; RecipeWithPayload is
            // built either way and consumers such as the ML evaluation context must cope with a
            // null payload.
            String payload = recipesDAO.getPayloadOrNull(projectKey, recipeName);

            return new RecipeWithPayload(recipe, payload);
        }
    }

    /**
     * Builds a typed view of the recipe from its stored state; no patch or validation is involved,
     * and the returned definition is the same shape that applyPatchInMemory patches, so paths used
     * in patches follow this object's structure.
     */
    public IRecipeDefinition<?> getDefinition(AuthCtx authCtx, String projectKey, String recipeName) throws DKUSecurityException, IOException {

        RecipeWithPayload rp = getRecipeWithPayloadUnsafe(authCtx, projectKey, recipeName);

        // Plugin recipes are matched by recipe type before the switch; when found, the plugin
        // descriptor is given to the definition so it can describe the plugin's own parameters.
        Optional<CobuildPluginRecipeService.CobuildPluginRecipe> pluginRecipe =
                cobuildPluginRecipeService.findSupportedPluginRecipe(rp.recipe.type);
        if (pluginRecipe.isPresent()) {

            IRecipeDefinition<?> definition = new PluginRecipeDefinition(rp, pluginRecipe.get());

            return definition;
        }

        IRecipeDefinition<?> definition;
        // Types with no matching case here, including any SupportedRecipe values not listed, end
        // up in the default branch as a RawRecipeDefinition, which exposes the recipe without
        // type-specific structure.
        switch (SupportedRecipe.fromType(rp.recipe.type)) {
            case SAMPLING:
                definition = new SamplingRecipeDefinition(rp);
                break;
            case DISTINCT:
                definition = new DistinctRecipeDefinition(rp);
                break;
            case WINDOW:
                definition = new WindowRecipeDefinition(rp);
                break;
            case TOPN:
                definition = new TopNRecipeDefinition(rp);
                break;
            case SORT:
                definition = new SortRecipeDefinition(rp);
                break;
            case EXTRACT_FAILED_ROWS:
                definition = new ExtractFailedRowsRecipeDefinition(rp);
                break;
            case GROUPING:
                definition = new GroupingRecipeDefinition(rp);
                break;
            case SPLIT:
                definition = new SplitRecipeDefinition(rp);
                break;
            case JOIN:
                definition = new JoinRecipeDefinition(rp);
                break;
            case FUZZYJOIN:
                definition = new FuzzyJoinRecipeDefinition(rp);
                break;
            case GEOJOIN:
                definition = new GeoJoinRecipeDefinition(rp);
                break;
            case VSTACK:
                definition = new VStackRecipeDefinition(rp);
                break;
            case SYNC:
                definition = new SyncRecipeDefinition(rp);
                break;
            case PIVOT:
                definition = new PivotRecipeDefinition(rp);
                break;
            case PREPARE:
                definition = new PrepareRecipeDefinition(rp);
                break;
            // SQL query and Python recipes share one definition type because both keep their logic
            // in the text payload rather than in structured params.
            case SQL_QUERY:
            case PYTHON:
                definition = new TextPayloadRecipeDefinition(rp);
                break;
            case ML_EVALUATION:
                definition = new EvaluationRecipeDefinition(rp);
                break;
            case STANDALONE_EVALUATION:
                definition = new StandaloneEvaluationRecipeDefinition(rp);
                break;
            case AGENT_EVALUATION:
                definition = new AgentEvaluationRecipeDefinition(rp);
                break;
            default:
                // Unsupported recipe, fall back to the raw definition
                definition = new RawRecipeDefinition(rp);
        }

        // The whole definition is pretty-printed, which can be large, so it is built only when
        // debug logging is on.
        if (logger.isDebugEnabled()) {
            logger.debug("Cobuild read recipe definition:\n" + JSON.prettyLog(definition));
        }

        return definition;
    }

    /**
     * Same contract as getRecipeWithPayloadUnsafe: READ_CONF check, IllegalArgumentException on a
     * missing recipe and a possibly null payload, all within one read transaction; only the DAO
     * lookup differs, using getOrNull.
     */
    public RecipeWithPayload getRecipeWithPayload(AuthCtx authCtx, String projectKey, String recipeName) throws DKUSecurityException, IOException {
        try (Transaction ignored = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            SerializedRecipe recipe = recipesDAO.getOrNull(projectKey, recipeName);
            if (recipe == null) {
                throw new IllegalArgumentException("Recipe '" + recipeName + "' not found in project " + projectKey);
            }
            String payload = recipesDAO.getPayloadOrNull(projectKey, recipeName);

            return new RecipeWithPayload(recipe, payload);
        }
    }

    /**
     * Mutates rp in place: for every type a definition is built from rp, the patch is applied to
     * it, type-specific context is loaded from the patched config, and updateWithDefinition copies
     * the result back into rp. Failures surface as RuntimeException, IllegalArgumentException or
     * CobuildToolValidationException, and no change is saved. authCtx is read only by the
     * standalone and agent evaluation branches.
     */
    public void applyPatchInMemory(AuthCtx authCtx, String projectKey, JsonArray patch, RecipeWithPayload rp) {

        String type = rp.recipe.type;

        Optional<CobuildPluginRecipeService.CobuildPluginRecipe> pluginRecipe =
                cobuildPluginRecipeService.findSupportedPluginRecipe(type);
        if (pluginRecipe.isPresent()) {
            // Plugin branch order differs from the others: rp is updated first and I/O is
            // validated afterwards against rp.recipe, so when validateRecipeIO fails rp already
            // holds the patched state.
            PluginRecipeDefinition newDefinition = JSONPatchUtils.applyJsonPatch(new PluginRecipeDefinition(rp, pluginRecipe.get()), patch, PluginRecipeDefinition.class);

            newDefinition.updateWithDefinition(rp, null);
            try {
                cobuildPluginRecipeService.validateRecipeIO(projectKey, pluginRecipe.get(), rp.recipe);
            } catch (IOException e) {
                // The method declares no checked exceptions, so the IOException from I/O
                // validation is rethrown unchecked with its cause kept.
                throw new RuntimeException("Failed to validate plugin recipe I/O: " + e.getMessage(), e);
            }

            return;
        }

        switch (SupportedRecipe.fromType(type)) {
            case SAMPLING: {
                // Sampling pattern shared by window, grouping and pivot: patch, read the main
                // input's schema from the patched config, validate with that context, then write
                // back with the same context.
                SamplingRecipeDefinition newDefinition = JSONPatchUtils.applyJsonPatch(new SamplingRecipeDefinition(rp), patch, SamplingRecipeDefinition.class);
                SamplingRecipeDefinition.UpdateContext context = new SamplingRecipeDefinition.UpdateContext();
                context.projectKey = projectKey;
                try{
                    // Any failure to resolve the main input schema (no main role, blank ref,
                    // dataset not shared or missing) is reported as invalid configuration; only
                    // the message is carried over, the original exception is not attached as
                    // cause.
                    context.inputDatasetSchema = getInputDatasetSchema(projectKey, newDefinition.config);
                } catch(Exception exception){
                    throw new RuntimeException("Recipe configuration is invalid: "+exception.getMessage());
                }
                // Errors are joined with "; ", so two errors "a" and "b" produce "Recipe
                // configuration is invalid: a; b"; an empty list lets the update proceed.
                List<String> validationErrors = newDefinition.validate(context);
                if (!validationErrors.isEmpty()) {
                    throw new RuntimeException("Recipe configuration is invalid: " + String.join("; ", validationErrors));
                }
                newDefinition.updateWithDefinition(rp, context);
                break;
            }
            case DISTINCT: {
                // No validation needed
                DistinctRecipeDefinition newDefinition = JSONPatchUtils.applyJsonPatch(new DistinctRecipeDefinition(rp), patch, DistinctRecipeDefinition.class);
                newDefinition.updateWithDefinition(rp, null);
                break;
            }
            case WINDOW:{
                // Same flow as sampling; the main input schema goes into the context's inputSchema
                // field instead of inputDatasetSchema.
                WindowRecipeDefinition newDefinition = JSONPatchUtils.applyJsonPatch(new WindowRecipeDefinition(rp), patch, WindowRecipeDefinition.class);
                WindowRecipeDefinition.UpdateContext context = new WindowRecipeDefinition.UpdateContext();
                context.projectKey = projectKey;
                try{
                    context.inputSchema = getInputDatasetSchema(projectKey, newDefinition.config);
                } catch(Exception exception){
                    throw new RuntimeException("Recipe configuration is invalid: "+exception.getMessage());
                }
                List<String> validationErrors = newDefinition.validate(context);
                if (!validationErrors.isEmpty()) {
                    throw new RuntimeException("Recipe configuration is invalid: " + String.join("; ", validationErrors));
                }
                newDefinition.updateWithDefinition(rp, context);
                break;
            }
            case TOPN: {
                TopNRecipeDefinition newDefinition = JSONPatchUtils.applyJsonPatch(new TopNRecipeDefinition(rp), patch, TopNRecipeDefinition.class);
                // TopN is applied with no validation step and a null context, so
                // updateWithDefinition must not rely on one here.
                newDefinition.updateWithDefinition(rp, null);
                break;
            }
            case SORT: {
                SortRecipeDefinition newDefinition = JSONPatchUtils.applyJsonPatch(new SortRecipeDefinition(rp), patch, SortRecipeDefinition.class);
                // Sort, join, fuzzy join, geo join and prepare validate without a context, so
                // their checks can use only the patched definition itself and no dataset schemas.
                List<String> validationErrors = newDefinition.validate();
                if (!validationErrors.isEmpty()) {
                    throw new RuntimeException("Recipe configuration is invalid: " + String.join("; ", validationErrors));
                }
                newDefinition.updateWithDefinition(rp, null);
                break;
            }
            case EXTRACT_FAILED_ROWS: {
                ExtractFailedRowsRecipeDefinition newDefinition = JSONPatchUtils.applyJsonPatch(new ExtractFailedRowsRecipeDefinition(rp), patch, ExtractFailedRowsRecipeDefinition.class);
                // Applied without validation and with a null context, like split, sync and
                // distinct.
                newDefinition.updateWithDefinition(rp, null);
                break;
            }
            case GROUPING:{
                // Grouping validation needs the main input's columns, so the schema is read from
                // the patched config before validate.
                GroupingRecipeDefinition newDefinition = JSONPatchUtils.applyJsonPatch(new GroupingRecipeDefinition(rp), patch, GroupingRecipeDefinition.class);
                GroupingRecipeDefinition.UpdateContext context = new GroupingRecipeDefinition.UpdateContext();
                context.projectKey = projectKey;
                try {
                    context.inputSchema = getInputDatasetSchema(projectKey, newDefinition.config);
                } catch (Exception exception) {
                    throw new RuntimeException("Recipe configuration is invalid: " + exception.getMessage());
                }
                List<String> validationErrors = newDefinition.validate(context);
                if (!validationErrors.isEmpty()) {
                    throw new RuntimeException("Recipe configuration is invalid: " + String.join("; ", validationErrors));
                }
                newDefinition.updateWithDefinition(rp, context);
                break;
            }
            case SPLIT: {
                SplitRecipeDefinition newDefinition = JSONPatchUtils.applyJsonPatch(new SplitRecipeDefinition(rp), patch, SplitRecipeDefinition.class);
                // Split is written back without validation and with a null context.
                newDefinition.updateWithDefinition(rp, null);
                break;
            }
            case JOIN: {
                // Join validation runs on the patched definition alone; its input datasets are not
                // loaded here.
                JoinRecipeDefinition newDefinition = JSONPatchUtils.applyJsonPatch(new JoinRecipeDefinition(rp), patch, JoinRecipeDefinition.class);
                List<String> validationErrors = newDefinition.validate();
                if (!validationErrors.isEmpty()) {
                    throw new RuntimeException("Recipe configuration is invalid: " + String.join("; ", validationErrors));
                }
                newDefinition.updateWithDefinition(rp, null);
                break;
            }
            case FUZZYJOIN: {
                FuzzyJoinRecipeDefinition newDefinition = JSONPatchUtils.applyJsonPatch(new FuzzyJoinRecipeDefinition(rp), patch, FuzzyJoinRecipeDefinition.class);
                List<String> validationErrors = newDefinition.validate();
                if (!validationErrors.isEmpty()) {
                    throw new RuntimeException("Recipe configuration is invalid: " + String.join("; ", validationErrors));
                }
                newDefinition.updateWithDefinition(rp, null);
                break;
            }
            case GEOJOIN: {
                GeoJoinRecipeDefinition newDefinition = JSONPatchUtils.applyJsonPatch(new GeoJoinRecipeDefinition(rp), patch, GeoJoinRecipeDefinition.class);
                List<String> validationErrors = newDefinition.validate();
                if (!validationErrors.isEmpty()) {
                    throw new RuntimeException("Recipe configuration is invalid: " + String.join("; ", validationErrors));
                }
                newDefinition.updateWithDefinition(rp, null);
                break;
            }
            case VSTACK: {
                VStackRecipeDefinition newDefinition = JSONPatchUtils.applyJsonPatch(new VStackRecipeDefinition(rp), patch, VStackRecipeDefinition.class);
                VStackRecipeDefinition.UpdateContext context = new VStackRecipeDefinition.UpdateContext();
                context.projectKey = projectKey;
                try {
                    // Vertical stack checks every dataset in the main input role rather than only
                    // the first, so schemas are gathered as a map keyed by smart name; blank refs
                    // are skipped and datasets that do not exist are left out of the map.
                    context.inputSchemas = getAllInputDatasetSchemas(projectKey,newDefinition.config.inputs,List.of("main"));
                } catch (Exception exception) {
                    throw new RuntimeException("Recipe configuration is invalid: " + exception.getMessage());
                }
                List<String> validationErrors = newDefinition.validate(context);
                if (!validationErrors.isEmpty()) {
                    throw new RuntimeException("Recipe configuration is invalid: " + String.join("; ", validationErrors));
                }
                newDefinition.updateWithDefinition(rp, context);
                break;
            }
            case SYNC: {
                SyncRecipeDefinition newDefinition = JSONPatchUtils.applyJsonPatch(new SyncRecipeDefinition(rp), patch, SyncRecipeDefinition.class);
                // Sync is written back without validation and with a null context.
                newDefinition.updateWithDefinition(rp, null);
                break;
            }
            case PIVOT: {
                // Pivot needs the main input's schema in its context for both validation and
                // update.
                PivotRecipeDefinition newDefinition = JSONPatchUtils.applyJsonPatch(new PivotRecipeDefinition(rp), patch, PivotRecipeDefinition.class);
                PivotRecipeDefinition.UpdateContext context = new PivotRecipeDefinition.UpdateContext();
                context.projectKey = projectKey;
                try {
                    context.inputSchema = getInputDatasetSchema(projectKey, newDefinition.config);
                } catch (Exception exception) {
                    throw new RuntimeException("Recipe configuration is invalid: " + exception.getMessage());
                }
                List<String> validationErrors = newDefinition.validate(context);
                if (!validationErrors.isEmpty()) {
                    throw new RuntimeException("Recipe configuration is invalid: " + String.join("; ", validationErrors));
                }
                newDefinition.updateWithDefinition(rp, context);
                break;
            }
            case PREPARE: {
                // Prepare validation runs without a context, so its checks do not see the input
                // schema.
                PrepareRecipeDefinition newDefinition = JSONPatchUtils.applyJsonPatch(new PrepareRecipeDefinition(rp), patch, PrepareRecipeDefinition.class);
                List<String> validationErrors = newDefinition.validate();
                if (!validationErrors.isEmpty()) {
                    throw new RuntimeException("Recipe configuration is invalid: " + String.join("; ", validationErrors));
                }
                newDefinition.updateWithDefinition(rp, null);
                break;
            }
            case SQL_QUERY:
            case PYTHON: {
                // The patch is checked before any definition is built, so a forbidden operation or
                // path fails without touching rp.
                validateTextPayloadRecipeIOPatch(patch, type); // only recipe inputs/outputs may be patched for text payload recipes
                TextPayloadRecipeDefinition newDefinition = JSONPatchUtils.applyJsonPatch(new TextPayloadRecipeDefinition(rp), patch, TextPayloadRecipeDefinition.class);
                newDefinition.updateWithDefinition(rp, null);
                break;
            }
            case ML_EVALUATION: {
                // ML evaluation builds its context from the original rp, the patched config and
                // the raw patch, so validation can tell what the patch changed.
                EvaluationRecipeDefinition newDefinition = JSONPatchUtils.applyJsonPatch(new EvaluationRecipeDefinition(rp), patch, EvaluationRecipeDefinition.class);
                EvaluationRecipeDefinition.UpdateContext context;
                try {
                    // Unlike the schema-only branches, the cause is chained here, which keeps the
                    // underlying DAO or lookup error visible.
                    context = getMLEvaluationUpdateContext(projectKey, rp, newDefinition.config, patch);
                } catch (Exception exception) {
                    throw new RuntimeException("Recipe configuration is invalid: " + exception.getMessage(), exception);
                }
                // validate receives rp as well as the context, giving it access to the recipe
                // state before the patch is written back.
                List<String> validationErrors = newDefinition.validate(rp, context);
                if (!validationErrors.isEmpty()) {
                    throw new RuntimeException("Recipe configuration is invalid: " + String.join("; ", validationErrors));
                }
                newDefinition.updateWithDefinition(rp, context);
                break;
            }
            case STANDALONE_EVALUATION: {
                StandaloneEvaluationRecipeDefinition newDefinition = JSONPatchUtils.applyJsonPatch(new StandaloneEvaluationRecipeDefinition(rp), patch, StandaloneEvaluationRecipeDefinition.class);
                // The context helper already wraps its own failures in a RuntimeException, so no
                // try block is needed here.
                StandaloneEvaluationRecipeDefinition.UpdateContext context = getStandaloneEvaluationUpdateContext(authCtx, projectKey, newDefinition.config, patch);
                List<String> validationErrors = newDefinition.validate(context);
                if (!validationErrors.isEmpty()) {
                    throw new RuntimeException("Recipe configuration is invalid: %s".formatted(String.join("; ", validationErrors)));
                }
                newDefinition.updateWithDefinition(rp, context);
                break;
            }
            case AGENT_EVALUATION: {
                // The patch scope is built from the raw patch and decides which parts of the
                // validation context are loaded, and it is also handed to validate.
                CobuildAgentEvaluationRecipePatchScope patchScope = new CobuildAgentEvaluationRecipePatchScope(patch);
                AgentEvaluationRecipeDefinition newDefinition = JSONPatchUtils.applyJsonPatch(new AgentEvaluationRecipeDefinition(rp), patch, AgentEvaluationRecipeDefinition.class);

                // A null inputs map, a missing main role and a role with null items are all
                // treated as having no evaluation dataset; exactly one item is required before its
                // ref is used below.
                SerializedRecipe.InputRole inputRole = newDefinition.config.inputs == null ? null : newDefinition.config.inputs.get("main");
                List<SerializedRecipe.RecipeInput> inputs = inputRole == null ? null : inputRole.items;
                if (inputs == null || inputs.isEmpty()) {
                    throw new IllegalArgumentException("Evaluation Dataset is required.");
                }
                if (inputs.size() > 1) {
                    throw new IllegalArgumentException("Agent Evaluation needs exactly one evaluation dataset.");
                }

                AgentEvaluationRecipeDefinition.UpdateContext context;
                // One read transaction spans all agent evaluation lookups, because the _T helpers
                // it reaches open none of their own.
                try (Transaction ignored = transactionService.beginRead()) {
                    context = getAgentEvaluationUpdateContext_T(
                        authCtx,
                        projectKey,
                        inputs.get(0).ref,
                        newDefinition.config,
                        patchScope
                    );
                } catch (Exception exception) {
                    // Any lookup failure, including an unshared or missing evaluation dataset, is
                    // wrapped with its cause under a context-loading message rather than the
                    // invalid-configuration message.
                    throw new RuntimeException("Could not load Agent Evaluation validation context: %s".formatted(exception.getMessage()), exception);
                }

                List<String> validationErrors = newDefinition.validate(rp, context, patchScope);
                if (!validationErrors.isEmpty()) {
                    throw new RuntimeException("Recipe configuration is invalid: %s".formatted(String.join("; ", validationErrors)));
                }
                // The agent evaluation context is used only for validation; the write-back gets a
                // null context.
                newDefinition.updateWithDefinition(rp, null);
                break;
            }
            default:{
                // No validation needed
                RawRecipeDefinition newDefinition = JSONPatchUtils.applyJsonPatch(new RawRecipeDefinition(rp), patch, RawRecipeDefinition.class);
                newDefinition.updateWithDefinition(rp, null);
                break;
            }
        }

        // Logs rp rather than the definition, showing the recipe state after the write-back.
        if (logger.isDebugEnabled()) {
            logger.debug("Cobuild patched recipe definition:\n" + JSON.prettyLog(rp));
        }
    }

    /**
     * Collects everything ML evaluation validation needs: change flags derived from the patch and
     * from a comparison with the stored payload, and the original and patched saved models with
     * their prediction types. Depending on what changed it also loads the evaluation store flavor,
     * available embedding LLMs with input feature types, and custom metric names. All lookups run
     * inside one read transaction.
     */
    private EvaluationRecipeDefinition.UpdateContext getMLEvaluationUpdateContext(
        String projectKey,
        RecipeWithPayload rp,
        EvaluationRecipeDefinition.Config config,
        JsonArray patch
    ) throws Exception {
        EvaluationRecipeDefinition.UpdateContext context = new EvaluationRecipeDefinition.UpdateContext();
        context.projectKey = projectKey;
        // selectionChanged reflects only what the patch touches, not whether the selection value
        // actually differs.
        context.selectionChanged = JSONPatchUtils.touches(patch, "/config/selection");
        // Text drift is considered changed when any listed path is touched, including the model
        // version, since a new version can bring different feature types.
        context.textDriftChanged = JSONPatchUtils.touchesAny(
            patch,
            "/config/hasTextDrift",
            "/config/textDriftParams",
            "/config/modelVersionId",
            "/config/treatDataDriftColumnHandling",
            "/config/dataDriftColumnHandling"
        );

        // The stored payload is the reference for the model version; a null parse result counts as
        // no original version id.
        EvaluationRecipePayloadParams originalPayloadParams =
            (EvaluationRecipePayloadParams) JSON.parse(rp.payload, EvaluationRecipePayloadParams.class);
        String originalModelVersionId = originalPayloadParams == null ? null : originalPayloadParams.modelVersionId;
        // Compared with Objects.equals, so null and null count as unchanged, while null against
        // "v2" or "v1" against "v2" count as changed.
        context.modelVersionChanged = !Objects.equals(originalModelVersionId, config.modelVersionId);

        try (Transaction ignored = transactionService.beginRead()) {
            context.inputSchema = getInputDatasetSchema(projectKey, config);

            // Here we must use the input role directly, the model ref may have changed
            String originalSavedModelRef = rp.recipe.getInputsForRole("model").get(0).ref;
            // The original model is read from rp.recipe's model role, not from config, and the
            // first item is used.
            SavedModel originalSavedModel = savedModelsDAO.getMandatory(AnyLoc.resolveSmart(projectKey, originalSavedModelRef));
            // Both prediction types are read through a cast to PredictionMLTask, so the saved
            // models reached here are assumed to carry prediction tasks.
            context.originalPredictionType = ((PredictionMLTask) originalSavedModel.miniTask).predictionType;

            String patchedSavedModelRef = config.inputs.get("model").items.get(0).ref;
            SavedModel patchedSavedModel = savedModelsDAO.getMandatory(AnyLoc.resolveSmart(projectKey, patchedSavedModelRef));
            // Models are compared by project key and id together, so the same id resolved in
            // another project counts as a different model.
            context.savedModelChanged =
                !Objects.equals(originalSavedModel.projectKey, patchedSavedModel.projectKey) ||
                !Objects.equals(originalSavedModel.id, patchedSavedModel.id);
            context.patchedSavedModel = patchedSavedModel;
            context.patchedPredictionType = ((PredictionMLTask) patchedSavedModel.miniTask).predictionType;
            context.patchedModelIsSparkBased = patchedSavedModel.miniTask.backendType.isSparkBased();
            context.patchedModelIsPartitioned = patchedSavedModel.isPartitioned();

            // The flavor is set only when the evaluationStore role has at least one item;
            // otherwise the context field keeps its default.
            SerializedRecipe.OutputRole evaluationStoreRole = config.outputs.get("evaluationStore");
            if (evaluationStoreRole != null && evaluationStoreRole.items != null && !evaluationStoreRole.items.isEmpty()) {
                String evaluationStoreRef = evaluationStoreRole.items.get(0).ref;
                ModelEvaluationStore evaluationStore = modelEvaluationStoresCRUDService.getMandatory(projectKey, evaluationStoreRef);
                context.patchedEvaluationStoreIsTabular =
                    evaluationStore.mesFlavor == ModelEvaluationStore.ModelEvaluationStoreFlavor.TABULAR;
            }

            // Embedding LLMs and input feature types are loaded only when a text drift field is
            // touched and text drift is enabled after the patch.
            if (context.textDriftChanged && config.hasTextDrift) {
                // This method has no authCtx parameter, so the LLM list is filtered for the auth
                // context that AuditContextBase holds for the current call.
                context.availableTextEmbeddingLLMIds = getAvailableLLMIds(
                    AuditContextBase.getAuthContext(),
                    projectKey,
                    AbstractLLMConnection.LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION
                );

                // A blank or null modelVersionId falls back to the patched model's active version,
                // so "" resolves to activeVersion.
                String modelVersionId = StringUtils.defaultIfBlank(config.modelVersionId, patchedSavedModel.activeVersion);
                Map<String, FeaturePreprocessingParams.FeatureType> inputFeatureTypes = new LinkedHashMap<>();
                Map<String, FeaturePreprocessingParams> modelFeatures = new FullModelId(
                    patchedSavedModel.projectKey,
                    patchedSavedModel.id,
                    modelVersionId
                ).getResolvedPreprocessingParams().per_feature;
                // Only features with role INPUT are kept; null entries and other roles are
                // skipped, and the LinkedHashMap keeps the order of per_feature.
                for (Map.Entry<String, FeaturePreprocessingParams> nameAndFeature : modelFeatures.entrySet()) {
                    String name = nameAndFeature.getKey();
                    FeaturePreprocessingParams feature = nameAndFeature.getValue();
                    if (feature == null || feature.role != FeaturePreprocessingParams.Role.INPUT) {
                        continue;
                    }
                    inputFeatureTypes.put(name, feature.type);
                }
                context.inputFeatureTypes = inputFeatureTypes;
            }

            // Custom metric names are fetched only when the model version changed, and a missing
            // version is reported as invalid configuration.
            if (context.modelVersionChanged) {
                try {
                    String modelVersionId = StringUtils.defaultIfBlank(config.modelVersionId, context.patchedSavedModel.activeVersion);
                    context.modelVersionCustomMetrics = getCustomMetricNames(context.patchedSavedModel, modelVersionId);
                } catch (Exception exception) {
                    throw new RuntimeException("Recipe configuration is invalid: %s".formatted(exception.getMessage()), exception);
                }
            }
        }
        return context;
    }

    /**
     * Derives change flags from the paths the patch touches and loads input schemas for the main
     * and reference roles. The output store flavor and available embedding LLMs are loaded only
     * when the relevant flags are set. /config/inputs/main counts toward the model, features and
     * text drift flags, so swapping the input dataset triggers all three checks.
     */
    private StandaloneEvaluationRecipeDefinition.UpdateContext getStandaloneEvaluationUpdateContext(AuthCtx authCtx, String projectKey, StandaloneEvaluationRecipeDefinition.Config config, JsonArray patch) {
        StandaloneEvaluationRecipeDefinition.UpdateContext context = new StandaloneEvaluationRecipeDefinition.UpdateContext();
        context.ioChanged = JSONPatchUtils.touchesAny(patch, "/config/inputs", "/config/outputs");
        context.samplingChanged = JSONPatchUtils.touchesAny(patch, "/config/selection", "/config/referenceDatasetSelection");
        context.modelChanged = JSONPatchUtils.touchesAny(
            patch,
            "/config/inputs/main", "/config/hasModel", "/config/predictionType", "/config/dontComputePerformance",
            "/config/isProbaAware", "/config/targetVariable", "/config/predictionVariable", "/config/weightsVariable",
            "/config/classes", "/config/probas", "/config/activeClassifierThreshold", "/config/autoOptimizeThreshold",
            "/config/metricParams", "/config/emptyPredictionClass"
        );
        context.featuresChanged = JSONPatchUtils.touchesAny(patch, "/config/inputs/main", "/config/features");
        context.textDriftChanged = JSONPatchUtils.touchesAny(
            patch,
            "/config/hasTextDrift", "/config/textDriftParams", "/config/features", "/config/inputs/main",
            "/config/treatDataDriftColumnHandling", "/config/dataDriftColumnHandling"
        );

        try (Transaction ignored = transactionService.beginRead()) {
            // Schemas are keyed by smart name relative to projectKey, across both roles; a dataset
            // used in both main and reference yields one entry.
            context.inputSchemaByDataset = getAllInputDatasetSchemas(projectKey, config.inputs, List.of("main", "reference"));
            // The store flavor is looked up only when I/O changed and the main output has exactly
            // one non-blank ref; an unknown store gives a null flavor rather than an error.
            if (context.ioChanged) {
                SerializedRecipe.OutputRole outputRole = config.outputs.get("main");
                if (outputRole != null && outputRole.items.size() == 1) {
                    String storeRef = outputRole.items.get(0).ref;
                    if (StringUtils.isNotBlank(storeRef)) {
                        ModelEvaluationStore store = modelEvaluationStoresCRUDService.getOrNull(projectKey, storeRef);
                        context.outputStoreFlavor = store == null ? null : store.mesFlavor;
                    }
                }
            }
            // Available embedding LLMs are needed both when text drift settings change and when
            // I/O changes, since new inputs may need text embedding checks.
            if (context.textDriftChanged || context.ioChanged) {
                context.availableTextEmbeddingLLMIds = getAvailableLLMIds(
                    authCtx,
                    projectKey,
                    AbstractLLMConnection.LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION
                );
            }
            return context;
        } catch (Exception exception) {
            throw new RuntimeException("Could not load Agent Evaluation validation context: %s".formatted(exception.getMessage()), exception);
        }
    }

    /**
     * Returns just the ids of the LLMs available for the given purpose, as a set, so duplicate ids
     * collapse to one.
     */
    private Set<String> getAvailableLLMIds(AuthCtx authCtx, String projectKey, AbstractLLMConnection.LLMUsagePurpose purpose) throws Exception {
        return pretrainedModelsService.listAvailableLLMs(authCtx, projectKey, purpose).identifiers.stream()
            .map(llm -> llm.id)
            .collect(Collectors.toSet());
    }

    /**
     * Lists completion LLMs, keeps only saved model agents and maps each agent's full name to its
     * non-blank version ids; the LinkedHashMap keeps listing order, and an agent listed twice is
     * overwritten with the same versions.
     */
    private Map<String, Set<String>> getAvailableVersionsByAgentId(AuthCtx authCtx, String projectKey) throws Exception {
        Map<String, Set<String>> versionsByAgentId = new LinkedHashMap<>();
        for (EnrichedLLMStructuredRef llm : pretrainedModelsService.listAvailableLLMs(authCtx, projectKey, AbstractLLMConnection.LLMUsagePurpose.GENERIC_COMPLETION).identifiers) {
            if (llm.type != LLMStructuredRef.LLMType.SAVED_MODEL_AGENT) {
                continue;
            }
            AnyLoc agentLoc = AnyLoc.resolveSmart(projectKey, llm.savedModelSmartId);
            versionsByAgentId.put(agentLoc.getFullName(), getAvailableVersionsForEvaluatedAgent(agentLoc));
        }
        return versionsByAgentId;
    }

    /**
     * Reads the agent's saved model and collects its inline version ids, dropping blank ones.
     */
    private Set<String> getAvailableVersionsForEvaluatedAgent(AnyLoc agentLoc) throws IOException {
        return savedModelsDAO.getMandatory(agentLoc).inlineVersions.stream()
            .map(version -> version.versionId)
            .filter(StringUtils::isNotBlank)
            .collect(Collectors.toSet());
    }

    /**
     * Finds the version with a matching id in the saved model's status; no match raises
     * IllegalArgumentException naming the version. A version without custom metrics gives an empty
     * list, otherwise the metric names come back in array order.
     */
    private List<String> getCustomMetricNames(SavedModel savedModel, String modelVersionId) {
        PredictionSMMgmtService.PredictionSMVersionHeader version = predictionSMMgmtService.getStatus_NT(savedModel).versions.stream()
            .filter(candidate -> Objects.equals(candidate.versionId, modelVersionId))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Saved model version %s not found".formatted(modelVersionId)));

        if (version.snippet.customMetricsResults == null) {
            return List.of();
        }
        return Arrays.stream(version.snippet.customMetricsResults)
            .map(metric -> metric.metric.name)
            .toList();
    }

    /**
     * Each element must be a JSON object with string op and path; op must be add, remove or
     * replace and path must target recipe inputs or outputs. For example, replace at
     * "/recipe/inputs/main" passes, while move, copy or test, or any path such as "/payload",
     * throws CobuildToolValidationException on the first offending operation. An empty patch
     * passes.
     */
    private static void validateTextPayloadRecipeIOPatch(JsonArray patch, String recipeType) {
        for (JsonElement patchElement : patch) {
            if (!patchElement.isJsonObject()) {
                throw new CobuildToolValidationException("%s recipe patches must contain JSON Patch operation objects.".formatted(recipeType));
            }
            JsonObject operation = patchElement.getAsJsonObject();
            String op = getRequiredPatchString(operation, "op", recipeType);
            String path = getRequiredPatchString(operation, "path", recipeType);
            // Text payload recipes only allow editing which datasets are read/written here; payload changes must
            // go through the text payload tool.
            if (!Set.of("add", "remove", "replace").contains(op)) {
                throw new CobuildToolValidationException("%s recipe patches only support add, remove, or replace operations on recipe inputs or outputs.".formatted(recipeType));
            }
            if (!isRecipeIOPath(path)) {
                throw new CobuildToolValidationException("%s recipe patches may only target /recipe/inputs or /recipe/outputs; use update_recipe_text_payload to edit recipe code.".formatted(recipeType));
            }
        }
    }

    /**
     * A missing field, a JSON null, a number or an object all fail the same way, with a message
     * naming the recipe type and the field.
     */
    private static String getRequiredPatchString(JsonObject operation, String field, String recipeType) {
        JsonElement value = operation.get(field);
        if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            return value.getAsString();
        }
        throw new CobuildToolValidationException("%s recipe patch operation is missing string field '%s'.".formatted(recipeType, field));
    }

    /**
     * Matches the role containers exactly or anything below them after a slash, so
     * "/recipe/inputs/main/items/0" passes but "/recipe/inputsX" does not.
     */
    private static boolean isRecipeIOPath(String path) {
        return path.equals("/recipe/inputs")
            || path.startsWith("/recipe/inputs/")
            || path.equals("/recipe/outputs")
            || path.startsWith("/recipe/outputs/");
    }

    /**
     * Gathers input refs from the requested roles in the given order, skipping roles that are
     * absent, then resolves each non-blank ref. A dataset not shared to the project aborts the
     * whole lookup with IllegalArgumentException, while a dataset that cannot be found is silently
     * left out. A null inputs map or no inputs gives an empty map.
     */
    private Map<String, Schema> getAllInputDatasetSchemas(String projectKey, Map<String, SerializedRecipe.InputRole> inputsByRole, List<String> rolesToGet) throws IOException {
        Map<String, Schema> schemas = new LinkedHashMap<>();
        if (inputsByRole == null) {
            return schemas;
        }

        List<SerializedRecipe.RecipeInput> inputs = new ArrayList<>();
        for (String roleName : rolesToGet) {
            SerializedRecipe.InputRole role = inputsByRole.get(roleName);
            if (role != null) {
                inputs.addAll(role.items);
            }
        }
        if (inputs.isEmpty()) {
            return schemas;
        }

        // Called both inside the standalone evaluation's read transaction and from the vertical
        // stack branch, which holds none.
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            for (SerializedRecipe.RecipeInput input : inputs) {

                if (input.ref == null || input.ref.isBlank()) {
                    continue;
                }

                AnyLoc loc = AnyLoc.resolveSmart(projectKey, input.ref);
                SmartObjectRef ref = SmartObjectRef.fromSmartName(ITaggingService.TaggableType.DATASET, input.ref);
                // The share check runs before the dataset is fetched, so foreign datasets not
                // exposed to projectKey fail even when they exist.
                if (!projectsService.isObjectAvailableInProject(ref, projectKey)) {
                    throw new IllegalArgumentException("Dataset \""+input.ref+"\" is not shared to the project " + projectKey);
                }
                Dataset ds = datasetAccessService.getOrNull(loc.getProjectKey(), loc.getId());
                if (ds != null) {
                    // Keys use the smart name relative to projectKey, e.g. a local dataset as its
                    // plain name and a foreign one with its project prefix, so the same dataset
                    // reached through two refs ends up under one key.
                    schemas.put(loc.getSmartName(projectKey), ds.getSchema());
                }
            }
        }
        return schemas;
    }

    /**
     * Resolves the schema of the first item of the main input role only; a missing role, null
     * items, an empty list or a blank first ref all give the same IllegalArgumentException, as do
     * an unshared or missing dataset. It runs both inside the ML evaluation's read transaction and
     * from branches with none open.
     */
    private Schema getInputDatasetSchema(String projectKey, RecipeDefinition.RecipeConfig config) throws IOException {
        SerializedRecipe.InputRole mainRole = config.inputs.get("main");
        if (mainRole == null || mainRole.items == null) {
            throw new IllegalArgumentException("No main input dataset name specified in the definition");
        }

        // findFirst comes before the blank filter, so only the first item is considered: a blank
        // first ref fails even if a later item has a valid one.
        String inputDatasetSmartName = mainRole.items.stream()
                .map(i -> i.ref)
                .findFirst()
                .filter(Predicate.not(StringUtils::isBlank))
                .orElseThrow(() -> new IllegalArgumentException("No main input dataset name specified in the definition"));

        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            AnyLoc datasetLoc = AnyLoc.resolveSmart(projectKey, inputDatasetSmartName);
            if (!projectsService.isObjectAvailableInProject(SmartObjectRef.fromSmartName(ITaggingService.TaggableType.DATASET, inputDatasetSmartName), projectKey)) {
                throw new IllegalArgumentException("Dataset %s is not shared to project %s.".formatted(inputDatasetSmartName, projectKey));
            }
            Dataset ds = datasetAccessService.getOrNull(datasetLoc.getProjectKey(), datasetLoc.getId());
            if (ds == null) {
                throw new IllegalArgumentException("Input dataset %s does not exist in %s.".formatted(datasetLoc.getId(), datasetLoc.getProjectKey()));
            }
            return ds.getSchema();
        }
    }

    /**
     * Carries the three output facts gathered for agent evaluation so they can be copied into the
     * update context together.
     */
    private record AgentEvaluationOutputValidationContext(
        boolean mainOutputDatasetExists,
        boolean metricsOutputDatasetExists,
        ModelEvaluationStore.ModelEvaluationStoreFlavor evaluationStoreOutputFlavor
    ) {}

    /**
     * Loads only the parts the patch scope reports as changed: input schema for column mapping or
     * selection changes, output facts, completion LLMs, embedding LLMs and available agent
     * versions. Parts not loaded keep the context's defaults, so validation must only read fields
     * matching the changes it checks. Expects the caller's read transaction.
     */
    private AgentEvaluationRecipeDefinition.UpdateContext getAgentEvaluationUpdateContext_T(
        AuthCtx authCtx,
        String projectKey,
        String inputDatasetRef,
        AgentEvaluationRecipeDefinition.Config config,
        CobuildAgentEvaluationRecipePatchScope patchScope
    ) throws Exception {
        AgentEvaluationRecipeDefinition.UpdateContext context = new AgentEvaluationRecipeDefinition.UpdateContext();
        if (patchScope.changesColumnMappings() || patchScope.touches("/config/selection")) {
            context.inputSchema = getEvaluationDatasetSchema_T(projectKey, inputDatasetRef);
        }
        if (patchScope.changesOutputs()) {
            AgentEvaluationOutputValidationContext outputValidationContext = getAgentEvaluationOutputValidationContext_T(projectKey, config);
            context.mainOutputDatasetExists = outputValidationContext.mainOutputDatasetExists();
            context.metricsOutputDatasetExists = outputValidationContext.metricsOutputDatasetExists();
            context.evaluationStoreOutputFlavor = outputValidationContext.evaluationStoreOutputFlavor();
        }
        if (patchScope.changesTraitCompletionLLMConfiguration()) {
            context.availableCompletionLLMIds = getAvailableLLMIds(
                authCtx,
                projectKey,
                AbstractLLMConnection.LLMUsagePurpose.GENERIC_COMPLETION
            );
        }
        if (patchScope.touches("/config/embeddingLLMId")) {
            context.availableEmbeddingLLMIds = getAvailableLLMIds(
                authCtx,
                projectKey,
                AbstractLLMConnection.LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION
            );
        }
        if (patchScope.changesEvaluatedAgent()) {
            context.availableEvaluatedAgentVersions = getAvailableVersionsByAgentId(authCtx, projectKey);
        }
        return context;
    }

    /**
     * Null outputs yield no existing datasets and no flavor. Otherwise the first item of the main
     * and metrics roles is checked for existence, and the evaluationStore role's first non-blank
     * ref gives the store flavor, null when the store is not found.
     */
    private AgentEvaluationOutputValidationContext getAgentEvaluationOutputValidationContext_T(String projectKey, AgentEvaluationRecipeDefinition.Config config) throws IOException {
        if (config.outputs == null) {
            return new AgentEvaluationOutputValidationContext(false, false, null);
        }
        SerializedRecipe.OutputRole outputRole = config.outputs.get("main");
        boolean mainOutputDatasetExists = outputDatasetExists_T(projectKey, outputRole);
        SerializedRecipe.OutputRole metricsRole = config.outputs.get("metrics");
        boolean metricsOutputDatasetExists = outputDatasetExists_T(projectKey, metricsRole);
        SerializedRecipe.OutputRole evaluationStoreRole = config.outputs.get("evaluationStore");
        ModelEvaluationStore.ModelEvaluationStoreFlavor evaluationStoreOutputFlavor = null;
        if (evaluationStoreRole != null && evaluationStoreRole.items != null && !evaluationStoreRole.items.isEmpty()) {
            String evaluationStoreRef = evaluationStoreRole.items.get(0).ref;
            if (StringUtils.isNotBlank(evaluationStoreRef)) {
                ModelEvaluationStore evaluationStore = modelEvaluationStoresCRUDService.getOrNull(projectKey, evaluationStoreRef);
                evaluationStoreOutputFlavor = evaluationStore == null ? null : evaluationStore.mesFlavor;
            }
        }
        return new AgentEvaluationOutputValidationContext(mainOutputDatasetExists, metricsOutputDatasetExists, evaluationStoreOutputFlavor);
    }

    /**
     * Validates the single evaluation dataset: blank names are rejected first, then the share
     * check runs before resolving and loading, and a missing dataset raises
     * IllegalArgumentException instead of returning null.
     */
    private Schema getEvaluationDatasetSchema_T(String projectKey, String datasetSmartName) throws IOException {
        if (StringUtils.isBlank(datasetSmartName)) {
            throw new IllegalArgumentException("The recipe input must be a dataset: %s".formatted(datasetSmartName));
        }
        if (!projectsService.isObjectAvailableInProject(SmartObjectRef.fromSmartName(ITaggingService.TaggableType.DATASET, datasetSmartName), projectKey)) {
            throw new IllegalArgumentException("Dataset %s is not shared to project %s.".formatted(datasetSmartName, projectKey));
        }
        AnyLoc datasetLoc = AnyLoc.resolveSmart(projectKey, datasetSmartName);
        Dataset dataset = datasetAccessService.getOrNull(datasetLoc.getProjectKey(), datasetLoc.getId());
        if (dataset == null) {
            throw new IllegalArgumentException("Dataset %s does not exist.".formatted(datasetSmartName));
        }
        return dataset.getSchema();
    }

    /**
     * Only the first item of the role is checked; a null or empty role or a blank ref counts as
     * not existing, with no share check on outputs.
     */
    private boolean outputDatasetExists_T(String projectKey, SerializedRecipe.OutputRole outputRole) throws IOException {
        if (outputRole == null || outputRole.items == null || outputRole.items.isEmpty()) {
            return false;
        }
        String outputDatasetRef = outputRole.items.get(0).ref;
        if (StringUtils.isBlank(outputDatasetRef)) {
            return false;
        }
        AnyLoc datasetLoc = AnyLoc.resolveSmart(projectKey, outputDatasetRef);
        return datasetAccessService.getOrNull(datasetLoc.getProjectKey(), datasetLoc.getId()) != null;
    }

    /**
     * Checks read/use access for each flattened input through projectsService, whatever the
     * object's type, then rejects any output ref containing a dot, so "OTHER.ds" fails while "ds"
     * passes. Inputs are checked first, so an access failure is raised before any output is looked
     * at.
     */
    public void checkRecipeIOAreAccessible(AuthCtx authCtx, SerializedRecipe sr) throws IOException, DKUSecurityException {
        for (SerializedRecipe.RecipeInput ri : sr.getFlatInputs()) {
            AnyLoc loc = AnyLoc.resolveSmart(sr.projectKey, ri.ref);
            projectsService.failIfNoTaggableTypeReadUseAccessWithUnknownType(authCtx, loc, sr.projectKey);
        }

        for(SerializedRecipe.RecipeOutput ro : sr.getFlatOutputs()) {
            if (ro.ref.contains(".")) {
                throw new CobuildToolValidationException("Recipe output cannot be a foreign object: " + ro.ref);
            }
        }
    }
}
