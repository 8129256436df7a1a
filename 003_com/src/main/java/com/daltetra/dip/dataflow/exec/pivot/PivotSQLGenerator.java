/*
 * Builds the SQL for a pivot recipe in two stages. The input is first prepared from either a
 * resolved table or an existing select query, applying the pre-filter, computed columns and source
 * partitions. generateQuery then selects each needed column once, adds pivoted expressions for
 * every pivot and its modalities, and hands the result to GroupingQueryGenerator as the subquery
 * to aggregate. Partitioning is optional and must be set with setPartitioning before generateQuery
 * for it to take effect.
 */
package com.daltetra.dip.dataflow.exec.pivot;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dataflow.exec.QueryGenerationUtils;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.server.recipes.GroupingQueryGenerator;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

public class PivotSQLGenerator {
	protected final ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();
	protected final PivotRecipePayloadParams params;
	/**
	 * Each constructor sets its own input form and nulls the other, so sqlTable and sqlTableQuery
	 * are never both non-null; generateQueryForPivot picks the form from this.
	 */
	protected final SQLUtils.SQLTable sqlTable;
    protected final SelectQueryBuilder sqlTableQuery;
    protected final String sqlTableQueryName;
	protected final Dataset sourceDataset;
	protected final Dataset outputDataset;
	/**
	 * These three stay null unless setPartitioning is called. The source scheme and partitions go
	 * to input preparation, and the target scheme goes only to the grouping stage.
	 */
	protected PartitioningScheme sourcePartitionScheme;
	protected List<Partition> sourcePartitions;
	protected PartitioningScheme targetPartitionScheme;
	
	public PivotSQLGenerator(PivotRecipePayloadParams params, Dataset sourceDataset, SQLUtils.SQLTable sqlTable, Dataset outputDataset) {
        Preconditions.checkNotNull(params);
        Preconditions.checkNotNull(sourceDataset.getSchema(), "Input dataset has no schema");
        this.sourceDataset = sourceDataset;
        this.outputDataset = outputDataset;
        this.params = params;
        this.sqlTable = sqlTable;
        this.sqlTableQuery = null;
        this.sqlTableQueryName = null;
    }
	
	public PivotSQLGenerator(PivotRecipePayloadParams params, Dataset sourceDataset, SelectQueryBuilder sqlTableQuery, String sqlTableQueryName, Dataset outputDataset) {
        Preconditions.checkNotNull(params);
        Preconditions.checkNotNull(sourceDataset.getSchema(), "Input dataset has no schema");
        this.sourceDataset = sourceDataset;
        this.outputDataset = outputDataset;
        this.params = params;
        this.sqlTable = null;
        this.sqlTableQuery = sqlTableQuery;
        this.sqlTableQueryName = sqlTableQueryName;
    }
	
	public void setPartitioning(PartitioningScheme sourcePartitionScheme, List<Partition> sourcePartitions, PartitioningScheme targetPartitionScheme){
    	this.sourcePartitionScheme = sourcePartitionScheme;
    	this.sourcePartitions = sourcePartitions;
    	this.targetPartitionScheme = targetPartitionScheme;
    }
	
	public QueryGenerationUtils.SelectQueryBuilderAndSchema generateQueryForPivot(SQLDialect dialect){
		// The query form takes precedence; the table form is used only when no source query was
		// given.
		if(sqlTableQuery != null) {
			return QueryGenerationUtils.prepareInput(
					sqlTableQuery,
					sqlTableQueryName,
					dialect, 
					sourceDataset, 
					params.preFilter, 
					params.computedColumns,
					sourcePartitionScheme,
					sourcePartitions);
		}
		return QueryGenerationUtils.prepareInput(
				sqlTable,
				dialect, 
				sourceDataset, 
				params.preFilter, 
				params.computedColumns,
				sourcePartitionScheme,
				sourcePartitions);
	}

