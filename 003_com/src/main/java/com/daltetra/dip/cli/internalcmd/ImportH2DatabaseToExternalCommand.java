/*
 * Copies internal data from per-service H2 database files into the external database that the
 * installation is configured to use. execute builds a small Spring context and reads the
 * connection management service from it. It refuses to run if the installation still uses H2. It
 * then copies project timelines, one H2 source per project, and after that each internal database
 * service's listed tables. Every copy goes through newFromH2Copier, which pairs a service with its
 * H2 file. copyTable then resolves the target table and writes through a connection acquired from
 * the shared management service.
 */
package com.daltetra.dip.cli.internalcmd;

import com.daltetra.dip.activity.DSSUsageStatsInternalDB;
import com.daltetra.dip.agentreview.AgentReviewInternalDB;
import com.daltetra.dip.cli.CLICommand;
import com.daltetra.dip.cli.CLISetup;
import com.daltetra.dip.cli.DKU;
import com.daltetra.dip.connections.FilesBasedConnectionsDAO;
import com.daltetra.dip.connections.SQLBaseConnectionService;
import com.daltetra.dip.dao.EnterpriseAssetLibraryInternalDB;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.InterestsInternalDB;
import com.daltetra.dip.dao.PersistentNotificationsInternalDB;
import com.daltetra.dip.dao.impl.ExternalCatalogInternalDB;
import com.daltetra.dip.dao.impl.FilesBasedUsersDAO;
import com.daltetra.dip.dao.impl.FlowStateInternalDB;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.db.DSSDBConnectionsManagementService;
import com.daltetra.dip.db.FromH2Copier;
import com.daltetra.dip.discussions.DiscussionsInternalDB;
import com.daltetra.dip.experimenttracking.ExperimentTrackingInternalDB;
import com.daltetra.dip.hive.catalog.DSSHiveCatalogInternalDB;
import com.daltetra.dip.labeling.LabelingInternalDBService;
import com.daltetra.dip.requestcenter.RequestsInternalDB;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.security.RegularPasswordEncryptionService;
import com.daltetra.dip.security.model.CredentialsService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.DKUTransactionService;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.timelines.ProjectTimelineInternalDB;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.BackendVariablesService;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.commons.cli.Options;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class ImportH2DatabaseToExternalCommand extends CLICommand {


    @Override
    public String usageString() {
        return "__import_h2_to_external";
    }

    @Override
    public String description() {
        return "Import H2 databases to the external database";
    }

    @Override
    public Options opts() {
        Options options = new Options();
        DKU.addGlobalOptions(options);
        return options;
    }

    @Override
    public int execute(String[] args) throws Exception {
        logger.debug("Starting import of internal H2 databases.");

        // The global options registered in opts are parsed here, before any Spring bean exists.
        parseAndMiniSetup(args, usageString(), true);

        // Beans become usable only after refresh, so every register call must come before it. The
        // context is closed when the try block ends, after all copies have finished.
        try (AnnotationConfigApplicationContext appContext = new AnnotationConfigApplicationContext()) {
            appContext.register(SpringUtils.class);
            appContext.register(CredentialsService.class);
            appContext.register(FilesBasedUsersDAO.class);
            appContext.register(FilesBasedConnectionsDAO.class);
            appContext.register(RegularPasswordEncryptionService.class);
            appContext.register(DKUTransactionService.class);
            appContext.register(BackendVariablesService.class);
            appContext.register(GeneralSettingsDAO.class);
            appContext.register(DSSDBConnectionsManagementService.class);
            appContext.register(ScenarioRunContext.class);
            appContext.register(ReadOnlyJobsInternalDB.class);
            appContext.register(SQLBaseConnectionService.class);

            appContext.refresh();

            logger.debug("App context registered.");

            // copyTable reads this field, so no copy may start before this assignment.
            internalDBConnectionsService = SpringUtils.getBean(DSSDBConnectionsManagementService.class);

            // The check runs before anything is copied, so an installation in H2 mode fails
            // without touching any tables.
            if (internalDBConnectionsService.isUsingInternalH2()) {
                throw new IllegalArgumentException("DSS is configured in H2 database mode - migration does not make sense");
            }

            logger.debug("Copying timelines");

            // Special timeline management, needs to be separate database per project
            List<String> projectKeys = CLISetup.listProjectKeys();
            // i is zero-based and used both for progress logging and for table creation. With
            // three projects the log shows 0/3, 1/3 and 2/3. Only the first project's copier
            // creates tables, and later projects copy into those. With no projects, no timeline
            // tables are created.
            for (int i = 0; i < projectKeys.size(); i++) {
                String projectKey = projectKeys.get(i);
                logger.infoV("Starting to copy timeline for project %s (%s/%s)", projectKey, i, projectKeys.size());
                ProjectTimelineInternalDB timelineDB = new ProjectTimelineInternalDB(projectKey);
                FromH2Copier copier = newFromH2Copier(timelineDB);

                if (i == 0) {
                    copier.createTablesIfNeeded();
                }
                copyTable(timelineDB, "TIMELINE_ITEM", copier);
            }

            logger.debug("Timelines copied");

            // Services are copied one after another in this fixed order. An exception from any of
            // them aborts the rest of the run.
            createTablesIfNotExistsAndMigrate((new DSSUsageStatsInternalDB()), DSSUsageStatsInternalDB.TABLES);

            // Each notification store is copied as a single table whose name is the store name.
            createTableIfNotExistsAndMigrateNotifications("user_offline_queues");
            createTableIfNotExistsAndMigrateNotifications("persistent_notifications");

            createTablesIfNotExistsAndMigrate((new InterestsInternalDB()), ImmutableList.of("INTERESTS"));
            createTablesIfNotExistsAndMigrate((new EnterpriseAssetLibraryInternalDB()), ImmutableList.of("EAL_ASSET_USAGE", "EAL_ASSET_RATINGS"));

            createTablesIfNotExistsAndMigrate((new ExternalCatalogInternalDB()), ImmutableList.of("DSS_METADATA"));

            createTablesIfNotExistsAndMigrate(new DiscussionsInternalDB(), DiscussionsInternalDB.TABLES);

            createTablesIfNotExistsAndMigrate(new ReadWriteJobsInternalDB(), ReadWriteJobsInternalDB.TABLES);

            createTablesIfNotExistsAndMigrate((new FlowStateInternalDB()), FlowStateInternalDB.TABLES);

            createTablesIfNotExistsAndMigrate(new DSSHiveCatalogInternalDB(), DSSHiveCatalogInternalDB.TABLES);

            createTablesIfNotExistsAndMigrate(new ExperimentTrackingInternalDB(), ExperimentTrackingInternalDB.TABLES);

            createTablesIfNotExistsAndMigrate(new LabelingInternalDBService(), LabelingInternalDBService.TABLES);

            createTablesIfNotExistsAndMigrate(new RequestsInternalDB(), RequestsInternalDB.TABLES);

            createTablesIfNotExistsAndMigrate(new AgentReviewInternalDB(), AgentReviewInternalDB.TABLES);

        }

        return 0;
    }

    private DSSDBConnectionsManagementService internalDBConnectionsService;

    private void createTableIfNotExistsAndMigrateNotifications(String notificationsName) throws Exception {
        PersistentNotificationsInternalDB notificationsDB = new PersistentNotificationsInternalDB(notificationsName, NOT_USED);

        FromH2Copier copier = newFromH2Copier(notificationsDB);
        copier.createTablesIfNeeded();

        copyTable(notificationsDB, notificationsDB.getName(), copier);
    }

    /**
     * Target tables are created first, then each listed table is copied in list order. The counter
     * is one-based for logging, so two tables log 1/2 and 2/2.
     */
    private void createTablesIfNotExistsAndMigrate(AbstractDSSDBService db, List<String> tables) throws Exception {
        FromH2Copier copier = newFromH2Copier(db);
        copier.createTablesIfNeeded();

        logger.infoV("Starting to copy database %s", db.getName());
        int i = 1;
        for (String table : tables) {
            logger.infoV("db=%s table=%s: Starting to copy table (table %d/%d)", db.getName(), table, i, tables.size());
            copyTable(db, table, copier);
            logger.infoV("db=%s table=%s: Done copying table (table %d/%d)", db.getName(), table, i, tables.size());
            i++;
        }
    }

    private FromH2Copier newFromH2Copier(AbstractDSSDBService db) throws Exception {
        // Each service reads from its own H2 file, so the copier's source is tied to the service
        // passed in.
        return new FromH2Copier(db, db.getH2File());
    }

    /**
     * The source name is used as-is on the H2 side, while the target name is resolved through the
     * service for the external database.
     */
    private void copyTable(AbstractDSSDBService involvedService, String sourceTableName, FromH2Copier fromH2Copier) throws Exception {

        SQLUtils.SQLTable targetTable = involvedService.resolveTable(sourceTableName);

        logger.debugV("Import internal H2 databases: %s", sourceTableName);

        // A separate connection is acquired for every table and released when the block ends, even
        // if the copy throws.
        try (DSSDBConnection targetConnection = internalDBConnectionsService.acquire(involvedService.getDBRef())) {
            try {
                fromH2Copier.copyToTarget(sourceTableName, targetTable, targetConnection, internalDBConnectionsService.getDialect());
            } catch (Exception e) {
                logger.errorV("Could not import internal H2 database from %s.", sourceTableName);
                throw e;
            }
            logger.debugV("Internal H2 databases imported in: %s", targetTable);
        }
    }

    /**
     * Passed as the second constructor argument of PersistentNotificationsInternalDB when the
     * notification stores are copied.
     */
    private static final int NOT_USED = -1;

    private static DKULogger logger = DKULogger.getLogger("dku.cli.migration");
}
