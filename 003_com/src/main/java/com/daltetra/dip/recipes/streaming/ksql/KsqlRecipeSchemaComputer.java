/*
 * Computes schema auto-update results for a KSQL streaming recipe. It analyses the script, asks a
 * KSQL server to explain each statement, and compares the explained output with the recipe's
 * streaming endpoint outputs. The script text arrives through setPayload and must be set before
 * getAutoupdateResult_NT runs. The preprocessor is prepared inside a read transaction and then
 * analysed, and SELECT statements are bound to the output when there is exactly one. Each
 * statement that targets an output is explained over a REST client, and every schema, sync-type or
 * window-type mismatch adds one entry to the result and raises its incompatibility count.
 */
package com.daltetra.dip.recipes.streaming.ksql;

import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.graph.FlowComputable.FCType;
import com.daltetra.dip.dataflow.streaming.ContinuousActivity;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.RecipeSchemaComputer.RecipeSchemaComputerWithPayload;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.recipes.streaming.ksql.KsqlExplainer.ExplainPlanData;
import com.daltetra.dip.recipes.streaming.ksql.KsqlRESTClient.KsqlStatementException;
import com.daltetra.dip.recipes.streaming.ksql.KsqlRecipePreprocessor.KsqlScriptAnalysis;
import com.daltetra.dip.recipes.streaming.ksql.KsqlRecipePreprocessor.KsqlScriptStatement;
import com.daltetra.dip.recipes.streaming.ksql.KsqlRecipePreprocessor.KsqlScriptStatementType;
import com.daltetra.dip.recipes.streaming.ksql.KsqlSynchronizer.Compatibility;
import com.daltetra.dip.recipes.streaming.ksql.KsqlSynchronizer.CompatibilityAndReason;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.RecipeSchemaService.ComputableSchemaAutoupdateResult;
import com.daltetra.dip.server.recipes.RecipeSchemaService.RecipeSchemaAutoupdateResult;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.streaming.endpoints.kafka.KafkaStreamingEndpointParams;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class KsqlRecipeSchemaComputer extends RecipeSchemaComputer implements RecipeSchemaComputerWithPayload {

	/**
	 * Injected by Spring autowiring and used only to open the read transaction around script
	 * preparation.
	 */
	@Autowired
	private TransactionService transactionService;

	/**
	 * The KSQL script text from setPayload, which stays null until setPayload is called.
	 */
	private String code;

	public KsqlRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
		super(authCtx, activity);
	}

	@Override
	public void setPayload(String payload) {
		code = payload;
	}

	@Override
	public boolean computesDiffItself() {
		return true;
	}

	@Override
	public RecipeSchemaAutoupdateResult getAutoupdateResult_NT() throws Exception {
		// A fresh activity that only carries the project key and recipe id for the preprocessor.
		ContinuousActivity activity = new ContinuousActivity();
		activity.projectKey = recipe.projectKey;
		activity.recipeId = recipe.name;

		KsqlRecipePreprocessor preprocessor = new KsqlRecipePreprocessor(authCtx, activity, recipe);
		try (Transaction t = transactionService.beginRead()) {
			// The safe-code check runs before preparation, so a caller who fails it never gets the
			// script prepared.
			authCtx.failIfNoSafeCode("validate a Ksql recipe");
			preprocessor.prepare_T(recipe, code);
		}

		// Analysis runs after the read transaction has closed and works on the state prepared
		// inside it.
		KsqlScriptAnalysis script = preprocessor.analyse();
		logger.info("script=" + JSON.pretty(script));

		preprocessor.getInputs();
		List<StreamingEndpoint> outputs = preprocessor.getOutputs();

		// A script with nothing to write to is rejected before any server call is made.
		if (outputs.size() == 0) {
			throw new CodedException(RecipeCodes.ERR_RECIPE_INCONSISTENT_I_O, "KSQL recipe without streaming endpoint output");
		}

		// getOrDefault yields 0 when no SELECT was counted. For example, two outputs and one
		// SELECT raise the ambiguity error, while one output and one SELECT are allowed.
		int nbClauseSelect = script.countByType.getOrDefault(KsqlScriptStatementType.SELECT, 0);
		if (outputs.size() > 1 && nbClauseSelect > 0) {
			throw new CodedException(RecipeCodes.ERR_RECIPE_KSQL_AMBIGUOUS_STATEMENT, "The script contains a SELECT statement but there are multiple outputs. Use INSERT INTO instead.");
		}

		/* Set stream name on select statements if there is only one output */		
		if (outputs.size() == 1) {
			// Every SELECT is given the single output's id as its stream name, replacing any
			// earlier name, so the lookup below finds that output.
			for (KsqlScriptStatement statement : script.statements) {
				if (statement.type == KsqlScriptStatementType.SELECT) {
					statement.streamName = outputs.get(0).id;
				}
			}
		}

		// Outputs are indexed by id, and a duplicate id keeps only the last endpoint.
		Map<String, StreamingEndpoint> outputsById = Maps.newHashMap();
		for (StreamingEndpoint output : outputs) {
			outputsById.put(output.id, output);
		}

		RecipeSchemaAutoupdateResult ret = new RecipeSchemaAutoupdateResult();
		// The client is closed when the block ends. An IOException from opening, using or closing
		// it becomes a KSQL REST error.
		try (KsqlRESTClient client = new KsqlRESTClient(preprocessor.getEffectiveKsqlConnectionParams())) {
			KsqlSynchronizer synchronizer = new KsqlSynchronizer(client);

			for (KsqlScriptStatement statement : script.statements) {
				StreamingEndpoint se = outputsById.get(statement.streamName);

				// A statement writing to a stream outside the recipe outputs is logged and skipped
				// rather than treated as an error.
				if (se == null) {
					logger.warn("Ksql recipe writes to a stream that doesn't belong to the recipe outputs: " + statement.streamName);
					continue;
				}

				logger.info("Running explain query for " + se.id);
				try {
					// The second argument is true only for SELECT statements.
					ExplainPlanData analyse = new KsqlExplainer(client).explain(statement.select, statement.type == KsqlScriptStatementType.SELECT);
					
					CompatibilityAndReason compatibility = synchronizer.checkCompatibilityWithExplained(se, analyse.fields);
					// Only INCOMPATIBLE_SCHEMA adds an entry, so other compatibility values leave
					// the result unchanged for this check.
					if (compatibility.compatibility == Compatibility.INCOMPATIBLE_SCHEMA) {
						ComputableSchemaAutoupdateResult updateResult = ComputableSchemaAutoupdateResult.forStreamingEnpdoint();
						updateResult.type = FCType.STREAMING_ENDPOINT;
						updateResult.id = se.id;
						// This records whether the endpoint currently has no columns, before
						// fillUpdateResult proposes the explained fields.
						updateResult.previousSchemaWasEmpty = se.schema.getColumns().isEmpty();
						updateResult.incompatibilities = Lists.newArrayList(compatibility.reason);
						synchronizer.fillUpdateResult(updateResult, se, analyse.fields);
						ret.computables.add(updateResult);
						ret.totalIncompatibilities++;
					}

					// check syncas and window type
					KafkaStreamingEndpointParams params = se.getParamsAs(KafkaStreamingEndpointParams.class);
					// For example, if the explained query is a table and the endpoint syncs as
					// STREAM, an entry is added that suggests TABLE. Any non-table result with a
					// syncAs other than STREAM suggests STREAM.
					if (analyse.isTable && params.ksqlParams.syncAs != KafkaStreamingEndpointParams.KsqlSyncType.TABLE) {
						ComputableSchemaAutoupdateResult updateResult = makeUpdateResultForBadSyncType(se, KafkaStreamingEndpointParams.KsqlSyncType.TABLE);
						ret.computables.add(updateResult);
						ret.totalIncompatibilities++;
					}
					else if (!analyse.isTable && params.ksqlParams.syncAs != KafkaStreamingEndpointParams.KsqlSyncType.STREAM) {
						ComputableSchemaAutoupdateResult updateResult = makeUpdateResultForBadSyncType(se, KafkaStreamingEndpointParams.KsqlSyncType.STREAM);
						ret.computables.add(updateResult);
						ret.totalIncompatibilities++;
					}

					// The comparison ignores case, so TUMBLING matches tumbling. A missing
					// WINDOW_TYPE defaults to an empty string, so any non-blank explained window
					// type then counts as a mismatch.
					if (StringUtils.isNotBlank(analyse.windowType) && !analyse.windowType.equalsIgnoreCase(params.ksqlParams.getPropertyValue("WINDOW_TYPE", ""))) {
						ComputableSchemaAutoupdateResult updateResult = makeUpdateResultForBadWindowType(se, analyse.windowType);
						ret.computables.add(updateResult);
						ret.totalIncompatibilities++;
					}
					else if (StringUtils.isBlank(analyse.windowType) && params.ksqlParams.getPropertyOrNull("WINDOW_TYPE") != null) {
						ComputableSchemaAutoupdateResult updateResult = makeUpdateResultForBadWindowType(se, null);
						ret.computables.add(updateResult);
						ret.totalIncompatibilities++;
					}
				} catch (KsqlStatementException e) {
					logger.info("Unable to run explain of query to " + statement.streamName);
					throw new CodedException(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, e.getMessage());
				}

			}
		} catch (IOException e) {
			logger.error("Unable to check statements schemas", e);
			throw new CodedException(RecipeCodes.ERR_RECIPE_KSQL_REST_ERROR, "Failed to check statements schemas: " + ExceptionUtils.getMessageWithCauses(e));
		}
		return ret;
	}

	/**
	 * syncType is what the statement produces, and both the message and the suggested syncAs
	 * follow it. previousSchemaWasEmpty is always false here because only the sync type changes.
	 */
	private ComputableSchemaAutoupdateResult makeUpdateResultForBadSyncType(StreamingEndpoint se, KafkaStreamingEndpointParams.KsqlSyncType syncType) {
		ComputableSchemaAutoupdateResult updateResult = ComputableSchemaAutoupdateResult.forStreamingEnpdoint();
		updateResult.type = FCType.STREAMING_ENDPOINT;
		updateResult.id = se.id;
		updateResult.previousSchemaWasEmpty = false;
		if (syncType == KafkaStreamingEndpointParams.KsqlSyncType.TABLE) {
			updateResult.incompatibilities = Lists.newArrayList("Statement produces a ktable, endpoint is a kstream");
		}
		else {
			updateResult.incompatibilities = Lists.newArrayList("Statement produces a kstream, endpoint is a ktable");
		}
		updateResult.getKsqlParams().syncAs = syncType;
		return updateResult;
	}

	/**
	 * A null or blank windowType means the statement is unwindowed, which suggests NONE. A
	 * non-blank name with no matching constant makes valueOf throw IllegalArgumentException.
	 */
	private ComputableSchemaAutoupdateResult makeUpdateResultForBadWindowType(StreamingEndpoint se, String windowType) {
		ComputableSchemaAutoupdateResult updateResult = ComputableSchemaAutoupdateResult.forStreamingEnpdoint();
		updateResult.type = FCType.STREAMING_ENDPOINT;
		updateResult.id = se.id;
		updateResult.previousSchemaWasEmpty = false;
		if (StringUtils.isNotBlank(windowType)) {
			updateResult.incompatibilities = Lists.newArrayList("Statement is windowed (" + windowType + "), but the output endpoint is not windowed the same way");
			// The explained window type is matched to a KsqlWindowType constant name, ignoring case.
			updateResult.getKsqlParams().windowType = KafkaStreamingEndpointParams.KsqlWindowType.valueOf(windowType.toUpperCase(Locale.ROOT));
		}
		else {
			updateResult.incompatibilities = Lists.newArrayList("Statement is not windowed, but the output endpoint is");
			updateResult.getKsqlParams().windowType = KafkaStreamingEndpointParams.KsqlWindowType.NONE;
		}
		return updateResult;
	}

	/**
	 * Log output for schema computation goes under the dip.ksql.schema category.
	 */
	private static Logger logger = Logger.getLogger("dip.ksql.schema");

}