	public SelectQueryBuilder generateQuery(
			List<String> identifiers,
			List<PivotElementsModalitiesSnapshot.PivotElementsModalities> pivotElementsModalities,
			SQLDialect dialect, 
			boolean forceOutputColumnNameOverride) {
		
		final QueryGenerationUtils.SelectQueryBuilderAndSchema preparedInput = generateQueryForPivot(dialect);
		final Schema schemaToPivot = preparedInput.schema;
		final Dataset datasetToPivot = preparedInput.dataset;
		SelectQueryBuilder filteredQB = preparedInput.selectQueryBuilder;
		
		// keyColumns records every column already selected, so each identifier, other column,
		// pivot key and order column is selected once. Example: identifiers [a, b] with
		// otherColumns [b, c] select a, b and c, and filteredSchema gets those three columns in
		// that order.
		Set<String> keyColumns = Sets.newHashSet();
		Schema filteredSchema = new Schema();
		for (String key : identifiers) {
			if (keyColumns.contains(key)) {
				continue;
			}
			keyColumns.add(key);
			// Columns are looked up in the prepared input's schema, not the source dataset's, so
			// they reflect what prepareInput produced.
			filteredSchema.addColumn(schemaToPivot.getColumn(key));
			filteredQB.select(ef.col(key));
		}
		for (GroupingRecipePayloadParams.GroupingValue otherColumn : params.otherColumns) {
			if (keyColumns.contains(otherColumn.column)) {
				continue;
			}
			keyColumns.add(otherColumn.column);
			filteredSchema.addColumn(schemaToPivot.getColumn(otherColumn.column));
			filteredQB.select(ef.col(otherColumn.column));
		}
		for (PivotElement pivot : params.pivots) {
			this.generateForPivot(schemaToPivot, filteredQB, keyColumns, filteredSchema, pivot);
		}
		
		// Each pivot adds its pivoted expressions to the same query. filteredSchema is then
		// replaced by one extended with the resulting columns, so the grouping stage sees them.
		for (PivotElementsModalitiesSnapshot.PivotElementsModalities pivotElementModalities : pivotElementsModalities) {
			final PivotElementSQLGenerator pivotElementSQLGenerator = new PivotElementSQLGenerator(pivotElementModalities.pivotElement, schemaToPivot);
			pivotElementSQLGenerator.generatePivotedQuery(pivotElementModalities.pivotedModalities, filteredQB, dialect);
			filteredSchema = new PivotElementSchemaGenerator(schemaToPivot).generate(filteredSchema, pivotElementModalities.pivotedModalities);
		}
		
		GroupingRecipePayloadParams groupingParams = params.generateGroupingRecipeParams(identifiers, pivotElementsModalities, filteredSchema);

		// The grouping generator gets a dataset whose schema is filteredSchema, so it works on the
		// selected and pivoted columns only.
		Dataset filteredDataset = JSON.deepCopy(datasetToPivot).withSchema(filteredSchema);
		GroupingQueryGenerator subQueryGenerator = new GroupingQueryGenerator(
						groupingParams,
						filteredDataset,
						datasetToPivot.getParams(),
						filteredQB,
						"dku_filtered_query",
						outputDataset);
		
		// no need to provide source partitions, already done above
		// also, these partitions refer to regular source columns, not filtered ones (e.g. no column mapping)
		subQueryGenerator.setPartitioning(null, null, targetPartitionScheme);
		// The grouping generator's query is returned instead of filteredQB, which reaches it as
		// the subquery named dku_filtered_query.
		SelectQueryBuilder generateQuery = subQueryGenerator.generateQuery(
				dialect, params.getModalityMaxLength(dialect), forceOutputColumnNameOverride, true);
		
		return generateQuery;
	}

	/**
	 * Adds the columns a pivot needs that were not already selected: its key columns and, for
	 * values aggregated as first or last, their order column. It mutates keyColumns and
	 * filteredSchema in place, which generateQuery relies on. The value columns themselves are not
	 * selected here.
	 */
	private void generateForPivot(Schema schemaToPivot, SelectQueryBuilder filteredQB, Set<String> keyColumns, Schema filteredSchema, PivotElement pivot) {
		for (String key : pivot.keyColumns) {
			if (keyColumns.contains(key)) {
				continue;
			}
			keyColumns.add(key);
			filteredSchema.addColumn(schemaToPivot.getColumn(key));
			filteredQB.select(ef.col(key));
		}
		
		for (GroupingRecipePayloadParams.GroupingValue value : pivot.valueColumns) {
			if (value.first || value.last) {
				// This continue skips only the current value's order column; later values are
				// still checked.
				if (keyColumns.contains(value.orderColumn)) {
					continue;
				}
				keyColumns.add(value.orderColumn);
				filteredSchema.addColumn(schemaToPivot.getColumn(value.orderColumn));
				filteredQB.select(ef.col(value.orderColumn));
			}
		}
	}
}
