/*
 * Turns on user impersonation from the command line within one write transaction on
 * general-settings.json. It enables the impersonation config and, when no rules exist, seeds an
 * identity or prefixed user rule plus an identity group rule. It forces HiveServer2 as the Hive
 * execution engine on every run. Only on the first enablement does it also switch off Spark's own
 * credential fetching and adjust every HDFS connection. firstTime is taken before the enabled flag
 * is set, so a rerun on an enabled setup only reapplies the engine choice and the rules check.
 */
package com.daltetra.dip.cli.internalcmd;

import com.daltetra.dip.cli.CLICommandWithInvalidateCommonFilesCache;
import com.daltetra.dip.cli.CLISetup;
import com.daltetra.dip.cluster.ClusterProperty;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.HDFSConnection;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta;
import com.daltetra.dip.security.impersonation.GroupImpersonationRule;
import com.daltetra.dip.security.impersonation.ImpersonationConfig;
import com.daltetra.dip.security.impersonation.UserImpersonationRule;
import com.daltetra.dip.server.services.DKUTransactionService;
import com.daltetra.dip.spark.SparkExecRuntimeConfig;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;

import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class EnableImpersonationCommand  extends CLICommandWithInvalidateCommonFilesCache {

    /**
     * Option giving the prefix to prepend to DSS user names to get the cluster user names
     */
    private static final String PREFIX_DSS_USERS_OPTION = "dss-users-prefix";
    /**
     * Matches the whole user name and captures it as group 1, which the target refers to as $1.
     */
    private static final String PREFIXED_DSS_USER_RULE_FROM = "^(.*)$";
    private static final String PREFIXED_DSS_USER_TARGET_SUFFIX = "$1";
    
    @Override
    public String usageString() {
        return "__enable-impersonation [--dss-users-prefix <prefix>]";
    }

    @Override
    public String description() {
        return "";
    }

    public Options opts() {
        Options options = new Options();
        // A long-only option that requires a value; it has no short name.
        options.addOption(null, PREFIX_DSS_USERS_OPTION, true,
                "Create default user impersonation rule as regexp: " + PREFIXED_DSS_USER_RULE_FROM + " -> <prefix>" + PREFIXED_DSS_USER_TARGET_SUFFIX);
        return options;
    }

    @Override
    public int execute(String[] args) throws Exception {
        CommandLine cmdLine = parseAndMiniSetup(args, usageString(), true);
        CLISetup.doSpringUtilsAndCoreServicesSetupForTestsAndCLI();

        try (DKUTransactionService ts = new DKUTransactionService();  RWTransaction rwt = ts.beginWriteAsDSS()) {
            GeneralSettingsDAO.GeneralSettings gs = rwt.readObject("general-settings.json", GeneralSettingsDAO.GeneralSettings.class);
            ImpersonationConfig is = gs.impersonation;
            // Must be read before enabled is set to true below, or it would always be false.
            boolean firstTime = !is.enabled;
            logger.info("Setting-up impersonation, firstTime=" + firstTime);        
            assert is != null;

            is.enabled = true;

            // Rules are seeded only when both lists are empty; any existing user or group rule
            // keeps all defaults out.
            if (is.userRules.isEmpty() && is.groupRules.isEmpty()) {

                if (cmdLine.hasOption(PREFIX_DSS_USERS_OPTION)) {

                    String dssUsersPrefix = cmdLine.getOptionValue(PREFIX_DSS_USERS_OPTION);
                    // quoteReplacement escapes '$' and '\' in the prefix so it is taken literally.
                    // Prefix 'c_' gives target 'c_$1', which maps user 'bob' to 'c_bob'.
                    is.userRules.add(UserImpersonationRule.newGlobalRegexp(PREFIXED_DSS_USER_RULE_FROM,
                            Matcher.quoteReplacement(dssUsersPrefix) + PREFIXED_DSS_USER_TARGET_SUFFIX));
                } else {
                    is.userRules.add(UserImpersonationRule.newGlobalIdentity());
                }

                is.groupRules.add(GroupImpersonationRule.newGlobalIdentity());
            }

            // Set on every run, not only the first.
            gs.hiveSettings.engineCreationSettings.executionEngine = HiveRecipeMeta.HiveExecutionEngine.HIVESERVER2;

            if (firstTime) {
                // Disable Spark's own fetching of Hive and HDFS credentials
                for (SparkExecRuntimeConfig sec : gs.sparkSettings.executionConfigs) {
                    // The four keys are appended to each execution config's conf list without
                    // checking for entries already there.
                    sec.conf.add(new ClusterProperty("spark.yarn.security.tokens.hive.enabled", "false"));
                    sec.conf.add(new ClusterProperty("spark.yarn.security.credentials.hadoopfs.enabled", "false"));

                    sec.conf.add(new ClusterProperty("spark.security.credentials.hive.enabled", "false"));
                    sec.conf.add(new ClusterProperty("spark.security.credentials.hadoopfs.enabled", "false"));
                }
            }

            // Settings go through the transaction's writeObject, while connection changes are
            // saved separately through ConnectionsDAO.
            rwt.writeObject("general-settings.json", gs);


            if (firstTime) {
                Map<String, DSSConnection> conns = ConnectionsDAO.get().list();
                boolean modified = false;
                for (DSSConnection conn : conns.values()) {
                    // Managed-capable HDFS connections get per-project naming: project key P1
                    // gives path prefix "P1/" and Hive database "daltetra_P1". Other HDFS
                    // connections get ACL synchronization set to NONE.
                    if (conn.type.equals("HDFS") && conn.allowManagedDatasets) {
                        // The cast assumes every connection of type 'HDFS' is an HDFSConnection; a
                        // ClassCastException would abort before the commit.
                        HDFSConnection hconn = (HDFSConnection) conn;
                        hconn.params.namingRule.hdfsPathDatasetNamePrefix = "${projectKey}/";
                        hconn.params.namingRule.hiveDatabaseName = "daltetra_${projectKey}";
                        modified = true;
                    } else  if (conn.type.equals("HDFS")) {
                        HDFSConnection hconn = (HDFSConnection) conn;
                        hconn.params.aclSynchronizationMode = HDFSConnection.ACLSynchronizationMode.NONE;
                        modified = true;
                    }

                }

                // The list is written back only if at least one HDFS connection was changed.
                if (modified) {
                    ConnectionsDAO.get().writeList(conns);
                }
            }

            // Committed on every run, even when only the engine setting was rewritten.
            rwt.commit("CLI: Enabled multi-user-security (from command-line)");

        }

        return 0;
    }


    @Override
    protected boolean warnIfCacheInvalidationFails() {
        return false;
    }


    private static DKULogger logger = DKULogger.getLogger("dku.cli.impersonation");
}
