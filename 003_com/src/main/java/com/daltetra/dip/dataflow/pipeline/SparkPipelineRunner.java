/*
 * Runs a merged Spark pipeline for one job activity. The constructor takes the pipeline subgraph
 * from the activity, reads the project key from the recipe of the root activity, and creates a
 * definition builder. init fills source sizes and builds the pipeline definition. run writes that
 * definition as JSON into the Spark run directory and submits a class job whose main class gets
 * the file path as its argument. It then marks every source as fully read and records the sizes
 * written to the targets. init must run before run, because the def field is assigned only in
 * init.
 */
package com.daltetra.dip.dataflow.pipeline;

import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.AbstractSparkBasedRecipeRunner;
import com.daltetra.dip.dataflow.exec.SparkExecutionEnginesHelper;
import com.daltetra.dip.spark.SparkJob;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class SparkPipelineRunner extends AbstractSparkBasedRecipeRunner {
    private static final DKULogger logger = DKULogger.getLogger("dku.spark.pipeline.runner");

    private final SparkPipelineRunnableSubgraph subgraph;
    private final SparkPipelineDefBuilder defBuilder;
    /**
     * Assigned only in init and read by the job builder in run, so it stays null until init has
     * been called.
     */
    private SparkPipelineDef def;

    @Autowired private DatasetsDAO datasetsDAO;

    public SparkPipelineRunner(JobActivity activity) {
        super(activity);
        // The cast throws ClassCastException if the activity's subgraph is not a Spark pipeline
        // subgraph.
        subgraph = (SparkPipelineRunnableSubgraph) activity.getSubgraph();
        defBuilder = new SparkPipelineDefBuilder(subgraph);
        JobActivity root = subgraph.getRoot();

        // Only a recipe-backed root can supply the project key; any other root type stops
        // construction with an Error, not an Exception.
        if(root.getSubgraph() instanceof RecipeRunnableSubgraph) {
            projectKey = ((RecipeRunnableSubgraph) root.getSubgraph()).getRecipe().getProjectKey();
        } else {
            throw new Error("cannot handle non-recipe root in Spark pipeline: " + root.getSubgraph().getClass());
        }
    }

    @Override
    public void init() throws Exception {
        // Source sizes are recorded on the activity before the definition is built, while the
        // status reads "Initializing".
        activity.fillSourceTotalSizes(datasetsDAO);
        activity.setStatusMessage("Initializing");
        def = defBuilder.buildDef();
    }

    @Override
    public boolean isAppendMode(String computableRef) {
        // Pipeline targets are never written in append mode, whatever computable reference is
        // passed.
        return false;
    }

    @Override
    public void run() throws Exception {
        // The override config is read once and captured as a final local, so getRecipeOverrideConf
        // in the anonymous builder returns this same object.
        final SparkOverrideConfig sparkConfig = defBuilder.getSparkConfigToUse();
        logger.info("Executing SparkSQL with sparkConfig: " + JSON.log(sparkConfig));

        runSpark("Spark", defBuilder.getEngineToUse(), new SparkExecutionEnginesHelper.SparkRecipeJobBuilder() {
            @Override
            public <T extends SparkJob> T buildSparkJob(SparkJobHelper<T> helper, File runDir, SparkSettings sparkSettings, List<SimpleKeyValue> effectiveConf) throws Exception {
                // The definition goes to a fixed file name inside the run directory that runSpark
                // provides.
                File serializedFile = new File(runDir, "spark-pipeline-def.json");

                JSON.prettyToFile(def, serializedFile);

                // The job is named after the activity id, and the absolute path of the definition
                // file is passed after the main class so the job can locate it.
                T job = helper.makeClassJobWithNonSecretGlobalFiles(
                        "DSS (Pipe): " + activity.id(),
                        effectiveConf, defBuilder.getResourceFiles(),
                        true,
                        mainClass(), serializedFile.getAbsolutePath());
                // The definition file is also listed as a secret driver file, separately from the
                // non-secret global resource files passed above.
                job.secretDriverFiles.add(serializedFile.getAbsolutePath());
                return job;
            }

            @Override
            public String mainClass() {
                return "com.daltetra.dip.spark.SparkPipelineJob";
            }

            @Override
            public boolean isMLLib() {
                return false;
            }

            @Override
            public SparkOverrideConfig getRecipeOverrideConf() {
                return sparkConfig;
            }
        }, null);

        // These steps run only after runSpark returns; if it throws, the sizes are not filled and
        // the status never reaches "Done".
        activity.setAllSourcesCompletelyRead();
        activity.fillTargetWrittenSizes(datasetsDAO);
        activity.setStatusMessage("Done");
    }

    /**
     * Does nothing before an abort.
     */
    @Override
    public void notifyBeforeAborting() {
    }
}
