/*
 * Works out which metastore backend (HiveServer2, the internal DSS catalog or AWS Glue) the
 * general settings point to, and builds an inspector that answers the same questions about it:
 * databases, tables, existence, external status, schema and columns. Callers first resolve the
 * kind through getMetastoreKind, then call newInspector and ask the returned MetastoreInspector.
 * The HiveServer2 inspector borrows pooled connections and runs SQL. The Glue inspector opens a
 * client per call and pages through results. The DSS inspector reads the internal catalog and
 * hides tables of other projects unless hasProjectPrivilege_autoTxn grants READ_CONF.
 */
package com.daltetra.dip.hive;

import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.hadoop.HadoopFlavorUtils;
import com.daltetra.dip.hive.catalog.DSSHiveCatalogInternalDB;
import com.daltetra.dip.hive.catalog.DSSHiveCatalogPartition;
import com.daltetra.dip.hive.catalog.DSSHiveCatalogTable;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.rpc.LocalPrivilegedIntercomAPIClient;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.intercom.t.PermissionsIntercomController;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.HiveSQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.glue.GlueClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.glue.model.Column;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.glue.model.Database;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.glue.model.EntityNotFoundException;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.glue.model.GetDatabaseRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.glue.model.GetDatabasesRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.glue.model.GetDatabasesResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.glue.model.GetPartitionsRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.glue.model.GetPartitionsResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.glue.model.GetTableRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.glue.model.GetTablesRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.glue.model.GetTablesResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.glue.model.Table;
import com.daltetra.hproxy.model.hive.ColumnSchema;
import com.daltetra.hproxy.model.hive.PartitionSchema;
import com.daltetra.hproxy.model.hive.TableSchema;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The HiveServer2 and DSS inspectors are non-static inner classes, so they can only be created
 * through an instance of this bean, which gives them its injected fields.
 */
@Service
public class MetastoreInspectionService {
    
    /**
     * Which backend inspectors talk to; getMetastoreKind returns null instead of a value when
     * HiveServer2 is configured but not usable.
     */
    public static enum MetastoreKind {
        HIVE_VIA_HS2, DSS, AWS_GLUE;
    }
    
    /**
     * Common contract of the three inspectors, so callers can run the same calls whatever the
     * backend. Glue and DSS implementations ignore clusterId; only the DSS one uses projectKey for
     * access decisions.
     */
    static public interface MetastoreInspector {
        /**
         * The HiveServer2 inspector uses the second argument as the database of the borrowed
         * connection; the Glue and DSS inspectors ignore it.
         */
        List<String> listHiveDatabase(String clusterId, String connectionName, AuthCtx authCtx, String projectKey) throws Exception;
        List<ConnectionsService.SQLTableWithQuotedName> listSQLTableForConnection(AuthCtx authCtx, String clusterId, String schema, String projectKey) throws Exception;
        List<String> listHiveTables(String clusterId, String db, AuthCtx authCtx, String projectKey) throws Exception;
        boolean isHiveDatabase(String clusterId, String database, AuthCtx authCtx, String projectKey) throws Exception;
        boolean isExternalTable(String clusterId, String database, String table, AuthCtx authCtx, String projectKey) throws Exception;
        boolean isHiveTable(String clusterId, String database, String table, AuthCtx authCtx, String projectKey) throws Exception;
        TableSchema getTableSchema(String clusterId, String db, String table, List<Partition> selectedPartitions, AuthCtx authCtx, String projectKey) throws Exception;
        List<ColumnSchema> listColumns(String clusterId, String db, String table, AuthCtx authCtx, String projectKey) throws Exception;
        MetastoreKind getMetastoreKind();
    }
    
    /**
     * True exactly when getMetastoreKind returns a kind, so it carries the same cluster and
     * Hive-installation checks for the HiveServer2 flavor.
     */
    public boolean metastoreSupportEnabled(AuthCtx authCtx, String projectKey) throws IOException, DKUSecurityException {
        return getMetastoreKind(authCtx, projectKey) != null;
    }
    
