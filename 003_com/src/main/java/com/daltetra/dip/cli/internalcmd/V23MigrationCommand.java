/*
 * Brings H2-backed internal databases to a `DSS_SCHEMA_INFO` layout that carries an internal id
 * primary key, then migrates integration types in the jobs database. A minimal Spring context is
 * built first and closed in `finally`. The steps run in a fixed order: the discussions DB is
 * handled first and only then registered as a bean, per-project timelines follow, then the two
 * notification DBs, flow_state, the remaining databases, and finally the jobs integration-type
 * tool. Each database is wrapped in a handler that opens its own connection pool on the H2 file.
 * The handler alters the schema table, renaming tables where the subclass needs it, and then calls
 * the service's `create()`.
 */
package com.daltetra.dip.cli.internalcmd;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.activity.DSSUsageStatsInternalDB;
import com.daltetra.dip.cli.CLICommand;
import com.daltetra.dip.cli.CLISetup;
import com.daltetra.dip.cli.DKU;
import com.daltetra.dip.connections.SQLBaseConnectionService;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.InterestsInternalDB;
import com.daltetra.dip.dao.PersistentNotificationsInternalDB;
import com.daltetra.dip.dao.impl.ExternalCatalogInternalDB;
import com.daltetra.dip.dao.impl.FlowStateInternalDB;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.db.DSSDBConnectionsManagementService;
import com.daltetra.dip.db.SingleH2DatabaseConnectionsFactory;
import com.daltetra.dip.discussions.DiscussionsInternalDB;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.security.model.NoopCredentialsService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.DKUTransactionService;
import com.daltetra.dip.server.services.JobsDatabaseIntegrationTypesMigrationTool;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.sql.H2SQLDialect;
import com.daltetra.dip.timelines.ProjectTimelineInternalDB;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.BackendVariablesService;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.commons.cli.Options;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class V23MigrationCommand extends CLICommand {

    @Override
    public String usageString() {
        return "__migrate_v23";
    }

    @Override
    public String description() {
        return "Upgrade structure of dss_schema_info in H2 databases";
    }

    @Override
    public Options opts() {
        Options options = new Options();
        DKU.addGlobalOptions(options);
        return options;
    }

    @Override
    public int execute(String[] args) throws Exception {
        // The usage string doubles as the command name passed to setup.
        parseAndMiniSetup(args, usageString(), true);
        final AnnotationConfigApplicationContext appContext = new AnnotationConfigApplicationContext();
        try {
        appContext.register(SpringUtils.class);
        appContext.register(NoopCredentialsService.class);
        appContext.register(DKUTransactionService.class);
        appContext.register(GeneralSettingsDAO.class);
        appContext.register(ScenarioRunContext.class);
        appContext.register(BackendVariablesService.class);
        appContext.register(DSSDBConnectionsManagementService.class);
        appContext.register(SQLBaseConnectionService.class);
        // The discussions DB is not registered here; it is registered manually after its migration
        appContext.refresh();

        ApplicationConfigurator.setProcessType(MainLoggingConfigurator.ProcessType.DKU);
        logger.debug("Migrating schema version for discussions");
        DiscussionsInternalDB didb = new DiscussionsInternalDB();
        // `alwaysCreate` is true only here, so `create()` runs on the discussions DB even when no
        // file exists yet, before the instance is registered below.
        new GenericH2DBSchemaStructureUpgradeHandler(didb, true).run();
        logger.debug("Done migrating schema version for discussions");
        SpringUtils.getInstance().registerAndAutowire(DiscussionsInternalDB.class, didb);

        logger.debug("Migrating timelines");
        // Only `SQLException` is caught per project. A broken timeline is moved aside and the next
        // project is tried, while any other exception aborts the whole command.
        for (String projectKey : CLISetup.listProjectKeys()) {
            try {
                new GenericH2DBSchemaStructureUpgradeHandler(new ProjectTimelineInternalDB(projectKey), false).run();
            } catch (SQLException e) {
                logger.error("Failed to migrate timeline database for project " + projectKey, e);
                logger.error("Will try move this broken database out of the way");
                // The `.h2.db` file is checked first and `.mv.db` only if that is absent, so at
                // most one file per project is renamed. If neither exists, nothing is moved. The
                // `.BROKEN.` plus local-timestamp suffix gives each moved file a new name.
                final File h2File = ApplicationConfigurator.getFile("timelines", projectKey + ".h2.db");
                if (h2File.isFile()) {
                    FileUtils.moveFile(h2File, ApplicationConfigurator.getFile("timelines", projectKey + ".h2.db.BROKEN." + DKUDateUtils.isoFormatFileFriendlyLocalNow()));
                } else {
                    final File mvFile = ApplicationConfigurator.getFile("timelines", projectKey + ".mv.db");
                    if (mvFile.isFile()) {
                        FileUtils.moveFile(mvFile, ApplicationConfigurator.getFile("timelines", projectKey + ".mv.db.BROKEN." + DKUDateUtils.isoFormatFileFriendlyLocalNow()));
                    }
                }
            }
        }
        logger.debug("Timelines migrated");

        logger.debug("Migrating notifications");
        // Both notification databases use the same handler. Besides adding the internal id, it
        // renames each one's `NOTIFICATIONS` table to the name the service reports.
        new NotificationsH2DBSchemaStructureUpgradeHandler(new PersistentNotificationsInternalDB("user_offline_queues", 1)).run();
        new NotificationsH2DBSchemaStructureUpgradeHandler(new PersistentNotificationsInternalDB("persistent_notifications", 1)).run();
        logger.debug("Notifications migrated");

        logger.debug("Migrating flow_state");
        // flow_state needs its own handler because its schema table has a different name, which
        // must be fixed before the internal id can be added.
        new FlowStateH2DBSchemaStructureUpgradeHandler(new FlowStateInternalDB()).run();
        logger.debug("flow_state migrated");

        logger.debug("Migrating schema version for all remaining internal databases");
        // With `alwaysCreate` false, a database whose file is missing is only warned about and
        // left uncreated.
        new GenericH2DBSchemaStructureUpgradeHandler(new InterestsInternalDB(), false).run();
        new GenericH2DBSchemaStructureUpgradeHandler(new ExternalCatalogInternalDB(), false).run();
        new GenericH2DBSchemaStructureUpgradeHandler(new ReadWriteJobsInternalDB(), false).run();
        new GenericH2DBSchemaStructureUpgradeHandler(new DSSUsageStatsInternalDB(), false).run();
        logger.debug("Migration of schema version done for all remaining internal databases");

        logger.info("Starting migration of integration types in jobs database");
        // A separate jobs DB instance is created here for the integration-type tool. `create()` is
        // called on it before the tool runs.
        ReadWriteJobsInternalDB rji = new ReadWriteJobsInternalDB();
        rji.create();
        new JobsDatabaseIntegrationTypesMigrationTool(rji).runMigration();
        logger.info("Done migration of integration types");

        } finally {
            appContext.close();
        }

        return 0;
    }

    /**
     * Base for the per-database upgraders. It builds a JDBC URL from the service's DB ref and
     * opens a dedicated factory and pool whose names carry an `upgrade-` prefix, apart from any
     * pool Spring manages.
     */
    static class H2DBSchemaStructureUpgradeHandler {
        protected final AbstractDSSDBService service;
        protected final SingleH2DatabaseConnectionsFactory factory;
        protected final DSSDBConnectionsManagementService.ConnectionPool pool;
        private final H2SQLDialect h2Dialect = new H2SQLDialect();

        H2DBSchemaStructureUpgradeHandler(AbstractDSSDBService service) {
            this.service = service;
            String jdbcUrl = DSSDBConnectionsManagementService.buildH2JdbcUrl(service.getName(), false, service.getDBRef().h2File, service.getDBRef().lockTimeout, service.getDBRef().nameForConfigKey);

            this.factory = new SingleH2DatabaseConnectionsFactory("upgrade-" + service.getName(), "upgrade-" + service.getDBRef().nameForConfigKey, jdbcUrl);
            this.pool = new DSSDBConnectionsManagementService.ConnectionPool(factory);
            // The assert is checked only when the JVM runs with assertions enabled. Its message
            // states the rule that the database must still use the H2 dialect at this step.
            assert service.getDialect() instanceof H2SQLDialect : "Do not define an external database before the migration step is performed.";
        }

        /**
         * A `CodedSQLException` while resolving the file is treated as the file being absent, so
         * callers take their missing-file branch instead of failing.
         */
        boolean dbFileExists() {
            try {
                return factory.getDBFile(service.getH2File()).exists();
            } catch (CodedSQLException e){
                logger.debug("H2 db file does not exist.", e);
                return false;
            }
        }

        /**
         * Runs on one borrowed connection and commits only after all statements succeed. On any
         * failure it logs, rolls back and rethrows the original exception, and the connection is
         * returned by try-with-resources either way.
         */
        void addInternalIdToDSSSchemaVersion() throws Exception {
            logger.info("Upgrading dss_schema_version on " + service.getName());
            try(DSSDBConnection h2DBConnection = pool.borrowObject()) {
                try (Statement st = h2DBConnection.createStatement()) {
                    // Adds the internal id column to DSS_SCHEMA_INFO, fills it with the internal id of this
                    // database, then makes it mandatory and the primary key.
                    st.execute("ALTER TABLE " + h2Dialect.quoteIdentifier("DSS_SCHEMA_INFO") + " ADD COLUMN " + h2Dialect.quoteIdentifier(AbstractDSSDBService.INTERNAL_ID_SCHEMA_COLUMN.getName()) + " varchar");
                    // Every existing row gets the internal id derived from this service's name,
                    // quoted as a string literal by the H2 dialect.
                    st.execute("UPDATE " + h2Dialect.quoteIdentifier("DSS_SCHEMA_INFO") + " SET " + h2Dialect.quoteIdentifier(AbstractDSSDBService.INTERNAL_ID_SCHEMA_COLUMN.getName()) + "=" + h2Dialect.quoteString(AbstractDSSDBService.getInternalId(service.getName())));
                    // NOT NULL is applied only after the UPDATE has filled every row; doing it
                    // earlier would fail on the existing rows.
                    st.execute("ALTER TABLE " + h2Dialect.quoteIdentifier("DSS_SCHEMA_INFO") + " ALTER COLUMN " + h2Dialect.quoteIdentifier(AbstractDSSDBService.INTERNAL_ID_SCHEMA_COLUMN.getName()) + " SET NOT NULL");
                    // A primary key needs non-null values, which is why this constraint is added
                    // last.
                    st.execute("ALTER TABLE " + h2Dialect.quoteIdentifier("DSS_SCHEMA_INFO") + "ADD CONSTRAINT primary_key PRIMARY KEY (" + h2Dialect.quoteIdentifier(AbstractDSSDBService.INTERNAL_ID_SCHEMA_COLUMN.getName()) + ")");
                } catch (Exception e) {
                    logger.errorV("Failed to upgrade the structure of dss_schema_info for " + service.getName());
                    h2DBConnection.rollback();
                    throw e;
                }
                h2DBConnection.commit();
            }
        }

        /**
         * Does not commit: callers commit on the same connection after it returns. Failures are
         * logged and rethrown unchanged.
         */
        protected void renameTable(final DSSDBConnection h2DBConnection, final String tableNameBefore, final String tableNameAfter) throws Exception {
            logger.infoV("Renaming table %s to %s on %s", tableNameBefore, tableNameAfter, service.getName());
            try {
                // Both names are quoted identifiers, so they are matched exactly as written,
                // including case.
                try (final PreparedStatement st = h2DBConnection.prepareNonPersistedStatement(String.format("ALTER TABLE %s RENAME TO %s", h2Dialect.quoteIdentifier(tableNameBefore), h2Dialect.quoteIdentifier(tableNameAfter)))) {
                    st.execute();
                }
            } catch (Exception e) {
                logger.errorV("Could not rename DB from %s to %s.", tableNameBefore, tableNameAfter);
                throw e;
            }
        }
    }

    /**
     * The plain upgrade: add the internal id, then let the service run `create()`.
     */
    static class GenericH2DBSchemaStructureUpgradeHandler extends H2DBSchemaStructureUpgradeHandler {
        private final boolean alwaysCreate;

        GenericH2DBSchemaStructureUpgradeHandler(AbstractDSSDBService service, boolean alwaysCreate) {
            super(service);
            this.alwaysCreate = alwaysCreate;
        }

        /**
         * `addInternalIdToDSSSchemaVersion` runs before `service.create()`, so `create()` sees the
         * upgraded `DSS_SCHEMA_INFO`.
         */
        public void run() throws Exception {
            if (dbFileExists()) {
                addInternalIdToDSSSchemaVersion();
                service.create();
            } else {
                logger.warn("DB File does not exist " + service.getH2File());
                if (alwaysCreate) {
                    service.create();
                }
            }
        }
    }

    static class NotificationsH2DBSchemaStructureUpgradeHandler extends H2DBSchemaStructureUpgradeHandler {

        NotificationsH2DBSchemaStructureUpgradeHandler(AbstractDSSDBService service) {
            super(service);
        }

        /**
         * Order: add the internal id, rename `NOTIFICATIONS` and commit that rename, then
         * `create()`. If the file is missing, only a warning is logged.
         */
        public void run() throws Exception {
            if (dbFileExists()) {
                addInternalIdToDSSSchemaVersion();
                try(DSSDBConnection h2DBConnection = pool.borrowObject()) {
                    renameTable(h2DBConnection, "NOTIFICATIONS", service.getName());
                    h2DBConnection.commit();
                }
                service.create();
            } else {
                logger.warn("DB File does not exist " + service.getH2File());
            }
        }
    }

    static class FlowStateH2DBSchemaStructureUpgradeHandler extends H2DBSchemaStructureUpgradeHandler {

        FlowStateH2DBSchemaStructureUpgradeHandler(AbstractDSSDBService service) {
            super(service);
        }

        /**
         * The rename must come first because `addInternalIdToDSSSchemaVersion` alters
         * `DSS_SCHEMA_INFO`, which exists under that name only after `DKU_SCHEMA_INFO` is renamed
         * and committed.
         */
        public void run() throws Exception {
            if (dbFileExists()) {
                try(DSSDBConnection h2DBConnection = pool.borrowObject()) {
                    renameTable(h2DBConnection, "DKU_SCHEMA_INFO", "DSS_SCHEMA_INFO");
                    h2DBConnection.commit();
                }
                addInternalIdToDSSSchemaVersion();
                service.create();
            } else {
                logger.warn("DB File does not exist " + service.getH2File());
            }
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.cli.migration");
}
