/*
 * Builds the output schemas for the agent evaluation recipe from a JSON payload. setPayload must
 * run first because every schema builder reads params. getSchemasForOutputRole_NT dispatches by
 * role to a row-level schema (the input schema plus metric columns) or an aggregated metrics
 * schema (date, sample count and metric columns). Both builders use the same tool, time and cost
 * predicates, which depend on the input format and the actual tool-call column, so their optional
 * column groups appear together. Conversation columns are added only when hasConversations is set.
 */
package com.daltetra.dip.recipes.nlp.evaluation.agent;

import com.daltetra.dip.analysis.model.core.CustomEvaluationTrait;
import com.daltetra.dip.analysis.model.core.GenAiCustomEvaluationMetric;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.mec.AgentEvaluationMetrics;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.recipes.nlp.evaluation.AbstractGenAIEvaluationRecipePayloadParams.GenAiEvalInputFormat;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

import static com.daltetra.dip.recipes.nlp.evaluation.AbstractGenAIEvaluationRecipePayloadParams.GenAiEvalInputFormat.AGENT_INTERACTION_LOGS;
import static com.daltetra.dip.recipes.nlp.evaluation.GenAIEvaluationUtils.EvalRecipesDatasetsSchemas.AGENT_OUTPUT_DATASET_TURN_LEVEL_METRICS;
import static com.daltetra.dip.recipes.nlp.evaluation.GenAIEvaluationUtils.EvalRecipesSchemaColumns.AGENT_ALL_DATASET_LEVEL_IN_ORDER_TOOL_CALL_METRICS;
import static com.daltetra.dip.recipes.nlp.evaluation.GenAIEvaluationUtils.EvalRecipesSchemaColumns.AGENT_METRICS_DATASET_GLOBAL_HITL_TOOLS_STATISTICS_METRICS;
import static com.daltetra.dip.recipes.nlp.evaluation.GenAIEvaluationUtils.EvalRecipesSchemaColumns.AGENT_METRICS_DATASET_GLOBAL_TOOLS_STATISTICS_METRICS;
import static com.daltetra.dip.recipes.nlp.evaluation.GenAIEvaluationUtils.EvalRecipesSchemaColumns.AGENT_OUTPUT_DATASET_CONVERSATION_LEVEL_HITL_TOOLS_STATISTICS_METRICS;
import static com.daltetra.dip.recipes.nlp.evaluation.GenAIEvaluationUtils.EvalRecipesSchemaColumns.AGENT_OUTPUT_DATASET_ROW_LEVEL_COST_METRICS;
import static com.daltetra.dip.recipes.nlp.evaluation.GenAIEvaluationUtils.EvalRecipesSchemaColumns.AGENT_OUTPUT_DATASET_ROW_LEVEL_TIME_METRICS;
import static com.daltetra.dip.recipes.nlp.evaluation.GenAIEvaluationUtils.EvalRecipesSchemaColumns.AGENT_OUTPUT_DATASET_ROW_LEVEL_TOOLS_STATISTICS_METRICS;
import static com.daltetra.dip.recipes.nlp.evaluation.GenAIEvaluationUtils.EvalRecipesSchemaColumns.ALL_RECIPE_ALL_DATASET_LEVEL_BERT_SCORE_METRICS;

