/*
 * Creates a standalone evaluation recipe over an already-scored dataset, with an optional
 * reference dataset and an evaluation store that is either reused or newly created. execute works
 * in stages: a read transaction checks permissions and resolves the datasets and zone, and a write
 * transaction creates or reuses the store. After both close, it creates the recipe, moves the
 * store into the recipe's zone and reads back the recipe definition. The Result it returns feeds
 * getLifecycleActivities' completion message, getUpdatedObjects and getWt1Event.
 */
package com.daltetra.dip.server.cobuild.tools.ml;

import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesService;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.models.IRecipeDefinition;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildEvaluationRecipeService;
import com.daltetra.dip.server.cobuild.tools.common.CobuildRecipeOutputsService;
import com.daltetra.dip.server.cobuild.tools.common.CobuildRecipeService;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildDefinitionSerializer;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Handler for the tool; META builds a new instance of it for each handler request.
 */
public class CobuildMLCreateStandaloneEvaluationRecipeTool extends CobuildTool<
   CobuildMLCreateStandaloneEvaluationRecipeTool.Request,
   CobuildMLCreateStandaloneEvaluationRecipeTool.Result>
{
   @Autowired private TransactionService transactionService;
   @Autowired private ProjectsService projectsService;
   @Autowired private DatasetAccessService datasetAccessService;

   @Autowired private CobuildEvaluationRecipeService evaluationRecipeService;
   @Autowired private PredictionRecipesService predictionRecipesService;
   @Autowired private CobuildRecipeOutputsService cobuildRecipeOutputsService;
   @Autowired private CobuildRecipeService cobuildRecipeService;
   
   /**
    * Returned by META.toolName().
    */
   public static final String TOOL_NAME = "create_standalone_evaluation_recipe";

   /**
    * Tool arguments; the JsonSchemaDoc texts describe each field to the caller.
    */
   public record Request(
      @JsonSchemaDoc("Already-scored input dataset. Accepts a dataset name in the current project or a name with project id in the form PROJECTID.DATASETNAME")
      @NotBlank String inputDatasetName,
      @JsonSchemaDoc("Optional reference dataset. Used to compute data and/or prediction drift.")
      @Nullable String referenceDatasetName,
      @JsonSchemaDoc("Optional id of an existing TABULAR evaluation store in the current project. If present, that store will be reused. If evaluationStoreName is also present, it must match that store's name. ")
      @Nullable String evaluationStoreId,
      @JsonSchemaDoc("Optional name for the model evaluation store output. If present and evaluationStoreId is omitted, a new model evaluation store will be created. If evaluationStoreId is present, this must match the existing store's name. If both are omitted, a name will be automatically generated. ")
      @Nullable String evaluationStoreName,
      @JsonSchemaDoc("Optional flow zone ID for the recipe and newly created outputs. Existing output will be moved to the created recipe's resolved zone.")
      @Nullable String zone) {
      public Request {
         inputDatasetName = StringUtils.trimToEmpty(inputDatasetName);
         referenceDatasetName = StringUtils.trimToNull(referenceDatasetName);
         evaluationStoreId = StringUtils.trimToNull(evaluationStoreId);
         evaluationStoreName = StringUtils.trimToNull(evaluationStoreName);
         zone = StringUtils.trimToNull(zone);
      }

      public @NotBlank String inputDatasetName() {
         return inputDatasetName;
      }
   }

   /**
    * Dataset names are smart names relative to the current project. createdEvaluationStore decides
    * whether getUpdatedObjects reports the store.
    */
   public record Result(
      String recipeName,
      String inputDatasetName,
      @Nullable String referenceDatasetName,
      String evaluationStoreId,
      String evaluationStoreName,
      boolean createdEvaluationStore,
      JsonElement definition) {}

   /**
    * Static descriptor for the tool: its name, description, request type, required privileges and
    * profile capability, and handler factory.
    */
   public static final CobuildTool.CobuildToolMeta<Request, Result> META = new CobuildTool.CobuildToolMeta<>() {
      @Override
      public String toolName() {
         return TOOL_NAME;
      }

      @Override
      public String description() {
         return "Create a standalone evaluation recipe for an already-scored dataset, optionally comparing it with a reference dataset. " +
            "An evaluation store is always created or reused. Use the returned definition directly to build a supported configuration patch. ";
      }

      @Override
      public Class<Request> requestClass() {
         return Request.class;
      }

      @Override
      public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
         // The same privilege is checked again at the start of execute.
         return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
      }

      @Override
      public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
         // Only licensed profiles whose mayVisualML flag is set may use the tool.
         return List.of(profile -> profile.mayVisualML);
      }

      @Override
      public @Nullable CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
         // The request is ignored, so every request, including null, maps to the "edit_project"
         // group.
         return CobuildPermissionGroups.definitionForGroup("edit_project");
      }

      @Override
      public CobuildTool<Request, Result> buildHandler() {
         return new CobuildMLCreateStandaloneEvaluationRecipeTool();
      }
   };

   @Override
   public Result execute(CobuildTool.ToolExecutionContext context, Request request) throws Exception {
      DatasetLocUtils.DatasetLoc inputLoc;
      DatasetLocUtils.DatasetLoc referenceLoc = null;
      String zone;
      // All validation runs in this read transaction, before any write, so a denied access or
      // unresolved name throws before a store can be created.
      try (Transaction ignored = transactionService.beginRead()) {
         projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
         // resolveSmart takes either a bare name in the current project or the
         // PROJECTID.DATASETNAME form described in the Request schema.
         inputLoc = DatasetLocUtils.resolveSmart(context.projectKey(), request.inputDatasetName());
         projectsService.failIfNoDatasetReadUseAccess(context.authCtx(), inputLoc, context.projectKey());
         // The input dataset is kept because zone resolution below needs it.
         Dataset input = datasetAccessService.getMandatory(inputLoc);
         if (request.referenceDatasetName() != null) {
            referenceLoc = DatasetLocUtils.resolveSmart(context.projectKey(), request.referenceDatasetName());
            projectsService.failIfNoDatasetReadUseAccess(context.authCtx(), referenceLoc, context.projectKey());
            // The returned reference dataset is not used; only the lookup is made.
            datasetAccessService.getMandatory(referenceLoc);
         }
         if (request.evaluationStoreId() != null) {
            // The store id is always resolved in the current project, never as a cross-project
            // name.
            AnyLoc evaluationStoreLoc = new AnyLoc(context.projectKey(), request.evaluationStoreId());
            projectsService.failIfNoModelEvaluationStoreReadUseAccess(context.authCtx(), evaluationStoreLoc, context.projectKey());
         }
         // A null requested zone is passed through as is; the service derives the effective zone
         // from the project and the input dataset.
         zone = evaluationRecipeService.resolveEffectiveZoneId_T(context.projectKey(), input, request.zone());
      }

      CobuildEvaluationRecipeService.EvaluationStoreOutput store;
      // Store creation runs as the logged-in user in its own write transaction, separate from the
      // recipe creation that follows.
      try (RWTransaction tx = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
         // For input "orders" the fallback name passed here is "orders_evaluation_store". The
         // store is always given the TABULAR flavor and the zone resolved above.
         store = evaluationRecipeService.createOrReuseEvaluationStoreOutput_T(
            context,
            request.evaluationStoreId(),
            request.evaluationStoreName(),
            "%s_evaluation_store".formatted(inputLoc.getName()),
            ModelEvaluationStore.ModelEvaluationStoreFlavor.TABULAR,
            zone);
         // The commit happens only when a new store was made. A reused store leaves nothing to
         // commit, and the transaction closes uncommitted.
         if (store.shouldBeCreated()) {
            tx.commit("created standalone evaluation recipe output store: %s".formatted(store.evaluationStoreId()));
         }
      }

      // Options use the resolved locations rather than the raw request strings, so both name forms
      // reach the recipe in a consistent form.
      var options = new PredictionRecipesService.StandaloneEvaluationRecipeCreationOptions();
      options.inputDatasetSmartName = inputLoc.getSmartName(context.projectKey());
      options.referenceDatasetSmartName = referenceLoc == null ? null : referenceLoc.getSmartName(context.projectKey());
      // The store id goes into the smart-name field.
      options.evaluationStoreSmartName = store.evaluationStoreId();
      options.zone = zone;
      // Runs after both transactions have closed, so the store committed above already exists when
      // the recipe names it as output.
      String recipeName = predictionRecipesService.createStandaloneEvaluationRecipe_NT(
         context.authCtx(),
         context.projectKey(),
         options);

      // Applies to a reused store too, so an existing store ends up in the new recipe's zone.
      cobuildRecipeOutputsService.moveOutputsToRecipeZone(
         context.authCtx(),
         context.projectKey(),
         recipeName,
         "standalone evaluation recipe output",
         List.of(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.MODEL_EVALUATION_STORE, store.evaluationStoreId())));
      // Read after the move so the returned definition reflects the final state; it is serialized
      // to JSON for the caller.
      IRecipeDefinition<?> definition = cobuildRecipeService.getDefinition(
         context.authCtx(),
         context.projectKey(),
         recipeName);
      // createdEvaluationStore repeats store.shouldBeCreated(), the same flag that decided the
      // commit above.
      return new Result(
         recipeName,
         inputLoc.getSmartName(context.projectKey()),
         referenceLoc == null ? null : referenceLoc.getSmartName(context.projectKey()),
         store.evaluationStoreId(),
         store.evaluationStoreName(),
         store.shouldBeCreated(),
         CobuildDefinitionSerializer.toJsonElement(definition));
   }

   /**
    * The start message uses the trimmed request name as typed, and the completion message uses the
    * created recipe name. Each translate call gets a key, an English fallback and named
    * parameters.
    */
   @Override
   public Optional<LifecycleActivities<Result>> getLifecycleActivities(CobuildTool.ToolExecutionContext context, Request request) {
      return createDescriptionLifecycle(
         translate(context, "COBUILD.ACTIVITY.ML_CREATE_STANDALONE_EVALUATION_RECIPE.STARTED",
            "**Creating** standalone evaluation recipe for dataset [%s](DATASET:%s)".formatted(request.inputDatasetName(), request.inputDatasetName()),
            "dataset", request.inputDatasetName(),
            "projectKey", context.projectKey()
        ),
         result -> translate(context, "COBUILD.ACTIVITY.ML_CREATE_STANDALONE_EVALUATION_RECIPE.COMPLETED",
            "**Created** standalone evaluation recipe [%s](RECIPE:%s)".formatted(result.recipeName(), result.recipeName()),
            "recipe", result.recipeName(),
            "projectKey", context.projectKey()
        )
      );
   }

   /**
    * The store is listed only when it was newly created, and always before the recipe. The recipe
    * is listed every time.
    */
   @Override
   public List<CobuildTaggableObjectChange> getUpdatedObjects(CobuildTool.ToolExecutionContext context, Result result) {
      List<CobuildTaggableObjectChange> changes = new ArrayList<>();
      if (result.createdEvaluationStore()) {
         changes.add(CobuildTaggableObjectChange.created(
            new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.MODEL_EVALUATION_STORE, result.evaluationStoreId())));
      }
      changes.add(CobuildTaggableObjectChange.created(
         new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.RECIPE, result.recipeName())));
      return changes;
   }

   /**
    * The event carries a fixed recipe type plus the value CobuildToolUtils.dkuHashCode returns for
    * the recipe name, under "recipeh", instead of the name itself.
    */
   @Override
   public CobuildWt1Event getWt1Event(CobuildTool.ToolExecutionContext context, Request request, Result result) {
      JsonObject params = new JsonObject();
      params.addProperty("recipeType", "standalone_evaluation");
      params.addProperty("recipeh", CobuildToolUtils.dkuHashCode(result.recipeName()));
      return new CobuildWt1Event("cobuild-recipe-create", params);
   }
}
