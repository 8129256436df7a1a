/*
 * Helpers that decide whether interactive Spark SQL can be used for a project, and that build
 * Spark connection objects. Each project query first checks a cached base availability flag. It
 * then resolves the project's cluster through ClusterSelector and reads its Spark settings;
 * missing or disabled Spark yields null or an empty string. configureConnectionForDatabase builds
 * a read-only virtual connection, and setupFromSettings fills connection parameters from cluster
 * settings.
 */
package com.daltetra.dip.spark;

import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.connections.SparkConnection;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.spark.submit.SparkSubmitHelper;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class SparkConfigurator {
    /**
     * Lazily filled by sparkAvailableBase; null means the flag has not been computed yet.
     */
    private static Boolean sparkAvailabilityBaseCache = null;

    private static boolean checkSparkAvailabilityBase() {
        return true;
    }

    /**
     * Synchronized so the first caller computes and stores the flag once; since
     * checkSparkAvailabilityBase returns true, every call returns true.
     */
    public static synchronized boolean sparkAvailableBase() throws IOException {
        if (sparkAvailabilityBaseCache == null) {
            sparkAvailabilityBaseCache = checkSparkAvailabilityBase();
        }
        return sparkAvailabilityBaseCache;
    }

    /**
     * True exactly when interactiveSparkSQLExecutionEngine finds an engine, so it inherits that
     * method's null cases.
     */
    public static boolean interactiveSparkSQLAvailable(AuthCtx authCtx, String projectKey) throws IOException, DKUSecurityException {
        return (interactiveSparkSQLExecutionEngine(authCtx, projectKey) != null);
    }

    public static AbstractSparkRecipeParams.SparkExecutionEngine interactiveSparkSQLExecutionEngine(AuthCtx authCtx, String projectKey) throws IOException, DKUSecurityException {
        if (!sparkAvailableBase())
            return null;

        SparkSettings sparkSettings = new ClusterSelector().selectForProject(authCtx, projectKey).getSparkSettings();
        if (sparkSettings != null && sparkSettings.sparkEnabled) {
            return sparkSettings.interactiveExecutionEngine;
        } else {
            return null;
        }
    }

    public static String interactiveSparkSQLSparkVersion(AuthCtx authCtx, String projectKey) throws IOException, DKUSecurityException {
        if (!sparkAvailableBase())
            return "";

        SparkSettings sparkSettings = new ClusterSelector().selectForProject(authCtx, projectKey).getSparkSettings();
        if (sparkSettings != null && sparkSettings.sparkEnabled) {
            return SparkSubmitHelper.getSparkVersion(sparkSettings);
        } else {
            return "";
        }
    }

    public static SparkConnection configureConnectionForDatabase(String databaseName, List<SimpleKeyValue> sparkconf,
                                                                 SparkSQLConnectionPoolService connectionPoolService) throws IOException, DKUSecurityException {
        // For databaseName "sales" this yields "@virtual(spark-livy):sales".
        String virtualName = "@virtual(spark-" + "livy" + "):" + databaseName;

        SparkConnection conn = new SparkConnection(connectionPoolService);
        conn.name = virtualName;
        // The connection is read-only and cannot host managed datasets; sparkconf entries, when
        // given, are appended to the params' existing list.
        conn.allowWrite = false;
        conn.allowManagedDatasets = false;
        conn.params.db = databaseName;
        if (sparkconf != null) {
            conn.params.sparkconf.addAll(sparkconf);
        }
        return conn;
    }

    /**
     * sparkSettings must be non-null; sets a fetch size of 1000, copies the YARN cluster settings
     * and turns yarn-cluster mode on unconditionally.
     */
    static void setupFromSettings(SparkConnection.Params connParams, SparkSettings sparkSettings) {
        connParams.fetchSize = 1000;
        connParams.yarnClusterSettings = sparkSettings.yarnClusterSettings;
        connParams.yarnCluster = true;
    }

    private static final Logger logger = Logger.getLogger(SparkConfigurator.class);
}
