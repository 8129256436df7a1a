package com.daltetra.dip.analysis.ml;

import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.spark.SparkOverrideConfig;

/**
 * Spark settings for ML. By default, persisted DataFrames spill to disk, non-HDFS sources are
 * coalesced to one partition, and the engine is spark-submit.
 */
public class MLSparkParams {
    public SparkOverrideConfig sparkConf = new SparkOverrideConfig();

    /** Should we use the global metastore for spark  */
    public boolean sparkUseGlobalMetastore;

    /** Should we use memory only or memory + disk for spark persisted DF (actual value is one of the spark StorageLevel instance) */
    public String sparkPreparedDFStorageLevel = "MEMORY_AND_DISK";

    /** Number of partitions to coalesce within map/filter(Partition) steps, if the source is not already HDFS */
    public int sparkRepartitionNonHDFS = 1;

    public boolean pipelineAllowStart = true;

    public boolean pipelineAllowMerge = true;

    public AbstractSparkRecipeParams.SparkExecutionEngine sparkExecutionEngine = AbstractSparkRecipeParams.SparkExecutionEngine.SPARK_SUBMIT;
}
