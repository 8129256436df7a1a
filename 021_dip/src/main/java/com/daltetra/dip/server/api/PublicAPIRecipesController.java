/*
 * Exposes a project's recipes over an HTTP API, with endpoints to list, read, check status and
 * schema updates, edit metadata, update, delete and create recipes. Most handlers get the caller's
 * auth context, check a project-level read or write configuration privilege inside a transaction,
 * and do their data access there. They write the JSON or message response after that transaction
 * has closed. Writes use read-write transactions that are committed with a message. Updates are
 * checked against the stored recipe by checkChanges, which uses the role-arity sets and
 * payload-class map built when the controller is constructed. Creation checks inputs and outputs
 * in a read transaction, then either saves the prototype directly (raw mode) or hands it to the
 * type's creator, and emits its own audit event.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.utils.ErrorContext.iae;
import static com.daltetra.dip.utils.ErrorContext.iaef;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.ObjectCompleteMetadata;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SerializedRecipe.InputRole;
import com.daltetra.dip.coremodel.SerializedRecipe.OutputRole;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeInput;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeOutput;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.exec.distinct.DistinctRecipeMeta;
import com.daltetra.dip.dataflow.exec.distinct.DistinctRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipeMeta;
import com.daltetra.dip.dataflow.exec.join.JoinRecipeMeta;
import com.daltetra.dip.dataflow.exec.pig.PigRecipeMeta;
import com.daltetra.dip.dataflow.exec.pivot.PivotRecipeMeta;
import com.daltetra.dip.dataflow.exec.r.RRecipeMeta;
import com.daltetra.dip.dataflow.exec.sampling.SamplingRecipeMeta;
import com.daltetra.dip.dataflow.exec.sort.SortRecipeMeta;
import com.daltetra.dip.dataflow.exec.split.SplitRecipeMeta;
import com.daltetra.dip.dataflow.exec.sql.SQLQueryRecipeMeta;
import com.daltetra.dip.dataflow.exec.sql.SQLScriptRecipeMeta;
import com.daltetra.dip.dataflow.exec.sync.SyncRecipeMeta;
import com.daltetra.dip.dataflow.exec.topn.TopNRecipeMeta;
import com.daltetra.dip.dataflow.exec.vstack.VStackRecipeMeta;
import com.daltetra.dip.dataflow.exec.window.WindowRecipeMeta;
import com.daltetra.dip.dataflow.graph.FlowComputable.FCType;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.recipes.RecipeMeta;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta;
import com.daltetra.dip.recipes.code.impala.ImpalaRecipeMeta;
import com.daltetra.dip.recipes.code.python.PythonRecipeMeta;
import com.daltetra.dip.recipes.code.spark.PySparkRecipeMeta;
import com.daltetra.dip.recipes.code.spark.SparkRRecipeMeta;
import com.daltetra.dip.recipes.code.sparksql.SparkSQLQueryRecipeMeta;
import com.daltetra.dip.recipes.common.GenericRecipeCreator;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.common.SingleOutputDatasetRecipeCreator;
import com.daltetra.dip.recipes.common.SingleOutputDatasetRecipeCreator.SingleOutputRecipeCreationSettings;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.server.recipes.RecipeSaveService.RecipeSchemaUpdatedWarnings;
import com.daltetra.dip.server.recipes.RecipeSchemaService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Every mapping below is relative to this project-scoped prefix, and each handler binds projectKey
 * from it.
 */
@Controller
@RequestMapping("/publicapi/projects/{projectKey}/recipes")
public class PublicAPIRecipesController extends PublicAPIControllerBase {
	
	/**
	 * Spring injects these collaborators after construction, so the constructor and initializers
	 * below must not use them.
	 */
	@Autowired private TransactionService transactionService;
	@Autowired private RecipesDAO recipesDAO;
	@Autowired private DatasetsDAO datasetsDAO;
	@Autowired private ManagedFolderDAO managedFolderDAO;
	@Autowired private ConnectionsDAO connectionsDAO;
	@Autowired private SavedModelsDAO savedModelsDAO;
	@Autowired private MetaAuthService authService;
	@Autowired private IPermissionsService permissionsService;
	@Autowired private AuditTrailService auditTrailService;
	@Autowired private RecipeSaveService recipeSaveService;
	@Autowired private RecipeSchemaService recipeSchemaService;
	@Autowired private FlowGraphService flowGraphService;
	
