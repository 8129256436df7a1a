/*
 * Provides the Scala flavour of a cluster-dependent kernel manager: it reports the "scala" prefix,
 * builds ScalaKernelHandle instances, and derives a key from a cluster's Spark settings. The key
 * is an MD5 Base64 digest of the sorted Spark conf, environment variables and Spark home, so
 * identical settings yield identical keys.
 */
package com.daltetra.dip.recipes.code.scala;

import com.daltetra.dip.cluster.ClusterDependentKernelsManager;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.utils.DKUtils;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class ScalaKernelsManager extends ClusterDependentKernelsManager<ScalaKernelHandle> implements IScalaKernelsManager {
    @Override
    public String getPrefix() {
        return "scala";
    }

    @Override
    protected ScalaKernelHandle instantiateKernel(String kernelId, String key) {
        return new ScalaKernelHandle(kernelId, key);
    }

    @Override
    protected String getKey(ClusterSettings clusterSettings) {
        try {
            SparkSettings sparkSettings = clusterSettings.getSparkSettings();

            List<SimpleKeyValue> conf = ScalaKernelHandle.makeConf(sparkSettings);
            // A TreeMap sorts entries by name so the digest ignores list order; later puts
            // overwrite earlier ones, so environment variables override same-named conf entries.
            TreeMap<String, String> pairs = Maps.newTreeMap();
            StringBuilder sb = new StringBuilder();
            for (SimpleKeyValue p : conf) {
                pairs.put(p.key, p.value);
            }
            for (SimpleKeyValue p : sparkSettings.environmentVariables) {
                pairs.put(p.key, p.value);
            }
            // A blank Spark home adds nothing to the key.
            if (StringUtils.isNotBlank(sparkSettings.sparkHome)) {
                pairs.put("DKU_SPARK_HOME", sparkSettings.sparkHome);
            }
            for (Map.Entry<String, String> e : pairs.entrySet()) {
                sb.append(e.getKey());
                sb.append("\t");
                sb.append(e.getValue());
                sb.append("\n");
            }
            return DKUtils.md5Base64(sb.toString());
        } catch (Exception e) {
            logger.error("Failed to compute key for scala kernel, using default", e);
            return "default";
        }
    }
}
