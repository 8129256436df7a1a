/*
 * Builds string-valued variables that describe a shell recipe's main-role inputs and outputs. The
 * public getVariablesForFlow_NT first matches each recipe input and output to a computable in the
 * runnable subgraph by full id, using the two map builders. It then gives each matched item a
 * prefix from its position in the recipe's list, such as DKU_INPUT_0 or DKU_OUTPUT_1. It merges in
 * the variables that the private overload produces for that one item. That overload emits an id
 * variable for datasets, managed folders, saved models, model evaluation stores and streaming
 * endpoints, and a path variable for datasets and folders whose location info holds a string path.
 */
package com.daltetra.dip.recipes.code.shell;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.CodeBasedRecipeDatasetInfoHelper;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.dataflow.graph.FlowModelEvaluationStore;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.dataflow.graph.FlowStreamingEndpoint;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class ShellRecipeHelper {
	
	/**
	 * The instance is created with new rather than by Spring, so this autowire call is what fills
	 * datasetsDAO and transactionService; without it, the dataset branch below would fail on a
	 * null DAO.
	 */
	public ShellRecipeHelper() {
		SpringUtils.getInstance().autowire(this);
	}
	
	@Autowired private DatasetsDAO datasetsDAO;
	@Autowired private TransactionService transactionService;
	
	private static final DKULogger logger = DKULogger.getLogger("dku.exec.shell.helper");
	
	/**
	 * Returns the variables for a single computable under the given prefix; an item of any other
	 * type yields an empty map. For example, prefix DKU_INPUT_0 on a filesystem dataset gives
	 * DKU_INPUT_0_DATASET_ID and DKU_INPUT_0_DATASET_FS_PATH.
	 */
	private Map<String, String> getVariablesForFlow_NT(AuthCtx authCtx, String varPrefix, FlowComputable item) throws IOException, CodedException, DKUSecurityException, InterruptedException {
		Map<String, String> vars = Maps.newHashMap();
		
		
		if (item instanceof FlowDataset) {
			
			Dataset dataset;
			// Only the dataset lookup runs inside the read transaction; it is closed before the
			// location info is resolved.
			try (Transaction t = transactionService.beginRead()) {
				dataset = ((FlowDataset) item).getMandatory(datasetsDAO);
			}
			
			vars.put(varPrefix + "_DATASET_ID", dataset.getName());
			
			CodeBasedRecipeDatasetInfoHelper.LocationInfo info = new CodeBasedRecipeDatasetInfoHelper().getDatasetLocationInfo_NT(authCtx, dataset, false, null);
			// A path is exported only when the location info has a "path" entry that is a String,
			// and only for the FS, HDFS and UPLOADED location types; any other dataset gets just
			// its id variable.
			if(info.info.containsKey("path") && info.info.get("path") instanceof String) {
				if(info.locationInfoType == CodeBasedRecipeDatasetInfoHelper.LocationInfoType.FS) vars.put(varPrefix + "_DATASET_FS_PATH", (String) info.info.get("path"));
				if(info.locationInfoType == CodeBasedRecipeDatasetInfoHelper.LocationInfoType.HDFS) vars.put(varPrefix + "_DATASET_HDFS_PATH", (String) info.info.get("path"));
				if(info.locationInfoType == CodeBasedRecipeDatasetInfoHelper.LocationInfoType.UPLOADED) vars.put(varPrefix + "_DATASET_UPLOADED_PATH", (String) info.info.get("path"));
			}
		}
		else if (item instanceof FlowManagedFolder) {
			ManagedFolder odb = ((FlowManagedFolder) item).getManagedFolder();
			
			vars.put(varPrefix + "_FOLDER_ID", odb.id);
			
			CodeBasedRecipeDatasetInfoHelper.LocationInfo info = CodeBasedRecipeDatasetInfoHelper.getManagedFolderLocationInfo_NT(authCtx, odb, false);
			if(info.info.containsKey("path") && info.info.get("path") instanceof String) {
				// Unlike datasets, the folder path variable is chosen by the folder's type string,
				// not by the location info type; folders of other types get only _FOLDER_ID.
				if("Filesystem".equals(odb.getType())) vars.put(varPrefix + "_FOLDER_PATH", (String) info.info.get("path"));
				else if("HDFS".equals(odb.getType())) vars.put(varPrefix + "_FOLDER_HDFS_PATH", (String) info.info.get("path"));
			}
			
		}
		else if (item instanceof FlowSavedModel) {
			SavedModel savedModel = ((FlowSavedModel) item).getSavedModel();
			vars.put(varPrefix + "_SAVEDMODEL_ID", savedModel.id);
		}
		else if (item instanceof FlowModelEvaluationStore) {
			ModelEvaluationStore modelEvaluationStore = ((FlowModelEvaluationStore) item).getModelEvaluationStore();
			vars.put(varPrefix + "_MODELEVALUATIONSTORE_ID", modelEvaluationStore.id);
		}
		else if (item instanceof FlowStreamingEndpoint) {
			StreamingEndpoint se = ((FlowStreamingEndpoint) item).getStreamingEndpoint();
			vars.put(varPrefix + "_STREAMINGENDPOINT_ID", se.id);
		}

		return vars;
	}
	
	/**
	 * The index counts positions in the main-role list, including entries that are not matched, so
	 * a skipped entry leaves a gap. With three inputs where the second is not computable, only
	 * DKU_INPUT_0_* and DKU_INPUT_2_* variables appear.
	 */
	public Map<String, String> getVariablesForFlow_NT(AuthCtx authCtx, RecipeRunnableSubgraph subgraph, SerializedRecipe recipe) throws IOException, CodedException, DKUSecurityException, InterruptedException {
		Map<String, FlowComputable> inputToComputable = buildRecipeInputToComputableMap(subgraph, recipe);
		Map<String, FlowComputable> outputToComputable = buildRecipeOutputToComputableMap(subgraph, recipe);
		
		Map<String, String> vars = Maps.newHashMap();
		
		List<SerializedRecipe.RecipeInput> inputs = recipe.getInputsForRole("main");
		for (int index = 0; index < inputs.size(); index++) {
			String varPrefix = "DKU_INPUT_" + index;
			SerializedRecipe.RecipeInput input = inputs.get(index);
			// The key is built the same way as in buildRecipeInputToComputableMap, from
			// getLoc(recipe.projectKey).getFullName(), so both sides must agree for the lookup to
			// hit.
			FlowComputable source = inputToComputable.get(input.getLoc(recipe.projectKey).getFullName());
			if (source != null) {
				vars.putAll(getVariablesForFlow_NT(authCtx, varPrefix, source));
			} else
				logger.info("The input " + input.ref + " is not computable.");
		}
		
		List<SerializedRecipe.RecipeOutput> outputs = recipe.getOutputsForRole("main");
		for (int index = 0; index < outputs.size(); index++) {
			String varPrefix = "DKU_OUTPUT_" + index;
			SerializedRecipe.RecipeOutput output = outputs.get(index);
			FlowComputable target = outputToComputable.get(output.getLoc(recipe.projectKey).getFullName());
			if (target != null) {
				vars.putAll(getVariablesForFlow_NT(authCtx, varPrefix, target));
			} else
				logger.info("The output " + output.ref + " is not computable.");
		}
		
		return vars;
	}
	
	/**
	 * Maps the full name of each main-role input to the subgraph source whose full id equals it;
	 * unmatched inputs are logged and left out. The loop does not break, so if several sources
	 * share the id, the last one iterated wins.
	 */
	public Map<String, FlowComputable> buildRecipeInputToComputableMap(RecipeRunnableSubgraph subgraph, SerializedRecipe recipe) {
		Map<String, FlowComputable> computables = Maps.newHashMap();
		List<SerializedRecipe.RecipeInput> inputs = recipe.getInputsForRole("main");
		for (int index = 0; index < inputs.size(); index++) {
			SerializedRecipe.RecipeInput input = inputs.get(index);
			String fullName = input.getLoc(recipe.projectKey).getFullName();
			
			FlowComputable source = null;
			for (FlowComputable computable : subgraph.getSources()) {
				if (computable.getFullId().equals(fullName)) {
					source = computable; 
				}
			}
			
			if (source != null) {
				computables.put(fullName, source);
			} else
				logger.info("The input " + fullName + " is not computable.");
		}
		return computables;
	}
	
	/**
	 * Same matching as for inputs, but against the subgraph's targets for each main-role output.
	 */
	public Map<String, FlowComputable> buildRecipeOutputToComputableMap(RecipeRunnableSubgraph subgraph, SerializedRecipe recipe) {
		Map<String, FlowComputable> computables = Maps.newHashMap();
		List<SerializedRecipe.RecipeOutput> outputs = recipe.getOutputsForRole("main");
		for (int index = 0; index < outputs.size(); index++) {
			SerializedRecipe.RecipeOutput output = outputs.get(index);
			String fullName = output.getLoc(recipe.projectKey).getFullName();
			
			FlowComputable source = null;
			for (FlowComputable computable : subgraph.getTargets()) {
				if (computable.getFullId().equals(fullName)) {
					source = computable; 
				}
			}
			
			if (source != null) {
				computables.put(fullName, source);
			} else
				logger.info("The output " + fullName + " is not computable.");
		}
		return computables;
	}
}
