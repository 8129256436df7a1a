/*
 * Builds BigQuery SQL dataset handlers and picks one of four from the config mode and whether the
 * dataset is partitioned. The two table-mode handlers override read splits so that, when the limit
 * and filter allow it, a read is sent through executePush as a newline-joined "PREVIEW TABLE"
 * pseudo-SQL string instead of a SELECT. In every other case they defer to the generic split's
 * push. The partitioned table handler checks once, lazily, whether the dataset's partitioning
 * matches the table's own BigQuery partitioning. When it does, partitions are listed from
 * INFORMATION_SCHEMA.PARTITIONS and partition reads can use the preview with a WHERE clause.
 * Writes use the automatic fast path when the builder returns one, and otherwise a
 * BigQuerySQLTableOutput.
 */
package com.daltetra.dip.datasets.sql.bigquery;

import com.daltetra.common.stereotype.Unmodified;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.BigQueryConnection;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopItemsIterable;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.datasets.sql.GenericSQLDatasetMeta;
import com.daltetra.dip.datasets.sql.PartitionedSQLQueryDatasetHandler;
import com.daltetra.dip.datasets.sql.PartitionedSQLTableDatasetHandler;
import com.daltetra.dip.datasets.sql.SQLExceptionsParser;
import com.daltetra.dip.datasets.sql.SQLViaCloudAutoFastPathBuilder;
import com.daltetra.dip.datasets.sql.SQLViaCloudAutoFastPathOutput;
import com.daltetra.dip.datasets.sql.UnpartitionedSQLQueryDatasetHandler;
import com.daltetra.dip.datasets.sql.UnpartitionedSQLTableDatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.input.InputSplit;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.filter.InputFilter;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.row.RowSequenceInputSplit;
import com.daltetra.dip.input.row.RowsInputSplit;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.BigQueryUtils;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.SchemaReader;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.variables.DynamicLevelsStack;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.com.google.common.base.Joiner;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Dataset meta for the "BigQuery" type; dataset params are declared as BigQueryDatasetConfig, and
 * the handlers built here reuse the generic SQL split and output machinery with BigQuery-specific
 * overrides.
 */
public class BigQuerySQLDatasetMeta extends GenericSQLDatasetMeta {
    @Override
    public Class<? extends DatasetHandler.DatasetParams> paramsClass() {
        return BigQueryDatasetConfig.class;
    }

    @Override
    public String getType() {
        return "BigQuery";
    }

    @Override
    public boolean canRetrieveLastModifiedTime() {
        return true;
    }

    @Override
    public DatasetHandler build(AuthCtx authCtx, @Unmodified Dataset dataset) {
        // The params are cast to the generic SQL config, so any dataset passed here must carry an
        // AbstractSQLConfig subclass; a null mode is read as "table".
        AbstractSQLDatasetHandler.AbstractSQLConfig config = (AbstractSQLDatasetHandler.AbstractSQLConfig) dataset.getParams();
        String mode = config.mode != null ? config.mode : "table";
        // A dataset with no partitioning schema at all counts as unpartitioned, the same as one
        // whose schema reports no partitioning.
        boolean partitioned = dataset.getPartitioningSchema() != null && dataset.getPartitioningSchema().isPartitioned();
        switch (mode) {
            case "table":
                if (partitioned) {
                    return new BigQueryPartitionedSQLTableDatasetHandler(authCtx, dataset, this);
                } else {
                    return new BigQueryUnpartitionedSQLTableDatasetHandler(authCtx, dataset, this);
                }
            // Query mode uses the generic query handlers, so the preview, partition-listing and
            // write overrides in this file apply to table mode only.
            case "query":
                if (partitioned) {
                    return new PartitionedSQLQueryDatasetHandler(authCtx, dataset, this);
                } else {
                    return new UnpartitionedSQLQueryDatasetHandler(authCtx, dataset, this);
                }
            // Any other mode value fails with an illegal-argument error that quotes the value.
            default:
                throw ErrorContext.iaef("Invalid SQL dataset mode : '%s' expected 'query' or 'table'", mode);
        }
    }

    /**
     * Table handler for unpartitioned datasets; adds the preview read path and chooses the write
     * output.
     */
    private static class BigQueryUnpartitionedSQLTableDatasetHandler extends UnpartitionedSQLTableDatasetHandler {
        public BigQueryUnpartitionedSQLTableDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset, GenericSQLDatasetMeta meta) {
            super(authCtx, dataset, meta);
        }

