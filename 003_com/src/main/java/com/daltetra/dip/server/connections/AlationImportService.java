/*
 * Turns a table picked in the Alation catalog into import candidates and open requests for a
 * target project, and registers this node with Alation as the opener for such picks. A selection
 * whose data source type is "hive2" goes the Hive way: the table schema comes from the metastore,
 * and importability is checked against the usable HDFS connections. Any other type is matched to
 * the one DSS SQL connection whose associated Alation data source equals the selection's catalog
 * URL. An open request is first stored under a generated key by registerNewOpenRequest.
 * getEnrichedOpenRequest later returns a copy of it, filled with the projects the caller can read
 * and the datasets in them that already point at the same table.
 */
package com.daltetra.dip.server.connections;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.HDFSAbleConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.hive.MetastoreInspectionService;
import com.daltetra.dip.hive.massimport.HiveImportabilityChecker;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.HttpClient;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpDelete;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.entity.StringEntity;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.DefaultHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.util.EntityUtils;
import com.daltetra.hproxy.model.hive.TableSchema;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AlationImportService {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private ConnectionsDAO connectionsDAO;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private ConnectionsService connectionsService;

    @Autowired
    private MetastoreInspectionService metastoreInspectionService;

    /**
     * Shared by all instances; every import, registration and open-request step logs under this
     * one category.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.datasets.import.alation");

    /**
     * Selection payload as received: qualifiedName is the dot-separated database/schema and table
     * path, and dataSource.type chooses between the Hive and SQL branches below.
     */
    static class AlationCatalogSelection {
        String qualifiedName;
        AlationSemanticMetadata semanticMetadata;

        static class AlationSemanticMetadata {
            String description;
            String title;
        }
        static class AlationCatalogDataSource {
            String catalogUrl; // Alation specific
            String type;
        }
        public AlationCatalogDataSource dataSource;
    }

    /**
     * Builds exactly one candidate, Hive or SQL, into the returned TableImportCandidates, and
     * persists nothing. Validation fails fast when the data source, its catalog URL or the
     * qualified name is null.
     */
    public ConnectionsImportService.TableImportCandidates getTableImportCandidatesFromAlationSelection_NT(AuthCtx authCtx, String targetProjectKey, AlationCatalogSelection catalogSelection) throws Exception {
        Validate.notNull(catalogSelection.dataSource);
        Validate.notNull(catalogSelection.dataSource.catalogUrl);
        Validate.notNull(catalogSelection.qualifiedName);

        ConnectionsImportService.TableImportCandidates ret = new ConnectionsImportService.TableImportCandidates();

        // Only the exact lowercase "hive2" takes the Hive path; a null or any other type falls
        // through to the SQL branch.
        if ("hive2".equals(catalogSelection.dataSource.type)) { // Special case for Hive
            StringTransmogrifier st = new StringTransmogrifier();
            List<HDFSAbleConnection> conns = Lists.newArrayList();

            // Connections and existing dataset names are read inside one read transaction, and the
            // metastore is only queried after it closes.
            try (Transaction t = transactionService.beginRead()) {
                // Having no usable HDFS connection is fatal at once and throws to the caller,
                // instead of being recorded on a candidate.
                conns.addAll(connectionsService.listUsableHdfsConnectionsUnsafe(authCtx, null));
                if (conns.size() == 0) {
                    throw new IllegalArgumentException("No HDFS connection to import Hive tables into");
                }
                // The transmogrifier is seeded with every dataset name already in the target
                // project, so that those names are known to it when the new dataset name is
                // derived.
                for (SerializedDataset sd: datasetsDAO.listUnsafe(targetProjectKey)) {
                    st.addAlreadyTransmogrified(sd.name);
                }
            }

            // StringUtils.split drops empty tokens, so "sales..orders" and "sales.orders" both
            // give database "sales" and table "orders".
            String[] chunks = StringUtils.split(catalogSelection.qualifiedName, ".");
            String database = chunks[0];
            String table = chunks[1];
            String expectedDatasetName = st.transmogrify(table);

            // Created before the try, so that a failure anywhere inside it still leaves a
            // candidate that can carry the fatal message and be returned.
            HiveImportabilityChecker.HiveTableImportCandidate htic = new HiveImportabilityChecker.HiveTableImportCandidate();

            try {
                logger.info("Importing " + database + "." + table + " into " + targetProjectKey);
                // The Hadoop cluster is chosen per target project, and its id is passed both to
                // the schema lookup and to the importability check.
                String clusterId = new ClusterSelector().getClusterForProject(targetProjectKey, Cluster.ClusterArchitecture.HADOOP);
                TableSchema tableSchema = metastoreInspectionService.newInspector(authCtx, targetProjectKey).getTableSchema(clusterId, database, table, null, authCtx, targetProjectKey);

                HiveImportabilityChecker checker = new HiveImportabilityChecker();
                htic = checker.computeTableImportCandidate(targetProjectKey, clusterId, authCtx, database, table, null, tableSchema, st, conns, new HashMap<>());
                // Project key and name are only filled in on a candidate without fatal messages. A
                // candidate that already failed keeps whatever the checker set.
                if (!htic.messages.anyFatal()) {
                    htic.newDataset.projectKey = targetProjectKey;
                    // The name derived from the table before the checker ran wins over the
                    // checker's own name, unless it is blank.
                    if (StringUtils.isNotBlank(expectedDatasetName)) {
                        htic.newDataset.name = expectedDatasetName;
                    }
                }
            } catch (Throwable t) {
                logger.error("Import failed", t);
                htic.messages.withFatal(HiveImportabilityChecker.ImportCodes.ERR_IMPORT_FAILED, ExceptionUtils.getMessageWithCauses(t));
            }
            ret.hiveImportCandidates.add(htic);

        } else { // generic case for SQL connections
            StringTransmogrifier st = new StringTransmogrifier();

            DSSConnection connection = null;
            AbstractSQLConnection sqlConnection;
            try (Transaction t = transactionService.beginRead()) {
                // The first connection whose associated Alation data source equals the catalog URL
                // is taken. If several match, the map's iteration order decides which one.
                for (DSSConnection conn: connectionsDAO.listUnsafe().values()) {
                    if (conn.associatedAlationDatasource != null && conn.associatedAlationDatasource.equals(catalogSelection.dataSource.catalogUrl)) {
                        connection = conn;
                        break;
                    }
                }
                // The checks run in a fixed order: a match must exist, must be an SQL connection,
                // and must be freely usable by the caller. Each failure throws an
                // IllegalArgumentException-style error from ErrorContext.
                if (connection == null) {
                    throw ErrorContext.iaef("Could not find a DSS connection matching Alation source %s", catalogSelection.dataSource.catalogUrl);
                }
                if (!(connection instanceof AbstractSQLConnection)) {
                    throw ErrorContext.iaef("Expected SQL connection type, got %s", connection.getType());
                }
                if (!connection.isFreelyUsableBy(authCtx)) {
                    throw ErrorContext.iaef("Cannot use connection %s", connection.name);
                }

                sqlConnection = (AbstractSQLConnection) connection;

                for (SerializedDataset d: datasetsDAO.listUnsafe(targetProjectKey)) {
                    st.addAlreadyTransmogrified(d.name);
                }
            }

            // For example, "public.orders" gives schema "public" and table "orders", while
            // "analytics.public.orders" drops "analytics" and gives the same pair. Other part
            // counts leave schema and table unset.
            String[] chunks = StringUtils.split(catalogSelection.qualifiedName, ".");

            ConnectionsImportService.SQLTableImportCandidate mic = new ConnectionsImportService.SQLTableImportCandidate();
            mic.projectKey = targetProjectKey;
            mic.connectionName = sqlConnection.name;
            if (chunks.length == 2) {
                mic.schema = chunks[0];
                mic.table = chunks[1];
            } else if (chunks.length == 3) {
                mic.schema = chunks[1];
                mic.table = chunks[2];
            }
            // The dataset name is derived from the table through the transmogrifier, which was
            // seeded with the project's existing names.
            mic.datasetName = st.transmogrify(mic.table);
            ret.sqlImportCandidates.add(mic);
        }

        return ret;
    }

    /**
     * Registers this node with Alation as a catalog chooser opener. It first deletes any opener of
     * the same name, then posts a new one, authenticating both calls with the Token header. A
     * failed delete is only logged, but a failed post throws
     * ERR_CONNECTION_ALATION_REGISTRATION_FAILED.
     */
    public void registerAlationOpener_NT(String alationAPIToken) throws IOException, CodedException {
        GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        String alationURL = gs.alationSettings.alationURL;
        if (alationURL == null) {
            throw new IllegalArgumentException("No Alation URL");
        }

        // With nodeName "node1" the opener is named "Daltetra - node1", and with a blank nodeName
        // it is just "Daltetra". The same name is used for the delete and the post, which is what
        // lets a re-registration replace the earlier opener.
        String openerName = "Daltetra" + (StringUtils.isBlank(gs.nodeName) ? "" : " - " + gs.nodeName);
        // Only spaces are encoded, for the DELETE path. For example, "Daltetra - node1" becomes
        // "Daltetra%20-%20node1".
        String encodedOpenerName = openerName.replace(" ", "%20");

        JsonObject integrationPost = new JsonObject();
        // Alation will call this endpoint on the studio's external URL when a user opens a
        // selection with this opener.
        integrationPost.addProperty("endpoint", gs.studioExternalUrl + "/dip/api/connections/init-import-from-alation-open");
        integrationPost.addProperty("name", openerName);
        JsonArray sourceTypes = new JsonArray();
        // Alation is told to offer this opener for these twelve data source types only, and for
        // tables only.
        for (String s: new String[] {"bigquery", "greenplum", "hive2", "mysql", "netezza", "oracle", "postgresql", "redshift", "snowflake", "sqlserver", "teradata", "vertica"}) {
            sourceTypes.add(new JsonPrimitive(s));
        }
        integrationPost.add("accept_data_source_types", sourceTypes);
        JsonArray objectTypes = new JsonArray();
        objectTypes.add(new JsonPrimitive("table"));
        integrationPost.add("accept_object_types", objectTypes);

        HttpPost post = new HttpPost(alationURL + "/integration/catalog_chooser/register_opener/");
        post.addHeader("Token", alationAPIToken);
        post.setEntity(new StringEntity(JSON.json(integrationPost), "application/json", "utf8"));

        // One client serves both calls, and its connection manager is shut down in the finally
        // below, whichever way the post ends.
        HttpClient client = new DefaultHttpClient();
        try {
            HttpDelete delete = new HttpDelete(alationURL + "/integration/catalog_chooser/register_opener/" + encodedOpenerName + "/");
            logger.info("Executing delete on " + delete);
            HttpResponse hresp = client.execute(delete);
            // The response body is consumed so that the connection can be reused for the post that
            // follows.
            EntityUtils.consume(hresp.getEntity());
        } catch (Exception e) {
            logger.warn("Could not delete previous opener", e);
        }

        try {
            logger.info("Sending registration call");
            HttpResponse postResp = client.execute(post);
            int code = postResp.getStatusLine().getStatusCode();
            // Status 204 counts as success and its body is not read. Statuses 200 and 201 also
            // count as success and have their body logged. Any other status is logged with its
            // body and thrown.
            if (code == 204) {
                logger.info("Success");
            } else if (code == 200 || code ==201) {
                String data = IOUtils.toString(postResp.getEntity().getContent(), StandardCharsets.UTF_8);
                logger.info("Success " + data);
            } else {
                String data = IOUtils.toString(postResp.getEntity().getContent(), StandardCharsets.UTF_8);
                logger.error("Failed: " + code + ": " + data);
                throw new CodedException(ConnectionCodes.ERR_CONNECTION_ALATION_REGISTRATION_FAILED,
                        "Registration call failed (HTTP status " + code + ", response:  " + data);
            }
        } catch (IOException e) {
            throw new CodedException(ConnectionCodes.ERR_CONNECTION_ALATION_REGISTRATION_FAILED, "Registration call failed", e);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * State of an open started from Alation. The stored copy holds the selection; workflowType and
     * the two lists are only filled on the copy that getEnrichedOpenRequest returns.
     */
    static class AlationOpenRequest {
        enum AlationOpenWorkflowType {
            SQL, HIVE
        }

        static class ExistingDatasetInfo {
            String projectKey;
            String projectName;
            String datasetName;
            String datasetType;
        }

        static class TargetProject {
            String projectKey;
            String name;
        }

        AlationOpenWorkflowType workflowType;
        AlationCatalogSelection catalogSelection;
        List<ExistingDatasetInfo> existingDatasets = new ArrayList<>();
        List<TargetProject> possibleTargetProjects = new ArrayList<>();
    }

    /**
     * The key is the request id handed back to the caller. A concurrent map is used because
     * registration and lookup can run on different request threads.
     */
    private Map<String, AlationOpenRequest> pendingOpenRequests = new ConcurrentHashMap<>();

    /**
     * Stores the request under a fresh 24-character generated key and returns that key. The caller
     * must later present it to getEnrichedOpenRequest.
     */
    public String registerNewOpenRequest(AlationOpenRequest openRequest) {
        logger.info("Starting Alation import-from-open with data: " + JSON.json(openRequest));
        String requestId = SecretKeyGenerator.generate(24);
	    pendingOpenRequests.put(requestId, openRequest);
	    return requestId;
    }

    /**
     * Looks up a stored open request by key, throws NotFoundException for an unknown key, and
     * returns an enriched copy. Which projects are listed depends on the caller's READ_CONF
     * privilege.
     */
    public AlationOpenRequest getEnrichedOpenRequest(AuthCtx authCtx, String alationOpenId) throws NotFoundException, IOException, DKUSecurityException {
        AlationOpenRequest openRequest = pendingOpenRequests.get(alationOpenId);
        if (openRequest == null) {
            throw new NotFoundException("Unknown Alation open key");
        }
        // Enrichment works on a deep copy, so the stored request stays as registered and its lists
        // do not grow each time this is called.
        openRequest = (AlationOpenRequest) JSON.deepCopy(openRequest);
        logger.info("Open request is " + JSON.json(openRequest));

        if (!"hive2".equals(openRequest.catalogSelection.dataSource.type)) {
            openRequest.workflowType = AlationOpenRequest.AlationOpenWorkflowType.SQL;

            DSSConnection connection = null;
            AbstractSQLConnection sqlConnection;
            // Connection matching follows the same rules, in the same order of checks, as the SQL
            // import path above.
            for (DSSConnection conn: connectionsDAO.listUnsafe().values()) {
                if (conn.associatedAlationDatasource != null && conn.associatedAlationDatasource.equals(openRequest.catalogSelection.dataSource.catalogUrl)) {
                    connection = conn;
                    break;
                }
            }
            if (connection == null) {
                throw ErrorContext.iaef("Could not find a DSS connection matching Alation source %s", openRequest.catalogSelection.dataSource.catalogUrl);
            }
            if (!(connection instanceof AbstractSQLConnection)) {
                throw ErrorContext.iaef("Expected SQL connection type, got %s", connection.getType());
            }
            if (!connection.isFreelyUsableBy(authCtx)) {
                throw ErrorContext.iaef("Cannot use connection %s", connection.name);
            }
            sqlConnection = (AbstractSQLConnection) connection;

            // As in the import path, a three-part name drops its first part before schema and table.
            String[] chunks = StringUtils.split(openRequest.catalogSelection.qualifiedName, ".");
            String schema = chunks.length == 3 ? chunks[1] : chunks[0];
            String table = chunks.length == 3 ? chunks[2] : chunks[1];

            // Every project the caller can read the configuration of becomes a possible target,
            // whether or not it already holds a matching dataset.
            for (String projectKey: projectsService.listKeys()) {
                if (permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF)) {
                    AlationOpenRequest.TargetProject tp = new AlationOpenRequest.TargetProject();
                    tp.projectKey = projectKey;
                    tp.name = projectsService.getMandatoryUnsafe(projectKey).name;
                    openRequest.possibleTargetProjects.add(tp);

                    for (SerializedDataset sd: datasetsDAO.listUnsafe(projectKey)) {
                        // A dataset counts as existing only if its type equals the connection's
                        // type and it is in "table" mode with exactly the same table and schema.
                        // The comparison is case-sensitive, so "Orders" does not match "orders".
                        if (sd.type.equals(sqlConnection.type)) {
                            AbstractSQLDatasetHandler.AbstractSQLConfig asc = sd.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class);
                            if ("table".equals(asc.mode) && table.equals(asc.table) && schema.equals(asc.schema)) {
                                AlationOpenRequest.ExistingDatasetInfo edi = new AlationOpenRequest.ExistingDatasetInfo();
                                edi.projectKey = projectKey;
                                edi.projectName = tp.name;
                                edi.datasetName = sd.name;
                                edi.datasetType = sd.type;
                                openRequest.existingDatasets.add(edi);
                            }
                        }
                    }
                }
            }

            return openRequest;
        } else { // Hive case
            // The Hive qualified name is read as database then table, so "sales.orders" gives
            // database "sales" and table "orders".
            String[] chunks = StringUtils.split(openRequest.catalogSelection.qualifiedName, ".");
            String database = chunks[0];
            String table = chunks[1];

            openRequest.workflowType = AlationOpenRequest.AlationOpenWorkflowType.HIVE;

            for (String projectKey: projectsService.listKeys()) {
                if (permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF)) {
                    AlationOpenRequest.TargetProject tp = new AlationOpenRequest.TargetProject();
                    tp.projectKey = projectKey;
                    tp.name = projectsService.getMandatoryUnsafe(projectKey).name;
                    openRequest.possibleTargetProjects.add(tp);

                    for (SerializedDataset sd: datasetsDAO.listUnsafe(projectKey)) {
                        // Only datasets that can be viewed as a Hive table are checked; each one's
                        // resolved Hive table reference is compared with the selected database and
                        // table.
                        if (DatasetInspector.canHiveTable(sd)) {
                            SQLUtils.SQLTable tableRef = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(
                                    Dataset.fromSerialized(sd));
                            // A blank schema on the resolved reference never matches, because it
                            // is turned into null before the comparison.
                            if (tableRef.getSchemaNullIfBlank() != null && tableRef.getSchemaNullIfBlank().equals(database) &&
                                        tableRef.getTable() != null && tableRef.getTable().equals(table)) {
                                AlationOpenRequest.ExistingDatasetInfo edi = new AlationOpenRequest.ExistingDatasetInfo();
                                edi.projectKey = projectKey;
                                edi.projectName = tp.name;
                                edi.datasetName = sd.name;
                                edi.datasetType = sd.type;
                                openRequest.existingDatasets.add(edi);
                            }
                        }
                    }
                }
            }

            return openRequest;
        }
    }


}
