/*
 * Holds the Spark settings shared by Livy batch and statement requests. copyConfAndSniffValues
 * maps the job's conf entries onto the dedicated fields Livy expects and passes every other key
 * through conf.
 */
package com.daltetra.dip.spark.livy;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.spark.SparkJob;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/** Inherit this for a batch or statement request */

public abstract class LivyRESTObjectRequest {
    public String name;
    public String proxyUser;

    public Map<String, String> conf = Maps.newHashMap();

    public List<String> files = Lists.newArrayList();
    public List<String> pyFiles = Lists.newArrayList();
    public List<String> jars = Lists.newArrayList();

    /**
     * Memory values are copied as strings without validation, for example "4g", while the core and
     * instance counts must parse as integers.
     */
    public String driverMemory;
    public Integer driverCores;

    public Integer numExecutors;
    public String executorMemory;
    public Integer executorCores;

    public String queue;

    /**
     * Entries are applied in order, so a later duplicate key overrides an earlier one. For
     * example, spark.executor.cores=4 sets executorCores to 4, while "four" is only logged and
     * leaves the field as it was.
     */
    public void copyConfAndSniffValues(SparkJob job) {
        for (SimpleKeyValue kv: job.conf) {
            if("spark.executor.memory".equals(kv.key)) {
                executorMemory = kv.value;
            } else if("spark.driver.memory".equals(kv.key)) {
                driverMemory = kv.value;
            } else if("spark.executor.cores".equals(kv.key)) {
                try {
                    executorCores = Integer.parseInt(kv.value);
                } catch(Exception e) {
                    logger.warn("Incorrect integer in " + kv.key + " = " + kv.value, e);
                }
            } else if("spark.driver.cores".equals(kv.key)) {
                try {
                    driverCores = Integer.parseInt(kv.value);
                } catch(Exception e) {
                    logger.warn("Incorrect integer in " + kv.key + " = " + kv.value, e);
                }
            } else if("spark.executor.instances".equals(kv.key)) {
                try {
                    numExecutors = Integer.parseInt(kv.value);
                } catch(Exception e) {
                    logger.warn("Incorrect integer in " + kv.key + " = " + kv.value, e);
                }
            } else if("spark.yarn.queue".equals(kv.key)) {
                queue = kv.value;
            } else {
                // Keys matched above are not copied into conf, so each of those settings reaches
                // Livy only through its own field.
                conf.put(kv.key, kv.value);
            }
        }
    }

    private static final Logger logger = Logger.getLogger("dku.spark.livy.object.request");
}
