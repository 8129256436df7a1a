/*
 * Rebuilds the home directory for a lambda dev server and writes its startup configuration into
 * it. A previous directory is deleted, the folder tree is recreated with filesystem ACLs, and then
 * config/server.json, config/adminkeys.json and an empty loaded-data-mapping.json are written.
 * Inside a read transaction, every connection the user can freely use is copied into the server
 * config, and an optional bundled SQL connection is picked from the general settings. Cgroup,
 * impersonation, node and project settings are added afterwards. The bundled connection is read
 * from the remapped map, so the remapping loop must run first.
 */
package com.daltetra.lambda.tools;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.processes.CGroupHelper;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.ApiKeyUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.BackendVariablesService;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.lambda.dataload.LoadedDataMapping;
import com.daltetra.lambda.model.serverconfig.AdminAPIKey;
import com.daltetra.lambda.model.serverconfig.LambdaServerAdminAuthConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.directory.api.util.Strings;
import org.jspecify.annotations.NonNull;

public class LambdaHomeDevBootstrapper {

    private LambdaHomeDevBootstrapper() {}

    // This adds grants on the lambda home directory.
    public static void bootstrap(
            @NonNull File lambdaHome,
            String adminApiKey,
            @NonNull AuthCtx user,
            @NonNull String projectKey,
            String targetUnixUser
    ) throws IOException, InterruptedException, DKUSecurityException {
        // The trailing %s adds the unix user clause only when targetUnixUser is non-empty,
        // otherwise it formats as nothing.
        logger.infoV("Bootstrapping lambda dev server home directory in %s for user %s, projectKey %s%s",
                lambdaHome.getAbsolutePath(), user.toString(), projectKey,
                Strings.isNotEmpty(targetUnixUser) ? " and target unix user " + targetUnixUser : ""
        );
        // Deleting first means no config or services content from an earlier bootstrap survives. A
        // plain file at this path is not a directory, so it is not deleted here.
        if (lambdaHome.isDirectory()) {
            DKUFileUtils.forceDelete(lambdaHome);
        }

        DKUFileUtils.mkdirs(lambdaHome);

        // outer dir is only accessible to DSS
        FilesystemACLUtils.restrictRwxToDSSIfImpersonationEnabled(lambdaHome);
        // now allow user
        FilesystemACLUtils.grantFSReadACLs(user, projectKey, lambdaHome);

        File configFolder = new File(lambdaHome, "config");
        DKUFileUtils.mkdirs(configFolder);

        // The config folder gets the DSS-only restriction but, unlike the home directory, no read
        // grant for the user. It holds the admin key file written below.
        FilesystemACLUtils.restrictRwxToDSSIfImpersonationEnabled(configFolder);

        // The services folder is created without any ACL call of its own.
        DKUFileUtils.mkdirs(new File(lambdaHome, "services"));

        LambdaServerConfig lsc = new LambdaServerConfig();
        // The read transaction covers the connection listing and the settings read. It is closed
        // before the cgroup setup starts.
        try (Transaction t =  SpringUtils.getBean(TransactionService.class).beginRead()) {
            VariablesContext vc = SpringUtils.getBean(BackendVariablesService.class).getForGlobal();

            // Remapped connections
            for (Map.Entry<String, DSSConnection> conn : ConnectionsDAO.get().list().entrySet()) {
                DSSConnection connection = conn.getValue();
                // Connections the user cannot freely use are skipped, so they never appear in the
                // dev server config.
                if (!connection.isFreelyUsableBy(user)) {
                    continue;
                }

                // For SQL connections, the catalog and schema of the naming rule are expanded
                // against global variables. Blank values are left as they are.
                if (connection instanceof AbstractSQLConnection sqlConnection) {
                    AbstractSQLConnection.SQLManagedDatasetNamingRule namingRule = sqlConnection.getParams().namingRule;
                    if (org.apache.commons.lang.StringUtils.isNotBlank(namingRule.catalog)) {
                        namingRule.catalog = vc.expandAllowUnresolved(namingRule.catalog);
                    }
                    if (org.apache.commons.lang.StringUtils.isNotBlank(namingRule.schemaName)) {
                        namingRule.schemaName = vc.expandAllowUnresolved(namingRule.schemaName);
                    }
                }
                // The stored connection is marked usable by everyone before it is put in the
                // config.
                connection.usableBy = DSSConnection.ConnectionUsableBy.ALL;

                lsc.remappedConnections.put(conn.getKey(), connection);
            }

            // The plural suffix is added only for sizes above one: 0 logs "0 connection", 1 logs
            // "1 connection", 3 logs "3 connections".
            logger.infoV("Added %d connection%s to the remapped connections list: [%s]",
                    lsc.remappedConnections.size(), lsc.remappedConnections.size() > 1 ? "s" : "",
                    String.join(", ", lsc.remappedConnections.keySet())
            );

            // A blank setting means no bundled connection, and lsc.bundledConnection stays unset.
            String devBConn = SpringUtils.getBean(GeneralSettingsDAO.class).read().lambdaDevBundledConnection;
            if (!StringUtils.isBlank(devBConn)) {
                // The bundled connection is checked three ways, for existence, for the user's
                // access and for an SQL type. Any failure aborts the bootstrap with an exception.
                DSSConnection bundledConnection = ConnectionsDAO.get().getConnection(user, devBConn);

                if (null == bundledConnection) {
                    throw ErrorContext.iaef(
                            "Connection %s defined as the bundled connection for dev server does not exist",
                            devBConn
                    );
                }
                if (!bundledConnection.isFreelyUsableBy(user)) {
                    throw ErrorContext.iaef(
                            "User %s does not have access to the connection %s defined as the bundled connection for dev server",
                            user.toString(), devBConn
                    );
                }
                if (!isSQLConnectionType(bundledConnection.getType())) {
                    throw ErrorContext.iaef(
                            "Connection %s defined as the bundled connection for dev server is not SQL type",
                            devBConn
                    );
                }

                // The value is taken from remappedConnections by name, so the config holds the
                // entry with expanded naming rules and usableBy ALL, not the object returned by
                // getConnection.
                lsc.bundledConnection = lsc.remappedConnections.get(devBConn);
                logger.infoV("Added bundled connection %s", lsc.bundledConnection.name);
            }
        }

        lsc.devLambdaServerSettings = new LambdaServerConfig.DevLambdaServerSettings();
        // Cgroup settings are resolved for this user, project and the LAMBDA_DEV_SERVER process
        // type.
        CGroupHelper cGroupHelper = new CGroupHelper(user, projectKey, GeneralSettingsDAO.CGrouppableProcessType.LAMBDA_DEV_SERVER);

        lsc.devLambdaServerSettings.cgroupsEnabled = cGroupHelper.isEnabled();
        // The mount point, target groups, version and v2 controllers are filled only when cgroups
        // are enabled. Otherwise these fields keep their defaults.
        if (lsc.devLambdaServerSettings.cgroupsEnabled) {
            lsc.devLambdaServerSettings.cgroupsHierarchiesMountPoint = cGroupHelper.getHierarchiesMountPoint();
            lsc.devLambdaServerSettings.targetCGroups = cGroupHelper.getTargetCGroups();
            lsc.devLambdaServerSettings.cgroupsVersion = cGroupHelper.getCGroupsVersion();
            lsc.devLambdaServerSettings.cgroupsV2Controllers = cGroupHelper.getCGroupsV2Controllers();
            logger.infoV("Configured lambda dev server to use cgroups under %s: %s",
                    lsc.devLambdaServerSettings.cgroupsHierarchiesMountPoint,
                    String.join(", ", lsc.devLambdaServerSettings.targetCGroups)
            );
        }

        // Only null skips impersonation, so an empty string is still stored as the unix user.
        if (null != targetUnixUser) {
            lsc.devLambdaServerSettings.unixUser = targetUnixUser;
            logger.infoV("Configured lambda dev server to impersonate unix user %s for custom code kernels", targetUnixUser);
        }

        lsc.devLambdaServerSettings.hostNodeType = ApplicationConfigurator.getNodeType();
        lsc.devLambdaServerSettings.projectKey = projectKey;

        // hash API keys used by lambda server
        lsc.hashApiKeys = ApiKeyUtils.useHashedApiKeys();

        // enable request metadata
        lsc.isRequestMetadataEnabled = true;

        // server.json is written only after every field of lsc has been set, since nothing later
        // updates the file.
        JSON.prettyToFile(lsc, new File(lambdaHome, "config/server.json"));

        LambdaServerAdminAuthConfig auc = new LambdaServerAdminAuthConfig();
        AdminAPIKey ak = new AdminAPIKey();
        // The admin key passes through hashIfNecessary, so adminkeys.json may hold a hashed form
        // rather than the key given by the caller.
        ak.key = ApiKeyUtils.hashIfNecessary(adminApiKey);
        ak.label = "Lambda Dev Server key";
        auc.keys.add(ak);
        JSON.prettyToFile(auc, new File(lambdaHome, "config/adminkeys.json"));

        // A fresh, empty mapping is written, so the dev server starts with no loaded data.
        JSON.prettyToFile(new LoadedDataMapping(), new File(lambdaHome, "loaded-data-mapping.json"));

        logger.infoV("Done bootstrapping lambda dev server home directory in %s",  lambdaHome.getAbsolutePath());
    }

    /**
     * The type is upper-cased and matched against the SQLConnectionType constants. A name with no
     * matching constant makes valueOf throw IllegalArgumentException, which is turned into false.
     */
    protected static boolean isSQLConnectionType(String type) {
        try {
            ConnectionUtils.SQLConnectionType.valueOf(type.toUpperCase());
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Declared after the methods, but as a static field it is initialised at class load, before
     * bootstrap can use it.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.kernels.lambdadev.bootstrap");
}
