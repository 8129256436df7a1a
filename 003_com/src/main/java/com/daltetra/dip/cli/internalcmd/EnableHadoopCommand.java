/*
 * Sets up Hadoop integration from the command line. When no HDFS connection exists it adds two
 * default ones, and it makes sure a default Hive execution config exists. It can also switch on
 * Kerberos login and Hive charting in the general settings. execute autoconfigures the
 * application, registers the DAOs and services it uses in a Spring context, and makes all changes
 * inside one write transaction. That transaction is committed only if connections or settings were
 * actually saved. Environment variables can suppress parts of the setup, and Hadoop must already
 * be enabled.
 */
package com.daltetra.dip.cli.internalcmd;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cli.CLICommandWithInvalidateCommonFilesCache;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.FilesBasedConnectionsDAO;
import com.daltetra.dip.connections.HDFSConnection;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.git.ProjectCommitModeService;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.hive.HiveExecutionConfig;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.DKUTransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.BackendVariablesService;
import com.google.common.collect.Sets;

import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class EnableHadoopCommand extends CLICommandWithInvalidateCommonFilesCache {

    @Override
    public String usageString() {
        return "__enable-hadoop";
    }

    @Override
    public String description() {
        return "";
    }

    public Options opts() {
        Options options = new Options();
        return options;
    }

    @Override
    public int execute(String[] args) throws Exception {
        CommandLine cmdLine = parseAndMiniSetup(args, usageString(), false);
        // Spring logging is lowered to WARN before the context starts, so its startup messages
        // stay quiet.
        Logger.getLogger("org.springframework").setLevel(Level.WARN);
        ApplicationConfigurator.autoconfigure();
        // This context is closed explicitly in a finally block, not by try-with-resources.
        AnnotationConfigApplicationContext appContext = new AnnotationConfigApplicationContext();
        appContext.register(SpringUtils.class);
        appContext.register(DKUTransactionService.class);
        appContext.register(GeneralSettingsDAO.class);
        appContext.register(BackendVariablesService.class);
        appContext.register(ProjectCommitModeService.class);
        appContext.register(ScenarioRunContext.class);
        appContext.register(FilesBasedConnectionsDAO.class);

        // Must follow every register call; the ConnectionsDAO and GeneralSettingsDAO lookups below
        // depend on it.
        appContext.refresh();

        try {
        try (DKUTransactionService ts = new DKUTransactionService();  RWTransaction rwt = ts.beginWriteAsDSS()) {

            // Checked before anything is changed. The exception propagates and the finally block
            // still closes the context.
            if (!HadoopLoader.hadoopEnabled()) {
                throw new IllegalArgumentException("Hadoop  not enabled, can't configure it");
            }

            String username = System.getProperty("user.name");

            ConnectionsDAO connectionsDAO = appContext.getBean(ConnectionsDAO.class);
            // This map is changed in place and written back whole by writeList below.
            Map<String, DSSConnection> connections = connectionsDAO.list();
            boolean addConnections = true;
            // Any existing HDFS connection, whatever its name, prevents adding both defaults.
            for (DSSConnection c: connections.values()) {
                if (c instanceof HDFSConnection) {
                    logger.info("Already have HDFS connections, not adding any");
                    addConnections = false;
                    break;
                }
            }
            // Only presence matters: any value of the variable, even an empty one, skips the
            // connections.
            if (System.getenv("DKU_INITIAL_SETUP_NO_HDFS_CONNECTIONS") != null) {
                addConnections = false;
            }
            boolean didAnything = false;

            if (addConnections) {
                // hdfs_root exposes the whole filesystem from '/' for reading only, with writes
                // and managed datasets both disallowed.
                HDFSConnection hdfsRoot = new HDFSConnection();
                hdfsRoot.name = "hdfs_root";
                hdfsRoot.params.setRoot("/");
                hdfsRoot.params.defaultDatabase = "daltetra";
                hdfsRoot.params.hiveSynchronizationMode = HDFSConnection.HiveSynchronizationMode.KEEP_IN_SYNC;
                hdfsRoot.allowManagedDatasets = false;
                hdfsRoot.allowWrite = false;
                // put under these names replaces any non-HDFS connection that already uses them.
                connections.put("hdfs_root", hdfsRoot);

                HDFSConnection hdfsManaged = new HDFSConnection();
                hdfsManaged.name = "hdfs_managed";
                // For the OS user 'etl' the managed root sits under '/user/etl/', and each dataset
                // path is prefixed with its project key followed by '/'.
                hdfsManaged.params.setRoot("/user/" + username + "/dss_managed_datasets");
                hdfsManaged.params.defaultDatabase = "daltetra";
                hdfsManaged.params.hiveSynchronizationMode = HDFSConnection.HiveSynchronizationMode.KEEP_IN_SYNC;
                hdfsManaged.params.namingRule.hdfsPathDatasetNamePrefix = "${projectKey}/";
                connections.put("hdfs_managed", hdfsManaged);

                connectionsDAO.writeList(connections);
                didAnything = true;
            }

            // Settings are read and later saved through GeneralSettingsDAO, and saved only when
            // one of the steps below changed them.
            GeneralSettingsDAO.GeneralSettings settings = SpringUtils.getBean(GeneralSettingsDAO.class).getUnsafe();
            boolean mustSaveGeneralSettings = false;
            // Presence alone disables Hive; a default execution config is still added below if the
            // list is empty.
            if (System.getenv("DKU_INITIAL_SETUP_DISABLE_HIVE") != null) {
                settings.hiveSettings.enabled = false;
                mustSaveGeneralSettings = true;
            }

            // Adds one config named 'default' only when the list is empty, so repeated runs do not
            // duplicate it.
            if (settings.hiveSettings.executionConfigs.size() == 0) {
                HiveExecutionConfig execConfig = new HiveExecutionConfig();
                execConfig.name = "default";
                settings.hiveSettings.executionConfigs.add(execConfig);
                mustSaveGeneralSettings = true;
            } else {
                logger.info("Already have Hive configurations, not adding any");
            }

            // Requires at least two positional arguments. Only 'true', in any letter case, parses
            // as true; any other text gives false. Keytab and principal are the third and fourth
            // arguments, read only when security is on and left null when absent.
            boolean securityEnabled = Boolean.parseBoolean(cmdLine.getArgs()[1]);
            String keytab = null;
            String principal = null;

            if (securityEnabled) {
                 keytab = cmdLine.getArgs().length > 2 ? cmdLine.getArgs()[2] : null;
                 principal = cmdLine.getArgs().length > 3 ? cmdLine.getArgs()[3] : null;
            }

            logger.info("securityEnabled=" + securityEnabled + " keytab=" + keytab + " principal=" + principal);
            // Kerberos login is enabled only when both values are non-blank. With security on but
            // either value missing, the Hadoop settings are left unchanged.
            if (!org.apache.commons.lang.StringUtils.isBlank(keytab) && !org.apache.commons.lang.StringUtils.isBlank(principal)) {
                logger.info("Enabling Kerberos login");
                settings.hadoopSettings.kerberosLoginEnabled = true;
                settings.hadoopSettings.dssKeytabPath = keytab;
                settings.hadoopSettings.dssPrincipal = principal;
                mustSaveGeneralSettings = true;
            }
            String flavor = System.getenv("DKU_HADOOP_FLAVOR");
            // The flavor must be exactly 'hdp'; any other or unset flavor leaves canChart as it
            // was.
            if ((StringUtils.isNotBlank(flavor)) && Sets.newHashSet("hdp").contains(flavor)) {
                settings.hiveSettings.canChart  = true;
                mustSaveGeneralSettings = true;
            }

            if (mustSaveGeneralSettings) {
                SpringUtils.getBean(GeneralSettingsDAO.class).save(settings);
                didAnything = true;
            }

            // When nothing was saved, the transaction closes without a commit.
            if (didAnything) { // commit
                rwt.commit("CLI: Enabled Hadoop integration (from command-line)");
            }
        }
        } finally {
            appContext.close();
        }

        return 0;
    }

    @Override
    protected boolean warnIfCacheInvalidationFails() {
        return false;
    }


    private static DKULogger logger = DKULogger.getLogger("dku.spark");

}
