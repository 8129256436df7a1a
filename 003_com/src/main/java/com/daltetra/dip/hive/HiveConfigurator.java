/*
 * Builds Hive connection settings and decides whether Hive may be used. Availability is checked in
 * two layers. First comes a process-wide base check: Hadoop is enabled, DKU_HIVE_ENABLED is
 * "true", and the Hive JDBC driver class loads. That check is computed once and cached.
 * Per-project cluster Hive settings are then looked up on each call. The three public availability
 * methods are synchronized on the class, so the cache is filled at most once.
 */
package com.daltetra.dip.hive;

import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.HiveSettings;
import com.daltetra.dip.connections.HiveConnection;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.SymetricCryptoService;
import com.daltetra.dip.server.SpringUtils;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class HiveConfigurator {

    /**
     * Stays null until first computed. After that the result sticks for the life of the class, so
     * a driver made available later is not noticed.
     */
    private static Boolean hiveAvailabilityBaseCache = null;
    /**
     * Read once when the class loads; only the exact value "true" enables Hive.
     */
    private static boolean hiveEnabled = "true".equals(System.getenv("DKU_HIVE_ENABLED"));

    /**
     * Create the connection object from a hiveconf list of properties.
     * NOTE: database names are NOT validated, so make sure the db param is valid
     */
    public static HiveConnection configureConnectionForDatabase(AuthCtx authCtx, String databaseName, List<SimpleKeyValue> hiveconf, HiveServer2ConnectionPoolService hiveServer2ConnectionPoolService) throws IOException, DKUSecurityException {
        // Build a virtual connection
        String virtualName = "@virtual(hive-jdbc):" + databaseName;

        // The virtual connection is read-only and cannot hold managed datasets; only its database
        // and hiveconf come from the arguments.
        HiveConnection conn = new HiveConnection(hiveServer2ConnectionPoolService);
        conn.name = virtualName;
        conn.allowWrite = false;
        conn.allowManagedDatasets = false;
        conn.params.db = databaseName;

        // A null hiveconf simply adds no properties.
        if (hiveconf != null) {
            conn.params.hiveconf.addAll(hiveconf);
        }

        return conn;
    }

    /**
     * Copies cluster Hive settings into the connection params; connection properties are appended
     * to any already present rather than replacing them.
     */
    public static void setupFromSettings(String clusterId, HiveConnection.Params connParams, HiveSettings hiveSettings) {
        connParams.useUrl = hiveSettings.useURL;
        connParams.customUrl = hiveSettings.url;
        connParams.customDisplayedUrl = hiveSettings.displayedUrl;
        connParams.customDriver = hiveSettings.driver;
        // urlContainsSecret is a static check, not tied to this hiveSettings instance; when it
        // holds, customUrl is replaced by its decrypted form.
        if (HiveSettings.urlContainsSecret()) {
             // The URL may embed a secret, decrypt it if it is stored encrypted
             SymetricCryptoService cryptoService = SpringUtils.getBean(SymetricCryptoService.class);
             connParams.customUrl = cryptoService.decryptIfEncrypted(connParams.customUrl);
        }

        connParams.auxJarsAndUdfs = hiveSettings.auxJarsAndUdfs;

        // HiveServer2 host / port / principal settings
        connParams.host = hiveSettings.hiveServer2Host;
        connParams.port = hiveSettings.hiveServer2Port;
        connParams.principal = hiveSettings.hiveServer2Principal;
        connParams.properties.addAll(hiveSettings.connectionProperties.getAsConnectionProperties());
        connParams.extraUrl = hiveSettings.extraUrl;
    }

    /**
     * Unlike hiveAvailableBase, this neither tries to load the JDBC driver class nor caches its
     * answer.
     */
    public static boolean isHiveInstalled() {
        return HadoopLoader.hadoopEnabled() && hiveEnabled;
    }

    private static boolean checkHiveAvailabilityBase() {
        if (!HadoopLoader.hadoopEnabled()) {
            logger.info("Hive support is disabled (no hadoop)");
            return false;
        }

        if (!hiveEnabled) {
            logger.info("Hive support is disabled (no hive installtion)");
            return false;
        }

        try {
            // Loading the class by name proves the driver is on the classpath; if it is absent,
            // the base check is false.
            Class.forName("org.apache.hive.jdbc.HiveDriver");
            logger.info("Hive JDBC driver loaded");
            return true;
        } catch (ClassNotFoundException e) {
            logger.warn("Missing Hive JDBC driver");
        }

        return false;
    }

    /** Check if DSS is configured to allow use of Hive at all */
    public static synchronized boolean hiveAvailableBase() {
        if (hiveAvailabilityBaseCache == null) {
            hiveAvailabilityBaseCache = checkHiveAvailabilityBase();
        }
        return hiveAvailabilityBaseCache;
    }

    /** Check if Hive is enabled for use to display charts in a given project */
    public static synchronized boolean hiveAvailableForCharts(AuthCtx authCtx, String projectKey) throws IOException, DKUSecurityException {
        if (hiveAvailabilityBaseCache == null) {
            hiveAvailabilityBaseCache = checkHiveAvailabilityBase();
        }
        if (!hiveAvailabilityBaseCache) {
            return false;
        }

        // Project settings are fetched anew on every call, because only the base check is cached;
        // missing settings count as disabled.
        HiveSettings hiveSettings = new ClusterSelector().selectForProject(authCtx, projectKey).getHiveSettings();
        // Charts also need canChart, so a project can allow Hive without allowing charts on it.
        if (hiveSettings != null && hiveSettings.enabled && hiveSettings.canChart) {
            return true;
        }

        logger.info("Hive chart support is disabled");
        return false;
    }

    /** Check if Hive is enabled for use in a given project */
    public static synchronized boolean hiveAvailable(AuthCtx authCtx, String projectKey) throws IOException, DKUSecurityException {
        if (hiveAvailabilityBaseCache == null) {
            hiveAvailabilityBaseCache = checkHiveAvailabilityBase();
        }
        if (!hiveAvailabilityBaseCache) {
            return false;
        }

        HiveSettings hiveSettings = new ClusterSelector().selectForProject(authCtx, projectKey).getHiveSettings();
        if (hiveSettings != null && hiveSettings.enabled) {
            return true;
        }

        logger.info("Hive support is disabled");
        return false;
    }

    private static Logger logger = Logger.getLogger(HiveConfigurator.class);

    // Cannot be instantiated
    private HiveConfigurator() {}

}