    /**
     * Settings are re-read on every call, so a change to the synchronization target is seen by the
     * next inspector created.
     */
    public MetastoreKind getMetastoreKind(AuthCtx authCtx, String projectKey) throws IOException, DKUSecurityException {
        GeneralSettingsDAO.MetastoreCatalogsSettings metastoreCatalogsSettings = generalSettingsDAO.getUnsafeAutoTXN().metastoreCatalogsSettings;

        // Each case returns, so control only leaves the switch when the flavor matches none of the
        // three cases listed.
        switch (metastoreCatalogsSettings.synchronizeTo.flavor) {
            case AWS_GLUE: {
                return MetastoreKind.AWS_GLUE;
            }
            case DSS_INTERNAL: {
                return MetastoreKind.DSS;
            }
            case HIVESERVER2: {
                ClusterSettings clusterSettings = null;
                // A null projectKey means no project context, so the global cluster is used;
                // otherwise the project's own cluster selection decides whether Hive is enabled.
                if (projectKey == null) {
                    clusterSettings = new ClusterSelector().selectGlobal(authCtx);
                } else {
                    clusterSettings = new ClusterSelector().selectForProject(authCtx, projectKey);
                }
                // Both Hive on this machine and Hive on the selected cluster are required; if
                // either is missing the case ends in the null return below.
                if (HiveConfigurator.isHiveInstalled() && clusterSettings.getHiveSettings().enabled) {
                    return MetastoreKind.HIVE_VIA_HS2;
                }
            }
            // Null tells metastoreSupportEnabled and newInspector that the HiveServer2 flavor is
            // configured but not usable here.
            return null;
        }
        
        // Reached only for a flavor outside the three cases above.
        throw new Error("unreachable");
    }
    
    public MetastoreInspector newInspector(AuthCtx authCtx, String projectKey) throws IOException, DKUSecurityException {
        MetastoreKind metastoreKind = getMetastoreKind(authCtx, projectKey);
        // Guava throws NullPointerException here when the settings name HiveServer2 but Hive is
        // not available, so callers should check metastoreSupportEnabled first.
        Preconditions.checkNotNull(metastoreKind);
        
        return newInspector(metastoreKind);
    }
    
    /**
     * Builds a fresh inspector on each call; nothing is cached between calls.
     */
    public MetastoreInspector newInspector(MetastoreKind metastoreKind) throws IOException {
        switch (metastoreKind) {
            case AWS_GLUE: {
                return new AWSGlueMetastoreInspector();
            }
            case DSS: {
                return new DSSCatalogMetastoreInspector();
            }
            case HIVE_VIA_HS2: {
                return new HiveServer2MetastoreInspector();
            }
        }
        
        throw new Error("unreachable");
    }
    
    /**
     * Pool that the HiveServer2 inspector borrows its connections from.
     */
    @Autowired
    private HiveServer2ConnectionPoolService connectionPoolService;
    @Autowired
    private ConnectionsDAO connectionsDAO;
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;
    /**
     * Used by the DSS inspector to open a read transaction when checking whether a project exists.
     */
    @Autowired
    private TransactionService transactionService;
    
    /**
     * Answers every question through a HiveServer2 connection borrowed from the pool; each method
     * takes its own connection and returns it through try-with-resources.
     */
    public class HiveServer2MetastoreInspector implements MetastoreInspector {
        /**
         * Shorthand that adds no caller-supplied Hive configuration.
         */
        private HiveServer2ConnectionPoolService.HiveServer2Connection takeForMetastore(String clusterId, AuthCtx authCtx, String database, String projectKey) throws Exception {
            return takeForMetastore(clusterId, authCtx, database, null, projectKey);
        }
        
        @Override
        public MetastoreKind getMetastoreKind() {
            return MetastoreKind.HIVE_VIA_HS2;
        }
        
        /**
         * The extra configuration is passed to the pool with the request for a connection on the
         * given database.
         */
        public HiveServer2ConnectionPoolService.HiveServer2Connection takeForMetastore(String clusterId, AuthCtx authCtx, String database, List<SimpleKeyValue> hiveconf, String projectKey) throws Exception {
            List<SimpleKeyValue> extraConf = Lists.newArrayList();
            
            // Only when the Hadoop flavor supports the MR engine is hive.execution.engine forced
            // to mr for metastore queries.
            if (HadoopFlavorUtils.hiveSupportsMREngine()) {
                extraConf.add(new SimpleKeyValue("hive.execution.engine", "mr"));
            }
            
            // Caller entries are appended after the engine setting, so they come later in the list
            // handed to the pool.
            if (hiveconf != null) {
                extraConf.addAll(hiveconf);
            }

            return connectionPoolService.take(clusterId, authCtx, database, extraConf, projectKey);
        }
        
