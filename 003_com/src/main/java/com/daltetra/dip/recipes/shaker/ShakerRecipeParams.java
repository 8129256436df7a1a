/*
 * Holds the engine settings for a data preparation recipe: the user's engine choice, where null
 * lets the status computer pick, and a nested set of per-engine parameters created with defaults.
 * Container selection is read and written through engineParams, so it is stored with the other
 * engine settings.
 */
package com.daltetra.dip.recipes.shaker;

import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.CDEPipelineRecipeParams;
import com.daltetra.dip.recipes.ParamsWithContainerizable;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.SqlPipelineRecipeParams;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta;
import com.daltetra.dip.recipes.code.impala.ImpalaExecutor;
import com.daltetra.dip.spark.InputDatasetsReadParams;

import java.util.ArrayList;
import java.util.List;

public class ShakerRecipeParams extends RecipeParams implements ParamsWithContainerizable {
    public String engineType;

    public static class SparkParams extends AbstractSparkRecipeParams {
        public InputDatasetsReadParams readParams = new InputDatasetsReadParams();
        public boolean useGlobalMetastore = false;
        public boolean useNativeProcessors = true;
    }

    /**
     * Every engine's block is pre-created except cdePipelineParams, which stays null until set;
     * maxThreads defaults to 8.
     */
    public static class ShakerRecipeEngineParams {
        public SparkParams spark = new SparkParams();
        public HiveRecipeMeta.HiveRecipeParams hive = new HiveRecipeMeta.HiveRecipeParams();
        public ImpalaExecutor.ImpalaExecutorParams impala = new ImpalaExecutor.ImpalaExecutorParams();
        public List<SimpleKeyValue> hadoopConfigKeys = new ArrayList<SimpleKeyValue>();
        public SqlPipelineRecipeParams sqlPipelineParams = new SqlPipelineRecipeParams();

        public CDEPipelineRecipeParams cdePipelineParams;
        public int maxThreads = 8;
        public ContainerExecSelection containerSelection = new ContainerExecSelection();
    }

    @Override
    public ContainerExecSelection getContainerSelection() {
        return this.engineParams.containerSelection;
    }
    @Override
    public void setContainerSelection(ContainerExecSelection selection) {
        this.engineParams.containerSelection = selection;
    }

    /**
     * Created with defaults, so on params built by the constructor getContainerSelection and the
     * engine setters can follow engineParams without a null check.
     */
    public ShakerRecipeEngineParams engineParams = new ShakerRecipeEngineParams();
}
