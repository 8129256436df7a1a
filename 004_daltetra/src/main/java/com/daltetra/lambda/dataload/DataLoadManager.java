/*
 * Copies the bundled datasets of a service generation into tables on the bundled SQL connection,
 * and records in a JSON mapping file which table holds each resource. Loading reads the mapping
 * and skips resources already mapped for the generation. It streams each remaining resource's
 * files into a new table through loadToSQL and gathers the lookup columns that prediction
 * endpoints join on. It then saves the mapping and creates indexes on those columns. Unloading
 * drops each mapped table of the generation and rewrites the mapping after each drop. The public
 * methods are synchronized on the instance, so their read-modify-write of the mapping file does
 * not interleave within one manager.
 */
package com.daltetra.lambda.dataload;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.OracleConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.exec.stream.ToDatasetStreamer;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.datasets.fs.FilesystemDatasetConfig;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.sql.OracleSQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.util.CachedJSONFile;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.lambda.LambdaContext;
import com.daltetra.lambda.misc.LambdaCodes;
import com.daltetra.lambda.model.serverconfig.DatasetResource;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfigBase;
import com.daltetra.lambda.model.serverconfig.PredictionFeaturesLeftJoinMapping;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.MultimapBuilder;

import java.io.File;
import java.io.IOException;
import java.sql.Statement;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

public class DataLoadManager {
    @Autowired
    private LambdaContext lambdaContext;

    @Autowired
    private ConnectionsDAO connectionsDAO;

    /**
     * Name under which the bundled-data connection is looked up, for both loading and unloading.
     */
    public static final String BUNDLED_CONNECTION = "___dku_bundled";

    /**
     * Cached view of loaded-data-mapping.json among the lambda context's files; it stays null
     * until init runs.
     */
    private CachedJSONFile<LoadedDataMapping> cache;

    /**
     * Runs after injection, so lambdaContext is available; every other method depends on the cache
     * it builds.
     */
    @PostConstruct
    public void init() {
        cache = new CachedJSONFile<>(lambdaContext.getFile("loaded-data-mapping.json"), LoadedDataMapping.class);
    }