        /**
         * The database argument only selects which database the connection opens on; the listing
         * covers all schemas the connection reports.
         */
        public List<String> listHiveDatabase(String clusterId, String database, AuthCtx authCtx, String projectKey) throws Exception {
            try (HiveServer2ConnectionPoolService.HiveServer2Connection connection = takeForMetastore(clusterId, authCtx, database, projectKey)) {
                logger.info("List hive databases from connection on "+database);
                List<String> dbs = SQLUtils.listSchemasCatalogUnaware(connection);
                List<String> ret = Lists.newArrayList();
                for (String s : dbs) {
                    // Null schema names become empty strings, so the returned list never holds
                    // null.
                    if (s == null) {
                        s = "";
                    }
                    // Names are trimmed and lower-cased with the English locale, so case mapping
                    // does not depend on the server's default locale.
                    s = s.trim().toLowerCase(Locale.ENGLISH);
                    ret.add(s);
                }
                return ret;
            }
        }

        
        /**
         * Returns table names exactly as the first result column gives them, apart from nulls
         * turned into empty strings.
         */
        public List<String> listHiveTables(String clusterId, String db, AuthCtx authCtx, String projectKey) throws Exception {
            try (HiveServer2ConnectionPoolService.HiveServer2Connection connection = takeForMetastore(clusterId, authCtx, db, projectKey)) {
                logger.info("List hive tables on " + db);
                try (Statement st = connection.createStatement()) {
                    // Backticks inside the database name are doubled so it stays one quoted
                    // identifier; for example a`b becomes `a``b`.
                    ResultSet rs = st.executeQuery("SHOW TABLES IN `" + StringUtils.replace(db, "`", "``") +"`");
                    List<String> ret = Lists.newArrayList();
                    while (rs.next()) {
                        String t = rs.getString(1);
                        if (t == null) {
                            t = "";
                        }
                        ret.add(t);
                    }
                    return ret;
                }
            }
        }
        
        /**
         * Costs a full database listing on each call; the connection is opened on the database
         * being tested.
         */
        public boolean isHiveDatabase(String clusterId, String database, AuthCtx authCtx, String projectKey) throws Exception  {
            List<String> dbs = null;
            dbs = listHiveDatabase(clusterId, database, authCtx, projectKey);
            for (String s : dbs) {
                // Listed names are already trimmed and lower-cased, and the comparison ignores
                // case, so MyDB matches mydb.
                if (s.trim().equalsIgnoreCase(database)) {
                    return true;
                }
            }
            return false;
        }
        
        /**
         * Asks Hive for tables in the database whose name matches the given table name instead of
         * listing them all.
         */
        public boolean isHiveTable(String clusterId, String database, String table, AuthCtx authCtx, String projectKey) throws Exception {
            try (HiveServer2ConnectionPoolService.HiveServer2Connection connection = takeForMetastore(clusterId, authCtx, database, projectKey)) {
                logger.info("Find a hive table named '"+table+"' in '"+database+"'");
                try (Statement st = connection.createStatement()) {
                    // The name is lower-cased, then backslashes are doubled before quotes are
                    // escaped, so it fits in the single-quoted literal; for example O'Hara becomes
                    // o\'hara. Escaping backslashes first keeps the added quote escape from being
                    // doubled.
                    String escapedTable = table.toLowerCase().replace("\\", "\\\\").replace("'", "\\'");
                    try (ResultSet rs = st.executeQuery("SHOW TABLES IN `" + StringUtils.replace(database, "`", "``") +"` LIKE '"+escapedTable+"'")) {
                        // True when at least one row comes back; the rows themselves are not read.
                        return rs.next();
                    }
                }
            }
        }
        
        public TableSchema getTableSchema(String clusterId, String db, String table, List<Partition> selectedPartitions, AuthCtx authCtx, String projectKey) throws Exception {
            // Partition ids are joined with commas for the log line, and null partitions are
            // logged as null.
            logger.infoV("Get table schema db=%s table=%s partitions=%s", db, table, selectedPartitions == null ? null : selectedPartitions.stream().map(p -> p.id()).collect(Collectors.joining(",")));

            try (HiveServer2ConnectionPoolService.HiveServer2Connection connection = takeForMetastore(clusterId, authCtx, db, projectKey)) {
                // Schema reading is delegated to HiveSchemaHandler with the Hive dialect, on a
                // connection opened on the table's database.
                return HiveSchemaHandler.getTableSchema(db, table, selectedPartitions, connection, new HiveSQLDialect());
            }
        }
        
        public boolean isExternalTable(String clusterId, String database, String table, AuthCtx authCtx, String projectKey) throws Exception {
            // An empty partition list is passed because only the table type and parameters are
            // needed.
            TableSchema tableSchema = getTableSchema(clusterId, database, table, new ArrayList<Partition>(), authCtx,projectKey);
            // Either spelling of the table type counts as external.
            if (Sets.newHashSet("EXTERNAL", "EXTERNAL_TABLE").contains(tableSchema.tableType)) {
                return true;
            }
            Map<String, String> tableParameters = tableSchema.parameters;
            // Otherwise the EXTERNAL table parameter decides: Boolean.parseBoolean gives true only
            // for "true" in any case, so "TRUE" is external and "yes" is not.
            return tableParameters.containsKey("EXTERNAL") &&  Boolean.parseBoolean(tableParameters.get("EXTERNAL"));
        }
        
