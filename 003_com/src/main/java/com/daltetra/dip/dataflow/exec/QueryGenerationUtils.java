/*
 * Builds SQL SELECT queries for visual recipes by stacking SelectQueryBuilder layers. prepareInput
 * starts from a table or subquery and adds type adjustments for non-managed datasets, the
 * pre-filter, the partition filter and computed columns. postFilter, applyOverrides and
 * applyInsertIntoCasts then shape the output. Whenever a later step must see the column names
 * produced by an earlier one, the current builder is wrapped as a subquery under a fixed alias.
 * prepareInput returns a deep-copied dataset whose schema matches the final select list, and
 * callers should use that schema rather than the input dataset's.
 */
package com.daltetra.dip.dataflow.exec;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.expressions.GrelToQueryMapping;
import com.daltetra.dip.expressions.GrelToQueryTranslator;
import com.daltetra.dip.expressions.GrelTranslator;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.sql.ImpalaSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class QueryGenerationUtils {
	/**
	 * Shared factory used by every method here to build column references and raw SQL expressions.
	 */
	private static final ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();

	/**
	 * Result of prepareInput; schema is the same object as dataset.getSchema(), so changes to one
	 * show in the other.
	 */
	public static class SelectQueryBuilderAndSchema {
		public SelectQueryBuilder selectQueryBuilder;
		public Dataset dataset;
		public Schema schema;
	}

	/**
	 * Reads from a table: the private overload receives a null query, so table must be non-null.
	 */
	public static SelectQueryBuilderAndSchema prepareInput(SQLUtils.SQLTable table, SQLDialect dialect, Dataset dataset, FilterDesc filter, List<ComputedColumn> computedColumns, PartitioningScheme partitionScheme, List<Partition> partitions) {
		return prepareInput(table, null, null, dialect, dataset, filter, computedColumns, partitionScheme, partitions);
	}

	/**
	 * Reads from a subquery under queryAlias; the table argument is passed as null.
	 */
	public static SelectQueryBuilderAndSchema prepareInput(SelectQueryBuilder query, String queryAlias, SQLDialect dialect, Dataset dataset, FilterDesc filter, List<ComputedColumn> computedColumns, PartitioningScheme partitionScheme, List<Partition> partitions) {
		return prepareInput(null, query, queryAlias, dialect, dataset, filter, computedColumns, partitionScheme, partitions);
	}

	/**
	 * Exactly one of table or query is expected to be non-null. The query branch takes priority
	 * both for the FROM clause and for the partition-filter condition below.
	 */
	private static SelectQueryBuilderAndSchema prepareInput(SQLUtils.SQLTable table, SelectQueryBuilder query, String queryAlias, SQLDialect dialect, Dataset dataset, FilterDesc filter, List<ComputedColumn> computedColumns,
			PartitioningScheme partitionScheme, List<Partition> partitions) {
		// Null lists become empty lists so the isEmpty checks and the partition filter call never
		// receive null.
		if (computedColumns == null) {
			computedColumns = new ArrayList<>();
		}

		if (partitions == null) {
			partitions = new ArrayList<>();
		}

		SelectQueryBuilderAndSchema ret = new SelectQueryBuilderAndSchema();
		ret.selectQueryBuilder = new SelectQueryBuilder();

		// We deep-copy the base dataset because we may adjust the schema.
		ret.dataset = JSON.deepCopy(dataset);
		ret.schema = ret.dataset.getSchema();

		if (query != null) {
			ret.selectQueryBuilder.from(query, queryAlias);
		} else {
			ret.selectQueryBuilder.from(table, null);
		}

		// Only non-managed datasets get per-column adjustments; managed datasets keep the copied
		// schema unchanged.
		if (!dataset.isManaged()) {
			DatasetHandler.DatasetParams datasetParams = dataset.getParams();

			boolean hasAdjustment = false;
			List<ExpressionBuilder> colToSelect = new ArrayList<>();
			List<SchemaColumn> scToSelect = new ArrayList<>();

			for (SchemaColumn sc : ret.schema.getColumns()) {
				ExpressionBuilder rawCol = ef.col(sc.getName());
				ExpressionBuilder col = ExpressionUtils.getAdjustedColumn(rawCol, sc, datasetParams, false, dialect);

				// Identity comparison: getAdjustedColumn returning the same instance means the
				// column needs no adjustment, so a single changed column triggers the rebuild
				// below.
				hasAdjustment |= (col != rawCol);

				colToSelect.add(col);
				scToSelect.add(sc);
			}

			if (hasAdjustment) {
				ret.schema = new Schema();
				ret.dataset.setSchema(ret.schema);

				// colToSelect and scToSelect were filled in the same loop, so index i pairs each
				// expression with its schema column.
				for (int i = 0; i < colToSelect.size(); ++i) {
					ExpressionBuilder col = colToSelect.get(i);
					SchemaColumn sc = scToSelect.get(i);

					// we don't want to store the original sql type
					sc = new SchemaColumn(sc);
					sc.originalSQLType = null;
					sc.originalType = null;
					sc.timestampNoTzAsDate = false;

					ret.schema.addColumn(sc);

					ret.selectQueryBuilder.select(col, sc.getName());
				}

				// The adjusted select is wrapped under the alias dku_adjusted, so the filter and
				// partition clauses added next refer to the adjusted output names instead of the
				// raw columns.
				SelectQueryBuilder wrapped = new SelectQueryBuilder();
				wrapped.from(ret.selectQueryBuilder, "dku_adjusted");
				ret.selectQueryBuilder = wrapped;
			}

		}

		// Filters run before computed columns are added, so they can only use base columns;
		// passing false makes an untranslatable filter throw instead of being skipped.
		preFilter(ret.selectQueryBuilder, filter, dialect, ret.dataset, false);
		// The partition filter is added only when a scheme is given and the source is a subquery
		// or a true table; ret.schema here still excludes computed columns.
		if (partitionScheme != null && (query != null || table.isTrueTable())) {
			ExpressionBuilder partitionFilterExpression = ExpressionUtils.getPartitionFilterClause(partitionScheme, ret.schema, ret.dataset.getParams(), partitions, ret.dataset.isManaged(), dialect);
			ret.selectQueryBuilder.where(partitionFilterExpression);
		}

		if (!computedColumns.isEmpty()) {
			// The wrapper is created first and then the inner builder it points to gets the full
			// select list of schema columns plus computed columns. The dialect flag turns on the
			// name-conflict check.
			SelectQueryBuilder wrapped = new SelectQueryBuilder();
			wrapped.from(ret.selectQueryBuilder, "dku_with_computed");
			selectColumnsAndComputedColumns(ret.selectQueryBuilder, computedColumns, dialect, ret.schema, dialect.hasCaseInsensitiveColumns());
			ret.selectQueryBuilder = wrapped;

			// Computed columns join the schema only after their expressions are built, so GREL
			// translation sees only the base columns.
			for (ComputedColumn computedColumn : computedColumns) {
				ComputedColumnUtils.addToSchema(ret.schema, computedColumn);
			}
		}

		return ret;
	}

	/**
	 * Always returns a new query selecting every schema column and then each computed column from
	 * the table; no name-conflict check is made.
	 */
	public static SelectQueryBuilder computedColumns(SQLUtils.SQLTable table, List<ComputedColumn> computedCols, SQLDialect dialect, Schema schema) {
		SelectQueryBuilder outerQuery = new SelectQueryBuilder();
		outerQuery.from(table, null);
		selectColumnsAndComputedColumns(outerQuery, computedCols != null ? computedCols : new ArrayList<>(), dialect, schema, null);
		return outerQuery;
	}

	public static SelectQueryBuilder computedColumns(SelectQueryBuilder query, List<ComputedColumn> computedCols, SQLDialect dialect, Schema schema) {
		// With no computed columns the same builder is returned; otherwise it is wrapped under
		// withoutcomputedcols_query.
		if (computedCols != null && !computedCols.isEmpty()) {
			SelectQueryBuilder outerQuery = new SelectQueryBuilder();
			outerQuery.from(query, "withoutcomputedcols_query");
			selectColumnsAndComputedColumns(outerQuery, computedCols, dialect, schema, null);
			return outerQuery;
		} else {
			return query;
		}
	}

	/**
	 * caseInsensitiveCheck null skips conflict checks, true compares names ignoring case, and
	 * false compares them exactly. Computed names are first checked against each other and then
	 * schema names against that set. For example, computed "Total" with schema column "total"
	 * fails under true but passes under false. The select list is always all schema columns
	 * followed by the computed columns.
	 */
	public static void selectColumnsAndComputedColumns(SelectQueryBuilder query, List<ComputedColumn> computedCols, SQLDialect dialect, Schema schema, Boolean caseInsensitiveCheck) {
		if (schema == null) {
			throw new IllegalArgumentException("Input schema is empty");
		}
		if (caseInsensitiveCheck != null) {
			Set<String> usedNames = new HashSet<>();
			for (ComputedColumn cc : computedCols) {
				if (containsCaseInsensitive(usedNames, cc.name, caseInsensitiveCheck))
					throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_INVALID_COMPUTED_COLUMNS, "Conflict in computed columns. The computed column named \"" +  cc.name + "\" already exists.");
				else usedNames.add(cc.name);
			}
			for (SchemaColumn c : schema.getColumns()) {
				if (containsCaseInsensitive(usedNames, c.getName(), caseInsensitiveCheck))
					throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_INVALID_COMPUTED_COLUMNS, "Conflict between columns and computed column. The computed column named \"" +  c.getName() + "\" already exists.");
				else usedNames.add(c.getName());
			}
		}
		for (SchemaColumn c : schema.getColumns()) {
			query.select(ef.col(c.getName()), c.getName());
		}
		for (ComputedColumn cc : computedCols) {
			query.select(getComputedColumnExpr(cc, dialect, schema), cc.name);
		}
	}

	private static boolean containsCaseInsensitive(Set<String> list, String string, boolean caseInsensitive) {
		// Returns false for a null or empty set or a null string; the case-insensitive path is a
		// linear scan over the set.
		if (list != null && !list.isEmpty() && string != null) {
			if (!caseInsensitive) return list.contains(string);
			else for (String element : list) {
				if (string.equalsIgnoreCase(element)) return true;
			}
			return false;
		} else return false;
	}

	public static ExpressionBuilder getComputedColumnExpr(ComputedColumn computedColumn, SQLDialect dialect, Schema schema) {
		// SQL mode passes the text through as a raw expression; GREL mode parses it against the
		// schema, using the column's variables context, and translates it for the dialect. Any
		// other mode, including null, throws.
		if (computedColumn.mode == ComputedColumn.Mode.SQL) {
			return ef.expr(computedColumn.expr);
		} else if (computedColumn.mode == ComputedColumn.Mode.GREL) {
			Expression expression = new Expression(computedColumn.expr, schema);
			expression.setVariablesContext(computedColumn.exprVariablesContext);
			GrelToQueryTranslator translator = new GrelToQueryTranslator(new GrelToQueryMapping(dialect), schema);
			try {
				GrelTranslator.TranslationResult<ExpressionBuilder> res = translator.translateToQuery(expression, true);
				return res.result;
			} catch (GrelTranslator.NonTranslatableOperatorException e) {
				// An untranslatable GREL operator becomes an IllegalArgumentException with the
				// original exception as its cause.
				throw new IllegalArgumentException("Operator cannot be translated to SQL", e);
			}
		} else {
			throw new IllegalArgumentException("Computed column mode (" + computedColumn.mode + ") is not valid.");
		}
	}

	public static boolean shouldPreFilter(FilterDesc filter) {
		// True when the filter asks for a WHERE clause, DISTINCT, or both.
		return filter != null && (filter.enabled || filter.distinct);
	}

	public static void preFilter(SelectQueryBuilder query, FilterDesc filter, SQLDialect dialect, Dataset inputDataset, boolean ignoreFilterTranslationError) {
		preFilter(query, filter, dialect, inputDataset, ignoreFilterTranslationError, null);
	}

	/**
	 * Changes the query in place without wrapping it, so the condition refers to the query's
	 * source columns; a non-empty inputAlias prefixes those column references.
	 */
	public static void preFilter(SelectQueryBuilder query, FilterDesc filter, SQLDialect dialect, Dataset inputDataset, boolean ignoreFilterTranslationError, String inputAlias) {
		if (filter != null) {
			if (filter.enabled) {
				addWhereClause(query, filter, dialect, inputDataset, ignoreFilterTranslationError, inputAlias);
			}
			if (filter.distinct) {
				query.selectDistinct();
			}
		}
	}

	/**
	 * Unlike preFilter, an enabled filter wraps the query under unfiltered_query, so the condition
	 * applies to the query's output column names. With no filter or no flags, the same instance is
	 * returned.
	 */
	public static SelectQueryBuilder postFilter(SelectQueryBuilder query, FilterDesc filter, SQLDialect dialect, boolean ignoreFilterTranslationError) {
		SelectQueryBuilder originalQuery = query;

		if (filter != null) {
			if (filter.enabled) {
				SelectQueryBuilder outerQuery = new SelectQueryBuilder();
				outerQuery.from(query, "unfiltered_query");
				addWhereClause(outerQuery, filter, dialect, null, ignoreFilterTranslationError, null);
				query = outerQuery;
			}
			if (filter.distinct) {
				// On Impala, wrap the query in an outer query if no filtering wrapper was added
				if (dialect instanceof ImpalaSQLDialect && query == originalQuery) {
					SelectQueryBuilder outerQuery = new SelectQueryBuilder();
					outerQuery.from(query, "unfiltered_query");
					query = outerQuery;
				}
				// DISTINCT goes on the outermost builder: the filter wrapper if one was added, the
				// Impala-only wrapper, or otherwise the original query.
				query.selectDistinct();
			}
		}
		return query;
	}

	private static void addWhereClause(SelectQueryBuilder query, FilterDesc filter, SQLDialect dialect, Dataset inputDataset, boolean ignoreFilterTranslationError,
			String inputAlias) {
		try {
			// Passing a null dataset (from postFilter) builds the expression without input dataset
			// information.
			ExpressionBuilder eb = FilterDescUtils.getSQLExpressionBuilder(filter, dialect, inputDataset, true);
			if (inputAlias != null && !inputAlias.isEmpty()) {
				ExpressionUtils.aliasColumns(eb, inputAlias);
			}
			// Rendering SQL here makes translation errors surface inside this try block rather
			// than later when the whole query is generated.
			eb.toSQL(dialect); // Force compilation
			query.where(eb);
		} catch (Exception e) {
			// Any exception is caught. When errors are ignored, the query is left without this
			// WHERE clause and only an info log records it.
			if (!ignoreFilterTranslationError) {
				throw new IllegalArgumentException("Filter expression cannot be translated to SQL.", e);
			} else {
				logger.info("Filter expression cannot be translated to SQL (stream filtering required).", e);
			}
		}
	}

	/** Add a remapping select on query if the dialect requires later column override by name for outputs */
	public static SelectQueryBuilder applyOverrides(SelectQueryBuilder query, Map<String, String> overrides, SQLDialect dialect, boolean forceOutputColumnNameOverride) {
		// Applies only when overrides is non-empty and either forceOutputColumnNameOverride or the
		// dialect requires it. For example, aliases [a, b] with overrides {b→c} give SELECT a AS
		// a, b AS c FROM (query) pristine_query.
		if (overrides != null && overrides.size() > 0 && (forceOutputColumnNameOverride || dialect.mustForceOutputColumnNameOverrides())) {
			List<String> names = query.getSelectedItemsAliases();
			List<String> overriden = Lists.newArrayList();
			for (String name : names) {
				if (overrides.containsKey(name)) {
					overriden.add(overrides.get(name));
				} else {
					overriden.add(name);
				}
			}

			SelectQueryBuilder outerQuery = new SelectQueryBuilder();
			outerQuery.from(query, "pristine_query");

			for(int i = 0; i < names.size(); i++) {
				outerQuery.select(names.get(i), overriden.get(i));
			}
			return outerQuery;
		} else {
			return query;
		}
	}

	/** Add a remapping select on query if the dialect requires casts or conversions for output */
	public static SelectQueryBuilder applyInsertIntoCasts(SelectQueryBuilder query, SQLDialect dialect, Dataset outputDataset) {
		// A null dialect returns the query unchanged, with a warning.
		if (dialect == null) {
			logger.warn("No dialect set for SQL query handling, not casting on output");
			return query;
		}
		SQLDialect.InsertIntoCaster insertIntoCaster = dialect.getInsertIntoCaster(outputDataset);
		List<String> names = query.getSelectedNames();

		// With no output dataset an empty schema is used, so each name reaches castIfNeeded with a
		// null output column.
		Schema outputSchema = outputDataset == null ? new Schema() : outputDataset.getSchema();

		Map<String, ExpressionBuilder> casts = new HashMap<>();
		Map<String, SchemaColumn> outputSchemaColumnIndex = SchemaUtils.indexColumns(outputSchema);
		for (String name: names) {
			ExpressionBuilder col = ef.col(name);
			SchemaColumn outputColumn = outputSchemaColumnIndex.get(name);
			ExpressionBuilder casted = insertIntoCaster.castIfNeeded(col, outputColumn);

			// Identity comparison: a cast is recorded only when castIfNeeded returns a different
			// expression object.
			if (casted != col) {
				casts.put(name, casted);
			}
		}

		if (casts.isEmpty()) {
			return query;
		} else {
			logger.info("Need to apply " + casts.size() + " cast()s");
			SelectQueryBuilder outerQuery = new SelectQueryBuilder();

			outerQuery.from(query, "pristine_query");

			// Every selected name is re-selected in its original order, casted when needed and
			// passed through otherwise, keeping its name as the alias.
			for (String name: names) {
				outerQuery.select(casts.getOrDefault(name, ef.col(name)), name);
			}

			return outerQuery;
		}
	}

	/**
	 * Logger shared by filter translation and cast messages.
	 */
	private static Logger logger = Logger.getLogger("dku.recipes.visual");
}
