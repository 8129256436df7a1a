package com.daltetra.dip.spark.submit;

import com.daltetra.dip.spark.SparkJob;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Spark job run through spark-submit: the command that starts spark-submit, and the spark-submit
 * options that go before the application file.
 */
public class SparkSubmitJob extends SparkJob {
    public List<String> sparkSubmitCmd = Lists.newArrayList();
    public List<String> submitArgs = Lists.newArrayList();
}