        /**
         * Returns data columns followed by partition columns, as getTableSchema reports them.
         */
        public List<ColumnSchema> listColumns(String clusterId, String db, String table, AuthCtx authCtx, String projectKey) throws Exception {
            assert(table != null);
            assert(db != null);
            
            // An empty partition list is enough because only column definitions are used.
            TableSchema tableSchema = getTableSchema(clusterId, db, table, new ArrayList<Partition>(), authCtx,projectKey);
            
            List<ColumnSchema> allColumns = Lists.newArrayList();
            allColumns.addAll(tableSchema.columns);
            allColumns.addAll(tableSchema.partitionColumns);
            return allColumns;
        }
        
        @Override
        public List<ConnectionsService.SQLTableWithQuotedName> listSQLTableForConnection(AuthCtx authCtx, String clusterId, String schema, String projectKey) throws Exception {
            try (HiveServer2ConnectionPoolService.HiveServer2Connection connection = takeForMetastore(clusterId, authCtx, schema, projectKey)) {
                HiveSQLDialect dialect = new HiveSQLDialect();
                List<ConnectionsService.SQLTableWithQuotedName> sqlTables = new ArrayList<>();
                // Tables are listed through JDBC metadata for the given schema, with no catalog
                // and no name filter.
                for (SQLUtils.SQLTable table: SQLUtils.listTables(null, connection, null, schema, new HiveSQLDialect())) {
                    sqlTables.add(new ConnectionsService.SQLTableWithQuotedName(table, dialect));
                }
                
                return sqlTables;
            }
        }
    }
    
    /**
     * Static because it needs no field of the service; every method opens its own Glue client from
     * the caller's auth context and closes it before returning.
     */
    public static class AWSGlueMetastoreInspector implements MetastoreInspector {
        @Override
        public MetastoreKind getMetastoreKind() {
            return MetastoreKind.AWS_GLUE;
        }
        
        /**
         * Gathers the names of every database, following Glue's pagination until no continuation
         * token is returned.
         */
        public List<String> listHiveDatabase(String clusterId, String connectionName, AuthCtx authCtx, String projectKey) throws Exception {
            List<String> ret = Lists.newArrayList();

            try (GlueClient client = GlueMetastoreUtils.getClient(authCtx)) {
                String nextToken = null;
                do {
                    // The token is blank only on the first page, so this log line marks the second
                    // and later requests.
                    if (StringUtils.isNotBlank(nextToken)) {
                        logger.info("paginate database listing");
                    }
                    
                    GetDatabasesRequest.Builder req = GetDatabasesRequest.builder();
                    // The first request carries no token; each later one carries the token from
                    // the previous response.
                    if (StringUtils.isNotBlank(nextToken)) {
                        req.nextToken(nextToken);
                    }
                    
                    GetDatabasesResponse rep = client.getDatabases(req.build());
                    // A blank or null token from Glue ends the loop after this page has been
                    // added.
                    nextToken = rep.nextToken();
                    for (Database db : rep.databaseList()) {
                        ret.add(db.name());
                    }
                } while (StringUtils.isNotBlank(nextToken));
            }

            return ret;
        }
        
        /**
         * Builds table entries from listHiveTables, so a blank schema yields tables from every
         * database, each paired with the given schema value.
         */
        public List<ConnectionsService.SQLTableWithQuotedName> listSQLTableForConnection(AuthCtx authCtx, String clusterId, String schema, String projectKey) throws Exception {
            List<ConnectionsService.SQLTableWithQuotedName> ret = Lists.newArrayList();
            for (String tbl : listHiveTables(clusterId, schema, authCtx, projectKey)) {
                HiveSQLDialect dialect = new HiveSQLDialect();
                ret.add(new ConnectionsService.SQLTableWithQuotedName(null, schema, tbl, dialect, true));
            }
            return ret;
        }
        
        /**
         * Returns plain table names, not qualified by database.
         */
        public List<String> listHiveTables(String clusterId, String db, AuthCtx authCtx, String projectKey) throws Exception {
            List<String> ret = Lists.newArrayList();

            // A blank database means all databases: this recursion lists each one and concatenates
            // their tables, so the same name found in two databases appears twice.
            if (StringUtils.isBlank(db)) {
                for (String tmpdb : listHiveDatabase(clusterId, db, authCtx, projectKey)) {
                    ret.addAll(listHiveTables(clusterId, tmpdb, authCtx, projectKey));
                }
            } else {
                // Tables of one database are paged through exactly like the database listing.
                try (GlueClient client = GlueMetastoreUtils.getClient(authCtx)) {
                    String nextToken = null;
                    do {
                        if (StringUtils.isNotBlank(nextToken)) {
                            logger.info("paginate table listing");
                        }
                        
                        GetTablesRequest.Builder req = GetTablesRequest.builder();
                        req.databaseName(db);
                        if (StringUtils.isNotBlank(nextToken)) {
                            req.nextToken(nextToken);
                        }
                        
                        GetTablesResponse rep = client.getTables(req.build());
                        nextToken = rep.nextToken();
                        for (Table table : rep.tableList()) {
                            ret.add(table.name());
                        }
                    } while (StringUtils.isNotBlank(nextToken));
                }
             }

            return ret;
        }
        
