/*
 * Manages hproxy kernels as a Spring service. The cluster-dependent base class keys kernel handles
 * by a hash of each cluster's Hive and Hadoop settings.
 */
package com.daltetra.dip.hive;

import com.daltetra.dip.cluster.ClusterDependentKernelsManager;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.cluster.HiveSettings;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;

import jakarta.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service

public class HProxyKernelsManager extends ClusterDependentKernelsManager<HProxyKernelHandle> implements IHProxyKernelsManager {
    /**
     * Only logs at startup; when Hadoop is not enabled it logs that fact but still completes
     * normally.
     */
    @PostConstruct
    public void onStart() {
        logger.info("Init hproxies kernels service");

        if (!HadoopLoader.hadoopEnabled()) {
            logger.info("HProxy kernel manager not started because no hadoop configured");
        }

        logger.debug("Done init hproxies kernels service");
    }

    @Override
    public String getPrefix() {
        return "hproxy";
    }

    @Override
    protected HProxyKernelHandle instantiateKernel(String kernelId,
            String key) {
        return new HProxyKernelHandle(kernelId, key);
    }

    /**
     * Joins the extra Hive jars, Spark home, Hadoop extra conf JSON and validation kernels extra
     * env JSON with dashes, then returns the MD5 in Base64. Blank jars and Spark home become empty
     * segments, so that string starts with two dashes. Clusters whose four values give the same
     * string get the same key, and changing any of them gives a new key.
     */
    @Override
    protected String getKey(ClusterSettings clusterSettings) {
        HiveSettings hiveSettings = clusterSettings.getHiveSettings();
        HadoopSettings hadoopSettings = clusterSettings.getHadoopSettings();
        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(StringUtils.defaultIfBlank(hiveSettings.hiveAdditionalJars, ""));
        keyBuilder.append("-");
        keyBuilder.append(StringUtils.defaultIfBlank(hiveSettings.hiveSparkHome, ""));
        keyBuilder.append("-");
        keyBuilder.append(JSON.json(hadoopSettings.extraConf));
        keyBuilder.append("-");
        keyBuilder.append(JSON.json(hadoopSettings.validationKernelsExtraEnv));
        return DKUtils.md5Base64(keyBuilder.toString());
    }
}