public class AgentEvaluationRecipeSchemaComputer extends RecipeSchemaComputer
		implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {

	@Autowired
	private TransactionService transactionService;

	@Autowired
	protected DatasetsDAO datasetsDAO;

	/**
	 * Stays null until setPayload runs, so any schema call made before it fails on the first
	 * params access.
	 */
	private AgentEvaluationRecipePayloadParams params;

	public AgentEvaluationRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
		super(authCtx, activity);
	}

	@Override
	public void setPayload(String payload) {
		this.params = JSON.parse(payload, AgentEvaluationRecipePayloadParams.class);
	}

	/**
	 * Checks compliance inside a read transaction before building anything. "main" and "metrics"
	 * each yield one schema, or an empty list when the recipe has no output in that role;
	 * "evaluationStore" always gets an empty list and any other role throws.
	 */
	@Override
	public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
		try (Transaction t = transactionService.beginRead()) {
			recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
		}
		return switch (role) {

			case "main" -> recipe.getOutputsForRole("main").isEmpty() ?
					Collections.emptyList() :
					Lists.newArrayList(getMainSchema_NT());

			case "metrics" -> recipe.getOutputsForRole("metrics").isEmpty() ?
					Collections.emptyList() :
					Lists.newArrayList(getMetricsSchema());
			case "evaluationStore" -> Collections.emptyList();
			default -> throw new IllegalArgumentException(String.format("Output role %s is not compatible with the Agent Evaluation recipe.", role));
		};
	}

	/**
	 * Column order is: input columns, selected metrics, enabled custom metrics and traits,
	 * conversation custom columns, tool/time/cost groups, parsed-log columns, conversation
	 * aggregates, then conversation totals. Throws when the main input role has no items, before
	 * the input dataset is read.
	 */
	protected Schema getMainSchema_NT() throws Exception {
		if (recipe.getInputsUnsafe().get("main").items.isEmpty()) {
			throw new IllegalArgumentException("The Agent Evaluation recipe requires an input dataset.");
		}

		Schema schema = getInputSchemaCopy();

		schema.addColumns(getMetricsColumns(params.metrics, params.inputFormat));

		// Row-level custom columns are also gathered here so they can be aggregated per
		// conversation further down. Conversation custom metrics and traits are not gathered, so
		// they get no aggregate columns.
		List<SchemaColumn> customMetricsSchemaColumns = new ArrayList<>();
		List<SchemaColumn> customTraitsSchemaColumns = new ArrayList<>();
		for (GenAiCustomEvaluationMetric m : params.customMetrics) {
			if (m.enabled) {
				SchemaColumn customMetricColumn = new SchemaColumn(m.name, Type.DOUBLE);
				schema.addColumn(customMetricColumn);
				customMetricsSchemaColumns.add(customMetricColumn);
			}
		}
		for (CustomEvaluationTrait t : params.customTraits) {
			if (t.enabled) {
				// Traits are STRING in this schema but DOUBLE in the metrics schema.
				SchemaColumn customTraitColumn = new SchemaColumn(t.name, Type.STRING);
				schema.addColumn(customTraitColumn);
				customTraitsSchemaColumns.add(customTraitColumn);
			}
		}
		if (params.hasConversations) {
			for (GenAiCustomEvaluationMetric m : params.customConversationMetrics) {
				if (m.enabled) {
					schema.addColumn(new SchemaColumn(m.name, Type.DOUBLE));
				}
			}
			for (CustomEvaluationTrait t : params.customConversationTraits) {
				if (t.enabled) {
					schema.addColumn(new SchemaColumn(t.name, Type.STRING));
				}
			}
		}

		if (canComputeToolMetrics()) {
			schema.addColumns(AGENT_OUTPUT_DATASET_ROW_LEVEL_TOOLS_STATISTICS_METRICS);
		}

		if (canComputeTotalExecutionTime()) {
			schema.addColumns(AGENT_OUTPUT_DATASET_ROW_LEVEL_TIME_METRICS);
		}

		if (canComputeCostMetrics()) {
			schema.addColumns(AGENT_OUTPUT_DATASET_ROW_LEVEL_COST_METRICS);
		}

		if (params.inputFormat.isPromptOrAgentLogs()) {
			schema.addColumn("dkuReconstructedInput", Type.STRING);
			schema.addColumn("dkuParsedOutput", Type.STRING);
			schema.addColumn("dkuParsedToolCalls", Type.STRING);
			schema.addColumn("dkuParsedTrajectory", Type.STRING);
		}

		if (params.hasConversations) {
			// The turn-level lookup reads the schema built so far, so these lines must stay after
			// the tool, time and cost groups are added, or those columns lose their aggregates.
			// Custom metrics get both sum and average columns; custom traits get only an average.
			schema.addColumns(getConversationAggregatedMetricColumns(getTurnLevelMetricsToAggregateByConversation(schema), true, true));
			schema.addColumns(getConversationAggregatedMetricColumns(customMetricsSchemaColumns, true, true));
			schema.addColumns(getConversationAggregatedMetricColumns(customTraitsSchemaColumns, false, true));
			schema.addColumn("dkuParsedChatTrajectory", Type.STRING);
			schema.addColumn("dkuParsedChatTurnNumber", Type.INT);
		}

		if (params.hasConversations) {
			schema.addColumn("turnCount", Type.DOUBLE);
			if (params.inputFormat == AGENT_INTERACTION_LOGS) {
				schema.addColumn("conversationDurationSeconds", Type.DOUBLE);
				schema.addColumns(AGENT_OUTPUT_DATASET_CONVERSATION_LEVEL_HITL_TOOLS_STATISTICS_METRICS);
			}
		}

		logger.infoV("Output dataset schema : %s", schema);
		return schema;
	}

	/**
	 * Independent of the input dataset. It starts with date and sampleRowCount, then repeats the
	 * metric selection of the main schema, with every custom metric and trait typed DOUBLE.
	 */
	protected Schema getMetricsSchema() {
		Schema schema = new Schema();

		schema.addColumn(new SchemaColumn("date", Type.DATE));
		schema.addColumn(new SchemaColumn("sampleRowCount", Type.INT));

		schema.addColumns(getMetricsColumns(params.metrics, params.inputFormat));
		for (GenAiCustomEvaluationMetric m : params.customMetrics) {
			if (m.enabled) {
				schema.addColumn(new SchemaColumn(m.name, Type.DOUBLE));
			}
		}
		for (CustomEvaluationTrait t : params.customTraits) {
			if (t.enabled) {
				schema.addColumn(new SchemaColumn(t.name, Type.DOUBLE));
			}
		}
		if (params.hasConversations) {
			for (GenAiCustomEvaluationMetric m : params.customConversationMetrics) {
				if (m.enabled) {
					schema.addColumn(new SchemaColumn(m.name, Type.DOUBLE));
				}
			}
			for (CustomEvaluationTrait t : params.customConversationTraits) {
				if (t.enabled) {
					schema.addColumn(new SchemaColumn(t.name, Type.DOUBLE));
				}
			}
		}

		if (canComputeToolMetrics()) {
			schema.addColumns(AGENT_METRICS_DATASET_GLOBAL_TOOLS_STATISTICS_METRICS);
		}

		if (canComputeTotalExecutionTime()) {
			// Execution time is summarised here only as a 95th percentile per row.
			schema.addColumn("p95TotalAgentCallExecutionTimeSecondsPerRow", Type.DOUBLE);
		}

		if (canComputeCostMetrics()) {
			schema.addColumn("averageTotalTokensPerRow", Type.FLOAT);
			schema.addColumn("averageEstimatedCostDollarsPerRow", Type.FLOAT);
			schema.addColumn("sumTotalTokensPerRow", Type.FLOAT);
			schema.addColumn("sumEstimatedCostDollarsPerRow", Type.FLOAT);
		}

		if (params.hasConversations) {
			schema.addColumn("averageTurnCountPerConversation", Type.DOUBLE);
			if (params.inputFormat == AGENT_INTERACTION_LOGS) {
				schema.addColumn("averageConversationDurationSeconds", Type.DOUBLE);
				schema.addColumns(AGENT_METRICS_DATASET_GLOBAL_HITL_TOOLS_STATISTICS_METRICS);
			}
		}

		logger.infoV("Metrics schema: %s", schema);
		return schema;
	}

	/**
	 * Each selected name becomes one DOUBLE column with that name, except two names that expand
	 * into predefined column groups. For example, ["faithfulness", "bertScore"] gives a
	 * faithfulness column followed by the BERT score group. A name selected twice appears twice in
	 * the result.
	 */
	private List<SchemaColumn> getMetricsColumns(List<String> selectedMetrics, GenAiEvalInputFormat inputFormat){
		List<SchemaColumn> columns = Lists.newArrayList();
		for (String s : selectedMetrics) {
			if ("bertScore".equals(s)) {
				columns.addAll(ALL_RECIPE_ALL_DATASET_LEVEL_BERT_SCORE_METRICS);
			} else if ("toolCallPrecisionRecallF1".equals(s)) {
				columns.addAll(AGENT_ALL_DATASET_LEVEL_IN_ORDER_TOOL_CALL_METRICS);
			} else {
				columns.add(new SchemaColumn(s, Type.DOUBLE));
			}
		}
		return columns;
	}

	/**
	 *  Returns the columns of the turn level metrics to be aggregated at the conversation level. There are currently two aggregations: average based and sum based.
	 */
	private List<SchemaColumn> getConversationAggregatedMetricColumns(
			List<SchemaColumn> turnLevelMetricsToAggregate,
			boolean aggregateSum,
			boolean aggregateAvg
	) {
		// For each turn-level column, the sum column keeps the source type while the average
		// column is always DOUBLE. For example, an INT column yields an INT sum and a DOUBLE
		// average. The names come from AgentEvaluationMetrics.
		List<SchemaColumn> conversationAggregatedMetrics = new ArrayList<>();
		for( SchemaColumn turnLevelMetricColumn : turnLevelMetricsToAggregate ) {
			if (aggregateSum) {
				SchemaColumn conversationAggregatedSumMetric = new SchemaColumn(
						AgentEvaluationMetrics.getConversationAggregatedSumMetricName(
								turnLevelMetricColumn.getName()
						),
						turnLevelMetricColumn.getType()
				);
				conversationAggregatedMetrics.add(conversationAggregatedSumMetric);
			}
			if (aggregateAvg) {
				SchemaColumn conversationAggregatedAvgMetric = new SchemaColumn(
						AgentEvaluationMetrics.getConversationAggregatedAvgMetricName(
								turnLevelMetricColumn.getName()
						),
						Type.DOUBLE
				);
				conversationAggregatedMetrics.add(conversationAggregatedAvgMetric);
			}
		}

		return conversationAggregatedMetrics;
	}

	/**
	 * Keeps, in schema order, only the columns whose names are in the predefined turn-level set.
	 * Turn-level metrics that were not added earlier are therefore not aggregated.
	 */
	private List<SchemaColumn> getTurnLevelMetricsToAggregateByConversation(Schema schema) {
		Set<String> turnLevelMetrics = AGENT_OUTPUT_DATASET_TURN_LEVEL_METRICS.stream()
				.map(SchemaColumn::getName)
				.collect(Collectors.toSet()
				);
		return schema.getColumns().stream()
				.filter(column -> turnLevelMetrics.contains(column.getName()))
				.toList();
	}

	/**
	 * Loads the main input inside a read transaction and returns getCopy() of its schema, which
	 * the caller then extends with columns.
	 */
	protected Schema getInputSchemaCopy() throws Exception {
		Dataset inputDataset;
		try (Transaction t = transactionService.beginRead()) {
			AnyLoc inputDatasetLoc = this.recipe.getSingleInput("main").getLoc(this.recipe.getProjectKey());
			inputDataset = datasetAccessService.getMandatoryUnsafe(inputDatasetLoc);
		}
		return inputDataset.getSchema().getCopy();
	}

	/**
	 * True for log-based input, or when an actual tool-calls column is named.
	 */
	private boolean canComputeToolMetrics(){
		return params.inputFormat.isPromptOrAgentLogs() || StringUtils.isNotBlank(params.actualToolCallsColumnName);
	}


	/**
	 * Unlike tool metrics, this needs both log-based input and a named actual tool-calls column.
	 */
	private boolean canComputeTotalExecutionTime() {
		return params.inputFormat.isPromptOrAgentLogs()
				&& StringUtils.isNotBlank(params.actualToolCallsColumnName);
	}

	/**
	 * Cost columns depend only on the input being log-based.
	 */
	private boolean canComputeCostMetrics(){
		return params.inputFormat.isPromptOrAgentLogs();
	}

	private final static DKULogger logger = DKULogger.getLogger("recipes.nlp.evaluation.agent.schema");
}
