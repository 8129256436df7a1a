/*
 * Serves internal endpoints, gated by a shared secret, that list the Hive tables of a database or
 * import a given or complete set of them into a project. Both import endpoints build a list of
 * table names and hand it to importTables. importTables resolves a target HDFS-capable connection
 * and asks the connections import service for candidates, waiting on the background job if no
 * result came back at once. It then mass-imports the candidates free of errors and writes every
 * candidate back as JSON. The connection lookup and the plain listing run inside read
 * transactions.
 */
package com.daltetra.dip.server.intercom.p;

import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.HDFSAbleConnection;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.hive.MetastoreInspectionService;
import com.daltetra.dip.hive.massimport.HiveImportabilityChecker;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.dip.server.connections.ConnectionsImportService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class HiveIntercomController extends DIPInternalControllerBase {
    
    @Autowired
    private TransactionService transactionService;
    
    @Autowired
    private VariablesService variablesService;

    /**
     * Guards every endpoint here: each one calls it first, so a request without the shared secret
     * fails before any metastore or connection work.
     */
    @Autowired
    private SharedSecretAuthService authService;

    @Autowired
    private ConnectionsDAO connectionsDAO;
    
    @Autowired
    private MetastoreInspectionService metastoreInspectionService;

    @Autowired
    private ConnectionsImportService connectionsImportService;

    @Autowired
    private FutureService futureService;
    
    @AuditNotNeeded
    @RequestMapping(value = "/api/pintercom/dku/hive-import-list-tables")
    public void listTables(HttpServletRequest req, HttpServletResponse resp, 
            @RequestParam String database) throws Exception {
        
    	authService.failIfNoSharedSecret(req);

        try (Transaction t = transactionService.beginRead()) {
            // Lists with no auth context, a null cluster id and the __DKU_ANY_PROJECT__ marker,
            // and writes the result straight to the response; nothing is imported.
            writeJSON(resp, metastoreInspectionService.newInspector(DSSAuthCtx.newNone(), null).listHiveTables(null, database, DSSAuthCtx.newNone(), "__DKU_ANY_PROJECT__"));
        }
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/pintercom/dku/hive-import-tables")
    public void hiveImportTables(HttpServletRequest req, HttpServletResponse resp, 
            @RequestParam String targetProject,
            @RequestParam String database, 
            @RequestParam String tables) throws Exception {
        
    	authService.failIfNoSharedSecret(req);

        // The tables parameter is a JSON array of names, e.g. ["a","b"] gives a two-element list,
        // and each name becomes one key in importTables.
        final List<String> tablesList = (List<String>) JSON.parse(tables, new TypeToken<List<String>>() {});
        importTables(resp, targetProject, database, tablesList);
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/pintercom/dku/hive-import-all-tables")
    public void hiveImportAllTables(HttpServletRequest req, HttpServletResponse resp, 
            @RequestParam String targetProject,
            @RequestParam String database) throws Exception {
        
    	authService.failIfNoSharedSecret(req);

        // Unlike the plain listing, this one runs as internal admin against the Hadoop cluster
        // chosen for the target project; the full list read from the metastore is then treated as
        // if the caller had sent it.
        DSSAuthCtx user = DSSAuthCtx.internalAdminAuth();
        String clusterId = new ClusterSelector().getClusterForProject(targetProject, Cluster.ClusterArchitecture.HADOOP);
        importTables(resp, targetProject, database, metastoreInspectionService.newInspector(user, targetProject).listHiveTables(clusterId, database, user, targetProject));
    }

    /**
     * Runs as DSS through the connections import: the candidates of the tables of the database, on the
     * connection picked below, then the import of those without error. Answers the candidates with their
     * messages.
     */
    private void importTables(HttpServletResponse resp, String targetProject, String database, List<String> tables) throws Exception {
        DSSAuthCtx user = DSSAuthCtx.internalAdminAuth();
        String targetConnection;
        try (Transaction t = transactionService.beginRead()) {
            // Resolved before the tables are read, so a missing connection is reported first.
            targetConnection = ((DSSConnection) getHDFSAbleConnectionForHiveImport()).name;
        }
        // Every key points at the virtual Hive JDBC connection of the database, e.g. database
        // sales gives a name ending in ":sales"; the second key field stays null.
        String hiveConnection = "@virtual(" + ConnectionsDAO.VirtualConnectionType.HIVE_JDBC.getId() + "):" + database;
        List<DatabaseObjectKey> keys = Lists.newArrayList();
        for (String table : tables) {
            keys.add(new DatabaseObjectKey(hiveConnection, null, database, table));
        }
        FutureResponse<ConnectionsImportService.TableImportCandidates> candidates = connectionsImportService.startGetTableImportCandidatesFromKeys_NT(targetProject, keys, targetConnection, user);
        // The start call can answer at once; otherwise it carries a job id, and this thread blocks
        // until the job's final response, which replaces the handle so candidates.result can be
        // read below.
        if (!candidates.hasResult) {
            candidates = futureService.waitForFinalResponse(candidates.jobId);
        }
        // Candidates whose messages carry an error are left out of the import but stay in the
        // response, so the caller still sees their messages.
        List<HiveImportabilityChecker.HiveTableImportCandidate> importable = Lists.newArrayList();
        for (HiveImportabilityChecker.HiveTableImportCandidate candidate : candidates.result.hiveImportCandidates) {
            if (!candidate.messages.error) {
                importable.add(candidate);
            }
        }
        // Only the importable list is filled; the other three lists are empty and the last
        // argument is null.
        FutureResponse<InfoMessages> imported = connectionsImportService.massImportCandidates(targetProject, Lists.newArrayList(), importable,
                Lists.newArrayList(), Lists.newArrayList(), user, null);
        if (!imported.hasResult) {
            // Waits so the response goes out only after the import job ends; the final import
            // messages are discarded, not returned.
            futureService.waitForFinalResponse(imported.jobId);
        }
        writeJSON(resp, new HiveImportabilityChecker.HiveTablesImportCandidates(candidates.result.hiveImportCandidates));
    }

    /**
     * Scans every connection and keeps only the HDFS-capable ones, taking the first found as the
     * starting pick. Throws when none exists, which importTables lets propagate before any
     * candidate work starts.
     */
    private HDFSAbleConnection getHDFSAbleConnectionForHiveImport() throws IOException {
        HDFSAbleConnection connection = null;
        for (DSSConnection conn : connectionsDAO.listUnsafe().values()) {
            if (conn instanceof HDFSAbleConnection) {
                if (connection == null) {
                    connection = (HDFSAbleConnection) conn;
                } else {
                    if (connection.allowManagedDatasets() && !conn.allowManagedDatasets) {
                        connection = (HDFSAbleConnection) conn;
                    }
                } 
            }
        }
        if (connection == null) {
        	throw new IllegalArgumentException("No HDFS connection to import Hive tables to");
        }
        return connection;
    }

}
