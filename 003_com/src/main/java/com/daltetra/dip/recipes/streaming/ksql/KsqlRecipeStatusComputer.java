/*
 * Computes the validation status of a KSQL recipe in stages: basic structure checks, then a read
 * transaction to resolve variables and prepare the script, then static analysis of the statements,
 * and finally live checks against the KSQL server through a REST client. Inputs are sorted by
 * their compatibility with the cluster into lists to create or recreate. Each statement that
 * writes to a recipe output is explained on the server and compared with that output's declared
 * schema, sync type and window type. Each mismatch becomes a proposed endpoint update, and
 * blocking problems are recorded as fatal top-level messages instead of being thrown.
 */
package com.daltetra.dip.recipes.streaming.ksql;

import static com.daltetra.dip.utils.ExceptionUtils.getMessageWithCauses;
import static com.daltetra.dip.utils.JSON.json;

import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.graph.FlowComputable.FCType;
import com.daltetra.dip.dataflow.streaming.ContinuousActivity;
import com.daltetra.dip.recipes.code.CodeBasedRecipeStatus;
import com.daltetra.dip.recipes.common.RecipeStatusComputer;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.recipes.streaming.ksql.KsqlExplainer.ExplainPlanData;
import com.daltetra.dip.recipes.streaming.ksql.KsqlRESTClient.KsqlStatementException;
import com.daltetra.dip.recipes.streaming.ksql.KsqlRecipePreprocessor.KsqlScriptAnalysis;
import com.daltetra.dip.recipes.streaming.ksql.KsqlRecipePreprocessor.KsqlScriptStatement;
import com.daltetra.dip.recipes.streaming.ksql.KsqlRecipePreprocessor.KsqlScriptStatementType;
import com.daltetra.dip.recipes.streaming.ksql.KsqlSynchronizer.Compatibility;
import com.daltetra.dip.recipes.streaming.ksql.KsqlSynchronizer.CompatibilityAndReason;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.daltetra.dip.server.recipes.RecipeSchemaService.ComputableSchemaAutoupdateResult;
import com.daltetra.dip.server.recipes.RecipeSchemaService.RecipeSchemaAutoupdateResult;
import com.daltetra.dip.server.recipes.RecipeVariablesHelper;
import com.daltetra.dip.server.recipes.RecipeVariablesHelper.RecipeSubstitutionVariablesResult;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.streaming.endpoints.kafka.KafkaStreamingEndpointParams;
import com.daltetra.dip.streaming.endpoints.kafka.KafkaStreamingEndpointParams.KsqlSyncType;
import com.daltetra.dip.streaming.endpoints.kafka.KafkaStreamingEndpointParams.KsqlWindowType;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class KsqlRecipeStatusComputer extends RecipeStatusComputer {

	/**
	 * Status returned to callers. Beyond the code-based status, it carries the proposed output
	 * updates and the input endpoints that need creating or recreating on the cluster.
	 */
	public static class KsqlRecipeStatus extends CodeBasedRecipeStatus {
		/**
		 * Set only by getFullStatus_NT, with one entry per detected output mismatch. It stays null
		 * when only fastStatusIgnorePartitions has run.
		 */
		public RecipeSchemaAutoupdateResult schemaResult;
		/**
		 * Inputs whose compatibility came back as DOES_NOT_EXIST.
		 */
		public List<DatasetLoc> inputsToSynchronize = Lists.newArrayList();
		/**
		 * Inputs found with an incompatible schema or an incompatible format.
		 */
		public List<DatasetLoc> inputsToResynchronize = Lists.newArrayList();

		@Override
		public InfoMessages gatherAllMessages() {
			InfoMessages ret = new InfoMessages();
			ret.mergeFrom(topLevelMessages);
			ret.mergeFrom(output);
			return ret;
		}

	}		

	public KsqlRecipeStatusComputer(SerializedRecipe recipe, String payload) {
		super(recipe, payload);
	}

	@Autowired
	protected TransactionService transactionService;

	@Autowired
	protected GenericRecipesValidationService validationService;

	@Override
	public KsqlRecipeStatus getFullStatus_NT(AuthCtx authCtx, String requestData) throws Exception {
		KsqlRecipeStatus ret = null;

		ContinuousActivity activity = new ContinuousActivity();
		activity.projectKey = recipe.projectKey;
		activity.recipeId = recipe.name;

		KsqlRecipePreprocessor preprocessor = new KsqlRecipePreprocessor(authCtx, activity, recipe); 

		try (Transaction t = transactionService.beginRead()) {
			// Checked first, inside the transaction, so nothing else is computed for a caller that
			// fails it.
			authCtx.failIfNoSafeCode("validate a Ksql recipe");

			ret = fastStatusIgnorePartitions(authCtx);

			if (ret.topLevelMessages.error) {
				return ret;
			}

			// Variables are resolved at project level with no partition information, in line with
			// the partition-ignoring fast status.
			RecipeSubstitutionVariablesResult vres = new RecipeVariablesHelper().getRecipeVariablesNoPartition(authCtx, recipe.projectKey, null);
			ret.substitutionVariables = vres.substitutionVariables;

			preprocessor.prepare_T(recipe, payload);
		}	
			
		// Analysis works on the already prepared script and yields the statement list plus a count
		// per statement type.
		KsqlScriptAnalysis script = preprocessor.analyse();
		
		logger.info("script="+JSON.pretty(script));
		
		// Only a warning: the recipe may still be valid, but without SELECT or INSERT INTO there
		// is nothing to explain against the output schemas.
		if (script.countByType.getOrDefault(KsqlScriptStatementType.SELECT, 0) == 0 &&
			script.countByType.getOrDefault(KsqlScriptStatementType.INSERT_INTO, 0) == 0) {
			ret.topLevelMessages.withWarning(RecipeCodes.ERR_RECIPE_CANNOT_CHECK_SCHEMA_CONSISTENCY, "No select or insert into statement found, cannot check output schemas");
		}

		List<StreamingEndpoint> inputs = preprocessor.getInputs();
		List<StreamingEndpoint> outputs = preprocessor.getOutputs();
		
		// With no output, the recipe is fatal. With several outputs and any SELECT, it is also
		// fatal, because a SELECT names no target. With exactly one output, each SELECT is bound
		// to that output's id so the loop below can find its endpoint. For example, 2 outputs, 0
		// SELECT and 3 INSERT INTO pass here, and each INSERT keeps its own stream name.
		if (outputs.size() == 0) {
			ret.topLevelMessages.withFatal(RecipeCodes.ERR_RECIPE_INCONSISTENT_I_O, "KSQL recipe without streaming endpoint output");
		} else if (outputs.size() > 1 && script.countByType.getOrDefault(KsqlScriptStatementType.SELECT,0) > 0) {
			ret.topLevelMessages.withFatal(RecipeCodes.ERR_RECIPE_KSQL_AMBIGUOUS_STATEMENT, "The script contains a SELECT statement but there are multiple outputs. Use INSERT INTO instead.");			
		} else if (outputs.size() == 1) {
			for (KsqlScriptStatement statement : script.statements) {
				if (statement.type == KsqlScriptStatementType.SELECT) {
					statement.streamName = outputs.get(0).id;
				}
			}
		}

		// Outputs are indexed by id so each statement's target stream name can be matched. A
		// duplicate id keeps the last endpoint.
		Map<String, StreamingEndpoint> outputsById = Maps.newHashMap();
		for (StreamingEndpoint output : outputs) {
			outputsById.put(output.id, output);
		}
		

		// Created before the REST calls so it exists even if the client fails with an IOException.
		ret.schemaResult = new RecipeSchemaAutoupdateResult();
		
		// The client is closed on exit. An IOException raised inside this block becomes a fatal
		// REST error message instead of propagating.
		try (KsqlRESTClient client = new KsqlRESTClient(preprocessor.getEffectiveKsqlConnectionParams())) {
			new KsqlSchemaHandler();
			KsqlSynchronizer synchronizer = new KsqlSynchronizer(client);
			
			// check inputs against cluster
			for (StreamingEndpoint input : inputs) {
				// DOES_NOT_EXIST asks for creation, a schema or format mismatch asks for
				// recreation, and NOT_SYNCHRONIZABLE is fatal. Any other value adds nothing.
				CompatibilityAndReason compatibility = preprocessor.getCompatibility(synchronizer, input);
				logger.info("Compatibility for " + input.id + " is " + json(compatibility));
				if (compatibility.compatibility == Compatibility.DOES_NOT_EXIST) {
					ret.inputsToSynchronize.add(new DatasetLoc(input.projectKey, input.id));
				} else if (compatibility.compatibility == Compatibility.INCOMPATIBLE_SCHEMA) {
					ret.inputsToResynchronize.add(new DatasetLoc(input.projectKey, input.id));
				} else if (compatibility.compatibility == Compatibility.INCOMPATIBLE_FORMAT) {
					ret.inputsToResynchronize.add(new DatasetLoc(input.projectKey, input.id));
				} else if (compatibility.compatibility == Compatibility.NOT_SYNCHRONIZABLE) {
					ret.topLevelMessages.withFatal(RecipeCodes.ERR_RECIPE_KSQL_INCOMPATIBLE_ENDPOINT, "Cannot synchronize input " + input.id + " : " + compatibility.reason);
				}
			}
			
			for (KsqlScriptStatement statement : script.statements) {
				// A statement whose stream is not one of the recipe outputs is only logged and
				// skipped, with no message added to the status.
				StreamingEndpoint se = outputsById.get(statement.streamName);

				if (se == null) {
					logger.warn("Ksql recipe writes to a stream that doesn't belong to the recipe outputs: " + statement.streamName);
					continue;
				}
				
				// A null result is treated like a synchronizable endpoint and the checks continue.
				CompatibilityAndReason synchronizability = synchronizer.checkSynchronizability(se);
				
				if (synchronizability != null && synchronizability.compatibility == Compatibility.NOT_SYNCHRONIZABLE) {
					ret.topLevelMessages.withFatal(RecipeCodes.ERR_RECIPE_KSQL_INCOMPATIBLE_ENDPOINT, "Cannot synchronize output " + se.id + " : " + synchronizability.reason);
					continue;
				}
				
				logger.info("Running explain query for " + se.id);				
				
				try {
					// The boolean tells the explainer whether the statement is a bare SELECT
					// rather than an INSERT INTO.
					ExplainPlanData explanation = new KsqlExplainer(client).explain(statement.select, statement.type == KsqlScriptStatementType.SELECT);
					
					// comparison with declared schema and generation of update
					CompatibilityAndReason compatibility = synchronizer.checkCompatibilityWithExplained(se, explanation.fields);
					
					// Only a schema mismatch produces a schema update. The update records whether
					// the endpoint had no columns before, and the synchronizer fills in the
					// proposed columns from the explained fields.
					if (compatibility.compatibility == Compatibility.INCOMPATIBLE_SCHEMA) {
						ComputableSchemaAutoupdateResult updateResult = ComputableSchemaAutoupdateResult.forStreamingEnpdoint();
						updateResult.type = FCType.STREAMING_ENDPOINT;
						updateResult.id = se.id;
						updateResult.previousSchemaWasEmpty = se.schema.getColumns().isEmpty();
						updateResult.incompatibilities = Lists.newArrayList(compatibility.reason);
						
						synchronizer.fillUpdateResult(updateResult ,se, explanation.fields);
						
						ret.schemaResult.computables.add(updateResult);
						ret.schemaResult.totalIncompatibilities++;
					}
					// Sync type and window type are checked independently of the schema, so one
					// statement can add up to three updates and raise totalIncompatibilities by
					// three.
					KafkaStreamingEndpointParams kafkaParams = se.getParamsAs(KafkaStreamingEndpointParams.class);
					// The explained result kind decides the expected sync type: a table result
					// needs TABLE, and anything else needs STREAM.
					if (explanation.isTable && kafkaParams.ksqlParams.syncAs != KafkaStreamingEndpointParams.KsqlSyncType.TABLE) {
						ComputableSchemaAutoupdateResult updateResult = makeUpdateResultForBadSyncType(se, KafkaStreamingEndpointParams.KsqlSyncType.TABLE);
						ret.schemaResult.computables.add(updateResult);
						ret.schemaResult.totalIncompatibilities++;
					} else if (!explanation.isTable && kafkaParams.ksqlParams.syncAs != KafkaStreamingEndpointParams.KsqlSyncType.STREAM) {
						ComputableSchemaAutoupdateResult updateResult = makeUpdateResultForBadSyncType(se, KafkaStreamingEndpointParams.KsqlSyncType.STREAM);
						ret.schemaResult.computables.add(updateResult);
						ret.schemaResult.totalIncompatibilities++;
					}
					// A non-blank explained window type must match the endpoint's window type
					// name, ignoring case. A blank explained type requires the endpoint to be
					// NONE.
					if (StringUtils.isNotBlank(explanation.windowType) && !explanation.windowType.equalsIgnoreCase(kafkaParams.ksqlParams.windowType.name())) {
						ComputableSchemaAutoupdateResult updateResult = makeUpdateResultForBadWindowType(se, explanation.windowType);
						ret.schemaResult.computables.add(updateResult);
						ret.schemaResult.totalIncompatibilities++;
					} else if (StringUtils.isBlank(explanation.windowType) && kafkaParams.ksqlParams.windowType != KafkaStreamingEndpointParams.KsqlWindowType.NONE) {
						ComputableSchemaAutoupdateResult updateResult = makeUpdateResultForBadWindowType(se, null);
						ret.schemaResult.computables.add(updateResult);
						ret.schemaResult.totalIncompatibilities++;
					}
				} catch (KsqlStatementException e) {
					logger.info("Unable to run explain of query to " + statement.streamName);
					ret.topLevelMessages.withFatal(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, e.getMessage());
				}
			}

			
			
		} catch (IOException e) {
			logger.error("Unable to check statements schemas", e);
			ret.topLevelMessages.withFatal(RecipeCodes.ERR_RECIPE_KSQL_REST_ERROR, "Failed to check statements schemas: " + getMessageWithCauses(e));
		}
		

		return ret;        
	}

	/**
	 * Proposes syncType for the endpoint without touching its columns, so previousSchemaWasEmpty
	 * is false. The message describes the statement as producing syncType and the endpoint as the
	 * other kind.
	 */
	private ComputableSchemaAutoupdateResult makeUpdateResultForBadSyncType(StreamingEndpoint se, KsqlSyncType syncType) {
		ComputableSchemaAutoupdateResult updateResult = ComputableSchemaAutoupdateResult.forStreamingEnpdoint();
		updateResult.type = FCType.STREAMING_ENDPOINT;
		updateResult.id = se.id;
		updateResult.previousSchemaWasEmpty = false;

		if (syncType == KsqlSyncType.STREAM) {
			updateResult.incompatibilities = Lists.newArrayList("Statement produces a kstream, endpoint is a ktable");
		} else {
			updateResult.incompatibilities = Lists.newArrayList("Statement produces a ktable, endpoint is a kstream");			
		}
		
		updateResult.getKsqlParams().syncAs = syncType;
		return updateResult;
	}

	/**
	 * Proposes the explained window type, or NONE when windowType is blank. The columns are
	 * untouched, so previousSchemaWasEmpty is false.
	 */
	private ComputableSchemaAutoupdateResult makeUpdateResultForBadWindowType(StreamingEndpoint se, String windowType) {
		ComputableSchemaAutoupdateResult updateResult = ComputableSchemaAutoupdateResult.forStreamingEnpdoint();
		updateResult.type = FCType.STREAMING_ENDPOINT;
		updateResult.id = se.id;
		updateResult.previousSchemaWasEmpty = false;

		if (StringUtils.isNotBlank(windowType)) {		
			updateResult.incompatibilities = Lists.newArrayList("Statement is windowed ("+windowType+"), but the output endpoint is not windowed the same way");
			// The endpoint window type is proposed as the constant whose name matches the
			// explained name, ignoring case.
			updateResult.getKsqlParams().windowType = windowTypeIgnoreCase(windowType);
		} else {
			updateResult.incompatibilities = Lists.newArrayList("Statement is not windowed, but the output endpoint is");
			updateResult.getKsqlParams().windowType = KsqlWindowType.NONE;
		}
		return updateResult;
	}

	/**
	 * Returns the first constant whose name equals windowType, ignoring case. If none matches,
	 * Enum.valueOf is tried with the raw string, which throws IllegalArgumentException for an
	 * unknown name.
	 */
	private static KsqlWindowType windowTypeIgnoreCase(String windowType) {
		for (KsqlWindowType wt : KsqlWindowType.values()) {
			if (wt.name().equalsIgnoreCase(windowType)) {
				return wt;
			}
		}
		return KsqlWindowType.valueOf(windowType);
	}

	@Override
	public KsqlRecipeStatus fastStatusIgnorePartitions(AuthCtx authCtx) throws Exception {
		KsqlRecipeStatus ret = new KsqlRecipeStatus();
		this.performBasicStructureChecks(ret, authCtx);
		ret.addSingleEngine("USER_CODE", "User code", "PYTHON", "Ksql", "Ksql (user code)");
		return ret;
	}

	/**
	 * Static and shared by all instances. It logs the script analysis, input compatibility results
	 * and explain failures.
	 */
	private static Logger logger = Logger.getLogger("dip.ksql.status");
}
