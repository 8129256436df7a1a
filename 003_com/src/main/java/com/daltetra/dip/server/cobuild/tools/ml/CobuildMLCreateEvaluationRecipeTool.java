/*
 * Creates an ML evaluation recipe in the Flow that evaluates a prediction saved model on an input
 * dataset, with up to three outputs: a scored dataset, a metrics dataset and a tabular evaluation
 * store. The Request record normalises and validates its own fields. execute then reads the model,
 * input dataset and zone inside a read transaction, checks the model kind, has the evaluation
 * recipe service prepare the outputs, creates the recipe, moves the outputs into the recipe's zone
 * and returns its serialized definition. META describes the tool and builds handlers,
 * getUpdatedObjects reports what was created, and getLifecycleActivities supplies start and
 * completion messages.
 */
package com.daltetra.dip.server.cobuild.tools.ml;

import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesMeta;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesService;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.models.IRecipeDefinition;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildEvaluationRecipeService;
import com.daltetra.dip.server.cobuild.tools.common.CobuildRecipeOutputsService;
import com.daltetra.dip.server.cobuild.tools.common.CobuildRecipeService;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildDefinitionSerializer;
import com.daltetra.dip.server.cobuild.utils.CobuildMarkdown;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.util.DatasetLocUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Tool handler that takes a Request and produces a Result. Its injected services are only used
 * inside execute.
 */
