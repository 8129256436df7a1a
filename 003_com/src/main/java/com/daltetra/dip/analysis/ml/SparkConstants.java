package com.daltetra.dip.analysis.ml;

public class SparkConstants {
    /**
     * Keys share the "spark.dku." prefix and are read as Spark configuration properties.
     */
    public static final String ML_USE_GLOBAL_METASTORE = "spark.dku.ml.useGlobalMetastore";

    public static final String ML_HIVE_DB = "spark.dku.ml.hiveDb";

    public static final String ML_PREPARED_DF_STORAGE_LEVEL_OPTION = "spark.dku.ml.preparedDF.storageLevel";
    public static final String DEFAULT_STORAGE_LEVEL = "MEMORY_AND_DISK";

    public static final String ML_REPARTITION_NON_HDFS = "spark.dku.ml.repartitionNonHDFS";
    public static final int DEFAULT_REPARTITION_NON_HDFS = 1;


    public enum Checkpoint {NONE, RESILIENT, LOCAL}

    /**
     * Setting to set the directory in which Spark can checkpoint
     */
    public static final String CHECKPOINT_DIRECTORY = "spark.dku.checkpointDir";

    /**
     * Setting to select if the fitted data frame should be checkpointed
     */
    public static final String ML_FITTED_DF_CHECKPOINT = "spark.dku.ml.fittedDF.checkpoint";
    /**
     * This is the name of the first Checkpoint constant, "NONE". Reordering the enum silently
     * changes the default.
     */
    public static final String DEFAULT_CHECKPOINT = Checkpoint.values()[0].name();
}
