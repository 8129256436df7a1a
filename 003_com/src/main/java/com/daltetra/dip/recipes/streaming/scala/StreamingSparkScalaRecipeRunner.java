/*
 * Launches a streaming Spark Scala recipe as a continuous activity. run fetches the recipe's Scala
 * code through the injected DAO, reads the recipe params, and hands runSpark an anonymous job
 * builder. The builder writes the code to recipe.scala in the run directory and builds a class job
 * for a fixed entry point, passing it the script path, code mode, metastore flag and an empty
 * database name. init does nothing, so all the work happens in run.
 */
package com.daltetra.dip.recipes.streaming.scala;

import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.SparkExecutionEnginesHelper;
import com.daltetra.dip.dataflow.streaming.ContinuousActivity;
import com.daltetra.dip.recipes.streaming.AbstractSparkBasedContinuousRecipeRunner;
import com.daltetra.dip.spark.SparkJob;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.utils.DKUFileUtils;

import java.io.File;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class StreamingSparkScalaRecipeRunner extends AbstractSparkBasedContinuousRecipeRunner
        implements
            AbortableRecipeRunner {
    /**
     * Injected by Spring; it must be set before run is called, because run uses it first.
     */
    @Autowired
    private RecipesDAO recipesDAO;

    public StreamingSparkScalaRecipeRunner(ContinuousActivity activity, SerializedRecipe sr) {
        super(activity, sr);
    }

    @Override
    public void init() throws Exception {
    }

    @Override
    public void run() throws Exception {
        // Looked up by the activity's project key and recipe id; the returned value is written
        // verbatim as the script.
        String code = recipesDAO.getPayloadOrNull(activity.projectKey, activity.recipeId);
        StreamingSparkScalaRecipeMeta.StreamingSparkScalaRecipeParams params = recipe.getParamsAs(StreamingSparkScalaRecipeMeta.StreamingSparkScalaRecipeParams.class);

        // Runs in SPARK mode with language label "Scala" and the execution engine chosen in the
        // params; the anonymous builder supplies the main class, the job itself and the override
        // config.
        runSpark(SparkJobHelper.RunMode.SPARK, "Scala", null, params.executionEngine, new SparkExecutionEnginesHelper.SparkRecipeJobBuilder() {
            @Override
            public String mainClass() {
                return "com.daltetra.dip.spark.recipe.StreamingSparkScalaRecipeEntryPoint";
            }

            @Override
            public <T extends SparkJob> T buildSparkJob(SparkJobHelper<T> helper, File runDir,
                    SparkSettings sparkSettings, List<SimpleKeyValue> effectiveConf) throws Exception {

                // The fixed file name inside the per-run directory is what the entry point
                // receives as its script path.
                File tmpScriptData = new File(runDir, "recipe.scala");
                DKUFileUtils.writeFileUTF8(tmpScriptData, code);

                // Boxed so that toString can produce the "true" or "false" argument below.
                Boolean useGlobalMetastore = params.useGlobalMetastore;
                
                // Never assigned anything else, so the last job argument is always the empty
                // string.
                String metastoreDatabase = null;

                // Arguments reach the entry point in this order: absolute script path, code mode
                // name, metastore flag, database name.
                T job = helper.makeClassJob("Spark-Scala Recipe", true, effectiveConf, mainClass(), tmpScriptData.getAbsolutePath(),
                        params.codeMode.toString(), useGlobalMetastore.toString(), metastoreDatabase == null ? "" : metastoreDatabase);
                // Registers the script as a secret driver file of the job.
                job.secretDriverFiles.add(tmpScriptData.getAbsolutePath());
                return job;
            }

            @Override
            public boolean isMLLib() {
                return false;
            }

            // Same params field that the meta's getSparkConf returns, so both views of the recipe
            // agree.
            @Override
            public SparkOverrideConfig getRecipeOverrideConf() {
                return params.sparkConfig;
            }
        }, null,  null);
    }
    
}