        /**
         * Without a variables expansion loop this returns one split. With the loop, it builds one
         * split per loop item and wraps them in a RowSequenceInputSplit, so the items are read one
         * after another.
         */
        @Override
        public RowsInputSplit getSingleSplit() throws Exception {
            if (!rawAbstractConfig.variablesExpansionLoopConfig.isEnabled()) {
                return new BigQueryTableClauseSplit(null);
            } else {
                List<BigQueryTableClauseSplit> loopIterations = new ArrayList<>();
                for (JsonObject jo : new VariablesExpansionLoopItemsIterable(authCtx, dataset.getProjectKey(), rawAbstractConfig.variablesExpansionLoopConfig)) {
                    // Each split is constructed while that item's JSON level is on
                    // DynamicLevelsStack; closing the try removes the level before the next item
                    // is pushed.
                    try (AutoCloseable ignored = DynamicLevelsStack.withLevel(jo)) {
                        loopIterations.add(new BigQueryTableClauseSplit(null));
                    }
                }
                return new RowSequenceInputSplit(loopIterations);
            }
        }

        @Override
        public RowsInputSplit getSampleSplit() throws Exception {
            // A sample reads a single split, built under the level that
            // createVELoopSampleIterationFailIfNone returns.
            try (AutoCloseable ignored = DynamicLevelsStack.withLevel(createVELoopSampleIterationFailIfNone())) {
                return new BigQueryTableClauseSplit(null);
            }
        }

        /**
         * Split for the whole table; it tries the preview path first and otherwise falls back to
         * the generic SELECT-based push.
         */
        class BigQueryTableClauseSplit extends TableClauseSplit {
            protected BigQueryTableClauseSplit(InputFilter filter) {
                super(filter);
            }

            @Override
            public long push(ProcessorOutput out, ColumnFactory cf, RowFactory rf, @Nullable ExtractionLimit limit, InputSplitProgressListener listener, WarningsContext warningsContext) throws Exception {
                // A limit whose sampling method must be applied during push also rules out the
                // preview, because the preview string carries only a row count.
                if (canUseDirectTablePreview(limit, getConnectionData(), filter) && !handlesSamplingMethodDuringPush(limit)) {
                    //  We need to check if limit, filter allow to use table preview :
                    //  We can only use table preview with BigQuery default JDBC driver
                    //  We can't handle ordering as preview table has no ordering
                    //  Billing limit is 32bit positive
                    //  No filtering of records on refresh yet, no WHERE clause possible
                    try {
                        // The connection is opened inside the outer try, so an SQLException thrown
                        // while opening it is also turned into a datastore IO error.
                        SQLConnectionProvider.SQLConnectionWrapper conn = newConnection();
                        try {
                            // The cast assumes the dataset's connection is a BigQuery connection;
                            // the flag is taken from the dataset config and these connection
                            // params.
                            boolean forbidPreviewFallbackToSelect = shouldForbidPreviewFallbackToSelect(rawAbstractConfig, (BigQueryConnection.Params) getConnectionData().getConnection().getParams());
                            // The unpartitioned handler builds the preview from the just-in-time
                            // resolved table location, while the partitioned handler uses
                            // resolvedAbstractConfig.
                            String previewTablePseudoSQL = getPreviewTablePseudoSQL(limit, configWithJITResolvedTableLoc.catalog, configWithJITResolvedTableLoc.schema, configWithJITResolvedTableLoc.table, forbidPreviewFallbackToSelect);
                            return executePush(conn, previewTablePseudoSQL, out, cf, rf, limit, listener, warningsContext, true);
                        } finally {
                            logger.info("Exited push");
                            // The finally block runs whether executePush returns or throws, so the
                            // connection is rolled back and closed on both paths.
                            SQLUtils.unsafeRollbackAndClose(conn);
                        }
                    } catch (SQLException e) {
                        throw SQLExceptionsParser.newDatastoreIOException("Failed to read data from table", getConnectionData(), e, true);
                    }
                }
                // Reached when the preview cannot be used: ordering, a driver connection, a large
                // limit, an active filter or push-time sampling.
                return super.push(out, cf, rf, limit, listener, warningsContext);
            }
        }

