/*
 * Handles the public API steps for importing database tables as datasets: listing schemas and
 * tables on a connection, turning object keys into import candidates, and running the import of
 * those candidates. Every endpoint checks the project's WRITE_CONF privilege inside a short read
 * transaction, then makes its listing or import call after that transaction has closed. The
 * listing endpoints branch on the connection name. A name that parses as a virtual connection is
 * served from the Hive metastore on the project's Hadoop cluster; any other name must be an SQL
 * connection that the caller may use freely. The execute step emits one audit event per candidate
 * before it starts the mass import.
 */
package com.daltetra.dip.server.api.datasets;

import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.hive.MetastoreInspectionService;
import com.daltetra.dip.hive.massimport.HiveImportabilityChecker;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.connections.ConnectionsImportService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

import java.util.ArrayList;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("")
public class PublicAPIDatasetsTablesImportController extends PublicAPIControllerBase {

    @Autowired
    private PermissionsService permissionsService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private TransactionService transactionService;

    /**
     * importService does the listing and import work, and connectionsDAO resolves connection names
     * for the regular-connection path.
     */
    @Autowired
    private ConnectionsImportService importService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private ConnectionsDAO connectionsDAO;

    @Autowired
    private MetastoreInspectionService metastoreInspectionService;

    @AuditedCall({"msgType", "tables-import-prepare", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/datasets/tables-import/actions/list-schemas", method = RequestMethod.GET)
    public void listSchemas(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @RequestParam String connectionName) throws Exception {
        // Parsed before authentication. A null result sends the request down the
        // regular-connection path, and a non-null result selects the metastore path.
        ConnectionsDAO.VirtualConnectionId virtualConnectionId = ConnectionsDAO.parseVirtualConnection(connectionName);

        AuthCtx authCtx;
        AbstractSQLConnection sqlConnection;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            // Listing schemas requires WRITE_CONF on the project, the same privilege every other
            // tables-import endpoint here checks.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            if (virtualConnectionId == null) {
                DSSConnection connection = connectionsDAO.getConnection(authCtx, connectionName);
                // A connection that is not an AbstractSQLConnection is rejected with its type in
                // the message. A SQL connection for which isFreelyUsableBy returns false for this
                // caller is rejected too.
                if (!(connection instanceof AbstractSQLConnection)) {
                    throw ErrorContext.iaef("Expected SQL connection type, got %s", connection.getType());
                }
                if (!connection.isFreelyUsableBy(authCtx)) {
                    throw ErrorContext.iaef("Cannot use connection %s", connection.name);
                }
                sqlConnection = (AbstractSQLConnection)connection ;
            } else {
                // Assigned null so the variable is definitely assigned after the try. It is
                // dereferenced only when virtualConnectionId is null.
                sqlConnection = null;
            }
        }

        if (virtualConnectionId == null) {
            // Runs after the read transaction has closed, using connection data resolved for this
            // caller and project.
            writeJSON(resp, SQLUtils.listSchemasCatalogUnaware(sqlConnection.getConnectionData_NT(authCtx, projectKey), authCtx, projectKey));
        } else {
            // Looks up the project's Hadoop cluster and lists Hive databases through an inspector
            // built for this caller, passing the literal "default" as the second argument.
            String clusterId = new ClusterSelector().getClusterForProject(projectKey, Cluster.ClusterArchitecture.HADOOP);
            writeJSON(resp, metastoreInspectionService.newInspector(authCtx, projectKey).listHiveDatabase(clusterId, "default", authCtx, projectKey));
        }
    }

