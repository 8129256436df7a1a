/*
 * Runs the split on Spark as one job covering all outputs rather than one run per output.
 * runAllSplits builds a job definition from params and the split helper, clears outputs if needed,
 * and runs an inner Spark activity runner. That runner writes the job definition to a temporary
 * JSON file and submits a class job for the Spark split main class with the file path as its
 * argument. After the job it marks sources read and records written sizes. Random-based splitting
 * is allowed here.
 */
package com.daltetra.dip.dataflow.exec.split;

import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbstractSparkBasedRecipeRunner;
import com.daltetra.dip.dataflow.exec.SparkExecutionEnginesHelper;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.recipes.code.spark.SparkRecipeUtils;
import com.daltetra.dip.recipes.code.sparksql.SparkSQLExecutor;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.spark.SparkJob;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class SplitRecipeSparkExecutor extends AbstractSplitRecipeSQLlikeExecutor {

    @Autowired private DatasetsDAO datasetsDAO;

    public SplitRecipeSparkExecutor(JobActivity activity, SplitRecipePayloadParams splitParams,
            SparkSQLExecutor.SparkSQLExecutorParams sparkSQL, boolean mustLowercaseColumns) {
        super(activity, splitParams, mustLowercaseColumns, new SparkSQLDialect());

        // Instances are created with new, so autowiring is needed to inject datasetsDAO.
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Overridden with no body, so this random-support check always passes on Spark.
     */
    @Override
    protected void assertSupportRandom() {
    }

    @Override
    protected void runSplit(String outputDatasetFullId) throws Exception {
        // runAllSplits is overridden to bypass the per-output path, so reaching this method raises
        // an Error.
        throw new Error("unreachable");
    }

    @Override
    protected void runAllSplits() throws Exception {
        runSparkJob();
    }

    protected void runSparkJob() throws Exception {
        // The job definition is built from the Spark SQL engine params and the inherited split
        // helper.
        SplitRecipeJobDef jobDef = new SplitRecipeJobDefBuilder(activity, params, splitHelper)
                .build(params.engineParams.sparkSQL);

        // Outputs are cleared, when needed, before the Spark job writes to them.
        SparkRecipeUtils.clearActivityOutputsIfNeeded(activity, datasetsDAO, recipe, authCtxService.getAuthCtx());

        SparkSplitActivityRunner runner = new SparkSplitActivityRunner(activity, jobDef);
        runner.init();
        run(runner);
    }

    class SparkSplitActivityRunner extends AbstractSparkBasedRecipeRunner {
        private final SplitRecipeJobDef jobDef;

        public SparkSplitActivityRunner(JobActivity activity, SplitRecipeJobDef jobDef) {
            super(activity);
            this.jobDef = jobDef;
            // The inner runner is also created with new and needs autowiring for its own
            // dependencies.
            SpringUtils.getInstance().autowire(this);
        }

        @Override
        public void init() throws Exception {
            // Source sizes are filled in before the job so that progress can be measured against
            // them.
            activity.fillSourceTotalSizes(datasetsDAO);
            activity.setStatusMessage("Initializing");
        }

        @Override
        public void run() throws Exception {
            // The Spark override config comes from the outer executor's params and is handed back
            // through getRecipeOverrideConf.
            SparkOverrideConfig sparkConfig = SplitRecipeSparkExecutor.this.params.engineParams.sparkSQL.sparkConfig;

            AbstractSplitRecipeExecutor.logger.info("Executing Spark Split recipe job with sparkConfig: " + JSON.log(sparkConfig));

            runSpark("Spark", SplitRecipeSparkExecutor.this.params.engineParams.sparkSQL.executionEngine,  new SparkExecutionEnginesHelper.SparkRecipeJobBuilder() {
                @Override
                public <T extends SparkJob> T buildSparkJob(SparkJobHelper<T> helper, File runDir,
                        SparkSettings sparkSettings, List<SimpleKeyValue> effectiveConf) throws Exception {
                    // The job definition is passed to the Spark driver as a file path rather than
                    // inline.
                    File serializedFile = FlowJobUtils.getJobTempFile("spark-recipe", "spark-split-recipe-desc", "json");
                    JSON.prettyToFile(jobDef, serializedFile);
                    T job = helper.makeClassJob("DSS (Split): " + SparkSplitActivityRunner.this.activity.id(), false, effectiveConf, mainClass(),
                            serializedFile.getAbsolutePath());
                    // The descriptor path is also added to the job's secret driver files list.
                    job.secretDriverFiles.add(serializedFile.getAbsolutePath());
                    return job;
                }

                @Override
                public String mainClass() {
                    return "com.daltetra.dip.spark.SparkSplitRecipeJob";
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

            // Reached only when runSpark returns without throwing, so completion and written sizes
            // are recorded only for a finished job.
            activity.setAllSourcesCompletelyRead();
            activity.fillTargetWrittenSizes(datasetsDAO);
            activity.setStatusMessage("Done");
        }

        @Override
        public void notifyBeforeAborting() {
        }

    }

}