public class CobuildMLCreateEvaluationRecipeTool extends CobuildTool<
        CobuildMLCreateEvaluationRecipeTool.Request,
        CobuildMLCreateEvaluationRecipeTool.Result
        > {

    /**
     * Returned by META.toolName(), so renaming it changes the name under which the tool is
     * exposed.
     */
    public static final String TOOL_NAME = "create_evaluation_recipe";

    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private SavedModelsDAO savedModelsDAO;
    @Autowired
    private DatasetAccessService datasetAccessService;
    @Autowired
    private CobuildEvaluationRecipeService cobuildEvaluationRecipeService;
    @Autowired
    private PredictionRecipesService predictionRecipesService;
    @Autowired
    private CobuildRecipeService cobuildRecipeService;
    @Autowired
    private CobuildRecipeOutputsService cobuildRecipeOutputsService;

    /**
     * Input of the tool. Because it implements EvaluationRecipeOutputsRequest, the same instance
     * is handed to prepareOutputs, which reads the output names and flags from it.
     */
    public record Request(
            @JsonSchemaDoc("Flow saved model id. Use the short saved model id from the Flow, not a fullModelId.")
            @NotBlank String savedModelId,
            @JsonSchemaDoc("Dataset to evaluate on. Accepts a dataset name in the current project or a name with project id in the form PROJECTID.DATASETNAME")
            @NotBlank String inputDatasetName,
            @JsonSchemaDoc("Optional name for the ML Evaluation recipe. If omitted, a name will be generated from the input dataset.")
            @Nullable String recipeName,
            @JsonSchemaDoc("Optional main output dataset name in the current project. Must be omitted unless withOutputDataset is true. If omitted and withOutputDataset is true, a new dataset will be created with an automatically generated name. If specified, the dataset will be reused if it exists, created if not")
            @Nullable String outputDatasetName,
            @JsonSchemaDoc("If true, create or reuse a main output dataset. Set true when the user requests the main output dataset.")
            boolean withOutputDataset,
            @JsonSchemaDoc("Optional metrics output dataset name in the current project. Must be omitted unless withMetricsDataset is true. If omitted and withMetricsDataset is true, a new dataset will be created with an automatically generated name. If specified, the dataset will be reused if it exists, created if not")
            @Nullable String metricsDatasetName,
            @JsonSchemaDoc("If true, create or reuse a metrics dataset. Set true when the user requests a metrics dataset.")
            boolean withMetricsDataset,
            @JsonSchemaDoc("Optional id of an existing TABULAR evaluation store in the current project. Must be omitted unless withEvaluationStore is true. If present, that store will be reused. If evaluationStoreName is also present, it must match that store's name. Not supported for causal saved models.")
            @Nullable String evaluationStoreId,
            @JsonSchemaDoc("Optional name for the model evaluation store output. Must be omitted unless withEvaluationStore is true. If present and evaluationStoreId is omitted, a new model evaluation store will be created. If evaluationStoreId is present, this must match the existing store's name. If both are omitted, a name will be automatically generated. Not supported for causal saved models.")
            @Nullable String evaluationStoreName,
            @JsonSchemaDoc("If true, create or reuse a TABULAR evaluation store. Set false for causal saved models.")
            boolean withEvaluationStore,
            @JsonSchemaDoc("Optional connection ID for newly created output and metrics datasets. If omitted, a compatible connection will be selected automatically.")
            @Nullable String connection,
            @JsonSchemaDoc("Optional flow zone ID for the recipe and newly created outputs. Existing outputs are moved to the created recipe's resolved zone.")
            @Nullable String zone
    ) implements CobuildEvaluationRecipeService.EvaluationRecipeOutputsRequest {
        // Required ids are trimmed to an empty string rather than null, so @NotBlank rejects
        // missing or whitespace-only values. Optional names are trimmed to null, so a value like "
        // " counts as omitted and passes the consistency checks below.
        public Request {
            savedModelId = StringUtils.trimToEmpty(savedModelId);
            inputDatasetName = StringUtils.trimToEmpty(inputDatasetName);
            recipeName = StringUtils.trimToNull(recipeName);
            outputDatasetName = StringUtils.trimToNull(outputDatasetName);
            metricsDatasetName = StringUtils.trimToNull(metricsDatasetName);
            evaluationStoreId = StringUtils.trimToNull(evaluationStoreId);
            evaluationStoreName = StringUtils.trimToNull(evaluationStoreName);
            connection = StringUtils.trimToNull(connection);
            zone = StringUtils.trimToNull(zone);
        }

        // Bean validation reads this getter as a constraint, and @JsonIgnore keeps it out of the
        // JSON form. For example, all three with-flags false fails with this message.
        @JsonIgnore
        @AssertTrue(message = "At least one of withOutputDataset, withMetricsDataset, or withEvaluationStore must be true")
        public boolean hasAtLeastOneRequestedOutput() {
            return withOutputDataset || withMetricsDataset || withEvaluationStore;
        }

        // A name without its flag is rejected rather than silently ignored. outputDatasetName
        // "scored" with withOutputDataset=false fails, but outputDatasetName null with the flag
        // false passes.
        @JsonIgnore
        @AssertTrue(message = "outputDatasetName requires withOutputDataset=true")
        public boolean outputDatasetSelectionIsConsistent() {
            return outputDatasetName == null || withOutputDataset;
        }

        @JsonIgnore
        @AssertTrue(message = "metricsDatasetName requires withMetricsDataset=true")
        public boolean metricsDatasetSelectionIsConsistent() {
            return metricsDatasetName == null || withMetricsDataset;
        }

        // Supplying either the store id or the store name alone is enough to require
        // withEvaluationStore=true.
        @JsonIgnore
        @AssertTrue(message = "evaluationStoreId and evaluationStoreName require withEvaluationStore=true")
        public boolean evaluationStoreSelectionIsConsistent() {
            return (evaluationStoreId == null && evaluationStoreName == null) || withEvaluationStore;
        }
    }

    /**
     * Output of the tool. Each name is null when that output was not requested, and the matching
     * created flag is true only when the output is new rather than reused. definition is the JSON
     * form of the created recipe.
     */
    public record Result(
            String recipeName,
            String savedModelId,
            String inputDatasetName,
            @Nullable String outputDatasetName,
            boolean createdOutputDataset,
            @Nullable String metricsDatasetName,
            boolean createdMetricsDataset,
            @Nullable String evaluationStoreId,
            @Nullable String evaluationStoreName,
            boolean createdEvaluationStore,
            JsonElement definition
    ) {
    }

    /**
     * Static descriptor that declares the tool's name, description, request type, permission
     * category, required privileges and profile capability, and builds a fresh handler.
     */
    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            // The final bullet names another tool through formatted(), telling the caller that the
            // returned definition already replaces that call.
            return """
                    Supports up to three outputs: an output dataset, a metrics dataset, and an evaluation store.

                    - At least one output must be requested.
                    - When an output dataset reference is provided, it is reused if it exists or created otherwise.
                    - When an evaluation store id is provided, it must already exist; otherwise a new evaluation store can be created.
                    - Evaluation stores are not supported for causal saved models.
                    - Use the returned definition directly to build the patch — do not call %s afterward.
                    """.formatted("get_recipe_definition");
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public Set<CobuildPermissionCategory> getCategories() {
            return Set.of(CobuildPermissionCategory.AIML);
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            // The same WRITE_CONF privilege is checked again inside execute's read transaction.
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // Only profiles whose mayVisualML is true may use the tool.
            return List.of(profile -> profile.mayVisualML);
        }

        @Override
        public @Nullable CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            // Ignores the request, so every call maps to the same "edit_project" permission group.
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            // Each call creates a new handler instance.
            return new CobuildMLCreateEvaluationRecipeTool();
        }
    };

    /**
     * Builds the event that is sent after execution. It carries the recipe type and a hash of the
     * recipe name instead of the name itself.
     */
    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        final var params = new JsonObject();
        params.addProperty("recipeType", PredictionRecipesMeta.EVALUATION_META.getType());
        params.addProperty("recipeh", CobuildToolUtils.dkuHashCode(result.recipeName()));
        return new CobuildWt1Event("cobuild-recipe-create", params);
    }

    /**
     * Lists the Flow objects this call created. Reused outputs are left out because their created
     * flag is false, the null checks skip outputs that were never requested, and the recipe is
     * always added last.
     */
    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        final var changes = new ArrayList<CobuildTaggableObjectChange>();
        if (result.createdOutputDataset() && result.outputDatasetName() != null) {
            changes.add(CobuildTaggableObjectChange.created(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.DATASET, result.outputDatasetName())));
        }
        if (result.createdMetricsDataset() && result.metricsDatasetName() != null) {
            changes.add(CobuildTaggableObjectChange.created(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.DATASET, result.metricsDatasetName())));
        }
        if (result.createdEvaluationStore() && result.evaluationStoreId() != null) {
            changes.add(CobuildTaggableObjectChange.created(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.MODEL_EVALUATION_STORE, result.evaluationStoreId())));
        }
        changes.add(CobuildTaggableObjectChange.created(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.RECIPE, result.recipeName())));
        return changes;
    }

    /**
     * Checks and reads state under one read transaction, validates the saved model, then prepares
     * outputs, creates the recipe and relocates outputs. Any validation exception stops the call
     * before anything is created.
     */
    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        SavedModel savedModel;
        DatasetLocUtils.DatasetLoc inputDatasetLoc;
        String effectiveZone;
        // The try-with-resources closes the read transaction before recipe creation, so these
        // reads cannot see objects made later in this call.
        try (final var ignored = transactionService.beginRead()) {
            projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            savedModel = savedModelsDAO.getMandatory(context.projectKey(), request.savedModelId());
            // Accepts either a bare dataset name in the current project or a PROJECTID.DATASETNAME
            // reference, as the request schema describes.
            inputDatasetLoc = DatasetLocUtils.resolveSmart(context.projectKey(), request.inputDatasetName());
            // Read access to the input dataset is checked before the dataset is loaded.
            projectsService.failIfNoDatasetReadUseAccess(context.authCtx(), inputDatasetLoc, context.projectKey());
            final Dataset inputDataset = datasetAccessService.getMandatory(inputDatasetLoc);
            // The effective zone depends on both the input dataset and the optional requested
            // zone. It is reused both for output preparation and for the recipe options.
            effectiveZone = cobuildEvaluationRecipeService.resolveEffectiveZoneId_T(context.projectKey(), inputDataset, request.zone());
        }

        // A saved model with no miniTask is rejected as not an ML saved model.
        if (savedModel.miniTask == null) {
            throw new CobuildToolValidationException("Saved model %s is not an ML saved model".formatted(savedModel.id));
        }
        // Models that need an extra managed folder input are refused, because this tool wires only
        // a single dataset input.
        if (savedModel.needsInputDataFolder) {
            throw new CobuildToolValidationException("Saved model %s requires an additional managed folder input and is not supported by this tool".formatted(savedModel.id));
        }
        // This check must stay ahead of the cast on the next line, since only PREDICTION tasks are
        // then treated as PredictionMLTask.
        if (savedModel.miniTask.taskType != MLTask.MLTaskType.PREDICTION) {
            throw new CobuildToolValidationException("Unsupported ML task type for evaluation recipe creation: %s".formatted(savedModel.miniTask.taskType));
        }
        // Rejects an evaluation store request for prediction types that do not support stores,
        // before any output is prepared or created.
        validateRequestedEvaluationStoreOutput((PredictionMLTask) savedModel.miniTask, request);

        // The prototype recipe carries only the project, the recipe type and the main input, which
        // is what the service needs to pick or create compatible outputs. The TABULAR flavour
        // matches the store kind promised in the request schema.
        final CobuildEvaluationRecipeService.EvaluationRecipeOutputs evaluationRecipeOutputs = cobuildEvaluationRecipeService.prepareOutputs(
                context,
                inputDatasetLoc,
                buildOutputPrototypeRecipe(context, inputDatasetLoc),
                request,
                ModelEvaluationStore.ModelEvaluationStoreFlavor.TABULAR,
                effectiveZone
        );

        // Unpacks the prepared outputs into plain values. Each name is null and each created flag
        // false when that output was not requested, so later code and the Result can treat a
        // missing output uniformly.
        final String outputDatasetId = evaluationRecipeOutputs.outputDataset() == null ? null : evaluationRecipeOutputs.outputDataset().datasetName();
        final boolean createdOutputDataset = evaluationRecipeOutputs.outputDataset() != null && evaluationRecipeOutputs.outputDataset().shouldBeCreated();
        final String metricsDatasetId = evaluationRecipeOutputs.metricsDataset() == null ? null : evaluationRecipeOutputs.metricsDataset().datasetName();
        final boolean createdMetricsDataset = evaluationRecipeOutputs.metricsDataset() != null && evaluationRecipeOutputs.metricsDataset().shouldBeCreated();
        final String evaluationStoreId = evaluationRecipeOutputs.evaluationStore() == null ? null : evaluationRecipeOutputs.evaluationStore().evaluationStoreId();
        final String evaluationStoreName = evaluationRecipeOutputs.evaluationStore() == null ? null : evaluationRecipeOutputs.evaluationStore().evaluationStoreName();
        final boolean createdEvaluationStore = evaluationRecipeOutputs.evaluationStore() != null && evaluationRecipeOutputs.evaluationStore().shouldBeCreated();

        // The recipe is wired through smart names. The evaluation store is referenced by its id,
        // while its name is returned only in the Result.
        final PredictionRecipesService.EvaluationRecipeCreationOptions evaluationOptions = new PredictionRecipesService.EvaluationRecipeCreationOptions();
        evaluationOptions.savedModelSmartName = savedModel.id;
        evaluationOptions.inputDatasetSmartName = inputDatasetLoc.getSmartName(context.projectKey());
        evaluationOptions.scoredDatasetSmartName = outputDatasetId;
        evaluationOptions.metricsDatasetSmartName = metricsDatasetId;
        evaluationOptions.evaluationStoreSmartName = evaluationStoreId;
        // The recipe is placed in the same resolved zone that was used when preparing the outputs.
        evaluationOptions.zone = effectiveZone;

        // request.recipeName may be null, in which case a name is generated. The returned value is
        // used below as the recipe name for the zone move, the definition lookup and the Result.
        final var creationResult = predictionRecipesService.createEvaluationRecipe_NT(
                context.authCtx(),
                context.projectKey(),
                request.recipeName,
                evaluationOptions
        );

        // Collects references to the prepared outputs; outputs that were not requested are passed
        // as null.
        final var outputRefs = CobuildEvaluationRecipeService.getOutputRefs(
                context.projectKey(),
                evaluationRecipeOutputs.outputDataset(),
                evaluationRecipeOutputs.metricsDataset(),
                evaluationRecipeOutputs.evaluationStore()
        );
        // Moves the outputs into the zone the created recipe actually ended up in, as the request
        // schema promises for existing outputs.
        cobuildRecipeOutputsService.moveOutputsToRecipeZone(
                context.authCtx(),
                context.projectKey(),
                creationResult,
                "evaluation recipe output",
                outputRefs
        );

        // Reads back the stored definition of the new recipe, so the Result reflects what was
        // saved rather than the creation options.
        final IRecipeDefinition<?> definition = cobuildRecipeService.getDefinition(
                context.authCtx(),
                context.projectKey(),
                creationResult
        );
        // The Result reports the input as a smart name relative to the current project, which may
        // differ from the raw text of the request.
        return new Result(
                creationResult,
                savedModel.id,
                inputDatasetLoc.getSmartName(context.projectKey()),
                outputDatasetId,
                createdOutputDataset,
                metricsDatasetId,
                createdMetricsDataset,
                evaluationStoreId,
                evaluationStoreName,
                createdEvaluationStore,
                CobuildDefinitionSerializer.toJsonElement(definition)
        );
    }

    /**
     * Passes silently when no evaluation store is requested. Otherwise the model's prediction type
     * must be one that PredictionRecipesMeta marks as supporting stores.
     */
    private void validateRequestedEvaluationStoreOutput(PredictionMLTask predictionMLTask, Request request) {
        if (request.withEvaluationStore() && !PredictionRecipesMeta.supportsEvaluationStore(predictionMLTask.predictionType)) {
            throw new CobuildToolValidationException(
                    "Evaluation store is not supported for %s. Request an output dataset and/or a metrics dataset instead.".formatted(predictionMLTask.predictionType)
            );
        }
    }

    /**
     * Builds the start message from the request alone and the completion message from the Result.
     * The input dataset is resolved to its full name so the link target works even for a bare name
     * in the current project.
     */
    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        final String inputDatasetRef = DatasetLocUtils.resolveSmart(context.projectKey(), request.inputDatasetName()).getFullName();
        final String savedModelLinkMarkdown = CobuildMarkdown.markdownLink(
                request.savedModelId(),
                "SAVED_MODEL:%s.%s".formatted(context.projectKey(), request.savedModelId())
        );
        // The link label keeps the dataset name exactly as the caller wrote it, while the target
        // uses the resolved full name.
        final String datasetLinkMarkdown = CobuildMarkdown.markdownLink(
                request.inputDatasetName(),
                "DATASET:%s".formatted(inputDatasetRef)
        );
        // Each translate call passes a translation key, an English fallback text and the named
        // parameters used in that text.
        return createDescriptionLifecycle(
                translate(
                        context,
                        "COBUILD.ACTIVITY.ML_CREATE_EVALUATION_RECIPE.STARTED",
                        "**Creating** evaluation recipe for saved model %s on dataset %s and preparing requested outputs"
                                .formatted(savedModelLinkMarkdown, datasetLinkMarkdown),
                        "savedModelLinkMarkdown", savedModelLinkMarkdown,
                        "datasetLinkMarkdown", datasetLinkMarkdown
                ),
                result -> {
                    // Runs only once a Result exists, linking to the recipe under the name that
                    // was actually created.
                    final String recipeLinkMarkdown = CobuildMarkdown.markdownLink(
                            result.recipeName(),
                            "RECIPE:%s.%s".formatted(context.projectKey(), result.recipeName())
                    );
                    return translate(
                            context,
                            "COBUILD.ACTIVITY.ML_CREATE_EVALUATION_RECIPE.COMPLETED",
                            "**Created** evaluation recipe %s".formatted(recipeLinkMarkdown),
                            "recipeLinkMarkdown", recipeLinkMarkdown
                    );
                }
        );
    }

    /**
     * Builds an unsaved recipe stub with only the project, the evaluation recipe type and the
     * input under the "main" role. It has no outputs, because prepareOutputs is the step that
     * works those out.
     */
    private static SerializedRecipe buildOutputPrototypeRecipe(ToolExecutionContext context, DatasetLocUtils.DatasetLoc inputDatasetLoc) {
        final SerializedRecipe protoRecipe = new SerializedRecipe();
        protoRecipe.projectKey = context.projectKey();
        protoRecipe.type = PredictionRecipesMeta.EVALUATION_META.getType();
        protoRecipe.addInput("main", inputDatasetLoc.getSmartName(context.projectKey()));
        return protoRecipe;
    }

}
