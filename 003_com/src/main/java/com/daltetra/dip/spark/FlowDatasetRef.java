/*
 * Plain holder for a flow's reference to a dataset: its name, table and database, whether to
 * register it as a temporary table, and its partitions, plus an enum listing ways a dataframe can
 * be read.
 */
package com.daltetra.dip.spark;

import java.util.List;

public class FlowDatasetRef {
    public static enum InputDatasetDataframeReadMode {
        REMOTE,
        CSV_FAST_PATH,
        JSON_FAST_PATH,
        PARQUET_FAST_PATH,
        ORC_FAST_PATH,
        HADOOP_RDD,
        SNOWFLAKE,
        SQL,
        HIVE_TABLE,
        DELTA_LAKE,
        ICEBERG
    }

    public String ref;
    public String fullName;
    public boolean registerAsTempTable;
    public String tableName;
    public String databaseName;
    public List<String> partitions;
    public boolean mightNeedRepartitioning;
}