        /**
         * Asks Glue for the one database by name instead of listing all.
         */
        public boolean isHiveDatabase(String clusterId, String database, AuthCtx authCtx, String projectKey) throws Exception  {
            GetDatabaseRequest.Builder req = GetDatabaseRequest.builder();
            req.name(database);
            try (GlueClient glueClient = GlueMetastoreUtils.getClient(authCtx)) {
                return glueClient.getDatabase(req.build()) != null;
            } catch (EntityNotFoundException e) {
                return false;
            }
        }

        /**
         * A table that does not exist counts as not external instead of raising an error.
         */
        public boolean isExternalTable(String clusterId, String database, String table, AuthCtx authCtx, String projectKey) throws Exception  {
            GetTableRequest.Builder req = GetTableRequest.builder();
            req.databaseName(database);
            req.name(table);
            try (GlueClient glueClient = GlueMetastoreUtils.getClient(authCtx)) {
                Table t = glueClient.getTable(req.build()).table();
                // Only the exact, case-sensitive type EXTERNAL_TABLE counts as external; the
                // EXTERNAL table parameter used by the HiveServer2 inspector is not consulted.
                return t != null && t.tableType().equals("EXTERNAL_TABLE");
            } catch (EntityNotFoundException e) {
                return false;
            }
        }

        /**
         * Existence is a lookup of the single table; a missing table is reported through
         * EntityNotFoundException and mapped to false.
         */
        public boolean isHiveTable(String clusterId, String database, String table, AuthCtx authCtx, String projectKey) throws Exception  {
            GetTableRequest.Builder req = GetTableRequest.builder();
            req.databaseName(database);
            req.name(table);
            try (GlueClient glueClient = GlueMetastoreUtils.getClient(authCtx)) {
                return glueClient.getTable(req.build()).table() != null;
            } catch (EntityNotFoundException e) {
                return false;
            }
        }

        /**
         * Turns the Glue table definition into the same TableSchema shape HiveSchemaHandler
         * produces, so callers need not know the backend.
         */
        public TableSchema getTableSchema(String clusterId, String database, String table, List<Partition> withPartitions, AuthCtx authCtx, String projectKey) throws Exception {
            GetTableRequest.Builder req = GetTableRequest.builder();
            req.databaseName(database);
            req.name(table);
            
            TableSchema schema = null;
            
            try (GlueClient client = GlueMetastoreUtils.getClient(authCtx)) {
                // Unlike the existence checks, a missing table is not caught here, so
                // EntityNotFoundException reaches the caller.
                Table t = client.getTable(req.build()).table();
                
                schema = new TableSchema();
                schema.name = t.name();
                schema.tableType = t.tableType();
                // Table parameters are copied only when Glue returns them.
                if (t.parameters() != null) {
                    schema.parameters.putAll(t.parameters());
                }
                
                // Data columns come from the storage descriptor and are flagged as non-partition.
                for (Column c : t.storageDescriptor().columns()){
                    ColumnSchema cs = new ColumnSchema();
                    cs.name = c.name();
                    cs.comment = c.comment();
                    cs.type = c.type();
                    cs.partition = false;
                    schema.columns.add(cs);
                }
                // Partition keys are optional in Glue; without them partitionColumns stays empty
                // and the partition listing below is skipped.
                if (t.partitionKeys() != null) {
                    for (Column c : t.partitionKeys()){
                        ColumnSchema cs = new ColumnSchema();
                        cs.name = c.name();
                        cs.comment = c.comment();
                        cs.type = c.type();
                        cs.partition = true;
                        schema.partitionColumns.add(cs);
                    }
                }
                schema.inputFormat = t.storageDescriptor().inputFormat();
                schema.outputFormat = t.storageDescriptor().outputFormat();
                schema.serde = t.storageDescriptor().serdeInfo().serializationLibrary();
                schema.location = t.storageDescriptor().location();
                
                // Storage descriptor parameters go in first and SerDe parameters second, so on a
                // shared key the SerDe value wins.
                if (t.storageDescriptor().parameters() != null) {
                    schema.serdeProps.putAll(t.storageDescriptor().parameters());
                }
                if (t.storageDescriptor().serdeInfo().parameters() != null) {
                    schema.serdeProps.putAll(t.storageDescriptor().serdeInfo().parameters());
                }
                
                // Partitions are fetched only for partitioned tables, paging through the results
                // the same way as the listings above.
                if (!schema.partitionColumns.isEmpty()) {
                    String nextToken = null;
                    do {
                        if (StringUtils.isNotBlank(nextToken)) {
                            logger.info("paginate partition listing");
                        }
                        
                        GetPartitionsRequest.Builder req2 = GetPartitionsRequest.builder();
                        req2.databaseName(database);
                        req2.tableName(table);
                        if (StringUtils.isNotBlank(nextToken)) {
                            req2.nextToken(nextToken);
                        }
                        GetPartitionsResponse rep2 = client.getPartitions(req2.build());
                        nextToken = rep2.nextToken();
                        for (com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.glue.model.Partition p: rep2.partitions()) {
                            PartitionSchema ps = new PartitionSchema();
                            // Partition values are copied in the order Glue returns them, one per
                            // partition key.
                            ps.keys.addAll(p.values());
                            ps.location = p.storageDescriptor().location();
                            schema.partitions.add(ps);
                        }
                    } while (StringUtils.isNotBlank(nextToken));
                }
            }

            return schema;
        }

