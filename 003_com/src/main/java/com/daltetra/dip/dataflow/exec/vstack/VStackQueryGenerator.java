/*
 * Builds one SQL statement that stacks several input datasets into the output dataset's schema, as
 * a union of one SELECT subquery per input. generateSQL decides where the recipe's post-filter
 * goes, asks generateCombinedQueries for the union, and wraps the union when the filter must run
 * after it or when Hive cannot take a bare top-level union. For each input, generateSubQuery maps
 * every output column to a source column, a constant, a partition id or a typed null according to
 * the schema merge mode. Partition filters, pre-filters, post-filters and insert casts are then
 * layered onto that subquery. setPartitioning is optional and must be called before generateSQL if
 * partition filters and target partition columns are to appear; otherwise those fields stay null.
 */
package com.daltetra.dip.dataflow.exec.vstack;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.QueryGenerationUtils;
import com.daltetra.dip.datasets.DatasetUtils;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.sql.HiveSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.CombinedSelectQueryBuilder;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class VStackQueryGenerator {

    /**
     * Static factory shared by all instances, used for the column, constant, null and partition-id
     * expressions placed in select lists.
     */
    private static ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();

    private VStackRecipePayloadParams params;
    private Map<String, Dataset> sources;
    private Dataset outputDataset;


    /**
     * These are set only through setPartitioning. When sourcePartitions is null no input gets a
     * partition filter, and when targetPartitionScheme is null no partition columns are added.
     */
    private Map<String, PartitioningScheme> sourcePartitionSchemes;
    private Map<String, List<Partition>> sourcePartitions;
    private PartitioningScheme targetPartitionScheme;

    public VStackQueryGenerator(VStackRecipePayloadParams params, Map<String, Dataset> sources, Dataset outputDataset) {
        this.params = params;
        this.sources = sources;
        this.outputDataset = outputDataset;
    }

    /**
     * Map keys are input dataset names as used in the virtual inputs. An input with no entry in
     * sourcePartitions gets no partition filter.
     */
    public void setPartitioning(Map<String, PartitioningScheme> sourcePartitionSchemes, Map<String, List<Partition>> sourcePartitions, PartitioningScheme targetPartitionScheme ) {
        this.sourcePartitionSchemes = sourcePartitionSchemes;
        this.sourcePartitions = sourcePartitions;
        this.targetPartitionScheme = targetPartitionScheme;
    }

    public String generateSQL(SQLDialect dialect) throws IOException {
        // When the dialect requires qualified column names, the post-filter is applied once over
        // the whole union. Otherwise it is pushed into each input's subquery, but only when it
        // would actually filter.
        boolean applyPostFilterAfterUnion = dialect.requireSourceColumnQualification();
        boolean perInputPostFilter = !applyPostFilterAfterUnion && QueryGenerationUtils.shouldPreFilter(params.postFilter);
        CombinedSelectQueryBuilder union = generateCombinedQueries(dialect, perInputPostFilter);
        // The union becomes a subquery under a random alias, and the filter is resolved against
        // the output dataset, because the union's rows already carry the output columns.
        if (applyPostFilterAfterUnion && QueryGenerationUtils.shouldPreFilter(params.postFilter)) {
            SelectQueryBuilder wrapped = new SelectQueryBuilder();
            if (params.addOriginColumn && dialect.needSubQueryForConstantInWhereClause()) {
                // explicitly select all output columns so that the origin column can be used in the post filter
                outputDataset.getSchema().getColumns().forEach(sc -> wrapped.select(sc.getName()));
            }
            wrapped.from(union, QueryUtils.safeRandomIdentifier("dku__vstack_postfilter_"));
            QueryGenerationUtils.preFilter(wrapped, params.postFilter, dialect, outputDataset, false);
            return wrapped.toSQL(dialect);
        } else if (dialect instanceof HiveSQLDialect hiveSQLDialect && !hiveSQLDialect.supportsTopLevelUnion()) {
            // we have to wrap the top level union with select * from (<my union>) in hive
            SelectQueryBuilder qb = new SelectQueryBuilder();
            qb.comment("Hive does not support top-level unions");
            qb.from(union, "wrapped");
            return qb.toSQL(dialect);
        } else {
            return union.toSQL(dialect);
        }
    }

    private CombinedSelectQueryBuilder generateCombinedQueries(SQLDialect dialect, boolean hasPerInputPostFilter) throws IOException {
        // Distinct on the post-filter is carried out by the union itself rather than by a WHERE
        // clause, so duplicates are removed across all inputs. A null postFilter means no
        // deduplication.
        boolean deduplicate = (params.postFilter != null && params.postFilter.distinct);
        CombinedSelectQueryBuilder union = CombinedSelectQueryBuilder.newUnion(deduplicate);

        for (VStackRecipePayloadParams.InputDesc inputDesc : params.virtualInputs) {
            // Each virtual input must name a key of sources; otherwise an error listing the known
            // names is thrown before any SQL is produced.
            if (!sources.containsKey(inputDesc.name)) {
                throw ErrorContext.iaef("Dataset '%s' is not in the recipe sources. Has %s", inputDesc.name, sources.keySet().toString());
            }

            Dataset source = sources.get(inputDesc.name);
            Schema inputSchema = source.getSchema();
            SQLUtils.SQLTable table = DatasetUtils.getResolvedTableWithSparkSQLFallback(source, dialect, params.engineParams);

            // partition filters are only applied on true tables
            boolean hasPartitionFilter = (sourcePartitions != null &&
                    sourcePartitions.get(inputDesc.name) != null  &&
                    table.isTrueTable());
            boolean hasInputPreFilter = QueryGenerationUtils.shouldPreFilter(inputDesc.preFilter);
            boolean hasAnyFilter = hasInputPreFilter || hasPerInputPostFilter;
            // add an alias to the source table to remove column ambiguity
            boolean needSourceAlias = dialect.requireSourceColumnQualification() && (hasPartitionFilter || hasAnyFilter);
            String sourceAlias = needSourceAlias ? QueryUtils.safeRandomIdentifier("dku__src_") : null;

            // Only REMAP mode reads this list; entry i names the input column that feeds output
            // column i.
            List<String> columnsMatch = inputDesc.columnsMatch;
            // compare input schema with output schema to generate a subquery
            Schema outputSchema = outputDataset.getSchema();

            SelectQueryBuilder subQuery;
            // The origin name and this input's label are passed only when the origin column is
            // enabled, so otherwise generateSubQuery never treats any column as the origin.
            if (params.addOriginColumn) {
               subQuery = generateSubQuery(table, sourceAlias, source, inputSchema, outputSchema, true, params.originColumnName, inputDesc.originLabel, columnsMatch, dialect);
            } else {
               subQuery = generateSubQuery(table, sourceAlias, source, inputSchema, outputSchema, false, null, null, columnsMatch, dialect);
            }

            if (targetPartitionScheme != null) {
                // repartition during insert: the upstream engine does not know anything about partition scheme of target,
                // so we need to force it during insert
                for (String col : targetPartitionScheme.getDimensionNames()) {
                    // Dimensions already present in the output schema were selected by the
                    // partition branch of generateSubQuery. Only absent ones are appended here,
                    // typed STRING because the schema has no such column.
                    if(outputSchema.getColumn(col) == null) {
                        SchemaColumn sc = outputSchema.getColumnOrDefault(col, Type.STRING);
                        subQuery.select(ef.dstPartitionId(sc, targetPartitionScheme.getDimension(col)), col);
                    }
                }
            }

            if (hasPartitionFilter) {
                ExpressionBuilder partitionFilterExpression = ExpressionUtils.getPartitionFilterClause(
                        sourcePartitionSchemes.get(inputDesc.name),
                        sources.get(inputDesc.name),
                        sourcePartitions.get(inputDesc.name),
                        dialect);
                // The partition clause is built from plain column names, so it is rewritten to use
                // the source alias whenever one was chosen.
                if(sourceAlias != null) {
                    ExpressionUtils.aliasColumns(partitionFilterExpression, sourceAlias);
                }
                subQuery.where(partitionFilterExpression);
            }
            // preFilter is called for every input. hasInputPreFilter only feeds the alias decision
            // above.
            QueryGenerationUtils.preFilter(subQuery, inputDesc.preFilter, dialect, source, false, sourceAlias);

            if (hasPerInputPostFilter) {
                Dataset postFilterDataset = source;
                String postFilterAlias = sourceAlias;
                // When the dialect cannot use the origin constant directly in a WHERE clause, the
                // subquery is wrapped so that the origin becomes a real column. The filter is then
                // resolved against the output schema with no alias, because the wrapper exposes
                // the output column names.
                if (params.addOriginColumn && dialect.needSubQueryForConstantInWhereClause()) {
                    subQuery = generateIntermediateSubQuery(subQuery);
                    postFilterDataset = outputDataset;
                    postFilterAlias = null;
                }
                QueryGenerationUtils.preFilter(subQuery, this.params.postFilter, dialect, postFilterDataset, false, postFilterAlias);

            }

            // Casts to the output types are added after every WHERE clause is attached. The
            // builder returned here replaces subQuery before it joins the union.
            subQuery = QueryGenerationUtils.applyInsertIntoCasts(subQuery, dialect, outputDataset);
            union.add(subQuery);
        }

        return union;

    }

    /**
     * Produces SELECT <same names> FROM (subquery) tableWithOriginal, so a computed column such as
     * the origin constant can be referenced by name in a WHERE clause on the wrapper.
     */
    private SelectQueryBuilder generateIntermediateSubQuery(SelectQueryBuilder subQuery) {
        SelectQueryBuilder query = new SelectQueryBuilder();
        subQuery.getSelectedNames().forEach(query::select);
        query.from(subQuery, "tableWithOriginal");
        return query;
    }

    /**
     * Builds the expression that converts col to targetType. TINYINT, SMALLINT and INT all use
     * castToInt, STRING uses the dialect's default varchar length, and any type without a case
     * returns col unchanged.
     */
    private ExpressionBuilder recast(ExpressionBuilder col, Type targetType, Dataset source, @Nullable SchemaColumn sc, SQLDialect dialect) {
        switch (targetType) {
            case TINYINT:
            case SMALLINT:
            case INT:
                return col.castToInt();
            case BIGINT:
                return col.castToBigint();
            case FLOAT:
                return col.castToFloat();
            case BOOLEAN:
                return col.castToBoolean();
            case DATE:
                // A plain date cast is used when the dataset is managed, when the source column is
                // unknown or not temporal, or when it is already DATE. Only unmanaged temporal
                // non-DATE columns try the schema-driven adjustment below.
                if (source.isManaged() || sc == null || !sc.getType().isTemporal() || sc.getType() == Type.DATE) {
                    logger.info("Column is not temporal or the dataset is managed, casting to date");
                    return col.castToDate();
                } else {
                    SchemaColumn adjustedSc = new SchemaColumn(sc).withType(Type.DATE).withTimestampNoTzAsDate(true);
                    ExpressionBuilder adjusted = ExpressionUtils.getAdjustedColumn(col, adjustedSc, source, dialect);
                    // This is a reference comparison. Getting back the very same object means no
                    // adjustment was made, so the plain cast is used instead.
                    if(adjusted == col) {
                        logger.info("Column was not adjusted as expected, casting to date");
                        return col.castToDate();
                    } else {
                        return adjusted;
                    }
                }
            case DATETIMENOTZ:
                return col.castToDatetimeNoTz();
            case STRING:
                return col.castToString(dialect.getDefaultVarcharLen());
            default:
                return col;
        }
    }

    /**
     * Returns SELECT ... FROM sourceTable with exactly one entry per output column, in output
     * order and named after the output column. For each column, the origin column takes
     * precedence, then target partition dimensions, and after that the merge mode decides.
     */
    private SelectQueryBuilder generateSubQuery(SQLUtils.SQLTable sourceTable, String sourceAlias, Dataset source,
                                                Schema inputSchema, Schema outputSchema,
                                                boolean addOriginColumn, String originColumnName, String originValue,
                                                List<String> columnsMatch,
                                                SQLDialect dialect) {
        // current query
        SelectQueryBuilder query = new SelectQueryBuilder();

        List<SchemaColumn> inputSchemaColumns = inputSchema.columns;

        // build different sub queries depending if the column was found in the input dataset
        Map<String, SchemaColumn> index = SchemaUtils.indexColumns(inputSchema);

        // Counts every output column, including origin and partition ones, so entry i of
        // selectedColumnsIndexes or columnsMatch always pairs with output column i.
        int columnNumber = 0;
        for (SchemaColumn sc : outputSchema.columns) {
            String colName = sc.getName();
            boolean columnExist = index.get(colName) != null;
            if (addOriginColumn && colName.equals(originColumnName)) {
                query.select(ef.cst(originValue), originColumnName);

            } else if (targetPartitionScheme != null && targetPartitionScheme.getDimension(colName) != null) {
                query.select(ef.dstPartitionId(sc, targetPartitionScheme.getDimension(colName)), colName);
            } else if (params.mode == VStackRecipePayloadParams.SchemaMergeMode.FROM_INDEX) {

                // Example: output [a, b, c], selectedColumnsIndexes [2, -1] and input [x, y, z].
                // Column a comes from z and is recast if the types differ. The -1 is out of range,
                // so b takes an input column named b or else a typed null. Column c lies past the
                // end of the list and follows the same by-name rule.
                if (columnNumber < this.params.selectedColumnsIndexes.size()) {
                    int targetColumnNumber = this.params.selectedColumnsIndexes.get(columnNumber);
                    // Effective mapping to a specific dataset column
                    if (targetColumnNumber >= 0 && targetColumnNumber < inputSchemaColumns.size()) {
                        SchemaColumn originColumn = inputSchemaColumns.get(targetColumnNumber);
                        String originName = originColumn.getName();
                        Type originType = originColumn.getType();
                        ExpressionBuilder col = ExpressionUtils.getAdjustedColumn(ef.col(originName), originName, source, dialect);
                        // A from-timezone adjustment already yields a date, so the type check
                        // below compares the target type against DATE rather than the stored type.
                        if(wasCastedToDate(col)) {
                            originType = Type.DATE;
                        }

                        if (!originType.equals(sc.getType())) {
                            col = recast(col, sc.getType(), source, originColumn, dialect);
                        }
                        query.select(col, colName);

                    } else {
                        // No mapping to dataset column (null selected column)
                        // We use a possible column of the same name to the target dataset. (userfriendly)
                        if (columnExist) {
                            ExpressionBuilder col = ExpressionUtils.getAdjustedColumn(ef.col(colName), colName, source, dialect);
                            query.select(col, colName);
                        } else {
                            // or null if none.
                            query.select(ef.nullValue(sc.getType(), sc.getMaxLength()), colName);
                        }
                    }

                } else {
                    // More target names than selected number of columns: We use a possible column
                    // of the same name to the target dataset. (userfriendly)
                    if (columnExist) {
                        ExpressionBuilder col = ExpressionUtils.getAdjustedColumn(ef.col(colName), colName, source, dialect);
                        query.select(col, colName);
                    } else {
                        query.select(ef.nullValue(sc.getType(), sc.getMaxLength()), colName);
                    }
                }

            } else if (params.mode == VStackRecipePayloadParams.SchemaMergeMode.REMAP) {
                String originName = null;
                SchemaColumn originSc = null;
                // An index past the end of columnsMatch, a null name and a blank name all produce
                // a typed null. A name not found in the input is still selected as a column, but
                // with no known type it is recast only if the adjustment turned it into a date.
                if (columnNumber < columnsMatch.size()) {
                    originName = columnsMatch.get(columnNumber);
                    if (originName != null) {
                        originSc = index.get(originName);
                    }
                }
                if (StringUtils.isNotBlank(originName)) {
                    Type originType = (originSc != null) ? originSc.getType() : null;
                    ExpressionBuilder col = ExpressionUtils.getAdjustedColumn(ef.col(originName), originName, source, dialect);
                    if(wasCastedToDate(col)) {
                        originType = Type.DATE;
                    }

                    if ((originType != null) && !sc.getType().equals(originType)) {
                        col = recast(col, sc.getType(), source, originSc, dialect);
                    }
                    query.select(col, colName);
                } else {
                    query.select(ef.nullValue(sc.getType(), sc.getMaxLength()), colName);
                }
            } else { // VStackRecipePayloadParams.mode.FROM_NAME
                // Only this mode replaces a -1 max length with the dialect default; in the other
                // modes, null values take the stored length.
                if (columnExist) {
                    ExpressionBuilder col = ExpressionUtils.getAdjustedColumn(ef.col(colName), colName, source, dialect);
                    query.select(col, colName);
                } else {
                    // maxlen -1 => replaced by the default varchar size
                    int maxLength = sc.getMaxLength() == -1 ? dialect.getDefaultVarcharLen() : sc.getMaxLength();
                    query.select(ef.nullValue(sc.getType(), maxLength), colName);
                }
            }
            columnNumber++;
        }


        query.from(sourceTable, sourceAlias);
        return query;
    }

    /**
     * Returns true only when the top node of the expression is a FROM_TIMEZONE or
     * FROM_TIMEZONE_NTZ operator; such operators nested deeper are not detected.
     */
    private boolean wasCastedToDate(ExpressionBuilder col) {
        if(col.expr instanceof QueryAst.OperatorExpr) {
            QueryUtils.OperatorType op = ((QueryAst.OperatorExpr)col.expr).op;
            return op == QueryUtils.OperatorType.FROM_TIMEZONE || op == QueryUtils.OperatorType.FROM_TIMEZONE_NTZ;
        } else {
            return false;
        }
    }

    /**
     * recast uses this logger to record which date conversion path it took.
     */
    static DKULogger logger = DKULogger.getLogger("dku.sql.union");
}
