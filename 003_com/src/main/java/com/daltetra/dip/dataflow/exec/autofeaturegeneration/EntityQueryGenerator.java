/*
 * Builds the SELECT statement for one relationship-graph node: it selects the node's base columns,
 * then adds one derived column per entity feature (date parts, character count or word count). A
 * node that has an entry in viewNameByDataset is read from that view as it stands. Any other node
 * is first checked against datasetsMap and sqlTablesMap, and if its dataset is unmanaged each
 * column read from it goes through ExpressionUtils.getAdjustedColumn. Source columns are qualified
 * with a fixed table alias only when the dialect requires it, and the root node's query gets casts
 * for targetDataset before it is rendered in the dialect.
 */
package com.daltetra.dip.dataflow.exec.autofeaturegeneration;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.exec.QueryGenerationUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.sql.DatePart;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.ErrorContext;

import java.util.List;
import java.util.Map;

public class EntityQueryGenerator {
	/**
	 * Alias given to the FROM table only when the dialect requires qualified source columns;
	 * sourceColumn tests the same condition, so the two must stay in step.
	 */
	private static final String SOURCE_TABLE_ALIAS = "dku__afg_source";

	private final Map<String, Dataset> datasetsMap;
	private final Map<String, SQLUtils.SQLTable> sqlTablesMap;
	/**
	 * Keyed by node id; the mapped name is also used as the key into sqlTablesMap.
	 */
	private final Map<Integer, String> viewNameByDataset;

	private final SQLDialect dialect;
	private final Dataset targetDataset;

	public EntityQueryGenerator(Map<String, Dataset> datasetsMap, Map<String, SQLUtils.SQLTable> sqlTablesMap, SQLDialect dialect,
			Map<Integer, String> viewNameByDataset, Dataset targetDataset) {
		this.datasetsMap = datasetsMap;
		this.sqlTablesMap = sqlTablesMap;
		this.viewNameByDataset = viewNameByDataset;
		this.dialect = dialect;
		this.targetDataset = targetDataset;
	}