        /**
         * Same column assembly as the other inspectors: data columns first, then partition
         * columns.
         */
        public List<ColumnSchema> listColumns(String clusterId, String db, String table, AuthCtx authCtx, String projectKey) throws Exception {
            assert(table != null);
            assert(db != null);
            
            TableSchema tableSchema = getTableSchema(clusterId, db, table, new ArrayList<Partition>(), authCtx,projectKey);
            
            List<ColumnSchema> allColumns = Lists.newArrayList();
            allColumns.addAll(tableSchema.columns);
            allColumns.addAll(tableSchema.partitionColumns);
            return allColumns;
        }
    }

    /**
     * Reads the internal DSS catalog and enforces project visibility itself, because tables of
     * every project share one catalog.
     */
    public class DSSCatalogMetastoreInspector implements MetastoreInspector {
        @Autowired
        private DSSHiveCatalogInternalDB db;
        
        /**
         * Built with new instead of by Spring, so the instance asks Spring to inject its fields;
         * without this the catalog field stays null.
         */
        public DSSCatalogMetastoreInspector() {
            SpringUtils.getInstance().autowire(this);
        }
        
        @Override
        public MetastoreKind getMetastoreKind() {
            return MetastoreKind.DSS;
        }
        
        /**
         * Returns every database in the internal catalog, with no per-project filtering.
         */
        public List<String> listHiveDatabase(String clusterId, String connectionName, AuthCtx authCtx, String projectKey) throws Exception {
            return db.listDatabases();
        }
        
        /**
         * Builds entries from listHiveTables, so tables of inaccessible or missing projects are
         * left out here too.
         */
        @Override
        public List<ConnectionsService.SQLTableWithQuotedName> listSQLTableForConnection(AuthCtx authCtx, String clusterId,
                String schema, String projectKey) throws Exception {
            List<ConnectionsService.SQLTableWithQuotedName> ret = Lists.newArrayList();
            for (String tbl : listHiveTables(clusterId, schema, authCtx, projectKey)) {
                HiveSQLDialect dialect = new HiveSQLDialect();
                ret.add(new ConnectionsService.SQLTableWithQuotedName(null, schema, tbl, dialect, true));
            }
            return ret;
        }
        
        /**
         * A read transaction is opened only when none is attached; a null resource in
         * try-with-resources is skipped on close, so an existing transaction is left alone.
         */
        private boolean projectExist(String projectKey) throws IOException {
            ProjectsService projectsService = SpringUtils.getBean(ProjectsService.class);
            try (Transaction t = TransactionContext.hasAttachedTransaction() ? null : transactionService.beginRead()) {
                SerializedProject project = projectsService.getOrNullUnsafe(projectKey);
                return project != null;                
            }
        }

