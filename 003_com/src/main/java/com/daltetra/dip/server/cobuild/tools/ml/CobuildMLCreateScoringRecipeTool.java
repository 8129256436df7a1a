/*
 * Creates a scoring recipe that applies a saved model from the context project to an input
 * dataset, which may live in another project, and creates the output dataset. In a read
 * transaction, execute checks WRITE_CONF, loads the saved model and resolves the input location.
 * It then checks read access and that the dataset exists, derives the output name from the input
 * name plus "_scored", rejects non-ML models and builds the output dataset settings. After the
 * transaction it rejects models that need an input folder. It then sends PREDICTION models to
 * PredictionRecipesService and CLUSTERING models to ClusteringRecipesService. The Result gives the
 * model kind and the names, which the lifecycle messages, updated-object list and tracking event
 * reuse.
 */
package com.daltetra.dip.server.cobuild.tools.ml;

import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringRecipesMeta;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringRecipesService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesMeta;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesService;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.recipes.ManagedDatasetsCreationService;
import com.daltetra.dip.recipes.common.RecipeCreator;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildDatasetUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.util.DatasetLocUtils;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildMLCreateScoringRecipeTool extends CobuildTool<CobuildMLCreateScoringRecipeTool.Request, CobuildMLCreateScoringRecipeTool.Result> {

    public static final String TOOL_NAME = "create_scoring_recipe";
    /**
     * Tool metadata, the same as for ML task creation: WRITE_CONF, the Visual ML profile
     * capability, the "edit_project" group, and a new handler for each buildHandler call.
     */
    public static final CobuildToolMeta<Request,Result> META = new CobuildToolMeta<Request,Result>() {

        @Override public String toolName() { return TOOL_NAME; }

        @Override public String description() {
            return "Creates a scoring recipe from a Flow saved model and an input dataset. "
                + "Supports prediction, clustering, and forecasting saved models. "
                + "This tool also creates the output dataset automatically, so the output dataset does not need to be pre-created.";
        }

        @Override public Class<Request> requestClass() { return Request.class; }

        @Override public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayVisualML);
        }

        @Override public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override public CobuildTool<Request,Result> buildHandler() {
            return new CobuildMLCreateScoringRecipeTool();
        }
    };

    /**
     * savedModelId is looked up only in the context project. inputDataset may name another project
     * as PROJECTID.DATASETNAME.
     */
    public record Request(
        @JsonSchemaDoc("Flow saved model id. Use the short saved model id from the Flow, not a fullModelId.")
        @NotBlank String savedModelId,

        @JsonSchemaDoc("Dataset to score. Accepts a dataset name in the current project or a name with project id in the form PROJECTID.DATASETNAME")
        @NotBlank String inputDataset
    ) { }

    /**
     * modelKind is "prediction", "forecasting" or "clustering". inputDataset is the smart name
     * relative to the context project, and recipeName is the id returned by the recipe service.
     */
    public record Result(
        String savedModelId,
        String modelKind,
        String inputDataset,
        String outputDataset,
        String recipeName
    ) { }

    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;
    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private DatasetSaveService datasetSaveService;
    @Autowired private ManagedDatasetsCreationService managedDatasetsCreationService;
    @Autowired private PredictionRecipesService predictionRecipesService;
    @Autowired private ClusteringRecipesService clusteringRecipesService;

    @Override public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // Resolved the same way as in execute, so the start link points at the input's own
        // project. The completion links use the context project because the recipe and the output
        // dataset are created there.
        var inputDatasetLoc = DatasetLocUtils.resolveSmart(context.projectKey(), request.inputDataset());
        return createDescriptionLifecycle(
            translate(context, "COBUILD.ACTIVITY.ML_CREATE_SCORING_RECIPE.STARTED",
                "**Creating** scoring recipe for saved model [%s](SAVED_MODEL:%s.%s) on dataset [%s](DATASET:%s.%s)".formatted(
                    request.savedModelId(),
                    context.projectKey(),
                    request.savedModelId(),
                    request.inputDataset(),
                    inputDatasetLoc.getProjectKey(),
                    inputDatasetLoc.getName()
                ),
                "savedModel", request.savedModelId(),
                "savedModelProjectKey", context.projectKey(),
                "dataset", request.inputDataset(),
                "datasetProjectKey", inputDatasetLoc.getProjectKey()
            ),
            result -> translate(context, "COBUILD.ACTIVITY.ML_CREATE_SCORING_RECIPE.COMPLETED",
                "**Created** scoring recipe [%s](RECIPE:%s.%s) producing dataset [%s](DATASET:%s.%s)".formatted(
                    result.recipeName(),
                    context.projectKey(),
                    result.recipeName(),
                    result.outputDataset(),
                    context.projectKey(),
                    result.outputDataset()
                ),
                "recipe", result.recipeName(),
                "dataset", result.outputDataset(),
                "projectKey", context.projectKey()
            )
        );
    }

    /**
     * Two objects are reported as created: the output dataset and the recipe.
     */
    @Override public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        return List.of(
            CobuildTaggableObjectChange.created(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.DATASET, result.outputDataset())),
            CobuildTaggableObjectChange.created(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.RECIPE, result.recipeName()))
        );
    }

    @Override public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        var params = new JsonObject();
        params.addProperty("recipeType", "scoring");
        // The event carries a hash of the recipe name, not the name itself.
        params.addProperty("recipeh", CobuildToolUtils.dkuHashCode(result.recipeName()));
        return new CobuildWt1Event("cobuild-recipe-create", params);
    }

    @Override public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // These are assigned inside the read transaction and used after it closes, so they are
        // declared outside the try block.
        SavedModel savedModel;
        DatasetLocUtils.DatasetLoc inputDatasetLoc;
        String outputDatasetName;
        ManagedDatasetsCreationService.ManagedDatasetCreationSettings outputDatasetSettings;

        // Only reads happen in this transaction; the recipe and the output dataset are created
        // afterwards by the _NT service calls.
        try (var ignored = transactionService.beginRead()) {
            projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            savedModel = savedModelsDAO.getMandatory(context.projectKey(), StringUtils.trim(request.savedModelId()));
            // For example, "OTHER.customers" resolves to project OTHER and dataset customers, and
            // a bare "customers" resolves to the context project.
            inputDatasetLoc = DatasetLocUtils.resolveSmart(context.projectKey(), StringUtils.trim(request.inputDataset()));
            // The access check happens before the existence check, so the user must be allowed to
            // read and use the input before its presence is confirmed.
            projectsService.failIfNoDatasetReadUseAccess(context.authCtx(), inputDatasetLoc, context.projectKey());
            datasetAccessService.getMandatory(inputDatasetLoc);
            // The name is built from the input dataset name only, not its project. For example,
            // "customers" gives the candidate "customers_scored", which transmogrifyName then
            // processes in the context project.
            outputDatasetName = datasetSaveService.transmogrifyName(context.projectKey(), inputDatasetLoc.getName() + "_scored");
            // This check comes before buildOutputDatasetSettings, which reads miniTask.taskType.
            if (savedModel.miniTask == null) {
                throw new CobuildToolValidationException("Saved model " + savedModel.id + " is not an ML saved model");
            }
            outputDatasetSettings = buildOutputDatasetSettings(context, savedModel, inputDatasetLoc);
        }

        // This check runs after the read transaction has closed and still blocks recipe creation.
        if (savedModel.needsInputDataFolder) {
            throw new CobuildToolValidationException("Saved model " + savedModel.id + " requires an additional managed folder input and is not supported by this tool");
        }

        RecipeCreator.CreationResult creationResult;
        String modelKind;
        // Task types other than PREDICTION and CLUSTERING throw IllegalArgumentException, after
        // the output settings have already been computed.
        switch (savedModel.miniTask.taskType) {
            case PREDICTION -> {
                var predictionOptions = new PredictionRecipesService.ScoringRecipeCreationOptions();
                predictionOptions.savedModelSmartName = savedModel.id;
                // The input is passed as a smart name relative to the context project, so it still
                // works when the dataset is in another project.
                predictionOptions.inputDatasetSmartName = inputDatasetLoc.getSmartName(context.projectKey());
                // createOutput=true makes the service create the output dataset itself, using the
                // name and settings computed above.
                predictionOptions.createOutput = true;
                predictionOptions.outputDatasetSmartName = outputDatasetName;
                predictionOptions.outputDatasetCreationSettings = outputDatasetSettings;
                creationResult = predictionRecipesService.createScoringRecipe_NT(context.authCtx(), context.projectKey(), predictionOptions);
                // Forecasting models are PREDICTION tasks; only the reported kind changes, not the
                // recipe service used.
                modelKind = isForecastingModel(savedModel) ? "forecasting" : "prediction";
            }
            case CLUSTERING -> {
                // The clustering service receives the same saved model id, input smart name,
                // output name and settings as the prediction branch, but as positional arguments.
                creationResult = clusteringRecipesService.createScoringRecipe_NT(
                    context.authCtx(),
                    context.projectKey(),
                    savedModel.id,
                    inputDatasetLoc.getSmartName(context.projectKey()),
                    true,
                    outputDatasetName,
                    outputDatasetSettings
                );
                modelKind = "clustering";
            }
            default -> throw new IllegalArgumentException("Unsupported ML task type for scoring recipe creation: " + savedModel.miniTask.taskType);
        }

        // The recipe name is taken from the id in the creation result.
        return new Result(
            savedModel.id,
            modelKind,
            inputDatasetLoc.getSmartName(context.projectKey()),
            outputDatasetName,
            creationResult.id
        );
    }

    /**
     * Builds output dataset settings by describing a recipe that does not exist yet: it has the
     * scoring recipe type for the model's task type and a single "main" input. It then asks
     * ManagedDatasetsCreationService for creation options for that recipe. CobuildDatasetUtils
     * turns those options into settings, passing null for its last two arguments.
     */
    private ManagedDatasetsCreationService.ManagedDatasetCreationSettings buildOutputDatasetSettings(
            ToolExecutionContext context,
            SavedModel savedModel,
            DatasetLocUtils.DatasetLoc inputDatasetLoc
    ) throws Exception {
        var protoRecipe = new SerializedRecipe();
        protoRecipe.projectKey = context.projectKey();
        // Every task type other than CLUSTERING, forecasting included, gets the prediction scoring
        // type here.
        protoRecipe.type = savedModel.miniTask.taskType == MLTask.MLTaskType.CLUSTERING
            ? ClusteringRecipesMeta.SCORING_META.getType()
            : PredictionRecipesMeta.SCORING_META.getType();
        protoRecipe.addInput("main", inputDatasetLoc.getSmartName(context.projectKey()));

        var creationOptions = managedDatasetsCreationService.getOptionsForRecipe(protoRecipe, "main", context.authCtx(), true, false, false, false, null);
        return CobuildDatasetUtils.buildOutputDatasetSettings(creationOptions, context, null, null);
    }

    /**
     * Returns true only for a PredictionMLTask whose predictionType is TIMESERIES_FORECAST; any
     * other kind of mini task returns false.
     */
    private boolean isForecastingModel(SavedModel savedModel) {
        if (savedModel.miniTask instanceof PredictionMLTask predictionMLTask) {
            return predictionMLTask.predictionType == PredictionMLTask.PredictionType.TIMESERIES_FORECAST;
        }
        return false;
    }
}