	/**
	 * Recipe types whose outputs, if any are given, must form a single 'main' role holding at most
	 * one item. Only checkChanges reads it, so it applies to updates and not to creation.
	 */
	private final Set<String> unaryMainOutputRecipes = Sets.newHashSet("");
	/**
	 * Same rule as the output set, applied to input roles in checkChanges.
	 */
	private final Set<String> unaryMainInputRecipes = Sets.newHashSet();
	/**
	 * Both sets are filled per instance from each META's type string. The one exception is
	 * "shaker", which is added as a literal.
	 */
	public PublicAPIRecipesController() {
		// On these recipe types, only one input is allowed, and its role must be "main"
		unaryMainInputRecipes.add(GroupingRecipeMeta.META.getType());
		unaryMainInputRecipes.add(DistinctRecipeMeta.META.getType());
		unaryMainInputRecipes.add(WindowRecipeMeta.META.getType());
		unaryMainInputRecipes.add(SyncRecipeMeta.META.getType());
		unaryMainInputRecipes.add(SplitRecipeMeta.META.getType());
		unaryMainInputRecipes.add(TopNRecipeMeta.META.getType());
		unaryMainInputRecipes.add(SortRecipeMeta.META.getType());
		unaryMainInputRecipes.add(PivotRecipeMeta.META.getType());
		unaryMainInputRecipes.add(SamplingRecipeMeta.META.getType());
		
		// On these recipe types, only one output is allowed, and its role must be "main"
		unaryMainOutputRecipes.add(GroupingRecipeMeta.META.getType());
		unaryMainOutputRecipes.add(DistinctRecipeMeta.META.getType());
		unaryMainOutputRecipes.add(WindowRecipeMeta.META.getType());
		unaryMainOutputRecipes.add(SyncRecipeMeta.META.getType());
		unaryMainOutputRecipes.add("shaker");
		unaryMainOutputRecipes.add(JoinRecipeMeta.META.getType());
		unaryMainOutputRecipes.add(VStackRecipeMeta.META.getType());
		unaryMainOutputRecipes.add(SamplingRecipeMeta.META.getType());
		unaryMainOutputRecipes.add(SQLQueryRecipeMeta.META.getType());
	};
	
	/**
	 * Maps a recipe type to the class its JSON payload must parse into during an update. Types
	 * with no entry skip payload parsing in checkChanges. This instance initializer runs before
	 * the constructor body.
	 */
	private final Map<String, Class<?>>jsonPayloadClass = Maps.newHashMap();
	{
		jsonPayloadClass.put(GroupingRecipeMeta.META.getType(), com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams.class);
		jsonPayloadClass.put(DistinctRecipeMeta.META.getType(), DistinctRecipePayloadParams.class);
		jsonPayloadClass.put(WindowRecipeMeta.META.getType(), com.daltetra.dip.dataflow.exec.window.WindowRecipePayloadParams.class);
		jsonPayloadClass.put(JoinRecipeMeta.META.getType(), com.daltetra.dip.dataflow.exec.join.JoinRecipePayloadParams.class);
		jsonPayloadClass.put(SplitRecipeMeta.META.getType(), com.daltetra.dip.dataflow.exec.split.SplitRecipePayloadParams.class);
		jsonPayloadClass.put(TopNRecipeMeta.META.getType(), com.daltetra.dip.dataflow.exec.topn.TopNRecipePayloadParams.class);
		jsonPayloadClass.put(SortRecipeMeta.META.getType(), com.daltetra.dip.dataflow.exec.sort.SortRecipePayloadParams.class);
		jsonPayloadClass.put(PivotRecipeMeta.META.getType(), com.daltetra.dip.dataflow.exec.pivot.PivotRecipePayloadParams.class);
		jsonPayloadClass.put(VStackRecipeMeta.META.getType(), com.daltetra.dip.dataflow.exec.vstack.VStackRecipePayloadParams.class);
	}
	
