package com.daltetra.dip.recipes;

import com.daltetra.dip.spark.SparkOverrideConfig;

public abstract class AbstractSparkRecipeParams extends CodeRecipeParams {
    // Whether a pipeline can be built if the recipe is part of a pipeline
    public boolean pipelineAllowStart = true;
    public boolean pipelineAllowMerge = true;

    /**
     * By default the Spark config is not overridden, and spark-submit is the only available
     * engine.
     */
    public SparkOverrideConfig sparkConfig = SparkOverrideConfig.defaultNotOverriden();
    public SparkExecutionEngine executionEngine = SparkExecutionEngine.SPARK_SUBMIT;

    public enum SparkExecutionEngine {
        SPARK_SUBMIT
    }

}
