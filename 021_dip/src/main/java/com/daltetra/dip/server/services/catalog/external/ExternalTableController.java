/*
 * Exposes HTTP endpoints for one external table: a summary read from the external catalog index,
 * saving user-edited metadata, and a preview of sample rows. Each endpoint first resolves the
 * logged-in user and checks access to the named connection inside a read transaction. Only after
 * that does it touch the index, the internal metadata store or the database. The summary merges
 * the indexed table, the description and tags kept in the internal store, and related projects
 * filtered to those the user can read with READ_CONF.
 */
package com.daltetra.dip.server.services.catalog.external;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.ExternalTable;
import com.daltetra.dip.dao.impl.ExternalCatalogInternalDB;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.queries.LimitedTo200QueryExecutor;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.elasticsearch.action.get.GetResponse;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ExternalTableController extends DIPInternalControllerBase {

    @Autowired private ProjectsService projectsService;
    @Autowired private IPermissionsService permissionsService;

    @Autowired
    ExternalCatalogInternalDB externalTableDAO;
    @Autowired
    private UIAuthService authService;
    @Autowired
    private ConnectionsService connectionsService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ExternalDataCatalogService catalogService;

    /**
     * The audit record takes the connection, catalog, schema and table from the request
     * parameters; catalog and schema may be absent.
     */
    @AuditedCall({"msgType", "external-table-get-summary", "connection", "${connection}", "catalog", "${catalog}", "schema", "${schema}", "table", "${table}"})
    @RequestMapping(value = {"/api/external-table/get-summary"})
    public void getSummary(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam(value = "connection") String connection,
            @RequestParam(value = "catalog", required = false) String catalog,
            @RequestParam(value = "schema", required = false) String schema,
            @RequestParam(value = "table") String table
            ) throws Exception {

        Set<String> allowedProjects;
        // The user lookup, the connection check and the project permissions all run in one read
        // transaction. A failing connection check throws before any index lookup.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            connectionsService.checkUserForConnection(authCtx, connection);

            // Compute allowed projects (this is used for filtering/redacting responses).
            allowedProjects = getAllowedProjects(authCtx);
        }

        // Fetches the document of type table whose id is the DatabaseObjectKey string built from
        // the four parameters, blocking on get().
        final GetResponse gr = catalogService
            .getClient()
            .prepareGet(ExternalDataCatalogService.INDEX_NAME,
                "table",
                new DatabaseObjectKey(connection, catalog, schema, table).toKey())
            .execute()
            .get();
        if (gr == null) {
            throw new NotFoundException("Unknown table");
        }
        final Map<String, Object> source = gr.getSource();
        // A missing document gives a null source, which is reported with its own not-found
        // message.
        if (source == null) {
            throw new NotFoundException("Unknown table (2)");
        }

        // Round-trips the raw map through JSON to get typed objects without hand-written mapping.
        final ExternalTable externalTable = JSON.parse(JSON.json(source.get("rawTable")), ExternalTable.class);

        final ExternalCatalogInternalDB.ExternalTableDSSMetadata dssMetadata = externalTableDAO.getDSSMetadata(externalTable.key);
        // When a stored record exists, the description and tags saved through save-metadata
        // replace the indexed values.
        if (dssMetadata != null) {
            externalTable.description = dssMetadata.description;
            externalTable.tags = dssMetadata.tags;
        }

        final ExternalTableSummary.DSSItemsResponse itemsResp =
            JSON.parse(JSON.json(source.get("rawRelatedItems")), ExternalTableSummary.DSSItemsResponse.class);
        final List<PublicUser> publicUsers =
            JSON.parse(JSON.json(source.get("users")), new TypeToken<List<PublicUser>>(){});
        // Drops related projects the user cannot read, matching the redaction done by search. A
        // project with a null key is not in the set, so it is removed as well.
        for (final ListIterator<ExternalTableSummary.DSSItemsProject> it = itemsResp.projects.listIterator(); it.hasNext();) {
            final ExternalTableSummary.DSSItemsProject p = it.next();
            if (!allowedProjects.contains(p.key)) {
                it.remove();
            }
        }
        final ExternalTableSummary result = new ExternalTableSummary(externalTable, publicUsers, itemsResp);
        writeJSONString(resp, JSON.json(result));
    }

    /**
     * Applies the same READ_CONF check as the search service, but it opens no transaction of its
     * own; getSummary calls it inside its read transaction.
     */
    private Set<String> getAllowedProjects(AuthCtx user) throws DKUSecurityException, IOException {
        // Compute allowed projects (this is used for filtering/redacting responses).
        Set<String> allowedProjects = new HashSet<>();
        for (String projectKey: projectsService.listKeys()) {
            if (permissionsService.hasProjectPrivilege(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF)) {
                allowedProjects.add(projectKey);
            }
        }
        return allowedProjects;
    }

    @AuditedCall({"msgType", "external-table-save-metadata", "connection", "${connection}", "catalog", "${catalog}", "schema", "${schema}", "table", "${table}"})
    @RequestMapping(value = {"/api/external-table/save-metadata"})
    public void save(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam(value = "connection") String connection,
            @RequestParam(value = "catalog", required = false) String catalog,
            @RequestParam(value = "schema", required = false) String schema,
            @RequestParam(value = "table") String table,
            @RequestParam(value = "dssMetadata") String dssMetadata) throws Exception {

        // Only the connection check runs before the write.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx liu = authService.getMandatoryUser(req);
            connectionsService.checkUserForConnection(liu, connection);
        }

        DatabaseObjectKey dok = new DatabaseObjectKey(connection, catalog, schema, table);
        // The metadata is parsed from the JSON request parameter and stored under the table key.
        ExternalCatalogInternalDB.ExternalTableDSSMetadata mdObj = JSON.parse(dssMetadata, ExternalCatalogInternalDB.ExternalTableDSSMetadata.class);
        externalTableDAO.updateDSSMetadata(dok, mdObj);
    }

    @AuditedCall({"msgType", "external-table-preview", "connection", "${connection}", "catalog", "${catalog}", "schema", "${schema}", "table", "${table}"})
    @RequestMapping(value = {"/api/external-table/preview"})
    public void testExternalTable(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam(value = "connection") String connection,
            @RequestParam(value = "catalog", required = false) String catalog,
            @RequestParam(value = "schema", required = false) String schema,
            @RequestParam(value = "table") String table,
            @RequestParam(value = "maxSamples", defaultValue = "15", required = false) int maxSamples)
            throws Exception {

        // The user is kept outside the transaction because the sample query below needs it.
        AuthCtx liu;
        try (Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
            connectionsService.checkUserForConnection(liu, connection);
        }

        // Connection data is resolved for this user so that the sample query uses the connection's
        // SQL dialect.
        SQLConnectionProvider.SQLConnectionData connectionData = SQLConnectionProvider.getConnectionData(liu, connection);
        // The sample query passes the requested row count.
        QueryRunResult exec = LimitedTo200QueryExecutor.queryTableSample(connectionData.getDialect(), connection, catalog, schema, table, maxSamples, liu, null);
        // Writes the query run result to the response as JSON.
        writeJSON(resp, exec);
    }
}
