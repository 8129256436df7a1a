/*
 * Builds the SQL for a sort recipe and works out the output schema it produces. loadParams parses
 * the JSON payload and expands project variables in the pre-filter and the computed columns. The
 * public generateSQL reads source and target partition info from the job activity and hands it to
 * the private overload. That overload nests three SELECTs: makeSourceQuery reads and filters the
 * table and adds computed columns, makeSortedQuery adds the ORDER BY and the window columns, and
 * makeMainQuery projects the final columns, including target partition values. The schema methods
 * list columns in the same order: input columns, computed columns, then row number, rank and dense
 * rank.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.ComputedColumnUtils;
import com.daltetra.dip.dataflow.exec.MultiEngineRecipeRunner;
import com.daltetra.dip.dataflow.exec.QueryGenerationUtils;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.sort.SortRecipePayloadParams;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.hadoop.HadoopFlavorUtils;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.sql.HiveSQLDialect;
import com.daltetra.dip.sql.PrestoSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLServerSQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.TeradataSQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SortRecipeService {
	
	/**
	 * Alias for the physical table in the source query, and again for the source subquery inside
	 * the sorted query; each use sits in its own SELECT level, so the two do not clash.
	 */
	private static final String ORIGINAL_TABLE_ALIAS = "__origin_table";
	private static final String SORTED_QUERY_ALIAS = "__sorted_query";
	
	/**
	 * These names are used as aliases in the sorted and main queries and as column names in the
	 * output schema, so the SQL and the schema agree.
	 */
	public static final String ROW_NUMBER_FINAL_COLUMN_NAME = "_row_number";
	public static final String RANK_FINAL_COLUMN_NAME = "_rank";
	public static final String DENSE_RANK_FINAL_COLUMN_NAME = "_dense_rank";
	
	private static final ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();

	@Autowired protected DatasetsDAO datasetsDAO;
	@Autowired private VariablesService variablesService;

	/**
	 * Resolves variables against the project's context and changes params in place, so everything
	 * built from params afterwards sees expanded values.
	 */
	private void expandParams(SortRecipePayloadParams params, String projectKey) {
		VariablesContext vc = variablesService.getContext(projectKey);

		FilterDescUtils.expand(params.preFilter, vc);
		FilterDescUtils.expand(params.computedColumns, vc);
	}
	/**
	 * If the payload parses to null, Preconditions throws a NullPointerException with the message
	 * "Empty parameters" before any expansion runs.
	 */
	public SortRecipePayloadParams loadParams(String payload, SerializedRecipe sr) {
		SortRecipePayloadParams params = JSON.parse(payload, SortRecipePayloadParams.class);
		Preconditions.checkNotNull(params, "Empty parameters");
		
		expandParams(params, sr.projectKey);
		
		return params;
	}

	public String generateSQL(JobActivity activity, SQLDialect dialect, SortRecipePayloadParams params, boolean forceOutputColumnNameOverride) throws IOException {
		Dataset source = activity.getSubgraph().getSingleSourceDataset().getMandatory(datasetsDAO);
		List<Partition> sourcePartitions = null;
		PartitioningScheme sourcePartitionScheme = null, targetPartitionScheme = null;
		// Source partitions are only kept when the engine wants them in the WHERE clause. Only the
		// first partition is checked for the "all" and NP cases. If any condition fails, both
		// values stay null and no partition filter is built.
		if (MultiEngineRecipeRunner.shouldSpecifySourcePartitionInWhereClause(dialect, params.engineParams)) {
			// Source
			List<Partition> parts = activity.getSubgraph().getSourcePartitions(activity.getSubgraph().getSingleSourceDataset());
			if (parts != null && !parts.isEmpty() && !parts.get(0).isAll() && !parts.get(0).isNP() && source.getPartitioningSchema().isPartitioned()) {
				sourcePartitions = parts;
				sourcePartitionScheme = source.getPartitioningSchema();
			}
		}
		// Target
		Dataset outputDS = activity.getSubgraph().getSingleTargetDataset().getMandatory(datasetsDAO);
		// A target scheme is set only when the output schema must hold the partitioning columns
		// and a specific, non-NP, non-"all" target partition is being built; makeMainQuery then
		// fills those columns with the partition's values.
		if (DatasetInspector.arePartitioningColumnsMandatoryInSchema(outputDS)) {
			Partition part = activity.getSubgraph().getTargetPartition(activity.getSubgraph().getSingleTargetDataset());

			if (part != null && !part.isNP() && !part.isAll() && outputDS.getPartitioningSchema().isPartitioned())
				targetPartitionScheme = outputDS.getPartitioningSchema();
		}

		// When the output schema forbids partition columns, the partition dimensions of a
		// partitioned output are dropped from the final projection.
		Set<String> excludedFromInput = Sets.newHashSet();
		if (DatasetInspector.arePartitioningColumnsForbiddenInSchema(outputDS) && outputDS.getPartitioningSchema() != null && outputDS.getPartitioningSchema().isPartitioned())
			excludedFromInput.addAll(outputDS.getPartitioningSchema().getDimensionNames());

		return generateSQL(dialect, params, source, sourcePartitionScheme, sourcePartitions, targetPartitionScheme, outputDS.getSchema(), excludedFromInput, forceOutputColumnNameOverride);
	}

	private SelectQueryBuilder makeSourceQuery(SQLDialect dialect, SortRecipePayloadParams params, Dataset source, PartitioningScheme sourcePartitionScheme, List<Partition> sourcePartitions) throws IOException {
		SelectQueryBuilder query = new SelectQueryBuilder();
		
		SQLUtils.SQLTable table = DatasetUtils.getResolvedTableWithSparkSQLFallback(source, dialect, params.engineParams);
		query.from(table, ORIGINAL_TABLE_ALIAS);
		
		// The partition filter is only added for a real table; a dataset resolved to something
		// else gets no partition WHERE clause.
		if (sourcePartitionScheme != null && table.isTrueTable()) {
			ExpressionBuilder partitionFilterExpression = ExpressionUtils.getPartitionFilterClause(sourcePartitionScheme, source, sourcePartitions, dialect);
			query.where(partitionFilterExpression);
		}
		
		// The pre-filter is applied to this innermost query, so rows are filtered before they are
		// sorted or ranked.
		QueryGenerationUtils.preFilter(query, params.preFilter, dialect, source, false);

		// Every input column is reselected under its own name, with any per-dialect adjustment
		// from getAdjustedColumn, so outer queries can refer to each one by name.
		for (SchemaColumn col: source.getSchema().getColumns()) {
			ExpressionBuilder colExpr = ef.col(ORIGINAL_TABLE_ALIAS, col.getName());
			colExpr = ExpressionUtils.getAdjustedColumn(colExpr, col.getName(), source, dialect);
			query.select(colExpr, col.getName());
		}

		// Computed columns are appended here; the returned builder replaces the current one.
		query = QueryGenerationUtils.computedColumns(query, params.computedColumns, dialect, source.getSchema());

		return query;
	}

	/**
	 * Wraps the source query. Sort columns are qualified with the alias when building the window,
	 * but left unqualified in the final ORDER BY.
	 */
	private SelectQueryBuilder makeSortedQuery(SelectQueryBuilder sourceQuery, SortRecipePayloadParams params, Dataset source, SQLDialect dialect) {
		SelectQueryBuilder query = new SelectQueryBuilder();
		query.from(sourceQuery, ORIGINAL_TABLE_ALIAS);

		for (SchemaColumn col: source.getSchema().getColumns()) {
			ExpressionBuilder colExpr = ef.col(ORIGINAL_TABLE_ALIAS, col.getName());
			query.select(colExpr, col.getName());
		}
		
		// For computing ranks
		List<ExpressionBuilder> orderExpressions = new ArrayList<>();
		List<QueryAst.OrderType> orderTypes = new ArrayList<>();
		for (SortRecipePayloadParams.Order order: params.orders) {
			ExpressionBuilder col = ef.col(ORIGINAL_TABLE_ALIAS, order.column);
			orderExpressions.add(col);
			orderTypes.add(order.desc ? QueryAst.OrderType.DESC : QueryAst.OrderType.ASC);
		}
		for (ComputedColumn cc : params.computedColumns) {
			ExpressionBuilder col = ef.col(ORIGINAL_TABLE_ALIAS, cc.name);
			query.select(col, cc.name);
		}
		
		// The window has no partition clause, so the ranks run over the whole ordered result.
		// Example with sort values 10, 10, 20 ascending: row number gives 1, 2, 3; rank gives 1,
		// 1, 3; dense rank gives 1, 1, 2.
		QueryAst.Window window = SelectQueryBuilder.window(null, orderExpressions, orderTypes);
		if (params.rowNumber) {
			query.select(ef.rowNumber().over(window), ROW_NUMBER_FINAL_COLUMN_NAME);
		}
		if (params.rank) {
			query.select(ef.rank().over(window), RANK_FINAL_COLUMN_NAME);
		}
		if (params.denseRank) {
			query.select(ef.denseRank().over(window), DENSE_RANK_FINAL_COLUMN_NAME);
		}
		
		for (SortRecipePayloadParams.Order order: params.orders) {
			query.order(ef.col(order.column), order.desc ? QueryAst.OrderType.DESC : QueryAst.OrderType.ASC);
		}
		return query;
	}

	/**
	 * Re-projects the sorted query by alias. When a target partition is built, each non-excluded
	 * target dimension is replaced by that partition's value, typed from the output schema.
	 */
	private SelectQueryBuilder makeMainQuery(SelectQueryBuilder sortedQuery, SortRecipePayloadParams params,
			Dataset source, PartitioningScheme targetPartitionScheme, Schema outputSchema, Set<String> excludedFromInput, SQLDialect dialect) {
		// Holds the dimensions still to be emitted. Each one is removed once it has been placed,
		// so it is never selected twice.
		Set<String> partitionColumnNames = Sets.newHashSet();
		if (targetPartitionScheme != null) {
			for (String col: targetPartitionScheme.getDimensionNames())
				if (!excludedFromInput.contains(col))
					partitionColumnNames.add(col);
		}

		SelectQueryBuilder query = new SelectQueryBuilder();
		query.from(sortedQuery, SORTED_QUERY_ALIAS);

		for (SchemaColumn col: source.getSchema().getColumns()) {
			if (excludedFromInput.contains(col.getName()))
				continue;

			if (partitionColumnNames.contains(col.getName())) {
				// If the output schema lacks this column, STRING is used as its type.
				SchemaColumn scOutput = outputSchema.getColumnOrDefault(col.getName(), Type.STRING);
				query.select(ef.dstPartitionId(scOutput, targetPartitionScheme.getDimension(col.getName())), col.getName());
				partitionColumnNames.remove(col.getName());
			} else {
				ExpressionBuilder colExpr = ef.col(SORTED_QUERY_ALIAS, col.getName());
				query.select(colExpr, col.getName());
			}
		}

		for (ComputedColumn cc : params.computedColumns) {
			if (partitionColumnNames.contains(cc.name)) {
				SchemaColumn scOutput = outputSchema.getColumnOrDefault(cc.name, Type.STRING);
				query.select(ef.dstPartitionId(scOutput, targetPartitionScheme.getDimension(cc.name)), cc.name);
				partitionColumnNames.remove(cc.name);
			} else {
				ExpressionBuilder col = ef.col(SORTED_QUERY_ALIAS, cc.name);
				query.select(col, cc.name);
			}
		}

		if (params.rowNumber) {
			ExpressionBuilder colExpr = ef.col(SORTED_QUERY_ALIAS, ROW_NUMBER_FINAL_COLUMN_NAME);
			query.select(colExpr, ROW_NUMBER_FINAL_COLUMN_NAME);
		}

		if (params.rank) {
			ExpressionBuilder colExpr = ef.col(SORTED_QUERY_ALIAS, RANK_FINAL_COLUMN_NAME);
			query.select(colExpr, RANK_FINAL_COLUMN_NAME);
		}

		if (params.denseRank) {
			ExpressionBuilder colExpr = ef.col(SORTED_QUERY_ALIAS, DENSE_RANK_FINAL_COLUMN_NAME);
			query.select(colExpr, DENSE_RANK_FINAL_COLUMN_NAME);
		}

		// Dimensions that matched no input or computed column are appended last. Example:
		// dimension "day" absent from the input comes after the rank columns.
		if (targetPartitionScheme != null) {
			for (String col: targetPartitionScheme.getDimensionNames()) {
				if (partitionColumnNames.contains(col)) {
					SchemaColumn scOutput = outputSchema.getColumnOrDefault(col, Type.STRING);
					query.select(ef.dstPartitionId(scOutput, targetPartitionScheme.getDimension(col)), col);
				}
			}
		}

		return query;
	}
	

	/**
	 * Builds the source query, then the sorted query, then the main query, then applies the output
	 * name overrides.
	 */
	private String generateSQL(SQLDialect dialect, SortRecipePayloadParams params, Dataset source, PartitioningScheme sourcePartitionScheme, List<Partition> sourcePartitions, PartitioningScheme targetPartitionScheme, Schema outputSchema, Set<String> excludedFromInput, boolean forceOutputColumnNameOverride) throws IOException {
		SelectQueryBuilder sourceQuery = makeSourceQuery(dialect, params, source, sourcePartitionScheme, sourcePartitions);
		
		SelectQueryBuilder sortedQuery = makeSortedQuery(sourceQuery, params, source, dialect);
		
		List<QueryAst.OrderClause> orderBy;
		// On Hive 3, the order by of the sorted query is also applied to the outer query
		if (dialect instanceof HiveSQLDialect && (! (dialect instanceof PrestoSQLDialect)) && HadoopFlavorUtils.isHive3()) {
			orderBy = sortedQuery.getOrderBy();
		} else {
			orderBy = null;
		}

		// SQL Server and Teradata get a large limit on the ordered subquery
		if (CollectionUtils.isNotEmpty(sortedQuery.getOrderBy())) {
			if (dialect instanceof SQLServerSQLDialect) {
				sortedQuery.limit(Long.MAX_VALUE);
			} else if (dialect instanceof TeradataSQLDialect) {
				sortedQuery.limit((long) Integer.MAX_VALUE);
			}
		}
		
		SelectQueryBuilder mainQuery = makeMainQuery(sortedQuery, params, source, targetPartitionScheme, outputSchema, excludedFromInput, dialect);

		// Overrides are applied before the captured order clauses are added, and those clauses are
		// appended to the result after renaming.
		mainQuery = QueryGenerationUtils.applyOverrides(mainQuery, params.outputColumnNameOverrides, dialect, forceOutputColumnNameOverride);
		
		if (orderBy != null && !orderBy.isEmpty()) {
			for (QueryAst.OrderClause o: orderBy)
				mainQuery.order(o);
		}

		return mainQuery.toSQL(dialect);
	}

	/**
	 * Lower-casing happens on the base schema, before any override is looked up.
	 */
	public Schema getOutputSchemaBeforeOverride(Dataset inputDS, SortRecipePayloadParams params, boolean lowerCaseColumnsNames) {
		Schema schema = getBaseOutputSchema(inputDS, params);
		if (lowerCaseColumnsNames)
			SchemaUtils.lowerCase(schema);
		return schema;
	}
	/**
	 * Override keys are matched against names that are already lower-cased when the flag is set.
	 * Blank overrides leave the name unchanged. The second lower-casing makes the renamed columns
	 * lower case as well.
	 */
	public Schema getOutputSchemaAfterOverride(Dataset inputDS, SortRecipePayloadParams params, boolean lowerCaseColumnsNames) {
		Schema schema = getOutputSchemaBeforeOverride(inputDS, params, lowerCaseColumnsNames);
		if (params.outputColumnNameOverrides != null) {
			for (SchemaColumn sc : schema.columns) {
				String override = params.outputColumnNameOverrides.get(sc.getName());
				if (StringUtils.isNotBlank(override)) {
					sc.setName(override);
				}
			}
		}
		if (lowerCaseColumnsNames)
			SchemaUtils.lowerCase(schema);
		return schema;
	}

	/**
	 * Starts from a copy of the input schema, so the dataset's own schema is not modified.
	 */
	private Schema getBaseOutputSchema(Dataset inputDataset, SortRecipePayloadParams params) {
		Schema outputSchema = new Schema(inputDataset.getSchema());

		for (ComputedColumn cc : params.computedColumns) {
			ComputedColumnUtils.addToSchema(outputSchema, cc);
		}

		if (params.rowNumber) {
			// Each window column is typed BIGINT, and its name goes through the schema's
			// transmogrify before it is added.
			outputSchema.addColumn(outputSchema.transmogrify(ROW_NUMBER_FINAL_COLUMN_NAME), Type.BIGINT);
		}
		if (params.rank) {
			outputSchema.addColumn(outputSchema.transmogrify(RANK_FINAL_COLUMN_NAME), Type.BIGINT);
		}
		if (params.denseRank) {
			outputSchema.addColumn(outputSchema.transmogrify(DENSE_RANK_FINAL_COLUMN_NAME), Type.BIGINT);
		}

		return outputSchema;
	}
}
