/*
 * Serves a Hive-style catalog over internal intercom endpoints. Each handler takes a mandatory
 * ticket from the request and reads databases, tables or partitions from the internal catalog
 * store. It then filters or checks the results against the caller's READ_CONF privilege on the
 * owning project and writes them as JSON. The ticket usage is held in try-with-resources for the
 * whole handler, so it is closed after the response is written or when any exception is thrown.
 * Catalog reads run outside any transaction, and only the permission checks run inside a short
 * read transaction. Handlers that take a query parse the request body before the ticket is
 * obtained.
 */
package com.daltetra.dip.server.intercom.t;

import com.daltetra.dip.hive.catalog.DSSHiveCatalogInternalDB;
import com.daltetra.dip.hive.catalog.DSSHiveCatalogTable;
import com.daltetra.dip.hive.catalog.IntercomAPIModel.GetPartitionQuery;
import com.daltetra.dip.hive.catalog.IntercomAPIModel.GetPartitionResponse;
import com.daltetra.dip.hive.catalog.IntercomAPIModel.GetTableQuery;
import com.daltetra.dip.hive.catalog.IntercomAPIModel.GetTableResponse;
import com.daltetra.dip.hive.catalog.IntercomAPIModel.ListDatabasesResponse;
import com.daltetra.dip.hive.catalog.IntercomAPIModel.ListPartitionsQuery;
import com.daltetra.dip.hive.catalog.IntercomAPIModel.ListPartitionsResponse;
import com.daltetra.dip.hive.catalog.IntercomAPIModel.ListTablesQuery;
import com.daltetra.dip.hive.catalog.IntercomAPIModel.ListTablesResponse;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.security.tickets.APITicketService.TicketUsage;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class HiveCatalogIntercomController extends DIPInternalControllerBase {

    @Autowired
    private TicketAuthService ticketAuthService;
    @Autowired
    private DSSHiveCatalogInternalDB db;

    @Autowired
    private PermissionsService permissionsService;
    @Autowired
    private TransactionService transactionService;

    @AuditNotNeeded
    @RequestMapping("/api/tintercom/hive/catalog/list-databases")
    public void listDatabases(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // No per-project check is made when listing databases, so a valid ticket receives the
        // whole list the store returns.
        try (TicketUsage tu = ticketAuthService.getAndUseMandTicket(req)) {
            ListDatabasesResponse ldr = new ListDatabasesResponse();
            ldr.databases = db.listDatabases();
            writeJSON(resp, ldr);
        }
    }

    @AuditNotNeeded
    @RequestMapping("/api/tintercom/hive/catalog/get-table")
    public void getTable(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        GetTableQuery gtq = getRequestBodyAs(req, GetTableQuery.class);

        try (TicketUsage tu = ticketAuthService.getAndUseMandTicket(req)) {
            GetTableResponse gtr = new GetTableResponse();

            // A missing table is not an error for this endpoint: the exception is logged and the
            // response goes out with found still false and table unassigned.
            try {
                gtr.table = db.getTable(gtq.dbName, gtq.tableName);
                gtr.found = true;
            } catch (NotFoundException e) {
                logger.warn("Table was not found: " + JSON.log(gtq));
            }

            // The privilege check applies only to a found table, because the project key comes
            // from that table, and the JSON is written only after the check returns.
            if (gtr.found) {
                try (Transaction t = transactionService.beginRead()) {
                    permissionsService.checkProjectPrivileges(tu.getAuthCtx(), gtr.table.projectKey,
                            Privileges.ProjectLevelPrivilegeType.READ_CONF);
                }
            }

            writeJSON(resp, gtr);
        }
    }

    @RequestMapping("/api/tintercom/hive/catalog/list-tables")
    public void listTables(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        ListTablesQuery ltq = getRequestBodyAs(req, ListTablesQuery.class);

        try (TicketUsage tu = ticketAuthService.getAndUseMandTicket(req)) {
            List<DSSHiveCatalogTable> ts = db.listTables(ltq.dbName);
            ListTablesResponse ltr = new ListTablesResponse();
            ltr.tables = Lists.newArrayList();

            // Tables the caller may not read are dropped silently instead of failing the call, so
            // the response can hold fewer tables than the store returned, or none.
            try (Transaction t = transactionService.beginRead()) {
                // Caches the privilege answer per project key so each project is checked once. For
                // tables in projects A, A and B, two lookups are made and the second A table
                // reuses the cached answer.
                Map<String, Boolean> accessibleProjects = Maps.newHashMap();
                for (DSSHiveCatalogTable table : ts) {
                    Boolean accessible = accessibleProjects.get(table.projectKey);
                    if (accessible == null) {
                        accessible = permissionsService.hasProjectPrivilege(tu.getAuthCtx(), table.projectKey,
                                Privileges.ProjectLevelPrivilegeType.READ_CONF);
                        accessibleProjects.put(table.projectKey, accessible);
                    }
                    if (accessible) {
                        ltr.tables.add(table);
                    }
                }
            }
            writeJSON(resp, ltr);
        }
    }

    @RequestMapping("/api/tintercom/hive/catalog/list-partitions")
    public void listPartitions(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        ListPartitionsQuery ltq = getRequestBodyAs(req, ListPartitionsQuery.class);

        try (TicketUsage tu = ticketAuthService.getAndUseMandTicket(req)) {
            ListPartitionsResponse ltr = new ListPartitionsResponse();
            // Unlike get-table, a missing table is not caught here, so its exception leaves the
            // handler and no JSON is written.
            ltr.table = db.getTable(ltq.dbName, ltq.tableName);
            ltr.partitions = db.listPartitions(ltq.dbName, ltq.tableName);

            // The table and its partitions are already loaded, but the response is written only
            // after the READ_CONF check on the table's project returns.
            try (Transaction t = transactionService.beginRead()) {
                permissionsService.checkProjectPrivileges(tu.getAuthCtx(), ltr.table.projectKey,
                        Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }

            writeJSON(resp, ltr);
        }
    }

    @RequestMapping("/api/tintercom/hive/catalog/get-partition")
    public void getPartition(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        GetPartitionQuery ltq = getRequestBodyAs(req, GetPartitionQuery.class);

        try (TicketUsage tu = ticketAuthService.getAndUseMandTicket(req)) {
            GetPartitionResponse ltr = new GetPartitionResponse();
            // The table is returned alongside the partition and also supplies the project key for
            // the check below, while the partition is looked up by its Hive partition name.
            ltr.table = db.getTable(ltq.dbName, ltq.tableName);
            ltr.partition = db.getPartitionByHivePartitionName(ltq.dbName, ltq.tableName, ltq.hivePartitionName);

            try (Transaction t = transactionService.beginRead()) {
                permissionsService.checkProjectPrivileges(tu.getAuthCtx(), ltr.table.projectKey,
                        Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }

            writeJSON(resp, ltr);
        }
    }

    /**
     * Used only by get-table, to report lookups of tables that were not found.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.controller.intercom.hive.catalog");
}
