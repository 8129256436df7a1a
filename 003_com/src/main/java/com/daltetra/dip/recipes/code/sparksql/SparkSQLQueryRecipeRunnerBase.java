/*
 * Runs a SparkSQL recipe as a Spark job. executeJobDef writes the job definition to a JSON file
 * and builds a class-based Spark job whose only argument is that file's path. After the run it
 * marks inputs as read, records output sizes and sets the status. Error output from the child
 * process goes to one shared SparkSQLLogParser, and after execution the last explainable error it
 * found is raised as a coded exception. Subclasses build the job definition, and jobDefBuilder is
 * created for the activity for that purpose.
 */
package com.daltetra.dip.recipes.code.sparksql;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.common.JobProcessExecution;
import com.daltetra.dip.dataflow.exec.AbstractSparkBasedRecipeRunner;
import com.daltetra.dip.dataflow.exec.SparkExecutionEnginesHelper;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.code.spark.SparkRecipeUtils;
import com.daltetra.dip.spark.SparkCodes;
import com.daltetra.dip.spark.SparkJob;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.util.List;

public abstract class SparkSQLQueryRecipeRunnerBase extends AbstractSparkBasedRecipeRunner {
    protected final SparkSQLQueryJobDefBuilder jobDefBuilder;
    /**
     * A single parser per runner: getProcessExecution attaches it to error output and later reads
     * its last error, so both steps must see this same instance.
     */
    private final SparkSQLLogParser sparkSQLLogParser = new SparkSQLLogParser();

    public SparkSQLQueryRecipeRunnerBase(JobActivity activity) {
        super(activity);
        jobDefBuilder = new SparkSQLQueryJobDefBuilder(activity);
    }

    protected void executeJobDef(final SparkSQLQueryRecipeJobDef jobDef, final SparkOverrideConfig sparkConfig,
            final AbstractSparkRecipeParams.SparkExecutionEngine executionEngine) throws Exception {
        logger.info("Executing SparkSQL with sparkConfig: " + JSON.log(sparkConfig));

        // runSpark calls this anonymous builder back with the run directory, Spark settings and
        // effective configuration; the trailing null argument is passed as is.
        runSpark("Spark", executionEngine, new SparkExecutionEnginesHelper.SparkRecipeJobBuilder() {
            @Override
            public <T extends SparkJob> T buildSparkJob(SparkJobHelper<T> helper, File runDir, SparkSettings sparkSettings, List<SimpleKeyValue> effectiveConf) throws Exception {
                // The job definition is serialized to a job file so the Spark side can read it;
                // its absolute path is the single argument given to mainClass().
                File serializedFile = FlowJobUtils.getJobFile("sparksql-query", "recipedesc.json");
                JSON.prettyToFile(jobDef, serializedFile);
                String jobDesc = "DSS (SQL): " + activity.id();
                T job = helper.makeClassJob(jobDesc,
                        false,
                        effectiveConf,
                        mainClass(),
                        serializedFile.getAbsolutePath());
                // The same file path is also added to secretDriverFiles on the built job.
                job.secretDriverFiles.add(serializedFile.getAbsolutePath());
                return job;
            }

            @Override
            public String mainClass() {
                return "com.daltetra.dip.spark.SparkSQLRecipeJob";
            }

            @Override
            public boolean isMLLib() { return false; }

            @Override
            public SparkOverrideConfig getRecipeOverrideConf() {
                // Hands back the recipe-level config that was given to executeJobDef.
                return sparkConfig;
            }
        }, null);

        // Reached only if runSpark returns without throwing; every source is marked fully read,
        // then written target sizes are filled in from the datasets DAO.
        activity.setAllSourcesCompletelyRead();
        activity.fillTargetWrittenSizes(datasetsDAO);
        activity.setStatusMessage("Done");
    }

    @Override
    protected JobProcessExecution getProcessExecution() {
        // Use specialized implementation that diagnoses the logs of the execution
        return new JobProcessExecution(authCtxService.getAuthCtx(), projectKey) {
            @Override
            protected void prepareExecOutputConsumer(DKUtils.ExecOutputConsumer eoc, DKUtils.LineSubscription fwr) throws Exception {
                super.prepareExecOutputConsumer(eoc, fwr);
                // The log parser is added as an error-output consumer only after the default
                // consumers are set up.
                eoc.withErrorConsumer(sparkSQLLogParser);
            }
            @Override
            protected void checkErrorsFromLogSniffers() {
                SparkCodes lastExplainableError = sparkSQLLogParser.getLastExplainableError();
                // Null means the parser recognised no error, so nothing is thrown here; otherwise
                // the failure carries the parser's code.
                if (lastExplainableError != null) {
                    throw new CodedRuntimeException(lastExplainableError, "Failed to execute Spark SQL script");
                }
            }
        };
    }

    @Override
    public void notifyBeforeAborting() {
    }

    protected void clearOutputIfNeeded() throws Exception {
        // Clearing is delegated to the shared Spark recipe helper, using the current auth context.
        SparkRecipeUtils.clearActivityOutputsIfNeeded(activity, datasetsDAO, recipe, authCtxService.getAuthCtx());
    }

    private static DKULogger logger = DKULogger.getLogger("dku.recipes.sparksql");
}