        /**
         * Filters the catalog's tables down to projects that still exist and that the caller may
         * read.
         */
        @Override
        public List<String> listHiveTables(String clusterId, String database, AuthCtx authCtx, String projectKey) throws Exception {
            List<String> ret = Lists.newArrayList();
            
            // Cache per-project existence and access checks so that each project is checked only once.
            // The current project is taken as accessible.
            Set<String> missingProjects = new HashSet<>();
            // Pre-seeding the current project as accessible lets its tables through without any
            // existence or permission check.
            Map<String, Boolean> accessibleProjects = Maps.newHashMap();
            accessibleProjects.put(projectKey, true);
            
            // For example, tables t1 and t2 of project Q and t3 of a deleted project R cost one
            // existence and one permission check for Q and a single existence check for R.
            for (DSSHiveCatalogTable t : db.listTables(database)) {
                // Skip tables of projects already known to be missing.
                if (missingProjects.contains(t.projectKey)) {
                    continue;
                }
                
                Boolean accessible = accessibleProjects.get(t.projectKey);
                
                if (accessible == null) {
                    // Existence is checked before the privilege, so a deleted project is logged as
                    // missing instead of being sent to a permission check.
                    if (!projectExist(t.projectKey)) {
                        missingProjects.add(t.projectKey);
                        logger.warn(String.format("Orphan Hive tables skipped, project %s does not exist anymore.", t.projectKey));
                        continue;
                    }
                    accessible = hasProjectPrivilege_autoTxn(authCtx, t.projectKey);
                    if (!accessible) {
                        logger.warn(String.format("Hive tables skipped as no sufficient rights on project %s.", t.projectKey));                        
                    }
                    // Denials are cached as well as grants, so each project is checked at most
                    // once per call.
                    accessibleProjects.put(t.projectKey, accessible);
                }
                
                if (accessible) {
                    ret.add(t.tableName);    
                }
            }
            return ret;
        }

        /**
         * Existence of the database in the internal catalog only; no project access check applies.
         */
        public boolean isHiveDatabase(String clusterId, String database, AuthCtx authCtx, String projectKey) throws Exception {
            return db.databaseExists(database);
        }

        /**
         * Every table this catalog can see is reported as external, matching the type set in
         * getTableSchema; a hidden or missing table gives false.
         */
        public boolean isExternalTable(String clusterId, String database, String table, AuthCtx authCtx, String projectKey) throws Exception  {
            return isHiveTable(clusterId, database, table, authCtx, projectKey);
        }

        /**
         * A table counts as present only when it exists and belongs to the current project or to
         * one the caller can read.
         */
        public boolean isHiveTable(String clusterId, String database, String table, AuthCtx authCtx, String projectKey) throws Exception  {
            String tableProjectKey = db.getProjectKeyOfTableOrNull(database, table);
            
            if (tableProjectKey == null)
                return false;

            // Tables of the current project need no permission check.
            if (StringUtils.equals(projectKey, tableProjectKey))
                return true;

            return hasProjectPrivilege_autoTxn(authCtx, tableProjectKey);
        }

        /**
         * Rebuilds a Hive-style schema from the catalog entry, after checking access to the owning
         * project.
         */
        public TableSchema getTableSchema(String clusterId, String database, String table, List<Partition> withPartitions, AuthCtx authCtx, String projectKey) throws Exception {
            DSSHiveCatalogTable t = db.getTable(database, table);
            
            // Tables of other projects need READ_CONF there; without it the call fails with
            // DKUSecurityException instead of returning a schema.
            if (!StringUtils.equals(projectKey, t.projectKey) && !hasProjectPrivilege_autoTxn(authCtx, t.projectKey)) {
                throw new DKUSecurityException("No access to table from project " + t.projectKey);
            }
            
            TableSchema schema = new TableSchema();
            schema.name = t.tableName;
            // Catalog tables are always described as EXTERNAL_TABLE.
            schema.tableType = "EXTERNAL_TABLE";
            
            for (SchemaColumn c : t.sd.columns) {
                ColumnSchema cs = new ColumnSchema();
                cs.name = c.getName();
                cs.comment = c.comment;
                // Hive type strings are derived from the stored column definitions rather than
                // stored as such.
                cs.type = HiveSchemaHandler.hiveTypeFromSchemaType(c);
                cs.partition = false;
                schema.columns.add(cs);
            }

            // Partition key columns are flagged as partition columns and go in their own list.
            for (SchemaColumn c : t.partitionKeys) {
                ColumnSchema cs = new ColumnSchema();
                cs.name = c.getName();
                cs.comment = c.comment;
                cs.type = HiveSchemaHandler.hiveTypeFromSchemaType(c);
                cs.partition = true;
                schema.partitionColumns.add(cs);
            }
            
            schema.inputFormat = t.sd.inputFormat;
            schema.outputFormat = t.sd.outputFormat;
            schema.serde = t.sd.serdeName;
            schema.location = t.sd.location;
            // SerDe parameters are the only source of serdeProps for catalog tables.
            schema.serdeProps.putAll(t.sd.serdeParams);
            
            // Partitions are read only for partitioned tables, mirroring the Glue inspector.
            if (!schema.partitionColumns.isEmpty()) {
                for (DSSHiveCatalogPartition p : db.listPartitions(database, table)) {
                    PartitionSchema ps = new PartitionSchema();
                    // The stored name is a comma-separated list of key=value pairs and only values
                    // are kept, in name order; for example a=1,b=x yields keys 1 and x.
                    for (String v: p.hivePartitionName.split(",")) {
                        String[] chunks = v.split("=");
                        ps.keys.add(chunks[1]);
                    }
                    ps.location = p.location;
                    schema.partitions.add(ps);
                }
            }
            
            return schema;
        }