    /**
     * For each bundled-to-connection resource not yet mapped for this generation, builds a table
     * name, loads the files into it, queues index columns, and maps the resource to the table.
     */
    public synchronized void loadServiceGeneration(String serviceId, String generationId, File serviceGenDir, LambdaServiceConfig config) throws Exception {
        // Linked keys keep the tables in load order. A list multimap keeps duplicate pairs, so a
        // column referenced by several join keys is queued once per reference.
        ListMultimap<String, String> indices = MultimapBuilder.linkedHashKeys().linkedListValues().build();
        logger.infoV("Loading data resources for %s-%s", serviceId, generationId);

        LoadedDataMapping mapping = readMapping();
        logger.infoV("Existing mapping: %s", JSON.json(mapping));
        DSSConnection conn;
        // A missing bundled connection surfaces here as a NullPointerException; conn stays null
        // and only raises the coded error below if some resource actually needs loading.
        try {
            conn = connectionsDAO.getConnection(DSSAuthCtx.newNone(), BUNDLED_CONNECTION);
        } catch (NullPointerException npe) {
            conn = null;
        }
        for (DatasetResource dr : config.datasetResources) {
            // Only the two bundled packaging types have cases; any other packaging type falls
            // through the switch and the resource is skipped.
            switch(dr.packagingType) {
                case BUNDLED_INTERNAL:
                    throw new Error("Not implemented yet");
                case BUNDLED_TOCONNECTION:
                    // An existing entry means this generation already holds the resource, so
                    // rerunning a load only handles resources that are still unmapped.
                    LoadedDataMapping.DataGen dg = mapping.getMapped(serviceId, dr.resourceId, generationId);
                    if (dg != null) {
                        logger.infoV("Resource %s - %s already loaded for generation %s", serviceId, dr.resourceId, generationId);
                    } else {
                        if (conn == null) {
                            throw new CodedException(LambdaCodes.ERR_LAMBDA_NO_BUNDLED_CONNECTION, "No connection for bundled data in the dev server, please contact your administrator");
                        }
                        if (conn.isProperSQL()) {
                            File dataDir = new File(serviceGenDir, "datasets/" + dr.resourceId);
                            // For example, service "svc", resource "sales.q1" and generation "g2"
                            // give "svc_sales_q1_g2".
                            String destTable = serviceId + "_" + dr.resourceId.replace('.', '_') + "_" + generationId;
                            if (conn instanceof OracleConnection) {
                                // On Oracle the dialect rewrites the name into a compliant
                                // identifier; that rewritten name is then used for the load, the
                                // index keys and the mapping alike.
                                destTable = ((OracleConnection) conn).getDialect().makeCompliantIdentifier(destTable, 5, "_");
                            }
                            loadToSQL(DSSAuthCtx.newNone(), dr, dataDir, conn, destTable);

                            // Each enrichment left join of every prediction endpoint that looks up
                            // this resource adds its lookup columns as index candidates on the new
                            // table.
                            for (LambdaEndpointConfig epc : config.endpoints) {
                                if (epc instanceof PredictionEndpointConfigBase) {
                                    for (PredictionFeaturesLeftJoinMapping ljm : ((PredictionEndpointConfigBase) epc).enrichMapping) {
                                        if (!dr.resourceId.equals(ljm.lookupResource)) continue;
                                        for (PredictionFeaturesLeftJoinMapping.KeyEltMatching kem : ljm.on) {
                                            indices.put(destTable,  kem.resourceLookupCol);
                                        }
                                    }
                                }
                            }

                            // The mapping changes in memory only; it is written once, after every
                            // resource has been handled.
                            mapping.setMapping(serviceId, dr.resourceId, generationId, destTable);
                        } else {
                            throw new Error("Non-SQL bundled connection is not handled");
                        }
                    }
            }

        }

        logger.infoV("Updating mapping: %s", JSON.json(mapping));
        saveMapping(mapping);

        // Entries exist only when a table was loaded through a proper SQL connection, so conn is
        // non-null here.
        if (!indices.isEmpty()) {
            assert conn instanceof AbstractSQLConnection;
            logger.infoV("Adding indices for resources of %s-%s", serviceId, generationId);

            AbstractSQLConnection sqlc = (AbstractSQLConnection) conn;
            SQLConnectionProvider.SQLConnectionData connData = sqlc.getConnectionData_NT(DSSAuthCtx.newNone(), null);

            // Vertica, Teradata and Greenplum get no indexes; every other database type gets one
            // CREATE INDEX per queued pair.
            switch (connData.getType()) {
            case VERTICA:
            case TERADATA:
            case GREENPLUM:
                break;
            default:
                SQLDialect dialect = connData.getDialect();
                try (SQLConnectionProvider.SQLConnectionWrapper jdbcConn = SQLConnectionProvider.newConnection(connData, DSSAuthCtx.newNone(), null)) {
                    try (Statement st = jdbcConn.createStatement()){
                        // The counter runs across all pairs, not per table, so a table T with
                        // columns a and b gets idx_T_0 and idx_T_1, and a second table continues
                        // at 2.
                        int i =0;
                        for (Map.Entry<String, String> index : indices.entries()) {
                            // Each index is attempted on its own; a failure is logged and the
                            // remaining indexes are still created.
                            try {
                                String indexName = "idx_" + index.getKey();
                                if (dialect instanceof OracleSQLDialect) {
                                    indexName = ((OracleSQLDialect) dialect).makeCompliantIdentifier(indexName, "_" + i++);
                                } else {
                                    indexName = indexName + "_" + i++;
                                }

                                st.execute("CREATE INDEX " + dialect.quoteIdentifier(indexName)
                                    + " ON " + dialect.getQuotedTableFullName(new SQLUtils.SQLTable(null, connData.getConnection().getParams().namingRule.schemaName, index.getKey()))
                                    + " (" + dialect.quoteIdentifier(index.getValue()) + ");");
                            } catch (Exception indexEx) {
                                logger.warn("Could not create index for lookup column " + index.getValue() + " on " + index.getKey(), indexEx);
                            }
                        }
                    }
                    // A single commit covers all the index statements.
                    jdbcConn.commit();
                }
            }
        }
    }

    /**
     * Drops the table of each resource mapped for this service and generation on the bundled
     * connection, then removes its entry.
     */
    public synchronized void unloadServiceGeneration(String serviceId, String generationId) throws Exception {
        LoadedDataMapping mapping = readMapping();
        // Each table is dropped before it is unmapped. The mapping file is written after each
        // table of the generation is dropped.
        for (LoadedDataMapping.DataGen dg : mapping.getAllForServiceGen(serviceId, generationId)) {
            logger.infoV("Unloading data: %s", JSON.json(dg));
            assert dg.genId.equals(generationId);
            assert dg.serviceId.equals(serviceId);

            // The connection is fetched again for each mapped entry.
            DSSConnection conn = connectionsDAO.getMandatoryConnection(DSSAuthCtx.newNone(), BUNDLED_CONNECTION);
            if (conn.isProperSQL()) {
                unloadSQL((AbstractSQLConnection) conn, dg.tableLike);
                mapping.unmap(serviceId, dg.resourceId, generationId);
                saveMapping(mapping);
            } else {
                throw new Error("Bundling to non-SQL is not handled");
            }
        }
        // Written again after the loop, so the file is rewritten even when the generation had no
        // mapped resources.
        saveMapping(mapping);
    }

