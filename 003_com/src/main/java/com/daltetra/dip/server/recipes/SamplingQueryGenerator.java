/*
 * Builds a SELECT query that copies rows from a source table into the column layout of an output
 * dataset. Along the way it applies an optional row pre-filter, an optional source partition
 * filter, constant values for target partition columns, and an in-database random sampling clause
 * when the dialect supports one. Callers construct it, optionally call setPartitioning, then call
 * generateQuery or generateSQL. Until setPartitioning is called the partition fields stay null, so
 * no partition filter or partition constants are produced. The dialect decides where the sampling
 * clause goes: in FROM, in WHERE, or as ORDER BY plus LIMIT.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.QueryGenerationUtils;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.datasets.DatasetSelection;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.sql.H2SQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class SamplingQueryGenerator {
    static DKULogger logger = DKULogger.getLogger("dku.recipes.sampling");

    /**
     * Factory used to build the column references and partition-value constants of the select
     * list.
     */
    protected ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();
    protected FilterDesc filter;
    protected Dataset source;
    protected Dataset outputDataset;
    protected SQLUtils.SQLTable sqlTable;
    /**
     * May be null, which means no in-database sampling clause is ever generated.
     */
    private final DatasetSelection selection;

    protected PartitioningScheme sourcePartitionScheme;
    protected List<Partition> sourcePartitions;

    protected PartitioningScheme targetPartitionScheme;
    private Partition targetPartition;
    
    /**
     * The source must be non-null. A null outputDataset means every input column is copied under
     * its own name.
     */
    public SamplingQueryGenerator(FilterDesc filter, Dataset source, Dataset outputDataset, SQLUtils.SQLTable sqlTable, DatasetSelection selection) {
        this.outputDataset = outputDataset;
        Preconditions.checkNotNull(source);
        this.filter = filter;
        this.source = source;
        this.sqlTable = sqlTable;
        this.selection = selection;
    }
    
    /**
     * Must be called before generateQuery for partitions to affect the query. Any argument may be
     * null, and a null source scheme disables the partition WHERE clause.
     */
    public void setPartitioning(PartitioningScheme sourcePartitionScheme, List<Partition> sourcePartitions,
            PartitioningScheme targetPartitionScheme, Partition targetPartition) {
        this.sourcePartitionScheme = sourcePartitionScheme;
        this.sourcePartitions = sourcePartitions;
        this.targetPartitionScheme = targetPartitionScheme;
        this.targetPartition = targetPartition;
    }
    
    public String generateSQL(SQLDialect dialect) {
        return generateQuery(dialect).toSQL(dialect);
    }
    
    /** Check if this sampling, with this dialect, can be translated to SQL.
     * If not, you'll have to fetch the dataset rows and do the sampling in Java
     */
    public static boolean handlesSamplingMethod(DatasetSelection selection, SQLDialect dialect) {
        return getRandomSampleClauseLocation(selection, dialect) != SQLDialect.RandomSampleClauseLocation.NOT_SUPPORTED;
    }
    
    /**
     * A null selection maps to NOT_SUPPORTED, so every sampling branch in generateQuery is
     * skipped.
     */
    private static SQLDialect.RandomSampleClauseLocation getRandomSampleClauseLocation(DatasetSelection selection, SQLDialect dialect) {
        if (selection == null) {
            return SQLDialect.RandomSampleClauseLocation.NOT_SUPPORTED;
        }
        return dialect.getRandomSampleClauseLocation(selection.samplingMethod, selection.maxRecords, selection.targetRatio, selection.seed);
    }
    
    public SelectQueryBuilder generateQuery(SQLDialect dialect) {
        Schema inputSchema = source.getSchema();
        if (inputSchema == null) {
            throw ErrorContext.iae("Input dataset has no schema");
        }
        SelectQueryBuilder query = new SelectQueryBuilder();
        
        // With the H2 dialect, pre-filter translation errors are ignored instead of failing the
        // query.
        final boolean ignoreFilterTranslationError = dialect instanceof H2SQLDialect;

        // destination columns: we select these
        // if filling an existing dataset, those are the columns of that dataset
        // if creating a new dataset, the columns are those of the source of the copy
        // they can be in another order than the source one, and they might miss some and
        // have some extra


        // if random sampling is done at the dbms level
        SQLDialect.RandomSampleClauseLocation randomSampleClauseLocation = getRandomSampleClauseLocation(selection, dialect);
        QueryAst.SampleClause sample = null;
        if (randomSampleClauseLocation != SQLDialect.RandomSampleClauseLocation.NOT_SUPPORTED) {
            logger.debug("Random sampling will be done in database");
            // The clause object is built only when the dialect supports sampling. Otherwise it
            // stays null and the FROM call receives null.
            sample = QueryAst.SampleClause.sampleClause(selection);
        }

        // The partition filter applies only when a source scheme was set and the table reports
        // itself as a true table.
        boolean hasPartitionFilter = (sourcePartitionScheme != null && sqlTable.isTrueTable());
        boolean hasPreFilter = QueryGenerationUtils.shouldPreFilter(filter);
        // An alias is needed only when the dialect requires qualified columns and a WHERE
        // condition will reference source columns. The random suffix keeps it from clashing with
        // real identifiers.
        boolean needSourceAlias = dialect.requireSourceColumnQualification() && (hasPartitionFilter || hasPreFilter);
        final String sourceAlias = needSourceAlias ? QueryUtils.safeRandomIdentifier("dku__src_") : null;


        // from
        query.from(sqlTable, sourceAlias, randomSampleClauseLocation == SQLDialect.RandomSampleClauseLocation.FROM ? sample : null);

        // pre-filters (splitting/filtering rows by values)
        QueryGenerationUtils.preFilter(query, filter, dialect, source, ignoreFilterTranslationError, sourceAlias);
        
        
        // Output columns whose names match a target partition dimension are emitted as constants
        // rather than read from the source.
        Map<String, DimensionValue> partitionValues = Maps.newHashMap();
        if (targetPartition != null) {
            partitionValues.putAll(targetPartition.getDimensionValues());
        }
        Schema selectedSchema;
        Schema producedSchema;
        if (this.outputDataset != null) {
            // Output columns are matched to input columns, case-insensitively when the input has no case-only duplicates
            selectedSchema = new Schema();
            producedSchema = new Schema();
            // Case-insensitive matching is allowed only if no two input columns differ only in
            // case. For example, "Id" and "ID" both lowercase to "id", so the loop stops and every
            // output column is looked up by exact name.
            boolean canCheckUsingLowercase = true;
            Map<String, SchemaColumn> lowercasedColumns = Maps.newHashMap();
            for (SchemaColumn c: inputSchema.getColumns()) {
                String lowercased = c.getName().toLowerCase();
                if (lowercasedColumns.containsKey(lowercased)) {
                    canCheckUsingLowercase = false;
                    break;
                } else {
                    lowercasedColumns.put(lowercased, c);
                }
            }
            // Each output column, in output order, adds one entry to both schemas at the same
            // index, so the select loop can pair them by position.
            for (SchemaColumn column : this.outputDataset.getSchema().getColumns()) {
                SchemaColumn inputColumn;
                if (canCheckUsingLowercase) {
                    inputColumn = lowercasedColumns.get(column.getName().toLowerCase());
                } else {
                    inputColumn = inputSchema.getColumn(column.getName());
                }
                // A column missing from the input is accepted only if its exact name is a target
                // partition dimension; otherwise the query cannot be built.
                if (inputColumn == null) {
                    if (partitionValues.containsKey(column.getName())) {
                        producedSchema.addColumn(column);
                        selectedSchema.addColumn(column);
                    } else {
                        throw ErrorContext.iae("Column " + column.getName() + " not in input");
                    }
                } else {
                    producedSchema.addColumn(column);
                    // The selected schema keeps the input column (its real name and type), while
                    // the produced schema keeps the output column, whose name becomes the alias.
                    selectedSchema.addColumn(inputColumn);
                }
            }
        } else {
            // When creating the dataset, all the input columns are copied
            selectedSchema = inputSchema;
            producedSchema = inputSchema;
        }

        // select
        SQLDialect.InsertIntoCaster insertIntoCaster = dialect.getInsertIntoCaster(this.outputDataset);
        for (int i = 0; i < selectedSchema.getColumns().size(); ++i) {
            SchemaColumn schemaColumn = selectedSchema.getColumns().get(i);
            SchemaColumn outputColumn = producedSchema.getColumns().get(i);
            ExpressionBuilder col;
            // For a partition column absent from the input, the selected name is the output column
            // name, so this lookup matches it.
            if (partitionValues.containsKey(schemaColumn.getName())) {
                col = ef.dstPartitionValue(schemaColumn, partitionValues.get(schemaColumn.getName()), dialect);
            } else {
                // The raw column reference is passed through getAdjustedColumn, which may rewrite
                // it depending on the source dataset and dialect.
                col = ExpressionUtils.getAdjustedColumn(ef.col(schemaColumn.getName()), schemaColumn, this.source, dialect);
            }
            // Aliasing with the output name makes the result columns line up with the output
            // schema.
            query.select(insertIntoCaster.castIfNeeded(col, outputColumn), outputColumn.getName());
        }
        
        // where
        if (hasPartitionFilter) {
            ExpressionBuilder partitionFilterExpression = ExpressionUtils.getPartitionFilterClause(sourcePartitionScheme, source, sourcePartitions, dialect);
            // When the dialect requires qualified columns, the partition filter's columns get the
            // same alias as the FROM table.
            if (partitionFilterExpression != null && sourceAlias != null) {
                ExpressionUtils.aliasColumns(partitionFilterExpression, sourceAlias);
            }
            query.where(partitionFilterExpression);
        }
        // In the WHERE case, the dialect's random predicate is added to the earlier conditions. In
        // the ORDER_BY_AND_LIMIT case, rows are ordered by the random expression and only the
        // first maxRecords are kept.
        if (randomSampleClauseLocation == SQLDialect.RandomSampleClauseLocation.WHERE) {
            query.where(new ExpressionBuilder.ExpressionBuilderFactory().expr(dialect.getRandomSampleClause(sample)));
        } else if (randomSampleClauseLocation == SQLDialect.RandomSampleClauseLocation.ORDER_BY_AND_LIMIT) {
            query.order(new ExpressionBuilder.ExpressionBuilderFactory().expr(dialect.getRandomSampleClause(sample)));
            query.limit(selection.maxRecords);
        }
        return query;
    }
}