	/**
	 * Returns SQL text: the base columns come first, then one column per feature in list order,
	 * each under the feature's alias.
	 */
	public String generateQuery(RelationshipGraph.Node node, List<FeatureContainer> entityFeatures) {
		SelectQueryBuilder queryBuilder = new SelectQueryBuilder();
		ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();
		int nodeId = node.getId();
		String datasetName = node.getDatasetName();

		// The dataset stays null for a node backed by a view, which skips both the validation and
		// the unmanaged-column adjustment below.
		Dataset dataset = null;
		if (!viewNameByDataset.containsKey(nodeId)) {
			checkInput(datasetName);
			checkColumnsValidity(datasetName, node.getColumnsForComputation());
			dataset = datasetsMap.get(datasetName);
		}
		// For example, node 3 mapped to "v3" reads the table "v3", while an unmapped node reads
		// the table named after its dataset, which checkInput has already confirmed is present.
		String tableName = viewNameByDataset.getOrDefault(nodeId, datasetName);
		SQLUtils.SQLTable table = sqlTablesMap.get(tableName);

		QueryAst.TableLike sourceTable = queryBuilder.from(table, dialect.requireSourceColumnQualification() ? SOURCE_TABLE_ALIAS : null);

		// The root selects only its columns for computation; any other node selects every schema
		// column name.
		if (node.isRoot()) {
			for (ColumnForComputation column : node.getColumnsForComputation()) {
				ExpressionBuilder col = sourceColumn(ebf, sourceTable, column.name);
				if (dataset != null && !dataset.isManaged()) {
					col = ExpressionUtils.getAdjustedColumn(col, column.name, dataset, dialect);
				}
				queryBuilder.select(col, column.name);
			}
		} else {
			for (String columnName : node.getSchemaColumnNames()) {
				ExpressionBuilder col = sourceColumn(ebf, sourceTable, columnName);
				if (dataset != null && !dataset.isManaged()) {
					col = ExpressionUtils.getAdjustedColumn(col, columnName, dataset, dialect);
				}
				queryBuilder.select(col, columnName);
			}
		}

		// A feature that matches none of the cases below falls to default and adds no column.
		for (FeatureContainer entityFeature : entityFeatures) {
			ExpressionBuilder inputColumn = sourceColumn(ebf, sourceTable, entityFeature.inputColumn);
			if (dataset != null && !dataset.isManaged()) {
				inputColumn = ExpressionUtils.getAdjustedColumn(inputColumn, entityFeature.inputColumn, dataset, dialect);
			}

			AutoFeatureGenerationRecipePayloadParams.Feature featureToApply = entityFeature.featureToApply;
			switch (featureToApply) {
			case MONTH_OF_YEAR:
			case DAY_OF_MONTH:
			case YEAR:
			case DAY_OF_WEEK:
			case HOUR_OF_DAY:
			case WEEK_OF_YEAR:
				// The inner switch maps the recipe feature to the SQL DatePart of the same name;
				// its default branch cannot be reached under the outer case labels.
				DatePart datePart = null;
				switch (featureToApply) {
				case MONTH_OF_YEAR:
					datePart = DatePart.MONTH_OF_YEAR;
					break;
				case DAY_OF_MONTH:
					datePart = DatePart.DAY_OF_MONTH;
					break;
				case YEAR:
					datePart = DatePart.YEAR;
					break;
				case DAY_OF_WEEK:
					datePart = DatePart.DAY_OF_WEEK;
					break;
				case HOUR_OF_DAY:
					datePart = DatePart.HOUR_OF_DAY;
					break;
				case WEEK_OF_YEAR:
					datePart = DatePart.WEEK_OF_YEAR;
					break;
				default:
					break;
				}
				// DATEONLY and DATETIMENOTZ inputs have their own extraction functions, and any
				// other type uses the generic datePart; in every case the result is cast to
				// BIGINT.
				if (entityFeature.inputColumnType == Type.DATEONLY) {
					queryBuilder.select(inputColumn.dateonlyPart(datePart.name()).castToBigint(), entityFeature.alias);
				} else if (entityFeature.inputColumnType == Type.DATETIMENOTZ) {
					queryBuilder.select(inputColumn.datetimenotzPart(datePart.name()).castToBigint(), entityFeature.alias);
				} else {
					queryBuilder.select(inputColumn.datePart(datePart.name()).castToBigint(), entityFeature.alias);
				}
				break;
			case CHARACTER_COUNT:
				queryBuilder.select(inputColumn.length(), entityFeature.alias);
				break;
			case WORD_COUNT:
				ExpressionBuilder cleanedInput;
				// Without regex support, spaces are collapsed by two literal replacements: four
				// spaces become two after the triple replace, then one after the double replace.
				if (dialect.regexSupport() == SQLDialect.RegexSupport.NONE) {
					cleanedInput = inputColumn.replace("   ", " ").replace("  ", " ");
				} else {
					String pattern = "\\s+";
					cleanedInput = inputColumn.regexpReplace(ebf.cst(pattern), " ");
				}
				// Word count is the number of spaces left plus one: "a b c" has length 5, or 3
				// without spaces, so 5 - 3 + 1 = 3; an empty string gives 1.
				ExpressionBuilder inputNoSpaces = cleanedInput.replace(" ", "");
				ExpressionBuilder lengthDifference = cleanedInput.length().minus(inputNoSpaces.length());
				queryBuilder.select(lengthDifference.plus(1), entityFeature.alias);
				break;
			default:
				break;
			}
		}

		// Only the root query is cast to match targetDataset; the queries for other nodes become
		// intermediate views.
		if (node.isRoot()) {
			queryBuilder = QueryGenerationUtils.applyInsertIntoCasts(queryBuilder, dialect, targetDataset);
		}

		return queryBuilder.toSQL(dialect);
	}

	/**
	 * The column is qualified with sourceTable when the dialect requires it, otherwise it is a
	 * bare name.
	 */
	private ExpressionBuilder sourceColumn(ExpressionBuilder.ExpressionBuilderFactory ebf, QueryAst.TableLike sourceTable, String columnName) {
		if (dialect.requireSourceColumnQualification()) {
			return ebf.col(sourceTable, columnName);
		} else {
			return ebf.col(columnName);
		}
	}

	/**
	 * Both maps are keyed by the dataset name; the table check ensures generateQuery finds a table
	 * for a node that is not backed by a view.
	 */
	private void checkInput(String datasetName) {
		if (!datasetsMap.containsKey(datasetName)) {
			throw ErrorContext.iae(String.format("Failed to retrieve the input dataset '%s': dataset is null", datasetName));
		}
		if (!sqlTablesMap.containsKey(datasetName)) {
			throw ErrorContext.iae(String.format("Failed to retrieve the input SQL table '%s': table is null", datasetName));
		}
	}

	/**
	 * Must run after checkInput, because the dataset is fetched here without a null check; it
	 * fails on the first selected column that is missing from the schema.
	 */
	private void checkColumnsValidity(String datasetName, List<ColumnForComputation> selectedColumns) {
		Schema datasetSchema = datasetsMap.get(datasetName).getSchema();
		if (datasetSchema == null) {
			throw ErrorContext.iae(String.format("The schema of the dataset '%s' is empty'.", datasetName));
		}

		for (ColumnForComputation columnForComputation : selectedColumns) {
			if (!datasetSchema.hasColumn(columnForComputation.name)) {
				throw ErrorContext.iae(String.format("The selected column '%s' does not belong to the schema of the dataset '%s'.", columnForComputation.name, datasetName));
			}
		}
	}
}
