/*
 * Validates a Hive recipe script through three calls that share one HiveCheckContext.
 * `startCheckHive` runs consistency checks and preprocesses the script in validation mode.
 * `doCheckHive_NT` checks that input tables are synchronized and posts the rewritten query to a
 * HProxy kernel's `hive/check` endpoint. `finishCheckHive_NT` turns the response into schema
 * suggestions and messages. The calls must come in that order because each step reads context
 * fields that the earlier one sets, and the last step requires that no transaction is attached.
 */
package com.daltetra.dip.recipes.code.hive;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.cluster.HiveSettings;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.sql.BuiltinSQLDatasets;
import com.daltetra.dip.hive.HProxyKernelHandle;
import com.daltetra.dip.hive.HProxyKernelsManager;
import com.daltetra.dip.hive.HiveLocalMetastoreTablesHandler;
import com.daltetra.dip.hive.HiveMetastoreTablesHandler;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.hive.HiveScriptPreprocessor;
import com.daltetra.dip.hive.HiveServer2HiveMetastoreSynchronizer;
import com.daltetra.dip.hive.HiveValidationTools;
import com.daltetra.dip.hive.MetastoreInspectionService;
import com.daltetra.dip.recipes.code.CodeBasedRecipeStatus;
import com.daltetra.dip.recipes.consistency.BasicRecipeConsistencyChecker;
import com.daltetra.dip.recipes.consistency.MiscStuffChecker;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.RecipeSchemaService;
import com.daltetra.dip.server.recipes.RecipeVariablesHelper;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.HiveSQLDialect;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.hproxy.model.hive.HiveConfEntry;
import com.daltetra.hproxy.model.hive.ValidationQuery;
import com.daltetra.hproxy.model.hive.ValidationResult;
import com.google.common.collect.Lists;