        /**
         * The writability check runs first, so a connection that cannot be written fails before
         * any output is built; the targetSplit assertion is only checked when Java assertions are
         * enabled.
         */
        @Override
        public Output buildOutput(Partition targetPartition, int targetSplit, int resplitFactor, WarningsContext warningsContext) throws Exception {
            ConnectionUtils.checkConnectionWritable(authCtx, resolvedAbstractConfig.connection);
            assert targetSplit == 0;

            // A null result from the builder means the automatic fast path does not apply to this
            // write.
            SQLViaCloudAutoFastPathOutput fp = new SQLViaCloudAutoFastPathBuilder(this).buildIfCanUseAutoFastPath(targetPartition, warningsContext, false);
            if (fp != null) {
                logger.info("Using automatic fast-write SQL output");
                return fp;
            } else {
                logger.info("Using SQL output based on the BigQuery Storage Write API");
                return new BigQuerySQLTableOutput(this, targetPartition, warningsContext);
            }
        }
    }

    /**
     * Table handler for partitioned datasets; it lists partitions either from BigQuery metadata or
     * from a DISTINCT query over the partition columns, depending on whether the partitioning
     * matches.
     */
    private static class BigQueryPartitionedSQLTableDatasetHandler extends PartitionedSQLTableDatasetHandler {
        public static final String PARTITIONS_TABLE = "INFORMATION_SCHEMA.PARTITIONS";
        public static final String PARTITION_ID_COL = "PARTITION_ID";
        /**
         * BigQuery partition ids are accepted only when they consist entirely of ASCII digits.
         */
        private static final Pattern INTEGER_PATTERN = Pattern.compile("[0-9]+");
        /**
         * Holds null until the first partitionSchemeMatchesBigQuery call and the cached answer
         * after that; it is volatile because it is read outside the lock in double-checked
         * locking.
         */
        private volatile Boolean storedPartitionSchemeMatchesBigQuery = null;

        public BigQueryPartitionedSQLTableDatasetHandler(AuthCtx authCtx, @Unmodified Dataset dataset, GenericSQLDatasetMeta meta) {
            super(authCtx, dataset, meta);
        }

        /**
         * The SQL built here is run by the parent handler, and its rows are passed to
         * gatherPartitionsFromResultSet, whose parsing path depends on the same
         * partitionSchemeMatchesBigQuery check.
         */
        @Override
        protected String getListPartitionQuery() throws DKUSecurityException {
            SelectQueryBuilder builder = new SelectQueryBuilder();
            // DISTINCT returns each partition value once rather than once per row.
            builder.selectDistinct();
            // One row over the cap is fetched so that gatherPartitionsFromResultSet can tell
            // "exactly MAX_PARTITIONS" apart from "too many", and throw only in the second case.
            // When reading INFORMATION_SCHEMA.PARTITIONS, room is also left for BigQuery's two
            // special partition ids, which are not counted.
            builder.limit(partitionSchemeMatchesBigQuery() ? MAX_PARTITIONS + 3 : MAX_PARTITIONS + 1);
            // On a match, the query reads PARTITION_ID from the metadata view in the same catalog
            // and schema, keeping only rows whose table_name equals the dataset's table; for a
            // table "t" this becomes a filter on table_name = 't'.
            if (partitionSchemeMatchesBigQuery()) {
                builder.from(resolvedAbstractConfig.catalog, resolvedAbstractConfig.schema, PARTITIONS_TABLE, null);
                ExpressionBuilder.ExpressionBuilderFactory expressionBuilderFactory = new ExpressionBuilder.ExpressionBuilderFactory();
                ExpressionBuilder whereTable = expressionBuilderFactory.col("table_name").eq(resolvedAbstractConfig.table);
                builder.where(whereTable);
                builder.select(PARTITION_ID_COL);
            } else {
                // Without a match, each dimension's partition expression is selected under the
                // dimension's name, and the parent parses the result rows.
                boolean needDummyPartitionFilter = (resolvedAbstractConfig instanceof BigQueryDatasetConfig bigQueryConfig) && bigQueryConfig.requiresPartitionFilter;
                builder.from(resolvedAbstractConfig.catalog, resolvedAbstractConfig.schema, resolvedAbstractConfig.table, null);
                for (String dimensionName : dataset.getPartitioningSchema().getDimensionNames()) {
                    ExpressionBuilder partitioningExpression = ExpressionUtils.getPartitionColumnExpression(dimensionName, dataset, getDialect());
                    builder.select(partitioningExpression, dimensionName);
                    // When the BigQuery config sets requiresPartitionFilter, an IS NOT NULL
                    // condition on each dimension name gives the query a WHERE clause; rows with a
                    // null partition value are dropped from the listing.
                    if (needDummyPartitionFilter) {
                        ExpressionBuilder.ExpressionBuilderFactory expressionBuilderFactory = new ExpressionBuilder.ExpressionBuilderFactory();
                        builder.where(expressionBuilderFactory.col(dimensionName).isnotnull());
                    }
                }
            }
            // The query is rendered in the connection's dialect, which can throw
            // DKUSecurityException while it is being resolved.
            return builder.toSQL(getDialect());
        }

        @Override
        public RowsInputSplit getSingleSplit() throws Exception {
            // A variables expansion loop is not supported on partitioned tables, so a full read
            // fails here instead of building the split.
            throwIfVELoopConfigEnabled();
            return new BigQueryTableClauseSplit(null);
        }

        @Override
        public RowsInputSplit getSampleSplit() throws Exception {
            // Unlike getSingleSplit, the sample split does not check the loop configuration.
            return new BigQueryTableClauseSplit(null);
        }

        @Override
        public InputSplit getPartitionSplit(@Nullable Partition partition, @Nullable InputFilter filter) {
            return new BigQueryTablePartitionSplit(partition, filter);
        }

        @Override
        protected List<Partition> gatherPartitionsFromResultSet(ResultSet rs, SQLDialect dialect) throws SQLException, DataStoreIOException {
            if (!partitionSchemeMatchesBigQuery()) {
                return super.gatherPartitionsFromResultSet(rs, dialect);
            }


            PartitioningScheme partitionScheme = dataset.getPartitioningSchema();
            Dimension partitionDimension = partitionScheme.getSingleDimension();
            List<Partition> res = new ArrayList<>();
            long nbPartitions = 0;
            while (rs.next()) {
                String rawPartitionString = rs.getString(PARTITION_ID_COL);
                // A blank id stops the whole listing with an error rather than being skipped.
                if (StringUtils.isBlank(rawPartitionString)) {
                    throw ErrorContext.iae("One of the partition values for " + dataset.getFullName() + " is null or empty, unsupported");
                }

                // The two special ids are skipped before the count is incremented, which matches
                // the extra room left in the query's LIMIT.
                if ("__UNPARTITIONED__".equals(rawPartitionString) || "__NULL__".equals(rawPartitionString)) {
                    continue;
                }
                nbPartitions++;
                // Special rows aside, reaching row MAX_PARTITIONS + 1 means the table has more
                // partitions than allowed.
                if (nbPartitions > MAX_PARTITIONS) {
                    throw new DataStoreIOException("Maximum number of partitions has been reached (current limit is " + MAX_PARTITIONS + " partitions).");
                }
                // The count is checked before the digit test, so an id that is not all digits
                // still counts toward MAX_PARTITIONS even though it is only logged and skipped.
                if (!INTEGER_PATTERN.matcher(rawPartitionString).matches()) {
                    logger.warn("Invalid partition value for " + dataset.getFullName() + ": " + rawPartitionString);
                    continue;
                }

                String formattedPartitionString;
                // A time dimension takes the id reformatted with dashes, so for an HOUR dimension
                // "1234567890" becomes "1234-56-78-90". Any other dimension uses the digits as
                // they are, so "100" stays "100".
                if (partitionDimension instanceof TimeDimension timeDim) {
                    formattedPartitionString = formatTimeDimensionFromBigQueryPartitionId(rawPartitionString, timeDim);
                } else {
                    formattedPartitionString = rawPartitionString;
                }

                // Although we could be partitioning on several dimensions at once at the BigQuery level, we are sure that only the first dimension is used here thanks to storedPartitionSchemeMatchesBigQuery
                DimensionValue dimensionValue = partitionDimension.getValueFromId(formattedPartitionString);
                // Each result partition sets only the single dimension, with the value parsed from
                // the formatted id.
                Partition partition = new Partition(partitionScheme);
                partition.setDimensionValue(partitionDimension.getName(), dimensionValue);
                res.add(partition);
            }
            return res;
        }

        /**
         * The first call reads the table's partition info through the connection dialect and
         * compares it with the dataset's scheme. Later calls return the cached answer without
         * querying again, for as long as this handler exists.
         */
        private boolean partitionSchemeMatchesBigQuery() {
            if (storedPartitionSchemeMatchesBigQuery == null) {
                // Double-checked locking: the second null test inside the lock stops two threads
                // that passed the first test together from both querying BigQuery.
                synchronized (this) {
                    if (storedPartitionSchemeMatchesBigQuery == null) {
                        try {
                            AbstractSQLConnection sqlConnection = getDSSConnection();
                            SQLDialect dialect = sqlConnection.getDialect();
                            SchemaReader.TablePartitionInfo bigQueryPartitionInfo = dialect.retrieveTablePartitionInfo(authCtx, sqlConnection, resolvedAbstractConfig.catalog, resolvedAbstractConfig.schema, resolvedAbstractConfig.table);
                            storedPartitionSchemeMatchesBigQuery = BigQueryUtils.partitionSchemeMatches(dataset, bigQueryPartitionInfo);
                        } catch (Exception e) {
                            logger.warn("Could not gather partitioning info for BigQuery table for dataset " + dataset.getName(), e);
                            storedPartitionSchemeMatchesBigQuery = false;
                        }
                    }
                }
            }
            return storedPartitionSchemeMatchesBigQuery;
        }

        /**
         * Slices the leading digits of a time-based partition id: the id needs at least 4, 6, 8 or
         * 10 characters for YEAR, MONTH, DAY or HOUR, and any digits after that are ignored.
         */
        private String formatTimeDimensionFromBigQueryPartitionId(String rawString, TimeDimension dim) {
            return switch (dim.mappedPeriod) {
                case YEAR -> rawString.substring(0, 4);
                case MONTH -> rawString.substring(0, 4) + '-' + rawString.substring(4, 6);
                case DAY -> rawString.substring(0, 4) + '-' + rawString.substring(4, 6) + '-' + rawString.substring(6, 8);
                case HOUR -> rawString.substring(0, 4) + '-' + rawString.substring(4, 6) + '-' + rawString.substring(6, 8) + '-' + rawString.substring(8, 10);
            };
        }

        /**
         * Same preview logic as the unpartitioned split, except that the table location comes from
         * resolvedAbstractConfig.
         */
        class BigQueryTableClauseSplit extends TableClauseSplit {
            protected BigQueryTableClauseSplit(InputFilter filter) {
                super(filter);
            }

            @Override
            public long push(ProcessorOutput out, ColumnFactory cf, RowFactory rf, @Nullable ExtractionLimit limit, InputSplitProgressListener listener, WarningsContext warningsContext) throws Exception {
                //  We need to check if limit, filter allow to use table preview :
                //  We can only use table preview with BigQuery default JDBC driver
                //  We can't handle ordering as preview table has no ordering
                //  Billing limit is 32bit positive
                //  No filtering of records on refresh yet, no WHERE clause possible
                if (canUseDirectTablePreview(limit, getConnectionData(), filter) && !handlesSamplingMethodDuringPush(limit)) {
                    try {
                        SQLConnectionProvider.SQLConnectionWrapper conn = newConnection();
                        try {
                            boolean forbidPreviewFallbackToSelect = shouldForbidPreviewFallbackToSelect(rawAbstractConfig, (BigQueryConnection.Params) getConnectionData().getConnection().getParams());
                            String previewTablePseudoSQL = getPreviewTablePseudoSQL(limit, resolvedAbstractConfig.catalog, resolvedAbstractConfig.schema, resolvedAbstractConfig.table, forbidPreviewFallbackToSelect);
                            return executePush(conn, previewTablePseudoSQL, out, cf, rf, limit, listener, warningsContext, true);
                        } finally {
                            logger.info("Exited push");
                            SQLUtils.unsafeRollbackAndClose(conn);
                        }
                    } catch (SQLException e) {
                        throw SQLExceptionsParser.newDatastoreIOException("Failed to read data from table", getConnectionData(), e, true);
                    }
                }
                return super.push(out, cf, rf, limit, listener, warningsContext);
            }
        }

        /**
         * Split for one partition; the preview is used only when the partitioning matches
         * BigQuery, because the pseudo-SQL then carries that partition's WHERE clause.
         */
        class BigQueryTablePartitionSplit extends TablePartitionSplit {
            BigQueryTablePartitionSplit(@Nullable Partition partition, @Nullable InputFilter filter) {
                super(partition, filter);
            }

            @Override
            public long push(ProcessorOutput out, ColumnFactory cf, RowFactory rf, @Nullable ExtractionLimit limit, InputSplitProgressListener listener, WarningsContext warningsContext) throws Exception {
                if (partitionSchemeMatchesBigQuery() && canUseDirectTablePreview(limit, getConnectionData(), filter) && !handlesSamplingMethodDuringPush(limit)) {
                    String partitionWhereClause = "";
                    try {
                        // The parent's clause generation is reused, passing a sample clause built
                        // from the limit when there is one, to obtain the partition filter as SQL.
                        List<ExpressionBuilder> partitionClauses = super.generateClauses(limit != null ? QueryAst.SampleClause.sampleClause(limit) : null);
                        // Zero clauses or more than one clause leave the WHERE string empty, which
                        // triggers the fallback below instead of an error.
                        if (partitionClauses.size() != 1) {
                            logger.warnV("Expected exactly one partition dimension for BigQuery preview, but found {%s}", partitionClauses.size());
                        } else {
                            partitionWhereClause = partitionClauses.get(0).toSQL(getDialect());
                        }
                    } catch (SQLException e) {
                        logger.warn("Failed to generate the partition WHERE clause for preview table pseudo-SQL", e);
                    } catch (DKUSecurityException e) {
                        logger.warn("Failed to get dialect to generate partition WHERE clause for preview table pseudo-SQL", e);
                    }
                    // Failing to build the clause, whether through an exception or a wrong clause
                    // count, falls back to the generic SELECT push rather than failing the read.
                    if (StringUtils.isBlank(partitionWhereClause)) {
                        logger.warn("Could not generate the partition WHERE clause for preview table pseudo-SQL, falling back to standard SQL query");
                        return super.push(out, cf, rf, limit, listener, warningsContext);
                    }
                    try {
                        SQLConnectionProvider.SQLConnectionWrapper conn = newConnection();
                        try {
                            boolean forbidPreviewFallbackToSelect = shouldForbidPreviewFallbackToSelect(rawAbstractConfig, (BigQueryConnection.Params) getConnectionData().getConnection().getParams());
                            // The partition and its WHERE clause are appended to the pseudo-SQL,
                            // so the preview reads only this partition's rows.
                            String previewTablePseudoSQL = getPreviewTablePseudoSQL(limit, resolvedAbstractConfig.catalog, resolvedAbstractConfig.schema, resolvedAbstractConfig.table, forbidPreviewFallbackToSelect, partition, partitionWhereClause);
                            return executePush(conn, previewTablePseudoSQL, out, cf, rf, limit, listener, warningsContext, true);
                        } finally {
                            logger.info("Exited push");
                            SQLUtils.unsafeRollbackAndClose(conn);
                        }
                    } catch (SQLException e) {
                        throw SQLExceptionsParser.newDatastoreIOException("Failed to read data from table", getConnectionData(), e, true);
                    }
                }
                return super.push(out, cf, rf, limit, listener, warningsContext);
            }
        }

        @Override
        public Output buildOutput(Partition targetPartition, int targetSplit, int resplitFactor, WarningsContext warningsContext) throws Exception {
            // As in the unpartitioned handler, writing fails early when the connection is not
            // writable, before any fast-path decision.
            ConnectionUtils.checkConnectionWritable(authCtx, resolvedAbstractConfig.connection);
            assert targetSplit == 0;//only one split in SQL

            SQLViaCloudAutoFastPathOutput fp = new SQLViaCloudAutoFastPathBuilder(this).buildIfCanUseAutoFastPath(targetPartition, warningsContext, false);
            if (fp != null) {
                logger.info("Using automatic fast-write SQL output");
                return fp;
            } else {
                logger.info("Using SQL output based on the BigQuery Storage Write API");
                return new BigQuerySQLTableOutput(this, targetPartition, warningsContext);
            }
        }
    }

    /**
     * Table-wide form of the preview pseudo-SQL, with no partition lines.
     */
    protected static String getPreviewTablePseudoSQL(ExtractionLimit limit, String catalog, String schema, String table, boolean forbidPreviewFallbackToSelect) throws SQLException {
        return getPreviewTablePseudoSQL(limit, catalog, schema, table, forbidPreviewFallbackToSelect, null, null);
    }

    /* Forge pseudo-SQL to preview a BigQuery table.
     */
    protected static String getPreviewTablePseudoSQL(ExtractionLimit limit, String catalog, String schema, String table, boolean forbidPreviewFallbackToSelect, @Nullable Partition partition, @Nullable String partitionWhereClause) throws SQLException {
        // Schema and table must be non-blank, while a blank or null catalog becomes an empty line.
        // With limit 100, a blank catalog, schema "s", table "t" and false, the result is the
        // lines "PREVIEW TABLE", "", "s", "t", "100", "false".
        Preconditions.checkArgument(StringUtils.isNotBlank(schema), "BigQuery dataset Id cannot be empty or null.");
        Preconditions.checkArgument(StringUtils.isNotBlank(table), "BigQuery table Id cannot be empty or null.");

        List<String> parts = new ArrayList<>();
        parts.add("PREVIEW TABLE");
        parts.add(StringUtils.defaultIfBlank(catalog, ""));
        parts.add(schema);
        parts.add(table);
        // A null limit is written as -1.
        parts.add(String.valueOf(limit != null ? limit.maxRecords : -1));
        parts.add(String.valueOf(forbidPreviewFallbackToSelect));
        // The four partition lines are added only when the partition, at least one dimension name
        // and the WHERE clause are all present; only the first dimension is written.
        if (partition != null && !partition.getScheme().getDimensionNames().isEmpty() && partitionWhereClause != null) {
            String dimensionName = partition.getScheme().getDimensionNames().get(0);
            Dimension dimension = partition.getScheme().getDimension(dimensionName);
            if (dimension == null || !partition.getDimensionValues().containsKey(dimensionName)) {
                // A dimension missing from the scheme or from the partition's values makes the
                // whole preview fail with an SQLException, which the caller wraps as a datastore
                // IO error.
                throw new SQLException("Invalid dimension information for " + dimensionName + " in partition for preview table pseudo-SQL. Partition WHERE clause was: " + partitionWhereClause);
            }

            // The added lines are, in order, the dimension type, its name, the partition value id
            // and the WHERE clause.
            parts.add(dimension.getType());
            parts.add(dimensionName);
            parts.add(partition.getDimensionValues().get(dimensionName).id());
            parts.add(partitionWhereClause);
        }

        return Joiner.on("\n").join(parts);
    }

    /**
     * True only when none of the four blockers apply; the cast assumes BigQuery connection data.
     */
    private static boolean canUseDirectTablePreview(ExtractionLimit limit, SQLConnectionProvider.SQLConnectionData connectionData, InputFilter filter) {
        //  We can only use table preview with BigQuery default JDBC driver
        boolean useDriver = ((SQLConnectionProvider.BigQuerySQLConnectionData) connectionData).useDriver;
        return !useDriver
                //  We can't handle ordering as preview table has no ordering
                && !hasOrdering(limit)
                //  Billing limit is 32bit positive
                && !hasLargeMaxRecords(limit)
                //  No filtering of records on refresh yet, no WHERE clause possible
                && !hasFilter(filter);
    }

    private static boolean hasLargeMaxRecords(ExtractionLimit limit) {
        // Any limit of Integer.MAX_VALUE records or more, 2147483647 included, blocks the preview,
        // and a null limit never does.
        return limit != null && limit.maxRecords >= Integer.MAX_VALUE;
    }

    private static boolean hasOrdering(ExtractionLimit limit) {
        // Ordering blocks the preview only when it is enabled and has at least one rule; a
        // disabled ordering or an empty rule list is ignored.
        return limit != null && limit.ordering != null && limit.ordering.enabled && !limit.ordering.rules.isEmpty();
    }

    private static boolean hasFilter(InputFilter filter) {
        // A filter blocks the preview only when FilterDescUtils reports that it would actually
        // filter rows.
        return filter != null && FilterDescUtils.willFilter(filter.getFilter());
    }

    /**
     * Only a BigQuery dataset config can forbid the fallback, and it decides together with the
     * connection params; any other config type returns false.
     */
    private static boolean shouldForbidPreviewFallbackToSelect(AbstractSQLDatasetHandler.AbstractSQLConfig abstractSQLConfig, BigQueryConnection.Params connectionParams) {
        if (abstractSQLConfig instanceof BigQueryDatasetConfig bigQueryDatasetConfig) {
            return bigQueryDatasetConfig.shouldForbidPreviewFallbackToSelect(connectionParams);
        }
        return false;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.datasets.sql");
}