        public List<ColumnSchema> listColumns(String clusterId, String db, String table, AuthCtx authCtx, String projectKey) throws Exception {
            assert(table != null);
            assert(db != null);
            
            TableSchema tableSchema = getTableSchema(clusterId, db, table, new ArrayList<Partition>(), authCtx, projectKey);
            
            List<ColumnSchema> allColumns = Lists.newArrayList();
            allColumns.addAll(tableSchema.columns);
            allColumns.addAll(tableSchema.partitionColumns);
            return allColumns;
        }
    }
    
    /**
     * Tells whether the caller has READ_CONF on a project, picking the route by the kind of
     * process running this code.
     */
    private static boolean hasProjectPrivilege_autoTxn(AuthCtx authCtx, String projectKey) throws IOException, DKUSecurityException {
        // Each case returns or throws, so the final Error is only reached when the context matches
        // none of the cases.
        switch (ClusterSelector.getContext()) {
            case APIMAIN: case BACKEND: {
                IPermissionsService permissionsService = SpringUtils.getBean(IPermissionsService.class);
                // In the main processes the permissions service is called directly, reusing an
                // attached transaction when there is one.
                if (TransactionContext.hasAttachedTransaction()) {
                    return permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                } else {
                    // Otherwise a read transaction is opened just for this check and closed right
                    // after.
                    TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
                    try (Transaction t = transactionService.beginRead()) {
                        return permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                    }
                }
            }
            // Containerized jobs cannot reach this check at all, so the DSS catalog cannot be
            // inspected from them.
            case CDE: {
                throw new UnsupportedOperationException("Cannot access the DSS-as-Hive metastore from containerized jobs");
            }
            // These processes ask the backend on localhost over the intercom API, authenticated by
            // the secret of a single API ticket held for the duration of the call.
            case DKU: case JEK: {
                APITicketService ticketService = SpringUtils.getBean(APITicketService.class);
                try {
                        // Both the ticket usage and the client are closed when the call ends,
                        // whether it succeeds or fails.
                        try (APITicketService.TicketUsage tu = ticketService.getAndUseSingleTicket();
                                TicketBasedIntercomAPIClient apiClient = TicketBasedIntercomAPIClient.forLocalHost(tu.getTicket().getSecret());)
                        {
                            return apiClient.postFormToJSON("/dip/api/tintercom/permissions/has-project-privilege",
                                    PermissionsIntercomController.PermissionCheckResult.class,
                                    "projectKey", projectKey,
                                    "privilege", Privileges.ProjectLevelPrivilegeType.READ_CONF.toString()).ok;
                        }
                } catch (IOException | DKUSecurityException e) {
                    // I/O and security failures reach the caller unchanged; any other exception,
                    // such as one raised while closing the resources, is wrapped in
                    // DKUSecurityException.
                    throw e;
                } catch (Exception e) {
                    throw new DKUSecurityException("Could not close ticket usage for permission check call", e);
                }
            }
            // These processes use the local privileged intercom route and send the caller's auth
            // context serialized as JSON instead of a ticket.
            case CAK: case FEK: {
                // The backend port comes from the DKU_BACKEND_PORT environment variable;
                // Integer.parseInt throws NumberFormatException when it is unset or not a number.
                int backendPort = Integer.parseInt(System.getenv("DKU_BACKEND_PORT"));
                try (LocalPrivilegedIntercomAPIClient apiClient = new LocalPrivilegedIntercomAPIClient(backendPort)) {
                    // The response's ok flag is the answer; the privilege asked for is READ_CONF,
                    // as in the other routes.
                    return apiClient.postFormToJSON("/dip/api/intercom/permissions/has-project-privilege",
                            PermissionsIntercomController.PermissionCheckResult.class,
                            "authCtx", JSON.json(authCtx),
                            "projectKey", projectKey,
                            "privilege", Privileges.ProjectLevelPrivilegeType.READ_CONF.toString()).ok;
                } 
            }
        }
        // Raised when the process context matches none of the cases above.
        throw new Error("DSS Process type not set, cannot check cluster access");
    }
    
    private static DKULogger logger = DKULogger.getLogger("dip.hiverserver2.schema");
}
