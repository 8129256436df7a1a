/*
 * Adds Spark settings to custom code recipe parameters.
 */
package com.daltetra.dip.recipes.customcode;

import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.spark.SparkOverrideConfig;

public class SparkCustomCodeRecipeParams extends CustomCodeRecipeParams {

    /**
     * By default no Spark config is overridden and the job runs through spark-submit.
     */
    public SparkOverrideConfig sparkConfig = SparkOverrideConfig.defaultNotOverriden();

    public AbstractSparkRecipeParams.SparkExecutionEngine executionEngine = AbstractSparkRecipeParams.SparkExecutionEngine.SPARK_SUBMIT;

    /**
     * New instances start off the global metastore but with pipeline start and merge both allowed.
     */
    public boolean useGlobalMetastore = false;

    public boolean pipelineAllowStart = true;
    public boolean pipelineAllowMerge = true;
}