	private final Set<String> codeRecipeTypes = Sets.newHashSet();
	{
		codeRecipeTypes.add(PythonRecipeMeta.META.getType());
		codeRecipeTypes.add(RRecipeMeta.META.getType());
		codeRecipeTypes.add(PySparkRecipeMeta.META.getType());
		codeRecipeTypes.add(SparkRRecipeMeta.META.getType());
		codeRecipeTypes.add(SparkSQLQueryRecipeMeta.META.getType());
		codeRecipeTypes.add(SQLQueryRecipeMeta.META.getType());
		codeRecipeTypes.add(SQLScriptRecipeMeta.META.getType());
		codeRecipeTypes.add(ImpalaRecipeMeta.META.getType());
		codeRecipeTypes.add(HiveRecipeMeta.META.getType());
		codeRecipeTypes.add(PigRecipeMeta.META.getType());
	}
	
	/**
	 * The recipe list is read under a read transaction after a READ_CONF check. It is serialized
	 * only after the transaction closes.
	 */
	@AuditedCall({"msgType", "recipes-list"})
	@RequestMapping(value="/", method = RequestMethod.GET)
	public void list(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
		List<SerializedRecipe> recipes;
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);  
			permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
			recipes = recipesDAO.listUnsafe(projectKey);
		}
		writeJSON(resp, recipes);
	}
	
	@AuditedCall({"msgType", "recipe-get", "projectKey", "${projectKey}", "recipeName", "${recipeName}"})
	@RequestMapping(value="/{recipeName:.+}", method = RequestMethod.GET)
	public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String recipeName) throws Exception {
		// Recipe and payload are read in the same transaction so the pair returned is consistent.
		// Whatever the two lookups return is written as is, null included.
		SerializedRecipe.SerializedRecipeAndPayload recipeAndPayload = new SerializedRecipe.SerializedRecipeAndPayload();
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);  
			permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
			recipeAndPayload.recipe = recipesDAO.getOrNullUnsafe(projectKey, recipeName);
			recipeAndPayload.payload = recipesDAO.getPayloadOrNull(projectKey, recipeName);
		}
		writeJSON(resp, recipeAndPayload);
	}
	
	@AuditedCall({"msgType", "recipe-get", "projectKey", "${projectKey}", "recipeName", "${recipeName}"})
	@RequestMapping(value="/{recipeName:.+}/status", method = RequestMethod.GET)
	public void getStatus(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String recipeName) throws Exception {
		// These are declared outside the try so that building and running the status computer
		// happens after the read transaction has closed.
		AuthCtx authCtx = null;
		SerializedRecipe sr = null;
		String payloadData = null;
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getTicketOrKey(req);  
			permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
			sr = recipesDAO.getMandatory(projectKey, recipeName);
			payloadData = recipesDAO.getPayloadOrNull(projectKey, recipeName);
		}
		// The meta is chosen from the stored recipe. Types whose meta builds no status computer
		// end the request with an Error rather than a status.
		RecipeMeta meta = RecipeRegistry.getMeta(sr);
		RecipeStatusComputer computer = meta.buildStatusComputer(sr, payloadData);

		if (computer == null) {
			throw new Error("Recipes of type "+sr.type+" do not have a computable status");
		}
		
        logger.info("Computing status of recipe "+sr.name+" on computer "+computer);
        RecipeStatus fullStatus_NT;
        // Any Throwable from the computation is turned into a basic status carrying one fatal
        // validation message with the cause chain. The client still gets a status object instead
        // of a failure.
        try {
        	fullStatus_NT = computer.getFullStatus_NT(authCtx, "");
        } catch (Throwable e) {
        	logger.error("Failed to compute recipe status", e);
        	fullStatus_NT = new RecipeStatus.BasicRecipeStatus();
            fullStatus_NT.topLevelMessages.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Failed to compute recipe status: %s", ExceptionUtils.getMessageWithCauses(e));
        }
        
        if (logger.isTraceEnabled()) {
            logger.trace("Send visual recipe status: " + JSON.json(fullStatus_NT));
        }
        
        // This runs after the fallback assignment, so messages are gathered for both the computed
        // status and the error status before serialization.
        fullStatus_NT.allMessagesForFrontend = fullStatus_NT.gatherAllMessages();
        
		writeJSON(resp, fullStatus_NT);
	}
	
	@AuditedCall({"msgType", "recipe-get", "projectKey", "${projectKey}", "recipeName", "${recipeName}"})
	@RequestMapping(value="/{recipeName:.+}/schema-update", method = RequestMethod.GET)
	public void getSchemaUpdate(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String recipeName, @RequestParam(value="recipeUpdateOptions", required=false) String recipeUpdateOptionsStr) throws Exception {
		AuthCtx authCtx = null;
		// The options are optional: a blank or absent parameter passes null to checkRecipe.
		// Malformed JSON fails here, before authentication and the privilege check.
		JsonObject recipeUpdateOptions = StringUtils.isNotBlank(recipeUpdateOptionsStr) ? JSON.parse(recipeUpdateOptionsStr, JsonObject.class) : null;

		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getTicketOrKey(req);  
			permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
		}
		// The check runs after the read transaction has closed, using the auth context captured
		// inside it.
		writeJSON(resp, recipeSchemaService.checkRecipe(authCtx, projectKey, recipeName, true, recipeUpdateOptions));
	}
	
	/**
	 * Request body for updateOutputSchema. computableType must match an FCType constant name
	 * exactly, or valueOf throws IllegalArgumentException. computableId is resolved relative to
	 * the URL's project.
	 */
	static class OutputSchemaUpdate {
		String computableType;
		String computableId;
		Schema newSchema;
		boolean dropAndRecreate;
		boolean synchronizeMetastore;
	}

	@AuditedCall({"msgType", "dataset-save-schema", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
	@RequestMapping("/{recipeName:.+}/actions/updateOutputSchema")
	public void saveRecipeOutputSchema(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
	    	OutputSchemaUpdate update = getRequestBodyAs(req, OutputSchemaUpdate.class);
		// The location is resolved from the body before the transaction opens and before the
		// privilege check.
		AnyLoc loc = AnyLoc.resolveSmart(projectKey, update.computableId);
		Callable<RecipeSchemaUpdatedWarnings> delayedUpdateResult;
		try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
			// This uses the transaction's user rather than authService, because the write
			// transaction is opened from the request itself.
			permissionsService.checkProjectPrivileges(t.getUser(), projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
			// The service returns a Callable instead of the warnings. Part of its work is deferred
			// until call() is invoked below.
			delayedUpdateResult = recipeSchemaService.updateComputableOutputSchemaForRecipe(t.getUser(), projectKey, FCType.valueOf(update.computableType), loc, update.newSchema, 
					update.dropAndRecreate, 
					update.synchronizeMetastore,
					null);
			t.commit("Updated schema of " + loc.getFullName() + " from recipe in project " + projectKey);
		}
		// The deferred part runs only after commit and after the transaction has closed. Its
		// warnings become the response body.
		writeJSON(resp, delayedUpdateResult.call());
	}
	
	@AuditedCall({"msgType", "recipe-get-meta", "projectKey", "${projectKey}", "recipeName", "${recipeName}"})
	@RequestMapping(value="/{recipeName}/metadata", method = RequestMethod.GET)
	public void getMetadata(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String recipeName) throws Exception {
		SerializedRecipe recipe;
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);  
			permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
			recipe = recipesDAO.getMandatoryUnsafe(projectKey, recipeName);
		}
		ObjectCompleteMetadata ocm = new ObjectCompleteMetadata();
		ocm.checklists = recipe.checklists;
		ocm.description = recipe.description;
		// Tags are copied into a set, so duplicates collapse. For example, stored tags [a, a, b]
		// are returned as {a, b}.
		ocm.tags = Sets.newHashSet(recipe.tags);
		ocm.custom = recipe.customMeta;
		writeJSON(resp, ocm);
	}
	
	@AuditedCall({"msgType", "recipe-save-meta", "projectKey", "${projectKey}", "recipeName", "${recipeName}"})
	@RequestMapping(value="/{recipeName}/metadata", method = RequestMethod.PUT)
	public void putMetadata(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String recipeName) throws Exception {
		ObjectCompleteMetadata ocm = getRequestBodyAs(req, ObjectCompleteMetadata.class);
		require(ocm.checklists != null, "checklists are missing");
		require(ocm.tags != null, "tags are missing");
		require(ocm.custom != null, "custom metadata are missing");
		String fullName = projectKey + "." + recipeName;
		// The auth context is read before the transaction, and the write transaction runs as that
		// user. The privilege check still happens inside the transaction.
		AuthCtx authCtx = authService.getTicketOrKey_NT(req);
		
		try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {			
			permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
			SerializedRecipe recipe = recipesDAO.getMandatory(projectKey, recipeName);
			// The stored payload is reread and saved back with the recipe, so this endpoint
			// changes only the four metadata fields.
			String payload = recipesDAO.getPayloadOrNull(projectKey, recipeName);
			
			recipe.checklists = ocm.checklists;
			recipe.description = ocm.description;
			// The set is turned back into a list, so the stored order follows the set's iteration
			// order, not the request's.
			recipe.tags = Lists.newArrayList(ocm.tags);
			recipe.customMeta = ocm.custom;
			
			recipeSaveService.save(authCtx, projectKey, recipe, payload);
			t.commit("Updated metadata for " + fullName);
		}
		
		writeMessage(resp, "Updated metadata %s", fullName);
	}
	
	@AuditedCall({"msgType", "recipe-save", "projectKey", "${projectKey}", "recipeName", "${recipeName}"})
	@RequestMapping(value="/{recipeName:.+}", method = RequestMethod.PUT)
	public void update(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String recipeName) throws Exception {
		SerializedRecipe.SerializedRecipeAndPayload recipeAndPayload = getRequestBodyAs(req, SerializedRecipe.SerializedRecipeAndPayload.class);
		require(recipeAndPayload.recipe != null, "Required field 'recipe' is missing.");
		require(StringUtils.isNotBlank(recipeAndPayload.recipe.projectKey), "Required field 'recipe.projectKey' is missing.");
		require(StringUtils.isNotBlank(recipeAndPayload.recipe.name), "Required field 'recipe.name' is missing.");
		require(StringUtils.isNotBlank(recipeAndPayload.recipe.type), "Required field 'recipe.type' is missing.");
		// A payload is required only for types whose meta reports a JSON payload. For other types
		// a null payload is accepted and saved.
		if (RecipeRegistry.getMeta(recipeAndPayload.recipe.type).hasJsonPayload()) {
			require(recipeAndPayload.payload != null, "Required field 'payload' is missing.");
		}
		// The body must name the same project and recipe as the URL. This is what keeps an update
		// from moving or renaming a recipe.
		require(recipeAndPayload.recipe.projectKey.equals(projectKey), "Recipe projectKey does not match the requested URL");
		require(recipeAndPayload.recipe.name.equals(recipeName), "Recipe name does not match the requested URL (renaming forbidden)");
		String fullName = projectKey + "." + recipeName;
		AuthCtx authCtx = authService.getTicketOrKey_NT(req);
		try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {			
			permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
			SerializedRecipe recipe = recipesDAO.getMandatory(projectKey, recipeName);
			String payload = recipesDAO.getPayloadOrNull(projectKey, recipeName);
			// Validation runs against the stored recipe before saving. Any
			// IllegalArgumentException here leaves the transaction without save or commit.
			checkChanges(fullName, recipe, payload, recipeAndPayload.recipe, recipeAndPayload.payload);
			recipeSaveService.save(authCtx, projectKey, recipeAndPayload.recipe, recipeAndPayload.payload);
			t.commit("Updated recipe " + fullName);
		}
		writeMessage(resp, "Updated recipe %s", fullName);
	}
	
	/**
	 * Enforces update rules: the type can't change, role arity limits hold for the unary types,
	 * and payloads of listed types must parse. It returns normally when nothing is violated.
	 */
	private void checkChanges(String fullName, SerializedRecipe oldRecipe, String oldPayload, SerializedRecipe newRecipe, String newPayload) {
		if (!oldRecipe.type.equals(newRecipe.type)) {
			throw new IllegalArgumentException("Cannot change type of recipe " + fullName + " from " + oldRecipe.type + " to " + newRecipe.type);
		}
		// Each map goes from role name to item count in the new recipe. For example, inputs {main:
		// [a, b]} give {main=2}.
		Map<String, Integer> inputArities = Maps.newHashMap();
		Map<String, Integer> outputArities = Maps.newHashMap();

		for (Map.Entry<String, InputRole> input : newRecipe.getInputsUnsafe().entrySet()) {
			inputArities.put(input.getKey(), input.getValue().items.size());
		}
		for (Map.Entry<String, OutputRole> output : newRecipe.getOutputsUnsafe().entrySet()) {
			outputArities.put(output.getKey(), output.getValue().items.size());
		}
		// For unary-input types, zero roles pass. One role must be 'main' with at most one item.
		// With {main=2} the multiple-inputs error is thrown; with {main=1, extra=1} the
		// multiple-roles error is thrown; {main=0} passes.
		if (unaryMainInputRecipes.contains(newRecipe.type)) {
			if (inputArities.size() > 1) {
				throw new IllegalArgumentException("Cannot set multiple input roles on recipe " + fullName + " of type " + newRecipe.type);
			} else if (inputArities.size() == 1) {
				if (!inputArities.containsKey("main")) {
					throw new IllegalArgumentException("Cannot set input roles other than 'main' on recipe " + fullName + " of type " + newRecipe.type);
				} else if (inputArities.get("main") > 1) {
					throw new IllegalArgumentException("Cannot set multiple inputs on recipe " + fullName + " of type " + newRecipe.type);
				}
			}
		}

		// Same three-way check as for inputs. For example, a listed type with outputs {main=1}
		// passes and {other=1} is rejected.
		if (unaryMainOutputRecipes.contains(newRecipe.type)) {
			if (outputArities.size() > 1) {
				throw new IllegalArgumentException("Cannot set multiple output roles on recipe " + fullName + " of type " + newRecipe.type);
			} else if (outputArities.size() == 1) {
				if (!outputArities.containsKey("main")) {
					throw new IllegalArgumentException("Cannot set output roles other than 'main' on recipe " + fullName + " of type " + newRecipe.type);
				} else if (outputArities.get("main") > 1) {
					throw new IllegalArgumentException("Cannot set multiple outputs on recipe " + fullName + " of type " + newRecipe.type);
				}
			}
		}
		
		// Only types present in jsonPayloadClass get their new payload parsed here. For other
		// types the payload reaches save without this check.
		if (jsonPayloadClass.containsKey(newRecipe.type)) {
			try {
				Object parsed = JSON.parse(newPayload, jsonPayloadClass.get(newRecipe.type));
				if (parsed == null) {
					throw new IllegalArgumentException("Cannot set empty payload on recipe " + fullName + " of type " + newRecipe.type);
				}
			} catch (Exception ex) {
				throw new IllegalArgumentException("Cannot set unparseable payload on recipe " + fullName + " of type " + newRecipe.type, ex);
			}
		}
	}
	
	@AuditedCall({"msgType", "recipe-delete", "projectKey", "${projectKey}", "recipeName", "${recipeName}"})
	@RequestMapping(value="/{recipeName:.+}", method = RequestMethod.DELETE)
	public void delete(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String recipeName) throws Exception {
		String fullName = projectKey + "." + recipeName;
		AuthCtx authCtx = authService.getTicketOrKey_NT(req);
		try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {			
			permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
			// Called only for its lookup check; the result is discarded.
			recipesDAO.getMandatoryUnsafe(projectKey, recipeName);
			recipeSaveService.delete(projectKey, recipeName);
			flowGraphService.invalidateCache(projectKey);
			t.commit("Deleted recipe " + fullName);
		}
		
		writeMessage(resp, "Deleted recipe %s", fullName);
	}
	
    /**
     * Request body for create. creationSettings starts as an empty object, so the has() lookups in
     * create have an object to query when nothing else is set.
     */
    public static class RecipeCreationInfo {
		public SerializedRecipe recipePrototype;
		public JsonObject creationSettings = new JsonObject();
	}
	
	/**
	 * Response body for create, carrying only the final recipe name.
	 */
	public static class RecipeCreated {
		RecipeCreated(String name) {
			this.name = name;
		}
		
		public String name;
	}
	
	// No audit trail summary here, to be done in the body 
	@AuditInline
	@RequestMapping(value="/", method = RequestMethod.POST)
	public void create(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
		RecipeCreationInfo creationInfo = getRequestBodyAs(req, RecipeCreationInfo.class);
		// Raw or not, a blank type stops creation before any auth or storage access.
		require(StringUtils.isNotBlank(creationInfo.recipePrototype.type), "Required field 'recipe.type' is missing.");
		// Raw creation is selected only when the key is present and true. Raw creation skips
		// every existence and connection check below.
		boolean rawCreation = creationInfo.creationSettings.has("rawCreation") && creationInfo.creationSettings.get("rawCreation").getAsBoolean();
		
		// Without a name, one is derived from the first flat output. For example, an output ref
		// sales_clean gives compute_sales_clean. With no outputs the request is rejected.
		if (creationInfo.recipePrototype.name == null) {
			List<RecipeOutput> outputs = creationInfo.recipePrototype.getFlatOutputs();
			if (outputs.size() == 0) {
				throw new IllegalArgumentException("Recipe name not provided and no output given, cannot auto-assign name");
			}
			creationInfo.recipePrototype.name = "compute_" + outputs.get(0).ref;
		}
		
		AuthCtx authCtx = authService.getTicketOrKey_NT(req);
		
		// All checks happen in this read transaction. The actual creation runs afterwards, either
		// in its own write transaction or inside the creator.
		try (Transaction t = transactionService.beginRead()) {			
			permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
			
			if (!rawCreation) {
				// Check inputs exist
				for (RecipeInput input : creationInfo.recipePrototype.getFlatInputs()) {
					if (StringUtils.isBlank(input.ref)) throw iae("Unnamed input");
					AnyLoc loc = AnyLoc.resolveSmart(projectKey, input.ref);				
					Object object = find(loc);
					if (object == null) {
						throw iaef("Input %s not found in context of project %s, cannot be used", input.ref, projectKey);
					}
				}
				
				// Outputs that don't resolve to an existing object count as ones to create. For
				// example, two outputs with one existing gives 1, which requires dataset or folder
				// settings. Two missing outputs give 2 and are rejected.
				int outputsToCreate = 0;
				for (RecipeOutput output : creationInfo.recipePrototype.getFlatOutputs()) {
					if (StringUtils.isBlank(output.ref)) throw iae("Unnamed output");
					AnyLoc loc = AnyLoc.resolveSmart(projectKey, output.ref);				
					Object object = find(loc);
					if (object == null) outputsToCreate++;
				}
				
				if (outputsToCreate > 1) {
					throw iaef("Only one dataset output can be created (would need %d)", outputsToCreate);
				} else if (outputsToCreate == 1) {
					SingleOutputRecipeCreationSettings datasetCreationSettings;
					
					try {
						// The creation settings are parsed as single-output settings only when an
						// output needs creating. A parse failure is reported as missing params.
						datasetCreationSettings = JSON.parse(
								creationInfo.creationSettings,
								SingleOutputDatasetRecipeCreator.SingleOutputRecipeCreationSettings.class
						);
					} catch (Exception e) {
						throw iae("The params in the creationInfo are missing, cannot create output dataset", e);
					}
					if (!datasetCreationSettings.createOutputDataset && !datasetCreationSettings.createOutputFolder) {
						throw iae("Need to create output dataset or folder, but creationInfo params are suppressing it");
					}
					String connectionId;
					// When both flags are true, dataset creation wins and its connection is the
					// one checked.
					if (datasetCreationSettings.createOutputDataset) {
						if (datasetCreationSettings.outputDatasetSettings == null
								|| StringUtils.isBlank(datasetCreationSettings.outputDatasetSettings.connectionId)) {
							throw iae("Need to create output dataset, need a connection to create it in");
						}
						connectionId = datasetCreationSettings.outputDatasetSettings.connectionId;
					} else if (datasetCreationSettings.createOutputFolder) {
						if (datasetCreationSettings.outputFolderSettings == null
								|| StringUtils.isBlank(datasetCreationSettings.outputFolderSettings.connectionId)) {
							throw iae("Need to create output folder, need a connection to create it in");
						}
						connectionId = datasetCreationSettings.outputFolderSettings.connectionId;
					} else {
						// The check above guarantees at least one flag is true, so one of the two
						// branches always runs.
						throw new Error("unreachable");
					}
					// The connection is looked up with the caller's auth context. A null result
					// rejects the request before anything is created.
					DSSConnection connection = connectionsDAO.getConnection(authCtx, connectionId);
					if (connection == null) {
						throw iaef("Connection %s not found", connectionId);
					}
				}
			}
		}
		
		// The creator is cast to GenericRecipeCreator for both paths. Raw creation uses it only to
		// assign a zone.
		RecipeMeta meta = RecipeRegistry.getMeta(creationInfo.recipePrototype.type);
		GenericRecipeCreator creator = (GenericRecipeCreator) meta.buildCreator(authCtx);
		assert creator != null;
		
		if (rawCreation) {
			// A deep copy is saved so the prototype stays untouched until its name is set from the
			// result.
			SerializedRecipe recipe = JSON.deepCopy(creationInfo.recipePrototype);
			try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
				logger.info("Performing raw creation of recipe of type: " + meta.getType());
				recipe.projectKey = projectKey;
				// The requested name is passed through transmogrifyName, and that result is the
				// name saved and reported.
				recipe.name = recipeSaveService.transmogrifyName(recipe.projectKey, recipe.name);
				// rawPayload is optional; without it the recipe is created with a null payload.
				String rawPayload = creationInfo.creationSettings.has("rawPayload") ? creationInfo.creationSettings.get("rawPayload").getAsString() : null;
				SerializedRecipe savedRecipe = recipeSaveService.create(projectKey, recipe, rawPayload);
				// The returned recipe gets the adjusted name before its zone is assigned.
				// targetZone is null when the settings have no zone.
				savedRecipe.name = recipe.name;
				String targetZone = creationInfo.creationSettings.has("zone") ? creationInfo.creationSettings.get("zone").getAsString() : null;
				creator.assignZone(savedRecipe, targetZone);
				t.commitV("Created %s recipe: %s", recipe.type, recipe.getFullId());
				creationInfo.recipePrototype.name = savedRecipe.name;
			}
		} else {
			// On the normal path, the creator builds everything from the prototype and settings.
			// The id it returns becomes the reported name.
			creationInfo.recipePrototype.name = creator.create_NT(creationInfo.recipePrototype, creationInfo.creationSettings).id;
		}
				
		// Because of @AuditInline, this event is emitted here by hand. It is sent only after
		// creation succeeded, and it carries the final name.
		auditTrailService.generic("recipe-create")
				.with("projectKey", projectKey)
				.with("recipeName", creationInfo.recipePrototype.name)
				.with("type", creationInfo.recipePrototype.type)
				.emit();

		writeJSON(resp, new RecipeCreated(creationInfo.recipePrototype.name));
	}
	
	/**
	 * Checks datasets, then managed folders, then saved models, and returns the first match. It
	 * returns null when none exists. Callers use it only to test existence.
	 */
	private Object find(AnyLoc loc) throws IOException {
		SerializedDataset dataset = datasetsDAO.getOrNullUnsafe(loc);
		if (dataset != null) return dataset;
			
		ManagedFolder folder = managedFolderDAO.getOrNullUnsafe(loc);
		if (folder != null) return folder;
		
		SavedModel model = savedModelsDAO.getOrNullUnsafe(loc);
		if (model != null) return model;
		
		return null;
	}
	
	/**
	 * Shared by all instances; used for the status and raw-creation log lines.
	 */
	static DKULogger logger = DKULogger.getLogger("dip.api.recipe");
}
