/*
 * Settings of a sync recipe, read back by the runner through getParamsAs: the engine choice, Spark
 * read options, the schema mode and the checkpoint thresholds.
 */
package com.daltetra.dip.streaming.crecipes.sync;

import com.daltetra.dip.dataflow.exec.sync.SyncRecipeParams;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.spark.InputDatasetsReadParams;

public class CSyncRecipeParams extends RecipeParams {
    public static class SparkParams extends AbstractSparkRecipeParams {
        public InputDatasetsReadParams readParams = new InputDatasetsReadParams();
        public boolean useGlobalMetastore;
    }
    
    public static class CSyncRecipeEngineParams {
        public SparkParams         spark   = new SparkParams();
    }

    /**
     * Passed to the status computer's selectEngine; the engine it returns decides whether Spark
     * runs the sync.
     */
    public String                engineType;
    public CSyncRecipeEngineParams engineParams = new CSyncRecipeEngineParams();

    public SyncRecipeParams.SchemaMode  schemaMode = SyncRecipeParams.SchemaMode.STRICT_SYNC;
    
    /**
     * Milliseconds between checkpoints (10 * 1000 = 10 s); the runner raises values below 100 to
     * 100.
     */
    public long checkpointInterval = 10 * 1000;
    /**
     * Row count that triggers a checkpoint; the runner raises values below 10 to 10.
     */
    public long checkpointMaxRows = 100000;
}
