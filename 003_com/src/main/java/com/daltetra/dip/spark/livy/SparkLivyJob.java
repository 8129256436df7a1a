/*
 * Spark job description that additionally carries a Livy proxy user.
 */
package com.daltetra.dip.spark.livy;

import com.daltetra.dip.spark.SparkJob;

public class SparkLivyJob extends SparkJob {
    public String proxyUser;
}
