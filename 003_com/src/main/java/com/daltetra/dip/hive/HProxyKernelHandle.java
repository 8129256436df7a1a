/*
 * Starts the Hadoop proxy as a separate JVM using this process's own Java binary and class path,
 * after writing the cluster settings as JSON into a fresh temporary run directory and passing its
 * path and other settings through environment variables. The run directory is shared state:
 * getProcessBuilder creates it, getRunDir exposes it, getProcessResourcesToClose hands it over for
 * deletion, and tryThrowingError reads the kernel's error file from it, so getProcessBuilder has
 * to run before the others. Health is checked with a POST to the ping endpoint.
 */
package com.daltetra.dip.hive;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.cluster.ClusterDependentKernelHandle;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.cluster.HiveSettings;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.JSON;
import com.daltetra.hproxy.client.HProxyRunnerUtils;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Kernel running the Hadoop proxy (com.daltetra.hproxy.server.HProxyRunner), which checks Hive and
 * Pig scripts against the cluster. The kernel prints its port between the HProxyRunnerUtils lines,
 * which the handle reads from its output.
 */
public class HProxyKernelHandle extends ClusterDependentKernelHandle {

    public HProxyKernelHandle(String kernelId, String key) {
        super("hproxy", kernelId, key, HProxyRunnerUtils.LINE_PRECEDING_PORT, HProxyRunnerUtils.LINE_FOLLOWING_PORT);
    }

    private AutoDelete runDir;

    @Override
    protected ProcessBuilder getProcessBuilder(ClusterSettings clusterSettings) throws Exception {
        // Each start creates a new directory and replaces the previous reference; the field is
        // null until the first start.
        runDir = DSSTempUtils.getTempFolder("hproxy-kernel", "run");
        // HProxyRunner reads the cluster settings from this file
        File clusterSettingsFile = new File(runDir, "cluster-settings.json");
        JSON.prettyToFile(clusterSettings, clusterSettingsFile);

        String javaBin = new File(System.getProperty("java.home"), "bin/java").getAbsolutePath();
        String classPath = System.getProperty("java.class.path");
        ProcessBuilder pb = new ProcessBuilder(javaBin, "-cp", classPath, "com.daltetra.hproxy.server.HProxyRunner");

        // DKU_HIVE_CP and DKU_PIG_CP are inherited from the backend's environment
        for (SimpleKeyValue kv : clusterSettings.getHadoopSettings().validationKernelsExtraEnv.getAsSimpleKeyValueList()) {
            // Extra variables from the Hadoop settings are put first, so the variables set below
            // override any of the same name.
            pb.environment().put(kv.key, kv.value);
        }
        HiveSettings hiveSettings = clusterSettings.getHiveSettings();
        if (StringUtils.isNotBlank(hiveSettings.hiveAdditionalJars)) {
            pb.environment().put("DKU_HIVE_ADDITIONAL_JARS", hiveSettings.hiveAdditionalJars);
        }
        if (StringUtils.isNotBlank(hiveSettings.hiveSparkHome)) {
            pb.environment().put("SPARK_HOME", hiveSettings.hiveSparkHome);
        }
        pb.environment().put("DKU_CLUSTER_SETTINGS_FILE", clusterSettingsFile.getAbsolutePath());
        pb.environment().put("HPROXY_SANDBOX_CLASSPATH", classPath);
        pb.environment().put("DKU_HPROXY_ID", getKernelId());
        return pb;
    }

    @Override
    protected List<AutoCloseable> getProcessResourcesToClose() {
        List<AutoCloseable> ret = Lists.newArrayList();
        // Before any start there is no directory, so the list comes back empty.
        if (runDir != null) {
            ret.add(runDir);
        }
        return ret;
    }

    @Override
    protected File getRunDir() {
        return runDir;
    }

    @Override
    protected void ping() throws Exception {
        // Any successful response counts; the returned text is not used.
        getAPIClient().postFormToStringV("/hproxy/ping");
    }

    /**
     * HProxyRunner writes error.json in its run directory when it fails to start.
     */
    @Override
    protected void tryThrowingError() throws Exception {
        File errorFile = new File(runDir, "error.json");
        if (errorFile.exists() && errorFile.length() > 0) {
            SerializedError err = null;
            try {
                err = JSON.parseFile(errorFile, SerializedError.class);
            } catch (Exception e) {
                // not fully written yet
            }
            // When the file is absent, empty or unparsable, the method does not throw and only
            // logs that the details are missing.
            if (err != null) {
                throw new APIError.SerializedErrorException(err);
            }
        }
        logger.error("Could not retrieve HProxy start error details");
    }
}
