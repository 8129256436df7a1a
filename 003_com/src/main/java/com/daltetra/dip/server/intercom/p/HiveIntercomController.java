package com.daltetra.dip.server.intercom.p;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.HDFSAbleConnection;
import com.daltetra.dip.hive.MetastoreInspectionService;
import com.daltetra.dip.hive.massimport.HiveImportabilityChecker;
import com.daltetra.dip.hive.massimport.HiveTableToDataset;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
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

    @Autowired
    private SharedSecretAuthService authService;

    @Autowired
    private ConnectionsDAO connectionsDAO;
    
    @Autowired
    private MetastoreInspectionService metastoreInspectionService;
    
    @AuditNotNeeded
    @RequestMapping(value = "/api/pintercom/dku/hive-import-list-tables")
    public void listTables(HttpServletRequest req, HttpServletResponse resp, 
            @RequestParam String database) throws Exception {
        
    	// The shared secret is checked before any transaction is opened.
    	authService.failIfNoSharedSecret(req);

        try (Transaction t = transactionService.beginRead()) {
            final HiveTableToDataset htd = new HiveTableToDataset();
            SpringUtils.getInstance().autowire(htd);
            // Listing uses a none auth context rather than one derived from the request.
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

        // Runs as DSS, not as the caller. The commit comes last, so a failure in prepare, execute
        // or the response write leaves the transaction uncommitted.
        try (RWTransaction t = transactionService.beginWriteAsDSS()) {
            // Resolved before the table list is parsed, so a missing connection is reported first.
            HDFSAbleConnection connection = getHDFSAbleConnectionForHiveImport();
            final HiveTableToDataset htd = new HiveTableToDataset();
            SpringUtils.getInstance().autowire(htd);
            // The tables parameter must be a JSON array of table names, for example ["a","b"].
            // Malformed JSON fails here, before anything is imported.
            final List<String> tablesList = (List<String>) JSON.parse(tables, new TypeToken<List<String>>() {});
            final HiveImportabilityChecker.HiveTablesImportCandidates ret = htd.prepareImportTables(database, tablesList, targetProject, 
            		Lists.newArrayList(connection), t.getUser());
            // Executes exactly the candidates returned by prepare, which is also the body sent
            // back.
            htd.executeImportTables(ret, t.getUser(), database);
            writeJSON(resp, ret);
            t.commit("Imported datasets from Hive db " + database + " into project " + targetProject + " (CLI)");
        }
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/pintercom/dku/hive-import-all-tables")
    public void hiveImportAllTables(HttpServletRequest req, HttpServletResponse resp, 
            @RequestParam String targetProject,
            @RequestParam String database) throws Exception {
        
    	authService.failIfNoSharedSecret(req);

        try (RWTransaction t = transactionService.beginWriteAsDSS()) {
            HDFSAbleConnection connection = getHDFSAbleConnectionForHiveImport();
            final HiveTableToDataset htd = new HiveTableToDataset();
            SpringUtils.getInstance().autowire(htd);
            // Same flow as hiveImportTables, but the candidates cover every table of the database
            // instead of a given list.
            final HiveImportabilityChecker.HiveTablesImportCandidates ret = htd.prepareImportAllTables(database, targetProject,
            		Lists.newArrayList(connection), t.getUser());
            htd.executeImportTables(ret, t.getUser(), database);
            writeJSON(resp, ret);
            t.commit("Imported datasets from Hive db " + database + " into project " + targetProject + " (CLI)");
        }
    }

    /**
     * Picks the HDFS-capable connection that imported tables are placed on. The first match is
     * kept unless a later one disallows managed datasets while the kept one allows them. Among
     * otherwise equal connections, the first in listing order wins.
     */
    private HDFSAbleConnection getHDFSAbleConnectionForHiveImport() throws IOException {
        HDFSAbleConnection connection = null;
        for (DSSConnection conn : connectionsDAO.listUnsafe().values()) {
            if (conn instanceof HDFSAbleConnection) {
                if (connection == null) {
                    connection = (HDFSAbleConnection) conn;
                } else {
                    // Once the kept connection disallows managed datasets, it is never replaced.
                    if (connection.allowManagedDatasets() && !conn.allowManagedDatasets) {
                        connection = (HDFSAbleConnection) conn;
                    }
                } 
            }
        }
        // This is reached when there are no connections or none is HDFS-capable. The import then
        // fails before any table is read.
        if (connection == null) {
        	throw new IllegalArgumentException("No HDFS connection to import Hive tables to");
        }
        return connection;
    }

}