    @AuditedCall({"msgType", "tables-import-prepare", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/datasets/tables-import/actions/list-schemas-with-catalog", method = RequestMethod.GET)
    public void listSchemasWithCatalog(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @RequestParam String connectionName) throws Exception {
        // Resolves the connection exactly as listSchemas does; only the shape of the returned list
        // differs.
        ConnectionsDAO.VirtualConnectionId virtualConnectionId = ConnectionsDAO.parseVirtualConnection(connectionName);

        AuthCtx authCtx;
        AbstractSQLConnection sqlConnection;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            if (virtualConnectionId == null) {
                DSSConnection connection = connectionsDAO.getConnection(authCtx, connectionName);
                if (!(connection instanceof AbstractSQLConnection)) {
                    throw ErrorContext.iaef("Expected SQL connection type, got %s", connection.getType());
                }
                if (!connection.isFreelyUsableBy(authCtx)) {
                    throw ErrorContext.iaef("Cannot use connection %s", connection.name);
                }
                sqlConnection = (AbstractSQLConnection)connection ;
            } else {
                sqlConnection = null;
            }
        }

        List<SQLUtils.SQLSchema> schemas;
        if (virtualConnectionId == null) {
            schemas = SQLUtils.listSchemasWithCatalogs(sqlConnection.getConnectionData_NT(authCtx, projectKey), authCtx, projectKey);
        } else {
            schemas = new ArrayList<>();
            String clusterId = new ClusterSelector().getClusterForProject(projectKey, Cluster.ClusterArchitecture.HADOOP);
            for(String database: metastoreInspectionService.newInspector(authCtx, projectKey).listHiveDatabase(clusterId, "default", authCtx, projectKey)) {
                // Each Hive database is wrapped as an SQLSchema with a null first argument, so
                // both paths return the same list type. For example, databases ["sales", "ops"]
                // become two SQLSchema entries, one per name.
                schemas.add(new SQLUtils.SQLSchema(null, database));
            }
        }
        writeJSON(resp, schemas);
    }

    @AuditedCall({"msgType", "list-tables", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/datasets/tables-import/actions/list-tables", method = RequestMethod.GET)
    public void listTables(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @RequestParam String connectionName,
            @RequestParam(required = false) String catalogName,
            @RequestParam(required = false) String schemaName) throws Exception {
        ConnectionsDAO.VirtualConnectionId virtualConnectionId = ConnectionsDAO.parseVirtualConnection(connectionName);

        AuthCtx authCtx;
        AbstractSQLConnection sqlConnection;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            if (virtualConnectionId == null) {
                DSSConnection connection = connectionsDAO.getConnection(authCtx, connectionName);
                if (!(connection instanceof AbstractSQLConnection)) {
                    throw ErrorContext.iaef("Expected SQL connection type, got %s", connection.getType());
                }
                if (!connection.isFreelyUsableBy(authCtx)) {
                    throw ErrorContext.iaef("Cannot use connection %s", connection.name);
                }
                sqlConnection = (AbstractSQLConnection)connection ;
            } else {
                sqlConnection = null;
            }
        }

        // On the SQL path, catalogName and schemaName are optional and passed through unchanged,
        // null included. The metastore path ignores both and lists from the parsed virtual
        // connection id instead.
        if (virtualConnectionId == null) {
            writeJSON(resp, importService.startListSQLTables(sqlConnection, catalogName, schemaName, authCtx, projectKey));
        } else {
            writeJSON(resp, importService.startListMetastoreTables(projectKey, authCtx, virtualConnectionId));
        }
    }

    /**
     * Request body of prepare, holding the database object keys to turn into import candidates.
     * The list is initialised empty.
     */
    static class ImportKeys {
        List<DatabaseObjectKey> keys = new ArrayList<>();
    }

    @AuditedCall({"msgType", "tables-import-prepare", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/datasets/tables-import/actions/prepare-from-keys", method = RequestMethod.POST)
    public void prepare(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey) throws Exception {

        ImportKeys keys = getRequestBodyAs(req, ImportKeys.class);

        // Starts as null and is set inside the transaction just before the privilege check, which
        // must return before candidates are computed.
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        // Candidate computation starts after the read transaction has closed, using the keys as
        // received and null as the third argument.
        writeJSON(resp, importService.startGetTableImportCandidatesFromKeys_NT(projectKey, keys.keys, null, authCtx));
    }

    @AuditInline
    @RequestMapping(value = "/publicapi/projects/{projectKey}/datasets/tables-import/actions/execute-from-candidates", method = RequestMethod.POST)
    public void execute(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey) throws Exception {

        // The body is deserialized into separate Hive and SQL candidate lists, and both lists are
        // iterated below.
        ConnectionsImportService.TableImportCandidates candidates = getRequestBodyAs(req, ConnectionsImportService.TableImportCandidates.class);

        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        // One audit event is emitted per candidate before the import starts, so two Hive and three
        // SQL candidates give five events even if the import call then throws.
        for (HiveImportabilityChecker.HiveTableImportCandidate hiveCandidate: candidates.hiveImportCandidates) {
            auditTrailService.generic("table-import-from-hive")
                .with("projectKey", projectKey)
                .with("datasetName", hiveCandidate.datasetName)
                .with("hiveDatabaseName", hiveCandidate.databaseName)
                .with("hiveTableName", hiveCandidate.table).emit();
        }
        for (ConnectionsImportService.SQLTableImportCandidate sqlCandidate: candidates.sqlImportCandidates) {
            auditTrailService.generic("table-import-from-sql")
                .with("projectKey", projectKey)
                .with("datasetName", sqlCandidate.datasetName)
                .with("sourceConnection", sqlCandidate.connectionName)
                .with("tableSchema", sqlCandidate.schema)
                .with("tableName", sqlCandidate.table).emit();
        }

        // Starts the mass import with the SQL and Hive candidates, two empty immutable lists and a
        // null last argument. The returned FutureResponse is written as the reply.
        FutureResponse<InfoMessage.InfoMessages> res = importService.massImportCandidates(projectKey, candidates.sqlImportCandidates, candidates.hiveImportCandidates, List.of(), List.of(), authCtx, null);
        writeJSON(resp, res);
    }

    static DKULogger logger = DKULogger.getLogger("dip.api.datasets");
}
