/*
 * Deploys a trained analysis ML task model to the Flow, either by creating a new training recipe
 * and saved model or by updating the training recipe that already builds a given saved model.
 * execute validates the model id and its project, then inside one read transaction checks write
 * permission, loads the task and resolves the training dataset with a read-access check. It then
 * branches on savedModelIdToUpdate, and both branches dispatch on the task type to the prediction
 * or clustering services. After deployment the saved model status is read back, and the full id of
 * its last version goes into the Result used by the lifecycle messages and getUpdatedObjects.
 */
package com.daltetra.dip.server.cobuild.tools.ml;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringRecipesMeta;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringRecipesService;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringSMMgmtService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesMeta;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringModelSnippetData;
import com.daltetra.dip.analysis.model.prediction.PredictionModelSnippetData;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.util.DatasetLocUtils;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildMLDeployMLTaskModelToFlowTool extends CobuildTool<CobuildMLDeployMLTaskModelToFlowTool.Request, CobuildMLDeployMLTaskModelToFlowTool.Result> {
    public static final String TOOL_NAME = "deploy_ml_model_to_flow";

    /**
     * fullModelId and modelName are validated as non-blank; a null, empty or whitespace
     * savedModelIdToUpdate selects the creation path, and modelName is only passed on that path.
     */
    public record Request(
            @JsonSchemaDoc("MLTask trained full model id to deploy.")
            @NotBlank String fullModelId,
            @JsonSchemaDoc("Name to use for the created Flow saved model.")
            @NotBlank String modelName,
            @JsonSchemaDoc("Optional existing saved model id to reuse for deployment instead of creating a new one.")
            String savedModelIdToUpdate
    ) {}

    /**
     * deployedModelFullId is the full model id of the saved model's last version after deployment,
     * not the id sent in the request; on redeployment the first two fields hold the reused saved
     * model id and the updated recipe name.
     */
    public record Result(String createdSavedModelId, String createdTrainingRecipeName, String deployedModelFullId) {}

    /**
     * Declares the tool name, request class, WRITE_CONF as the required project privilege, a
     * profile predicate and a permission group; buildHandler returns a new tool instance on each
     * call.
     */
    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Deploys a trained model from a MLTask to the Flow";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            // This deploys to the flow, thus modifies the flow
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // Passes only licensed profiles whose mayVisualML flag is true.
            return List.of(profile -> profile.mayVisualML);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            // The same group is returned whatever the request, so a null request is accepted.
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildMLDeployMLTaskModelToFlowTool();
        }
    };

    /**
     * pssmService and cssmService are used only to read a saved model's status after deployment,
     * the recipe services do the deployment itself.
     */
    @Autowired
    private PredictionSMMgmtService pssmService;
    @Autowired
    private ClusteringSMMgmtService cssmService;
    @Autowired
    private SavedModelsDAO savedModelsDAO;
    @Autowired
    private RecipesDAO recipesDAO;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private CobuildMLUtilsService coBuildMLUtilsService;
    @Autowired
    private PredictionRecipesService predictionRecipesService;
    @Autowired
    private ClusteringRecipesService clusteringRecipesService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // The started message can only use the request id, while the completed message is built
        // from the Result; for project P and saved model abc the link target is SAVED_MODEL:P.abc.
        return createDescriptionLifecycle(
            translate(
                context,
                "COBUILD.ACTIVITY.ML_DEPLOY_ML_TASK_MODEL_TO_FLOW.STARTED",
                "**Deploying** model %s to the Flow".formatted(request.fullModelId()),
                "model",
                request.fullModelId()
            ),
            r -> translate(
                context,
                "COBUILD.ACTIVITY.ML_DEPLOY_ML_TASK_MODEL_TO_FLOW.COMPLETED",
                "**Deployed** model %s to saved model [%s](SAVED_MODEL:%s.%s)".formatted(r.deployedModelFullId(), r.createdSavedModelId(), context.projectKey(), r.createdSavedModelId()),
                "model",
                r.deployedModelFullId(),
                "savedModel",
                r.createdSavedModelId(),
                "projectKey",
                context.projectKey()
            )
        );
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        List<CobuildTaggableObjectChange> objects = new ArrayList<>();
        // Each change is added only when its field is non-null; on the redeploy path the reused
        // saved model and updated recipe are also reported as created changes.
        if (result.createdTrainingRecipeName() != null) {
            objects.add(CobuildTaggableObjectChange.created(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.RECIPE, result.createdTrainingRecipeName())));
        }
        if (result.createdSavedModelId() != null) {
            objects.add(CobuildTaggableObjectChange.created(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.SAVED_MODEL, result.createdSavedModelId())));
        }
        return objects;
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // Only a hash of the full model id, computed by CobuildToolUtils.dkuHashCode, is sent
        // under the key fullModelh, not the id itself.
        params.addProperty("fullModelh", CobuildToolUtils.dkuHashCode(request.fullModelId()));
        return new CobuildWt1Event("cobuild-mltask-deploy", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        String projectKey = context.projectKey();
        FullModelId fullModelId = FullModelId.parse(request.fullModelId());

        // Only ANALYSIS-type ids are accepted; the check runs before any transaction is opened.
        if (fullModelId.getType() != FullModelId.Type.ANALYSIS) {
            throw new IllegalArgumentException("Only MLTask models can be deployed (full model id must start with A-)");
        }

        // Rejects models whose analysis lives in another project, so the rest of the method can
        // resolve everything against the current project key.
        if (!context.projectKey().equals(fullModelId.getProjectKey())) {
            throw new IllegalArgumentException("Only ML tasks from analyses in the current project can be deployed.");
        }

        final MLTask task;
        final DatasetLocUtils.DatasetLoc trainDatasetLoc;
        // This read transaction is closed before any deployment call, so the _NT deployment
        // methods run outside it; WRITE_CONF is checked here explicitly on the execution path.
        try (var txn = transactionService.beginRead()) {
            projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            task = coBuildMLUtilsService.getMLTask_AutoTXN(fullModelId.getTaskLoc());

            // The training dataset reference comes from the model, is resolved relative to the
            // current project, and the caller must have read access to it before anything is
            // created.
            String trainDatasetRef = coBuildMLUtilsService.getModelTrainingDatasetRef(fullModelId);
            trainDatasetLoc = DatasetLocUtils.resolveSmart(projectKey, trainDatasetRef);
            projectsService.failIfNoDatasetReadUseAccess(context.authCtx(), trainDatasetLoc, context.projectKey());
        }

        // StringUtils.isBlank treats null, empty and whitespace alike, so all three create a new
        // saved model; trainDatasetLoc is only needed there because redeployment reuses an
        // existing recipe.
        return StringUtils.isBlank(request.savedModelIdToUpdate) ?
               createNewSavedModel(context, request, task, fullModelId, trainDatasetLoc) :
               redeploySavedModel(context, request, task, fullModelId);
    }

    private Result createNewSavedModel(ToolExecutionContext context, Request request, MLTask task, FullModelId fullModelId, DatasetLocUtils.DatasetLoc trainDatasetLoc) throws Exception {
        Result result;
        // Only PREDICTION and CLUSTERING are handled; any other task type throws before a recipe
        // is created.
        switch (task.taskType) {
            case PREDICTION -> {
                PredictionRecipesService.TrainingRecipeCreationOptions options = new PredictionRecipesService.TrainingRecipeCreationOptions();
                // Both optimization flags are turned off for the deployed recipe.
                options.redoOptimization = false;
                options.redoThresholdOptimization = false;

                // The returned pair is read as second for the saved model id and first for the
                // training recipe name, both here and in the Result below.
                var deployResult = predictionRecipesService.createTrainingRecipePrep_NT(
                    context.authCtx(),
                    fullModelId,
                    trainDatasetLoc,
                    null,
                    options,
                    request.modelName,
                    null);

                SavedModel sm;
                // A separate short read transaction loads the saved model just created, since the
                // creation call ran outside any transaction.
                try (var t = transactionService.beginRead()) {
                    sm = savedModelsDAO.getMandatory(context.projectKey(), deployResult.second);
                }
                var status = pssmService.getStatus_NT(sm);
                // A saved model with no versions cannot give a deployed model id, so the method
                // fails with IllegalStateException instead of returning a partial Result.
                if (status.versions.isEmpty())
                    throw new IllegalStateException("No model version found for the created saved model " + sm.getId());
                // The last entry of versions is taken as the deployed one, for example index 2
                // when there are three versions; the cast requires the snippet to be prediction
                // snippet data.
                var smFMI = ((PredictionModelSnippetData) status.versions.get(status.versions.size() - 1).snippet).fullModelId;
                result = new Result(deployResult.second, deployResult.first, smFMI);
            }
            case CLUSTERING -> {
                // The clustering variant takes no optimization options, only the model id, dataset
                // and name.
                var deployResult = clusteringRecipesService.createTrainingRecipePrep_NT(
                    context.authCtx(),
                    fullModelId,
                    trainDatasetLoc, request.modelName
                );

                SavedModel sm;
                try (var t = transactionService.beginRead()) {
                    sm = savedModelsDAO.getMandatory(context.projectKey(), deployResult.second);
                }
                var status = cssmService.getStatus_NT(sm);
                if (status.versions.isEmpty())
                    throw new IllegalStateException("No model version found for the created saved model " + sm.getId());
                // Same last-version rule as for prediction, with the snippet cast to clustering
                // snippet data.
                var smFMI = ((ClusteringModelSnippetData) status.versions.get(status.versions.size() - 1).snippet).fullModelId;
                result = new Result(deployResult.second, deployResult.first, smFMI);
            }
            // Unsupported task types are rejected here before any creation call on this path.
            default -> throw new IllegalArgumentException("Unsupported ML task type for deployment: " + task.taskType);
        }
        return result;
    }

    private Result redeploySavedModel(ToolExecutionContext context, Request request, MLTask task, FullModelId fullModelId) throws Exception {
        SerializedRecipe recipeToUpdate = null;
        final SavedModel sm;
        // Loading the saved model and scanning the recipes share one read transaction, which is
        // closed before the recipe is updated.
        try (var txn = transactionService.beginRead()) {
            sm = savedModelsDAO.getMandatory(context.projectKey(), request.savedModelIdToUpdate());
            // The training recipe type string depends on the task type, so a prediction task can
            // only redeploy through a prediction training recipe and likewise for clustering;
            // other types throw before the scan.
            String trainingRecipeType = switch (task.taskType) {
                case PREDICTION -> PredictionRecipesMeta.TRAINING_META.getType();
                case CLUSTERING -> ClusteringRecipesMeta.TRAINING_META.getType();
                default -> throw new IllegalArgumentException("Unsupported ML task type for re-deployment: " + task.taskType);
            };
            // Find the training recipe of this project that outputs the saved model
            for (SerializedRecipe recipe : recipesDAO.listUnsafe(context.projectKey())) {
                // A recipe matches when its type is that training type and its single main output
                // ref equals the saved model id; break keeps the first match in listing order.
                if (trainingRecipeType.equals(recipe.getType()) && sm.id.equals(recipe.getSingleOutput("main").ref)) {
                    recipeToUpdate = recipe;
                    break;
                }
            }
        }
        // With no matching recipe nothing has been modified yet, so the request fails as an
        // invalid argument.
        if (recipeToUpdate == null) {
            throw new IllegalArgumentException("Saved model " + request.savedModelIdToUpdate() + " is not built by a training recipe of this project");
        }
        String recipeNameToUpdate = recipeToUpdate.name;

        Result result;

        switch (task.taskType) {
            case PREDICTION -> {
                PredictionRecipesService.TrainingRecipeCreationOptions options = new PredictionRecipesService.TrainingRecipeCreationOptions();
                options.redoOptimization = false;
                options.redoThresholdOptimization = false;
                // The same options as on the creation path are passed, with both optimization
                // flags off, along with the found recipe and the new model id.
                predictionRecipesService.updateTrainingRecipePrep_NT(
                    context.authCtx(),
                    fullModelId,
                    recipeToUpdate,
                    true,
                    options
                );
                // Status is read after the update so the last version reflects this redeployment;
                // the saved model object itself was loaded before the update.
                var status = pssmService.getStatus_NT(sm);
                if (status.versions.isEmpty())
                    throw new IllegalStateException("No model version found for the updated saved model " + sm.getId());
                var smFMI = ((PredictionModelSnippetData) status.versions.get(status.versions.size() - 1).snippet).fullModelId;
                // The Result reuses the existing saved model id and recipe name instead of newly
                // created ones.
                result = new Result(sm.id, recipeNameToUpdate, smFMI);
            }
            case CLUSTERING -> {
                clusteringRecipesService.updateTrainingRecipePrep_NT(context.authCtx(),
                    fullModelId,
                    recipeToUpdate,
                    true);
                // Same post-update status read and empty-versions failure as the prediction
                // branch.
                var status = cssmService.getStatus_NT(sm);
                if (status.versions.isEmpty())
                    throw new IllegalStateException("No model version found for the updated saved model " + sm.getId());
                var smFMI = ((ClusteringModelSnippetData) status.versions.get(status.versions.size() - 1).snippet).fullModelId;
                result = new Result(sm.id, recipeNameToUpdate, smFMI);
            }
            // Unreachable for types already rejected by the recipe type switch above, but still
            // required to complete the switch.
            default -> throw new IllegalArgumentException("Unsupported ML task type for re-deployment: " + task.taskType);
        }
        return result;
    }
}
