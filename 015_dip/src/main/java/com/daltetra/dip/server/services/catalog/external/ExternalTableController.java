/*
 * HTTP endpoints for one external table: its summary, reading and saving user-edited metadata, and
 * a row preview. Each endpoint first resolves the logged-in user and checks access to the
 * connection inside a read transaction, then does its work after the transaction closes. The
 * summary starts from the indexed document fetched through ExternalDataCatalogService, overrides
 * description and tags with metadata kept in the internal database, and removes related projects
 * the user cannot read. Saved metadata goes to the same internal store that getMetadata and the
 * summary read.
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
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class ExternalTableController extends DIPInternalControllerBase {

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private IPermissionsService permissionsService;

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
     * Each audit entry records the request's connection, catalog, schema and table through the
     * placeholders.
     */
    @AuditedCall({ "msgType", "external-table-get-summary",
                   "connection", "${connection}",
                   "catalog", "${catalog}",
                   "schema", "${schema}",
                   "table", "${table}" })
    @RequestMapping("/api/external-table/get-summary")
    public void getSummary(HttpServletRequest req, HttpServletResponse resp,
                           @RequestParam String connection,
                           @RequestParam(required = false) String catalog,
                           @RequestParam(required = false) String schema,
                           @RequestParam String table
        ) throws Exception {

        Set<String> allowedProjects;
        // The connection check and the project privilege checks share this read transaction;
        // getAllowedProjects in this class opens none itself.
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            connectionsService.checkUserForConnection(authCtx, connection);
            allowedProjects = getAllowedProjects(authCtx);
        }

        // fetch initial metadata from index
        LuceneResponseWrapper indexedExternalTable = catalogService.getExternalTable(connection, catalog, schema, table);
        // A table that is not in the index is reported as not found even if it exists in the
        // database.
        if (indexedExternalTable.totalHits.value == 0) {
            throw new NotFoundException("Unknown table");
        }

        // The lookup is by document id, so the first hit is taken as the table.
        Map<String, Object> source = indexedExternalTable.hits.get(0)._source;
        // The raw table map is turned back into JSON text and parsed into an ExternalTable.
        ExternalTable externalTable = JSON.parse(JSON.json(source.get("rawTable")), ExternalTable.class);

        // override with metadata stored in internal DB
        ExternalCatalogInternalDB.ExternalTableDSSMetadata dssMetadata = externalTableDAO.getDSSMetadata(externalTable.key);
        // Without stored metadata the description and tags from the index are kept.
        if (dssMetadata != null) {
            externalTable.description = dssMetadata.description;
            externalTable.tags = dssMetadata.tags;
        }

        // fetch related items from index
        // filter these related items by allowed projects
        ExternalTableSummary.DSSItemsResponse itemsResp = JSON.parse(JSON.json(source.get("rawRelatedItems")), ExternalTableSummary.DSSItemsResponse.class);
        // Documents without a users field give an empty user list instead of failing.
        List<PublicUser> publicUsers = source.containsKey("users") ? JSON.parse(JSON.json(source.get("users")), new TypeToken<List<PublicUser>>(){}) : List.of();
        ListIterator<ExternalTableSummary.DSSItemsProject> it = itemsResp.projects.listIterator();
        while (it.hasNext()) {
            ExternalTableSummary.DSSItemsProject p = it.next();
            // A project with a null key is also removed, since the set of allowed keys never
            // contains null.
            if (!allowedProjects.contains(p.key)) {
                it.remove();
            }
        }

        ExternalTableSummary result = new ExternalTableSummary(externalTable, publicUsers, itemsResp);
        writeJSONString(resp, JSON.json(result));
    }

    /**
     * Must be called inside a read transaction owned by the caller, as getSummary does.
     */
    private Set<String> getAllowedProjects(AuthCtx user) throws DKUSecurityException, IOException {
        Set<String> allowedProjects = new HashSet<>();
        for (String projectKey : projectsService.listKeys()) {
            if (permissionsService.hasProjectPrivilege(user, projectKey,
                                                       Privileges.ProjectLevelPrivilegeType.READ_CONF)) {
                allowedProjects.add(projectKey);
            }
        }
        return allowedProjects;
    }

    @AuditedCall({ "msgType", "external-table-get-metadata",
                   "connection", "${connection}",
                   "catalog", "${catalog}",
                   "schema", "${schema}",
                   "table", "${table}" })
    @RequestMapping("/api/external-table/get-metadata")
    public void getMetadata(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam String connection,
                            @RequestParam(required = false) String catalog,
                            @RequestParam(required = false) String schema,
                            @RequestParam String table
        ) throws Exception {
        // The transaction covers only the user and connection check; the metadata read happens
        // after it closes.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            connectionsService.checkUserForConnection(authCtx, connection);
        }
        DatabaseObjectKey key = new DatabaseObjectKey(connection, catalog, schema, table);
        var dssMetadata = externalTableDAO.getDSSMetadata(key);
        // A table with no stored metadata gets a new empty metadata object, so the client always
        // receives a JSON object.
        if (dssMetadata == null) {
            dssMetadata = new ExternalCatalogInternalDB.ExternalTableDSSMetadata();
        }
        writeJSON(resp, dssMetadata);
    }

    @AuditedCall({ "msgType", "external-table-save-metadata",
                   "connection", "${connection}",
                   "catalog", "${catalog}",
                   "schema", "${schema}",
                   "table", "${table}" })
    @RequestMapping("/api/external-table/save-metadata")
    public void save(HttpServletRequest req, HttpServletResponse resp,
                     @RequestParam String connection,
                     @RequestParam(required = false) String catalog,
                     @RequestParam(required = false) String schema,
                     @RequestParam String table,
                     @RequestParam String dssMetadata) throws Exception {
        // Connection access is the only check before writing; no project privilege is required to
        // save.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx liu = authService.getMandatoryUser(req);
            connectionsService.checkUserForConnection(liu, connection);
        }

        DatabaseObjectKey dok = new DatabaseObjectKey(connection, catalog, schema, table);
        // The metadata arrives as a JSON string in a request parameter and replaces what is stored
        // under the table key.
        ExternalCatalogInternalDB.ExternalTableDSSMetadata mdObj = JSON.parse(dssMetadata, ExternalCatalogInternalDB.ExternalTableDSSMetadata.class);
        externalTableDAO.updateDSSMetadata(dok, mdObj);
    }

    @AuditedCall({ "msgType", "external-table-preview",
                   "connection", "${connection}",
                   "catalog", "${catalog}",
                   "schema", "${schema}",
                   "table", "${table}" })
    @RequestMapping("/api/external-table/preview")
    public void testExternalTable(HttpServletRequest req, HttpServletResponse resp,
                                  @RequestParam String connection,
                                  @RequestParam(required = false) String catalog,
                                  @RequestParam(required = false) String schema,
                                  @RequestParam String table,
                                  @RequestParam(value = "maxSamples", defaultValue = "15", required = false) int maxSamples) throws Exception {

        // Check that the user can access this connection
        AuthCtx liu;
        // The user is kept beyond the transaction because both the connection lookup and the
        // sample query need it.
        try (Transaction t = transactionService.beginRead()) {
            liu = authService.getMandatoryUser(req);
            connectionsService.checkUserForConnection(liu, connection);
        }

        // Resolved for the user only to get the SQL dialect for the sample query.
        SQLConnectionProvider.SQLConnectionData connectionData = SQLConnectionProvider.getConnectionData_NT(liu, null, connection);

        // The sample query requests maxSamples rows from the table.
        QueryRunResult exec = LimitedTo200QueryExecutor.queryTableSample(connectionData.getDialect(), connection, catalog, schema, table, maxSamples, liu, null);
        // The query result is written as JSON without further filtering; maxSamples is 15 unless
        // the request sets it.
        writeJSON(resp, exec);
    }
}
