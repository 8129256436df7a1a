package com.daltetra.dip.db;

import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.sql.H2SQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Copies the records contained in a H2 database table to another SQL database table using the same schema.
 * Designed to manage "internal" databases stored in a H2 file.
 */
public class FromH2Copier {
    private final AbstractDSSDBService involvedService;
    private final String name;
    private final DSSDBConnectionsManagementService.ConnectionPool sourceDBConnectionPool;

    /**
     * Set once in the constructor. When false, both the version lookup and copyToTarget return
     * without opening a connection, so a service with no H2 file copies nothing and raises no
     * error.
     */
    private boolean h2DBFileExists;

    /**
     * Create a H2 connexion pool connected on the H2 database of the given service.
     * Retrieves the current version of the H2 database.
     *
     * @throws Exception in case of problem creating the pool
     */
    public FromH2Copier(AbstractDSSDBService involvedService, File sourceH2File) throws Exception {
        this.involvedService = involvedService;
        this.name = involvedService.getName();
        logger.debugV("Initialize FromH2Copier from %s for service %s", sourceH2File, name);
        // The URL comes from the service's own h2File setting; sourceH2File is only used for the
        // existence check and for logging.
        String jdbcUrl = DSSDBConnectionsManagementService.buildH2JdbcUrl(
                this.name,
                false,
                involvedService.getDBRef().h2File,
                involvedService.getDBRef().lockTimeout,
                involvedService.getDBRef().nameForConfigKey);
        // The "copy-" prefix on the second argument, which becomes the metrics name, keeps this
        // pool's metrics apart from those of the service's regular connections.
        SingleH2DatabaseConnectionsFactory sourceDBConnectionsFactory = new SingleH2DatabaseConnectionsFactory("copy-" + name, "copy-" + involvedService.getDBRef().nameForConfigKey, jdbcUrl);
        this.sourceDBConnectionPool = new DSSDBConnectionsManagementService.ConnectionPool(sourceDBConnectionsFactory);

        try {
            // getDBFile only returns a file that exists, and throws for a null file or when no
            // known suffix matches. The catch is therefore how a missing database ends up as
            // h2DBFileExists = false.
            this.h2DBFileExists = SingleH2DatabaseConnectionsFactory.getDBFile(sourceH2File).exists();
        } catch (CodedSQLException e) {
            logger.debug("No H2 db file found.", e);
            this.h2DBFileExists = false;
        }

        logger.debugV("Retrieving current version for H2 database %s", sourceH2File);
        // Borrows a connection when the file exists, so an H2 file that cannot be opened fails
        // here with CodedSQLException rather than at copy time.
        retrieveCurrentH2DBVersion();
    }

    private DSSDBConnection getH2Connection() throws Exception {
        return sourceDBConnectionPool.borrowObject();
    }

    /**
     * Copy the content of the local table in the H2 db (identified by @sourceTableName) to a target connexion and table.
     *
     * @param sourceTableName   the name of the source table.
     * @param targetTable       the table where records should go.
     * @param targetConnection  the target connection pointing to the targetTable
     * @param targetDialect     the sqlDialect of the targetConnection
     * @throws Exception if the copy fails.
     */
    public void copyToTarget(String sourceTableName, SQLUtils.SQLTable targetTable, DSSDBConnection targetConnection, SQLDialect targetDialect) throws Exception {
        // No H2 file: the target is left untouched and the call succeeds.
        if(!h2DBFileExists) {
            logger.debugV("No existing H2 timeline db to migrate for: %s.", name);
            return;
        }
        logger.debugV("Starting to copy table %s -> %s of connection %s", sourceTableName, targetTable, targetConnection);
        try (DSSDBConnection newH2DBConnection = getH2Connection()) {
            // The count only feeds progress percentages in exec. The SELECT below is a separate
            // query, so the two may differ if the table changes between them.
            int count;
            try (
                Statement st = newH2DBConnection.createStatement();
                ResultSet rs = st.executeQuery("SELECT count(*) from " + new H2SQLDialect().quoteIdentifier((sourceTableName)))) {
                boolean ret = rs.next();
                // Only checked when assertions are enabled; a count(*) query yields exactly one
                // row anyway.
                assert (ret);
                count = rs.getInt(1);
            }
            logger.infoV("Have %d records to copy", count);

            SelectQueryBuilder selectAllQueryBuilder = new SelectQueryBuilder();
            selectAllQueryBuilder.from(sourceTableName);
            selectAllQueryBuilder.select("*");
            try (PreparedStatement ps = newH2DBConnection.prepareNonPersistedStatement(selectAllQueryBuilder.toSQL(new H2SQLDialect()))) {
                ps.execute();
                try (ResultSet recordsFromH2DB = ps.getResultSet()) {

                    // Only SQLException is rewrapped to carry nested messages; any other exception from
                    // the copy propagates unchanged.
                    try {
                        InsertBatchStatementBuilder.insert(recordsFromH2DB)
                                .to(targetConnection, targetTable, targetDialect)
                                .exec("table=" + targetTable, count, sourceTableName);
                        targetConnection.commit();
                    } catch (SQLException e) {
                        throw ExceptionUtils.newSQLExceptionWithNestedMessages(e);
                    }
                }
            }
        }
        logger.debugV("Finished migration of existing db: %s.", name);
    }

    /**
     * Create the service's tables on the target database if its schema version is 0.
     * @throws SQLException if the tables cannot be created.
     */
    public void createTablesIfNeeded() throws SQLException {
        int targetCurrentSchemaVersion = getTargetCurrentSchemaVersion();
        // Version 0 is taken to mean the target has no tables yet, so create() runs before any
        // copy. Any other version leaves the target schema as is.
        if (targetCurrentSchemaVersion == 0) {
            logger.debugV("Create tables for %s before import", involvedService.getName());
            involvedService.create();
            logger.debugV("Tables created for %s before import.", involvedService.getName());
        }
    }

    private int getTargetCurrentSchemaVersion() throws SQLException {
        try (DSSDBConnection connectionToExternalDB = involvedService.acquireConnection()) {
            String internalId = AbstractDSSDBService.getInternalId(involvedService.getName());
            int currentExternalTableVersion = DSSDBConnectionsManagementService.getCurrentSchemaVersion(
                    connectionToExternalDB,
                    involvedService.resolveTable("DSS_SCHEMA_INFO"),
                    internalId,
                    involvedService.getDialect());
            logger.debugV("Current version for %s external table is: %s", internalId, currentExternalTableVersion);
            return currentExternalTableVersion;
        }
    }

    /**
     * The version read here is only logged. In practice the call proves that the H2 file opens,
     * using one pooled connection.
     */
    private void retrieveCurrentH2DBVersion() throws Exception {
        if(!h2DBFileExists) {
            return;
        }
        try(DSSDBConnection newH2DBConnection = getH2Connection()) {
            // Compute current schema version of the H2 DB
            int currentH2Version = DSSDBConnectionsManagementService.getCurrentSchemaVersion(
                    newH2DBConnection,
                    new SQLUtils.SQLTable(null, null, "DSS_SCHEMA_INFO", true),
                    AbstractDSSDBService.getInternalId(name),
                    new H2SQLDialect());
            logger.debugV("Current version for H2 db is: %s", currentH2Version);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.internal.db.migration");

}