    /**
     * Returns null when the resource is not loaded for that generation, which is what loading uses
     * to decide whether to skip.
     */
    public synchronized LoadedDataMapping.DataGen getMapped(String serviceId, String resourceId, String generationId) throws IOException {
        LoadedDataMapping mapping = readMapping();
        return mapping.getMapped(serviceId, resourceId, generationId);
    }

    private void saveMapping(LoadedDataMapping mapping) throws IOException {
        cache.write(mapping);
    }

    private LoadedDataMapping readMapping() throws IOException {
        return cache.get();
    }

    /**
     * Drops the table in the schema set by the connection's naming rule, the same schema used when
     * indexes are created, and commits on its own JDBC connection.
     */
    private void unloadSQL(AbstractSQLConnection conn, String destTable) throws Exception {
        SQLConnectionProvider.SQLConnectionData connData = conn.getConnectionData_NT(DSSAuthCtx.newNone(), null);
        try(SQLConnectionProvider.SQLConnectionWrapper jdbcConn = SQLConnectionProvider.newConnection(connData, DSSAuthCtx.newNone(), null)) {
            try (Statement st = jdbcConn.createStatement()){
                st.execute("DROP TABLE " + connData.getDialect().getQuotedTableFullName(new SQLUtils.SQLTable(null, connData.getConnection().getParams().namingRule.schemaName, destTable)));
            }
            jdbcConn.commit();
        }
    }

    /**
     * Builds a target dataset on conn whose table is destTable, builds a filesystem source over
     * the resource's data directory with the same schema, and pushes every row from the source
     * into the target.
     */
    private void loadToSQL(AuthCtx authCtx, DatasetResource resource, File resourceDataDir, DSSConnection conn, String destTable) throws Exception {
        logger.infoV("Starting to load resource %s to connection %s, table %s", resource.resourceId, conn.name, destTable);
        // The target starts from the resource's serialized dataset definition; managed-dataset
        // params for conn are filled in, then the table is overridden with destTable.
        Dataset targetDataset = Dataset.fromSerialized("XXX.target", resource.dssDataset);
        DatasetHandlerFactory.getMeta(conn.getType()).fillManagedDatasetParams(targetDataset, conn, null);
        ((AbstractSQLDatasetHandler.AbstractSQLConfig)targetDataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class)).table = destTable;
        targetDataset.fixupSchemaPerDatasetConstraint(authCtx, targetDataset.getSchema());

        // Writes the resolved params back into the resource's dataset definition, so the caller's
        // service config now refers to destTable on this connection.
        resource.dssDataset.setParams(targetDataset.getParams());

        StreamColumnFactory scf = new StreamColumnFactory();
        StreamRowFactory srf = new StreamRowFactory();
        // Writes to a single null partition in OVERWRITE mode, so the table's content is replaced
        // by this load.
        ToDatasetStreamer streamer = ToDatasetStreamer.newWithAutoBucketing(authCtx, targetDataset,
                new Partition(null),
                scf, new WarningsContext(), Output.WriteMode.OVERWRITE);

        ProcessorOutput out = streamer.getAsOutput();


        // The source reads the generation's dataset directory using the target's schema, the
        // resource's bundled format type and the standard tab-separated CSV params.
        Dataset inputDataset = new Dataset().withType("Filesystem").withFullName("XXX.source");
        FilesystemDatasetConfig fdc = new FilesystemDatasetConfig();
        fdc.path = resourceDataDir.getAbsolutePath();
        inputDataset.setParams(fdc);
        inputDataset.setSchema(targetDataset.getSchema());
        inputDataset.setFormatType(resource.bundledFormatType);
        inputDataset.setFormatParams(CSVFormatConfig.getStandardTabExcelFormat());

        // Rows are pushed from the source into the target's output on a single thread.
        UniversalSingleThreadPusher.push(authCtx, inputDataset, (StreamableDatasetSelection) null, out, scf, srf);

        logger.info("done, closing");
        // Marks the end of the rows so the streamer can finish writing the table.
        out.lastRowEmitted();
    }

    private static DKULogger logger = DKULogger.getLogger("dku.lambda.dataloadmanager");
}
