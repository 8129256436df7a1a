/*
 * Tests an external SQL dataset by opening its connection, optionally listing the tables it can
 * see, optionally reading the schema of the configured table or query, comparing that schema with
 * the dataset's stored one, and reading a small typed preview through the dataset handler. Each
 * stage records its outcome in an ExternalSQLDatasetTestResult instead of throwing, so a failure
 * at one stage still returns the flags and errors of the stages before it. Locations built from
 * variables are resolved by pushing the first repeating-loop item onto DynamicLevelsStack and
 * popping it in a finally block.
 */
package com.daltetra.dip.datasets.sql;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.connections.MetastoreDBBasedConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datalayer.memimpl.MemTableAppendingOutput;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.SchemaDetection;
import com.daltetra.dip.datasets.dynamic.VariablesExpansionLoopItemsIterable;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.row.RowOrientedDatasetHandler;
import com.daltetra.dip.input.row.RowsInputSplit;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.server.SerializedMemTableSimple;
import com.daltetra.dip.shaker.services.TypeInferrer2;
import com.daltetra.dip.sql.OracleSQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.SchemaReader;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.variables.DynamicLevelsStack;
import com.daltetra.dip.variables.VariablesUtils;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ExternalSQLDatasetTestHandler extends AbstractSQLDatasetTestHandler {

    /**
     * Filled in by test; the OK flags tell callers which error fields apply, and tablesListOK is
     * also true when listing was not requested.
     */
    public static class ExternalSQLDatasetTestResult extends AbstractSQLDatasetTestHandler.SQLDatasetTestResult {
        public String suggestedName;

        public boolean tablesListOK;
        public List<SQLUtils.SQLTable> tablesList;
        public SerializedError tablesListError;

        public SQLUtils.SQLTable table;

        public boolean queryOK;
        public Schema querySchema;
        public SchemaReader.TablePartitionInfo tablePartitionInfo;
        public SerializedError queryError;

    }

    public ExternalSQLDatasetTestHandler(AuthCtx authCtx, Dataset dataset, DatasetHandler dh) {
        super(authCtx, dataset, dh);
    }

    /**
     * Same as the four-argument test, with table metadata fetched only when a table-mode test asks
     * for it.
     */
    public ExternalSQLDatasetTestResult test(boolean listTables, boolean testTableOrQuery, AuthCtx liu)
            throws Exception {
        return this.test(listTables, testTableOrQuery, false, liu);
    }

    public ExternalSQLDatasetTestResult test(boolean listTables, boolean testTableOrQuery, boolean getTableMetadata,
            AuthCtx liu)
            throws Exception {
        assert DatasetInspector.isSQLOrHive(dataset);

        ExternalSQLDatasetTestResult ret = new ExternalSQLDatasetTestResult();
        // A connection-only test returns right after the table metadata step, with no schema
        // detection or preview.
        ret.testedConnectionOnly = !testTableOrQuery;

        // Installs a dataset-testing resource-usage context only when the thread has none, so a
        // context set by an outer caller is kept.
        CurrentComputeResourceUsageContext.setInCurrentThreadIfNull(ComputeResourceUsageContext.forDatasetOrConnectionTesting(
                authCtx,
                dataset.getProjectKey(), dataset.getName()));

        // A name is suggested only when a table is configured; slufigyAndUnicize makes it unique
        // within the project.
        if (StringUtils.isNotBlank(config.table))
            ret.suggestedName = DatasetInspector.slufigyAndUnicize(dataset.getProjectKey(), dh.suggestName(), dao,
                    transactionService);

        boolean connectionSupportsWriteSQLComment;
        // The try-with-resources closes the connection holder on every exit, including the early
        // returns below; any exception not caught inside, such as the SecurityException, reaches
        // the outer catch and is reported as a connection failure.
        try (ConnRet cr = checkConfigDriverAndConnection(ret)) {
            if (!cr.cd.getConnection().isFreelyUsableBy(liu)) {
                throw new SecurityException("You may not test on connection " + cr.cd.getConnection().name);
            }
            // Read now because the comment check after the try block needs it once the connection
            // holder is closed.
            connectionSupportsWriteSQLComment = cr.cd.getDialect().supportsWriteSQLComment();
            SQLUtils.SQLTable tableConf = SQLUtils.resolveAndExpandSQLCatalogAndSchema(cr.cd, dataset.getProjectKey(),
                    config.catalog, config.schema);
            String resolvedCatalog = tableConf.getCatalog();
            String resolvedSchema = tableConf.getSchemaNullIfBlank();
            if (listTables) {
                try {
                    String catalog = null;
                    String schema = null;
                    // Metastore-backed connections list tables by their database name, with a
                    // blank name passed as null and the catalog left null.
                    if (cr.cd.getConnection() instanceof MetastoreDBBasedConnection) {
                        schema = ((MetastoreDBBasedConnection) cr.cd.getConnection()).getDatabaseName();
                        if (StringUtils.isBlank(schema)) {
                            schema = null;
                        }
                    } else {
                        if (!config.variablesExpansionLoopConfig.isEnabled()) {
                            catalog = resolvedCatalog;
                            schema = resolvedSchema;
                        } else {
                            // With the repeating loop enabled, catalog and schema are expanded
                            // from the first loop item only; an empty loop throws with this
                            // message, which the catch below records as a listing error.
                            JsonObject jo = VariablesExpansionLoopItemsIterable.firstIterationOnlyFailIfNone(
                                    authCtx, dataset.getProjectKey(), config.variablesExpansionLoopConfig,
                                    "Repeating dataset is empty, cannot guess schema");
                            try {
                                DynamicLevelsStack.pushLevel(jo);
                                AbstractSQLDatasetHandler.AbstractSQLConfig configWithJITResolvedTableLoc = (AbstractSQLDatasetHandler.AbstractSQLConfig) VariablesUtils.expandObjectFieldsAllowUnresolved(
                                        dataset.getProjectKey(),
                                        config, new String[]{"catalog", "table", "schema"});
                                catalog = configWithJITResolvedTableLoc.catalog;
                                schema = configWithJITResolvedTableLoc.schema;
                            } finally {
                                // Popping in finally keeps the stack balanced when expansion
                                // throws.
                                DynamicLevelsStack.popLevel();
                            }
                        }
                    }
                    ret.tablesList = SQLUtils.listTables(cr.cd, cr.jdbcConn, catalog, schema, cr.cd.getDialect());
                    ret.tablesListOK = true;
                    // Orders case-insensitively by catalog, then schema, then table, with blank
                    // parts treated as empty strings: schema PUBLIC with table b and schema public
                    // with table A tie on schema, so A sorts first.
                    Collections.sort(ret.tablesList, new Comparator<SQLUtils.SQLTable>() {
                        @Override
                        public int compare(SQLUtils.SQLTable a, SQLUtils.SQLTable b) {
                            String aCatalog = StringUtils.defaultIfBlank(a.getCatalog(), "");
                            String bCatalog = StringUtils.defaultIfBlank(b.getCatalog(), "");
                            int catalogCmp = aCatalog.compareToIgnoreCase(bCatalog);
                            if (catalogCmp != 0) {
                                return catalogCmp;
                            }

                            String aSchema = StringUtils.defaultIfBlank(a.getSchemaNullIfBlank(), "");
                            String bSchema = StringUtils.defaultIfBlank(b.getSchemaNullIfBlank(), "");
                            int schemaCmp = aSchema.compareToIgnoreCase(bSchema);
                            if (schemaCmp != 0) {
                                return schemaCmp;
                            }

                            String aTable = StringUtils.defaultIfBlank(a.getTable(), "");
                            String bTable = StringUtils.defaultIfBlank(b.getTable(), "");
                            return aTable.compareToIgnoreCase(bTable);
                        }
                    });
                } catch (Exception e) {
                    // A listing failure is recorded and the test goes on to the remaining stages.
                    logger.error("Failed to list tables", e);
                    ret.tablesListOK = false;
                    ret.tablesListError = new SerializedError(e, false);
                }
            } else {
                // Listing that was not requested counts as success.
                ret.tablesListOK = true;
            }

            // By operator precedence this runs when metadata is requested, or when a test is
            // requested and the dataset is in table mode.
            if (getTableMetadata || testTableOrQuery && config.mode.equals("table")) {
                String schema = resolvedSchema;
                if (cr.cd.getConnection() instanceof MetastoreDBBasedConnection) {
                    schema = ((MetastoreDBBasedConnection) cr.cd.getConnection()).getDatabaseName();
                    if (StringUtils.isBlank(schema)) {
                        schema = null;
                    }
                }
                if (!StringUtils.isBlank(config.table)) {
                    try {
                        // A metadata failure is only logged; ret.table then stays null and is
                        // passed as null to the table schema read below.
                        ret.table = SQLUtils.getTableMetadata(cr.cd, cr.jdbcConn, resolvedCatalog,
                                schema, config.table);
                    } catch (Exception e) {
                        logger.error("Could not retrieve table", e);
                    }
                }
            }

            // Connection-only tests stop here.
            if (!testTableOrQuery)
                return ret;

            try {
                AbstractSQLDatasetHandler.ReadTemporalMode effectiveDateonlyReadMode = OracleSQLDialect.adjustDateonlyReadMode(
                        config.dateonlyReadMode,
                        config.datetimenotzReadMode, cr.cd.getDialect(), dataset);

                // In query mode, a partitioned dataset needs a preview partition; its identifier
                // is parsed against the partitioning schema and the query is rewritten for that
                // one partition before its schema is read.
                if (config.mode.equals("query")) {
                    if (StringUtils.isBlank(config.query)) {
                        throw new IllegalArgumentException("query is empty");
                    }
                    String query = config.query;
                    if (dataset.getPartitioningSchema() != null && dataset.getPartitioningSchema().isPartitioned()) {
                        String previewPartition = config.previewPartition;
                        if (previewPartition == null) {
                            throw ErrorContext.iae(
                                    "In 'query' mode, the 'Preview Partition' parameter is mandatory for partitioned SQL datasets");
                        }
                        Partition p = PartitionFactory.fromIdentifier(dataset.getPartitioningSchema(),
                                previewPartition);
                        query = SQLUtils.getQueryForPartition(query, p);
                    }
                    SchemaReader.SchemaWithInfo querySchema = SchemaReader.getQuerySchemaWithInfo(authCtx,
                            cr.cd,
                            cr.jdbcConn,
                            query,
                            config.datetimenotzReadMode, effectiveDateonlyReadMode,
                            dataset.getSchema());
                    ret.querySchema = new Schema(querySchema.schema);
                } else if (config.mode.equals("table")) {
                    SchemaReader.SchemaWithInfo tableSchema;
                    // Table mode reads the schema, partition info and comments of the table; the
                    // loop path does the same with catalog, schema and table expanded from the
                    // first loop item.
                    if (!config.variablesExpansionLoopConfig.isEnabled()) {
                        tableSchema = SchemaReader.tryGetTableSchemaWithInfoAndComments(
                                authCtx, cr.cd,
                                cr.jdbcConn,
                                resolvedCatalog,
                                resolvedSchema,
                                config.table,
                                config.datetimenotzReadMode, effectiveDateonlyReadMode, dataset.getSchema(), ret.table);
                    } else {
                        JsonObject jo = VariablesExpansionLoopItemsIterable.firstIterationOnlyFailIfNone(
                                authCtx, dataset.getProjectKey(), config.variablesExpansionLoopConfig,
                                "Repeating dataset is empty, cannot guess schema");
                        try {
                            DynamicLevelsStack.pushLevel(jo);
                            AbstractSQLDatasetHandler.AbstractSQLConfig configWithJITResolvedTableLoc = (AbstractSQLDatasetHandler.AbstractSQLConfig) VariablesUtils.expandObjectFieldsAllowUnresolved(
                                    dataset.getProjectKey(),
                                    config, new String[]{"catalog", "table", "schema"});
                            tableSchema = SchemaReader.tryGetTableSchemaWithInfoAndComments(
                                    authCtx, cr.cd,
                                    cr.jdbcConn,
                                    configWithJITResolvedTableLoc.catalog,
                                    configWithJITResolvedTableLoc.schema,
                                    configWithJITResolvedTableLoc.table,
                                    config.datetimenotzReadMode, effectiveDateonlyReadMode, dataset.getSchema(),
                                    ret.table);
                        } finally {
                            DynamicLevelsStack.popLevel();
                        }
                    }
                    ret.querySchema = new Schema(tableSchema.schema);
                    ret.tablePartitionInfo = tableSchema.tablePartitionInfo;
                }

                ret.queryOK = true;
            } catch (Exception e) {
                // A failed schema read returns at once, so schema detection and preview are
                // skipped; this error is serialized with true as the second argument, the
                // connection error with false.
                logger.error("Query failed", e);

                ret.queryOK = false;
                ret.queryError = new SerializedError(e, true);
                return ret;
            }
        } catch (Exception e) {
            // A connection or setup failure leaves every later stage unrun.
            ret.connectionOK = false;
            ret.connectionError = new SerializedError(e, false);
            return ret;
        }

        // Compares the read schema with the stored one; a user-modified stored schema is preferred
        // with a warning, otherwise the schema from the data is preferred.
        ret.schemaDetection = SchemaDetection.handleDetectionResult(
                SchemaDetection.SchemaHandlingType.FIXED_TYPE_AND_SCHEMA, dataset.getSchema(),
                dataset.getSchema().userModified ? SchemaDetection.Mode.DETECTION_PREFER_USER_AND_WARN
                        : SchemaDetection.Mode.DETECTION_PREFER_DATA,
                ret.querySchema, false, dataset);

        // Comments are compared only when detection raised no warning, the dataset is in table
        // mode and the dialect can write SQL comments.
        if (ret.schemaDetection.warningLevel == null
                && config.mode.equals("table")
                && connectionSupportsWriteSQLComment) {
            // Schema is fine. Let's check for comments now
            SchemaDetection.updateDetectionResultWithCommentCheck(ret.schemaDetection, dataset.getSchema(),
                    ret.schemaDetection.detectedSchema);
        }

        logger.info("Gathering SQL table preview");

        // Clears the stored schema before the sample is read, and this method does not restore it;
        // schema detection above has already used it.
        dataset.setSchema(null);
        try {
            // The cast fails for a handler that is not row-oriented, and the catch below reports
            // that as a preview error.
            RowsInputSplit split = ((RowOrientedDatasetHandler) dh).getSampleSplit();
            MemTable mt = new MemTable();
            // Reads the sample split into an in-memory table under an extraction limit of 100;
            // type inference then runs over all of that table.
            split.push(new MemTableAppendingOutput(mt), mt, mt, new ExtractionLimit(100L), null, null);
            inferer.processFullAuto(null, mt);
            SerializedMemTableSimple smt = new SerializedMemTableSimple();
            smt.fromMemTable(mt, 0, mt.nrows());
            ret.preview = smt;
        } catch (Exception e) {
            logger.error("Failed to get preview", e);

            // A preview failure also sets queryOK to false even when the schema read succeeded, so
            // testSchemaConsistency then reports the dataset as empty.
            ret.queryOK = false;
            ret.queryError = new SerializedError(e, true);
            ret.previewErrorMsg = ExceptionUtils.getMessageWithCauses(e);
        }

        return ret;
    }

    /**
     * Runs a full test without listing tables; empty is set when either the schema read or the
     * preview failed, and the detection result is passed through unchanged.
     */
    @Override
    public DatasetTestHandler.SchemaConsistencyResult testSchemaConsistency() throws Exception {
        DatasetTestHandler.SchemaConsistencyResult ret = new DatasetTestHandler.SchemaConsistencyResult();
        ExternalSQLDatasetTestResult result = test(false, true, null);
        ret.empty = !result.queryOK;
        ret.result = result.schemaDetection;
        return ret;
    }

    /**
     * Returns an empty message list for any name.
     */
    @Override
    public InfoMessage.InfoMessages checkManagedDatasetNameSafety(String newDatasetName) {
        return new InfoMessage.InfoMessages();
    }

    /**
     * One inferrer for each handler instance, used by every preview that instance builds.
     */
    private TypeInferrer2 inferer = new TypeInferrer2();

    private final static DKULogger logger = DKULogger.getLogger("dku.datasets.sql");
}