import java.net.SocketTimeoutException;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class HiveRecipeTester {
	@Autowired private DatasetsDAO datasetsDAO;
	@Autowired private TransactionService transactionService;
	@Autowired private VariablesService variablesService;
	@Autowired private RecipeSchemaService recipeSchemaService;
	@Autowired private MetastoreInspectionService metastoreInspectionService;
	@Autowired private HProxyKernelsManager hproxyKernelsManager;
	
	public HiveRecipeTester() {
		// Autowires itself so that a plain `new HiveRecipeTester()` gets its services. Without
		// this the injected fields would stay null.
		SpringUtils.getInstance().autowire(this);
	}
	
	/**
	 * Adds to the code-recipe status the schema incompatibilities and the inputs whose Hive table
	 * is missing or whose schema differs.
	 */
	public static class HiveRecipeStatus extends CodeBasedRecipeStatus {
		public RecipeSchemaService.RecipeSchemaAutoupdateResult schemaResult;
		public List<DatasetLocUtils.DatasetLoc> inputsToSynchronize = Lists.newArrayList();
		public List<DatasetLocUtils.DatasetLoc> inputsToResynchronize = Lists.newArrayList();
		
		@Override
		public InfoMessage.InfoMessages gatherAllMessages() {
			InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
			ret.mergeFrom(this.topLevelMessages);
			ret.mergeFrom(this.output);
			return ret;
		}
	}

	/**
	 * Carries state between the three steps. Each step sets `proceed` to true only when it
	 * completes successfully.
	 */
	public static class HiveCheckContext {
		public String recipeProjectKey;
		public boolean proceed;
		public HiveRecipeStatus status;
		
		public HiveScriptPreprocessor preprocessor;
		public AuthCtx authCtx;
		public List<Dataset> checkForGlobalHiveSync = Lists.newArrayList();
		public ValidationResult rawHiveResponse;
		/**
		 * These private fields are set only by `startCheckHive` and read by the later steps.
		 */
		private RecipeRunnableSubgraph subgraph;
		private HiveRecipeMeta.HiveRecipeParams recipeParams;
		private boolean isExplainPlan;
		public ClusterSettings clusterSettings;
	}
	
	public HiveCheckContext startCheckHive(
			AuthCtx authCtx,
			SerializedRecipe sa, 
			HiveRecipeMeta.HiveRecipeParams recipeParams, 
			boolean isExplainPlan,
			String scriptData,
			RecipeRunnableSubgraph subgraph
		) throws Exception {
		// Force deserialization
		sa = JSON.parse(JSON.json(sa), SerializedRecipe.class);
		
		HiveCheckContext checking = new HiveCheckContext();
		checking.recipeProjectKey = sa.projectKey;
		checking.recipeParams = recipeParams;
		// Stays false unless preprocessing and the input checks finish without throwing.
		checking.proceed = false;
		checking.isExplainPlan = isExplainPlan;
		checking.authCtx = authCtx;
		
		HiveRecipeStatus evr = new HiveRecipeStatus();
		
		checking.status = evr;

		new BasicRecipeConsistencyChecker(sa).check(evr.topLevelMessages);
		// This early return leaves the preprocessor, subgraph and cluster settings null. Callers
		// must check for fatal messages before calling `doCheckHive_NT`.
		if (evr.topLevelMessages.anyFatal()) {
			return checking;
		}
		
		// Fatal messages from this check do not stop preprocessing here. They still surface
		// through the status.
		new MiscStuffChecker(sa).check(evr.topLevelMessages, authCtx, sa.projectKey);
		
		checking.subgraph = subgraph;

		// Variables are resolved with the Hive SQL dialect, and the substitution values are
		// exposed on the status.
		RecipeVariablesHelper.RecipeSubstitutionVariablesResult vres = new RecipeVariablesHelper().getRecipeVariables(authCtx, sa.projectKey, checking.subgraph, new HiveSQLDialect());
		checking.status.substitutionVariables = vres.substitutionVariables;
		HiveMetastoreTablesHandler tablesHandler = new HiveLocalMetastoreTablesHandler(sa.projectKey, authCtx, !isExplainPlan, metastoreInspectionService.newInspector(authCtx, sa.projectKey));
		
		// The cluster is selected per project. Its settings supply the Hive settings here and are
		// later used to pick the HProxy kernel.
		checking.clusterSettings = new ClusterSelector().selectForProject(authCtx, sa.projectKey);
		HiveSettings hiveSettings = checking.clusterSettings.getHiveSettings();
		HiveScriptPreprocessor preprocessor = new HiveScriptPreprocessor(authCtx, datasetsDAO, variablesService.getForProject(sa.projectKey), checking.subgraph, scriptData, tablesHandler, checking.recipeParams.addDkuUdf, hiveSettings);
		checking.preprocessor = preprocessor;

		// Validation runs force INSERT OVERWRITE on outputs. Explain-plan runs instead suppress
		// creation of the output tables.
		preprocessor.setForceInsertOverwrite(!isExplainPlan);
		preprocessor.setSuppressOutputTablesCreation(isExplainPlan);

		preprocessor.setValidationMode(true);
		
		// Actual name does not matter
		tablesHandler.setHDFSPathPrefix("/dku_flow_hive_tmp/" + System.currentTimeMillis()); 

		// Any exception from preprocessing or the input checks becomes one fatal message that
		// includes its causes. In that case `proceed` stays false.
		try {
			preprocessor.preprocess();
			
			// For non isolated, the validity of the inputs is checked later
			if(checking.recipeParams.executionEngine != HiveRecipeMeta.HiveExecutionEngine.HIVECLI_LOCAL) {
				// Non-isolated engines only collect the source datasets here. `doCheckHive_NT`
				// later compares them against the shared metastore.
				for (FlowDataset fds : checking.subgraph.getSourceDatasets()) {
					Dataset ds = fds.getMandatory(datasetsDAO);
					checking.checkForGlobalHiveSync.add(ds);
				}
				
			// for isolated, we still need to ensure that inputs are compatible with local metastore
			} else {
				for (FlowDataset fds : checking.subgraph.getSourceDatasets()) {
					Dataset ds = fds.getMandatory(datasetsDAO);
					// One fatal message is added per offending input. For example, two such inputs
					// produce two identical messages.
					if(DatasetInspector.isHDFSDatasetOrHiveTableDataset(ds) && !DatasetInspector.canHDFS(ds)) {
						checking.status.topLevelMessages.withFatalV(RecipeCodes.ERR_RECIPE_INVALID_HIVE_ENGINE, "The recipe has inputs that are not HDFS datasets, precluding the use of the 'Hive CLI (Isolated metastore)' engine");
					}
				}

			}
			
			// A WITH clause only produces a warning, so validation still proceeds.
			if (preprocessor.queryMayBeUsingWith()) {
				checking.status.topLevelMessages.withWarningV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "The query contains 'WITH...' statements, which cannot be automatically handled by DSS. Put the 'INSERT OVERWRITE...' manually in the query or use a nested subquery");
			}
			checking.proceed = true;
		} catch (Exception e) {
			evr.topLevelMessages.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "%s", ExceptionUtils.getMessageWithCauses(e));
			logger.error("Preprocessing failed", e);
		}

		return checking;
	}
	
	public void doCheckHive_NT(HiveCheckContext checking) throws Exception {
		// Reset so that a timeout or failure below leaves `proceed` false.
		checking.proceed = false;
		
		if(checking.recipeParams.executionEngine != HiveRecipeMeta.HiveExecutionEngine.HIVECLI_LOCAL) {
			HiveServer2HiveMetastoreSynchronizer synchronizer = new HiveServer2HiveMetastoreSynchronizer(checking.authCtx);

			// A null compatibility result adds the dataset to neither list. A missing table goes
			// to `inputsToSynchronize`, while an existing table with a different schema goes to
			// `inputsToResynchronize`.
			for (Dataset ds : checking.checkForGlobalHiveSync) {
				if(BuiltinSQLDatasets.HIVE_META.getType().equals(ds.getType())) {
					continue;
				}
				HiveServer2HiveMetastoreSynchronizer.HiveSchemaCompatibility compatible = synchronizer.isExistingSchemaCompatible(ds);
				if(compatible != null && !compatible.tableExists) {
					checking.status.inputsToSynchronize.add(ds.getDatasetLoc());
				}
				if(compatible != null && compatible.tableExists && !compatible.schemaCompatible) {
					checking.status.inputsToResynchronize.add(ds.getDatasetLoc());
				}
			}

			// Each list yields at most one fatal message, whatever its size. These messages do not
			// stop the query from being sent below.
			if(checking.status.inputsToSynchronize != null && checking.status.inputsToSynchronize.size() > 0) {
				checking.status.topLevelMessages.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "The DSS datasets of the recipe inputs have no matching hive table.");
			}
			if(checking.status.inputsToResynchronize != null && checking.status.inputsToResynchronize.size() > 0) {
				checking.status.topLevelMessages.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "The Hive tables of the recipe inputs are not synchronized with their DSS datasets.");
			}
		}

		// The query combines the preprocessed main script with its init query.
		ValidationQuery query = new ValidationQuery(checking.preprocessor.getQuery(), checking.preprocessor.getInitQuery());
		query.isExplainPlan = checking.isExplainPlan;
		
		if(checking.recipeParams != null) {
			// Each resolved key/value pair is passed to Hive as an extra conf entry of the query.
			List<SimpleKeyValue> resolvedHiveConf = new HiveConfHelper().getResolvedConf(checking.authCtx, checking.recipeProjectKey, checking.recipeParams);
			for (SimpleKeyValue conf : resolvedHiveConf) {
				query.extraConf.add(new HiveConfEntry(conf.key, conf.value));
			}
		}
		
		logger.info("Acquiring a HProxy kernel for Hive validation clusterId=" + checking.clusterSettings.getClusterId());
		// A kernel is acquired for each validation and must end up either released or killed.
		HProxyKernelHandle hproxyKernel = hproxyKernelsManager.acquireKernel(checking.clusterSettings);
		
		// Set only after a normal release, so the `finally` block kills the kernel on a timeout or
		// on any other exception.
		boolean kernelReleased = false;
		ValidationResult rawHiveResponse;
		try {
			// The timeout is read from the app parameters and defaults to 300000 ms, which is five
			// minutes.
			int validationTimeout = DKUApp.getParams().getIntParam("dku.hive.queryValidationTimeoutMS", 300000);
			rawHiveResponse = hproxyKernel.getAPIClient().postFormToJSON(
					"hive/check", 
					validationTimeout,
					ValidationResult.class, 
					"query", 
					JSON.json(query)
			);
			hproxyKernelsManager.releaseKernel(hproxyKernel);
			kernelReleased = true;
			checking.rawHiveResponse = rawHiveResponse;

			checking.proceed = true;
		} catch(SocketTimeoutException e) {
			// On a timeout the method returns normally with `proceed` false. Other exceptions
			// propagate after the kernel is killed.
			logger.warn("Hive query validation timeout", e);
			// Make a "dummy" response that simply says TIMEOUT
			rawHiveResponse = ValidationResult.makeValidationTimeoutResult();
			checking.rawHiveResponse = rawHiveResponse;
		} finally {
			if (!kernelReleased) {
				// Kill the kernel, it may be in an undetermined state because the request failed
				hproxyKernelsManager.releaseAndKillKernel(hproxyKernel);
			}
		}

			
		// The guard avoids serializing the response when debug logging is off.
		if (logger.isDebugEnabled()) {
			logger.debug("Hive validation response: " + JSON.log(rawHiveResponse));
		}
	}
	
	public void finishCheckHive_NT(HiveCheckContext checking) throws Exception {
		// Must be called with no transaction attached, because it opens its own read transaction
		// for the dataset lookups.
		TransactionContext.assertNoAttachedTransaction();

		// A fresh result replaces any earlier one, so the counts start at zero.
		checking.status.schemaResult = new RecipeSchemaService.RecipeSchemaAutoupdateResult();
		
		List<HiveSchemaHandler.Suggestion> suggs = null;
		try(Transaction t = transactionService.beginRead()) {
			// Compares the INSERT OVERWRITE targets reported by Hive with the preprocessor's
			// targets, looked up by table name.
			suggs = HiveSchemaHandler.generateSuggestions(datasetsDAO, checking.preprocessor.getTargetsByTableName(), checking.rawHiveResponse.insertOverwrites);
		}
		// Each suggestion counts as one incompatibility. For example, two suggestions give
		// `totalIncompatibilities` = 2 and trigger the fatal message below.
		for (HiveSchemaHandler.Suggestion sugg : suggs) {
			assert sugg.reasons.size()>0;
			RecipeSchemaService.ComputableSchemaAutoupdateResult dsRet = RecipeSchemaService.ComputableSchemaAutoupdateResult.forDataset(sugg.dataset.name, sugg.reasons, sugg.dataset.getSchema());
			recipeSchemaService.fillAutoupdateFlags(dsRet, Dataset.fromSerialized(sugg.dataset));
			checking.status.schemaResult.totalIncompatibilities++;
			checking.status.schemaResult.computables.add(dsRet);
		}

		// Order matters here. Writes onto inputs are detected on the raw response, irrelevant
		// messages are then dropped, and only the remaining ones are copied into the status.
		HiveValidationTools.checkIfTryingToWriteOnInputs(checking.subgraph, checking.rawHiveResponse, checking.status.topLevelMessages);
		HiveValidationTools.removeIrrelevantMessages(checking.rawHiveResponse, checking.preprocessor);
		HiveValidationTools.copyMessagesToEnriched(checking.rawHiveResponse, checking.status.topLevelMessages);

		// A single fatal message is added whatever the number of incompatibilities.
		if (checking.status.schemaResult.totalIncompatibilities > 0) {
			checking.status.topLevelMessages.withFatalV(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, "Schema is incompatible", new Object[0]);
		}
	}


	/**
	 * One logger shared by all instances and used by every step.
	 */
	private static Logger logger = Logger.getLogger("dku.recipes.hive.check");
}
