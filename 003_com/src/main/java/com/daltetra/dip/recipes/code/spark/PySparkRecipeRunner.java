/*
 * Runs a PySpark recipe as a job activity. The framework hands in the Python script through
 * setPayload, init records source sizes, and run resolves the code environment and submits the
 * script to Spark. Submission goes through runPySpark with a builder that writes the script to
 * script.py in the job's run directory, next to a wrapper copied from a bundled resource. It then
 * makes a Python job that launches the wrapper with the script's path. setPayload must come before
 * run, because the builder writes whatever code holds at that moment.
 */
package com.daltetra.dip.recipes.code.spark;

import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbstractSparkBasedRecipeRunner;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.exec.SparkExecutionEnginesHelper;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.spark.SparkJob;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

public class PySparkRecipeRunner extends AbstractSparkBasedRecipeRunner implements RecipeRunnerWithPayload {

    /**
     * Holds the script text from setPayload. It stays null until then and is read only when the
     * builder writes script.py.
     */
    private String code;
    private final PySparkRecipeMeta.PySparkRecipeParams params;

    public PySparkRecipeRunner(JobActivity activity) {
        super(activity);
        this.params = RecipeRegistry.getParamsAs(activity, PySparkRecipeMeta.PySparkRecipeParams.class);
    }

    @Override
    public void init() throws Exception {
        activity.fillSourceTotalSizes(datasetsDAO);
        activity.setStatusMessage("Initializing");
    }

    /**
     * Copies the bundled wrapper into the run directory on every run so the job can start it from
     * a local path. A failure to read the resource or write the file propagates as an exception.
     */
    protected File prepareWrapper(File processRunDir) throws Exception {
        String wrapperContent = DKUtils.getResourceFileContentUTF8("com/daltetra/dip/dataflow/exec/python-exec-wrapper.py");
        File wrapperFile = new File(processRunDir, "python-exec-wrapper.py");
        DKUFileUtils.writeFileUTF8(wrapperFile, wrapperContent);
        return wrapperFile;
    }

    @Override
    public void run() throws Exception {
        CodeEnvSelector envSelector = new CodeEnvSelector();
        // Turns the recipe's env selection, scoped by project key, into the name of the Python
        // environment the job will use.
        final String envName = envSelector.selectForPythonRecipe(recipe.getProjectKey(), RecipeRegistry.getParamsAs(activity, PySparkRecipeMeta.PySparkRecipeParams.class).envSelection);

        runPySpark("PySpark", envName, params.executionEngine, new SparkExecutionEnginesHelper.SparkRecipeJobBuilder() {
        	@Override
        	public <T extends SparkJob>T buildSparkJob(SparkJobHelper<T> helper, File runDir, SparkSettings sparkSettings, List<SimpleKeyValue> effectiveConf) throws Exception {
                // Both the script and the wrapper go into runDir, the directory the helper
                // supplies for this job, so their absolute paths are what the job receives.
                File tmpScriptData = new File(runDir, "script.py");
                logger.info("Dumping Pyspark script to "+ tmpScriptData);
                FileUtils.writeStringToFile(tmpScriptData, code);
                File wrapperFile = prepareWrapper(runDir);

                T job = helper.makePyJob("DSS (Py): " + activity.id(), effectiveConf, wrapperFile.getAbsolutePath(), tmpScriptData.getAbsolutePath());
                // Registers the user's script among the job's secret driver files, in addition to
                // passing it as an argument.
                job.secretDriverFiles.add(tmpScriptData.getAbsolutePath());
                return job;
            }

            @Override
            public String mainClass() {
                return "python";
            }
            @Override
            public boolean isMLLib() {
                return false;
            }
            @Override
            public SparkOverrideConfig getRecipeOverrideConf() {
                return params.sparkConfig;
            }

            @Override
            public List<String> getWritablePaths() {
                // error.json is the only path this job declares as writable.
                return Lists.newArrayList("error.json");
            }
        }, GeneralSettingsDAO.CGrouppableProcessType.PYTHON_R_SPARK_RECIPE);

        // These steps run only when runPySpark returns normally. An exception skips them, so the
        // target sizes and the Done status are never recorded.
        activity.setAllSourcesCompletelyRead();
        activity.fillTargetWrittenSizes(datasetsDAO);
        activity.setStatusMessage("Done");
    }

    @Override
    public void setPayload(String payload) {
        code = payload;
    }

    /**
     * Shared by all runners; it logs where each script is dumped.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.recipes.pyspark");
}
