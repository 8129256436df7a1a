/*
 * Probes an Iceberg dataset. It suggests a name, checks that the connection yields a catalog, and
 * can optionally load the configured table, convert and compare its schema, sample rows for a
 * preview, and list the tables in the namespace. All catalog work runs inside one privileged
 * action executed as the user returned by IcebergUtils.getUgi, and the catalog is closed when that
 * action ends. Outcomes are recorded stage by stage in a TestResult rather than thrown, so a
 * caller can see which step failed. The handler passed to the constructor is released by close().
 */
package com.daltetra.dip.datasets.iceberg;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datalayer.memimpl.MemTableAppendingOutput;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.SchemaDetection;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.input.row.RowsInputSplit;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.server.SerializedMemTableSimple;
import com.daltetra.dip.shaker.services.TypeInferrer2;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dss.shadelib.org.apache.iceberg.Schema;
import com.daltetra.dss.shadelib.org.apache.iceberg.Table;
import com.daltetra.dss.shadelib.org.apache.iceberg.catalog.Catalog;
import com.daltetra.dss.shadelib.org.apache.iceberg.catalog.Namespace;
import com.daltetra.dss.shadelib.org.apache.iceberg.catalog.TableIdentifier;

import java.io.Closeable;
import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class IcebergDatasetTestHandler implements DatasetTestHandler {

    @Autowired
    private DatasetsDAO dao;

    @Autowired
    private TransactionService transactionService;

    protected final Dataset dataset;
    protected final AuthCtx authCtx;
    /**
     * This field is not final because close() nulls it, so a second close() does nothing.
     */
    protected IcebergDatasetHandler handler;

    /**
     * Result holder grouped by stage: connection, listing, table, schema match and preview. Each
     * stage has an ok flag and may carry a message and a serialized error. listingOk starts true,
     * so it only becomes false when listing is refused.
     */
    public static class TestResult {
        public boolean testedConnectionOnly;
        public String suggestedName;
        public boolean connectionOk;
        public String connectionErrorMsg;
        public SerializedError connectionError;
        public List<String> tablesList;
        public boolean listingOk = true;
        public String listingErrorMsg;
        public boolean canOverrideIcebergDatasetLocation;
        public boolean tableExists;
        public com.daltetra.dip.coremodel.Schema tableSchema;
        public boolean tableOk;
        public String tableErrorMsg;
        public SerializedError tableError;
        public boolean schemaMatchesTable;
        public String schemaMismatchMsg;
        public SerializedMemTableSimple preview;
        public boolean previewOk;
        public String previewErrorMsg;
        public SerializedError previewError;
    }

    /**
     * A per-instance type inferrer, used only to type the preview sample.
     */
    private final TypeInferrer2 inferrer = new TypeInferrer2();

    public IcebergDatasetTestHandler(AuthCtx authCtx, Dataset dataset, IcebergDatasetHandler handler) {
        this.authCtx = authCtx;
        this.dataset = dataset;
        this.handler = handler;
    }

    @Override
    public void close() throws IOException {
        // The handler is nulled in finally, so it is dropped even when its close() throws.
        if (handler != null) {
            try {
                handler.close();
            } finally {
                handler = null;
            }
        }
    }

    /**
     * Runs the stages listed in the file description. testTable enables table loading and the
     * preview, listTables enables the listing, and maxSamples caps the number of preview rows (0
     * skips the preview). Catalog or listing failures are caught and reported as connection errors
     * rather than propagated. Name suggestion and config resolution are outside that catch.
     */
    public TestResult test(boolean testTable, boolean listTables, int maxSamples) throws Exception {
        // This only runs when assertions are enabled; it checks that the dataset really is of type
        // "iceberg".
        assert dataset.getType().equals(IcebergDatasetMeta.INSTANCE.getType());
        IcebergDatasetParams config = handler.getResolvedConfig();
        logger.info("Testing, dataset = " + dataset.getName() + " testTable = " + testTable + " listTables=" + listTables + " maxSamples=" +maxSamples);
        final TestResult result = new TestResult();
        result.testedConnectionOnly = !testTable;

        // The name suggestion uses a separate handler from the factory, closed right away by
        // try-with-resources, so it does not touch this.handler.
        try (DatasetHandler dhForName = DatasetHandlerFactory.build(authCtx, dataset)) {
            result.suggestedName = DatasetInspector.slufigyAndUnicize(dataset.getProjectKey(), dhForName.suggestName(), dao, transactionService);
        }

        // Without a connection, the method returns before any catalog access. Table and listing
        // fields keep their defaults.
        if (StringUtils.isBlank(config.connection)) {
            result.connectionOk = false;
            result.connectionErrorMsg = String.format("Missing connection for dataset %s", dataset.getName());
            return result;
        }

        // This is read before the catalog action, so it is reported even when the connection later
        // fails.
        result.canOverrideIcebergDatasetLocation = handler.getConnection().params.canOverrideDefaultLocationInManagedDataset;

        // Catalog access runs as the connection's user
        try {
            PrivilegedExceptionAction<Void> action = () -> {
                // The catalog is obtained outside the inner try. If creating it fails, there is
                // nothing to close and the exception reaches the outer catch as a connection
                // failure.
                Catalog icebergCatalog = handler.getOrCreateIcebergCatalog();
                try {
                    // Once a catalog exists, the connection counts as OK. Table and preview errors
                    // are caught inside and leave this true, but an exception escaping the action
                    // resets it in the outer catch.
                    result.connectionOk = true;

                    if (testTable) {
                        try {
                            Namespace ns = handler.resolveNamespace();
                            if (IcebergUtils.isSnowflakeDatabaseNamespace(icebergCatalog, ns)) {
                                result.listingOk = false;
                                // Returning here ends the whole action, so the listing step below
                                // is also skipped for this namespace.
                                result.listingErrorMsg = String.format("Namespace '%s' should be a schema namespace to test tables. ", ns);
                                return null;
                            }
                            TableIdentifier tableId = handler.resolveTableIdentifier();
                            // tableExists is recorded before loading. If loadTable then fails, the
                            // catch below marks the table as not OK while tableExists keeps its
                            // value.
                            result.tableExists = icebergCatalog.tableExists(tableId);
                            Table table = icebergCatalog.loadTable(tableId);
                            Schema schema = table.schema();
                            logger.info("Iceberg schema is " + schema);
                            IcebergSchemaConverter converter = new IcebergSchemaConverter(handler.getConnection().isCaseInsensitive());
                            result.tableSchema = converter.convert(schema);
                            result.tableOk = true;

                            // This compares the dataset's declared schema with the Iceberg schema.
                            // A mismatch is reported through ok and reason, not thrown, so tableOk
                            // stays true.
                            IcebergSchemaConverter.SchemaCompatibility schemaCompatibility = converter.isCompatible(dataset.getSchema(), schema);
                            result.schemaMatchesTable = schemaCompatibility.ok;
                            result.schemaMismatchMsg = schemaCompatibility.reason;

                            if (dataset.getPartitioningSchema().isPartitioned()) {
                                // If this partitioning check throws, the catch resets tableOk to
                                // false even though the schema was already converted.
                                handler.checkIcebergPartitioningIsFinerThanDSSPartitioning(table.spec(), dataset.getPartitioningSchema());
                            }
                        } catch (Exception e) {
                            result.tableOk = false;
                            result.tableErrorMsg = e.getMessage();
                            result.tableError = new SerializedError(e, true);
                        }
                        // The preview needs a loaded table and a positive limit. For example,
                        // testSchemaConsistency passes 0, so it never samples.
                        if (result.tableOk && maxSamples > 0) {
                            try {
                                RowsInputSplit split = handler.getSampleSplit();
                                MemTable mt = new MemTable();
                                // Rows from the sample split are appended into the in-memory
                                // table, stopping at maxSamples rows.
                                split.push(new MemTableAppendingOutput(mt), mt, mt, new ExtractionLimit(maxSamples), null, null);
                                inferrer.processFullAuto(null, mt);
                                SerializedMemTableSimple smt = new SerializedMemTableSimple();
                                // The whole sample, rows 0 to nrows(), is serialized into the
                                // preview.
                                smt.fromMemTable(mt, 0, mt.nrows());
                                result.preview = smt;
                                result.previewOk = true;
                            } catch (Exception e) {
                                logger.error("Failed to get preview", e);
                                result.previewOk = false;
                                result.previewError = new SerializedError(e, true);
                                result.previewErrorMsg = ExceptionUtils.getMessageWithCauses(e);
                            }
                        }
                    }
                    // Listing failures are not caught here. They escape the action and are
                    // reported as a connection failure.
                    if (listTables) {
                        result.tablesList = new ArrayList<>();
                        Namespace ns = handler.resolveNamespace();
                        if (IcebergUtils.isSnowflakeDatabaseNamespace(icebergCatalog, ns)) {
                            result.listingOk = false;
                            result.listingErrorMsg = String.format("Namespace '%s' should be a schema namespace to list tables. ", ns);
                        } else {
                            for (TableIdentifier table : icebergCatalog.listTables(ns)) {
                                result.tablesList.add(table.name());
                            }
                        }
                        // Table names are sorted alphabetically. In the Snowflake database case an
                        // empty list is sorted and returned.
                        Collections.sort(result.tablesList);
                    }
                    return null;
                } finally {
                    // This sits in finally so the catalog is closed on normal return, on the early
                    // Snowflake return and on exceptions alike.
                    if (icebergCatalog instanceof Closeable) ((Closeable)icebergCatalog).close();
                }
            };
            // The whole action runs as the user IcebergUtils derives from the connection, auth
            // context and project. Any exception thrown inside it surfaces here.
            new IcebergUtils().getUgi(handler.getConnection(), authCtx, dataset.getProjectKey()).doAs(action);
        } catch (Exception e) {
            result.connectionOk = false;
            result.connectionErrorMsg = e.getMessage();
            result.connectionError = new SerializedError(e, true);
        }

        return result;
    }

    @Override
    public SchemaConsistencyResult testSchemaConsistency() throws Exception {
        SchemaConsistencyResult ret = new SchemaConsistencyResult();
        TestResult result = test(true, false, 0);
        ret.empty = !result.tableExists;

        ret.result = new SchemaDetection.SchemaDetectionResult();
        ret.result.type = SchemaDetection.SchemaHandlingType.FIXED_TYPE_AND_SCHEMA;
        return ret;
    }

    @Override
    public InfoMessage.InfoMessages checkManagedDatasetNameSafety(String newDatasetName) {
        return new InfoMessage.InfoMessages();
    }

    private static DKULogger logger = DKULogger.getLogger("dku.iceberg");
}
