/*
 * Runs a plugin-supplied PySpark recipe. The constructor loads the plugin descriptor from the
 * recipe registry, init records input sizes, and run resolves the owning plugin's Python code
 * environment and hands runPySpark a job builder. That builder writes the plugin code and a
 * bundled Python wrapper into the Spark run directory. It then asks the helper for a Python job
 * that launches the wrapper with the script path. prepareEnvStash layers the plugin and
 * custom-Python-recipe settings on top of the base environment stash.
 */
package com.daltetra.dip.recipes.customcode;

import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.exec.AbstractSparkBasedRecipeRunner;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.dataflow.exec.SparkExecutionEnginesHelper;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.spark.SparkJob;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class CustomPysparkRecipeRunner extends AbstractSparkBasedRecipeRunner {

    @Autowired private CustomCodeRecipesService service;
    @Autowired private JobAuthCtxService authCtxService;

    private static Logger logger = Logger.getLogger("dku.flow.python");

    /**
     * Set once in the constructor; run reads the owning plugin id and recipe type from it, and
     * prepareEnvStash passes it to both stash fill steps.
     */
    private LoadedCustomCodeRecipeDesc desc;

    public CustomPysparkRecipeRunner(JobActivity activity) {
        super(activity);
        // The cast requires the activity's registry meta to be a CustomCodeRecipeMeta; any other
        // meta type fails here with a ClassCastException, so the runner is never built.
        desc = ((CustomCodeRecipeMeta) RecipeRegistry.getMeta(activity)).getPluginDesc();
    }

    /**
     * Copies the wrapper script bundled as a classpath resource into processRunDir under the same
     * file name and returns that file, so its absolute path can be given to the Spark job.
     */
    protected File prepareWrapper(File processRunDir) throws Exception {

        String wrapperContent = DKUtils.getResourceFileContentUTF8("com/daltetra/dip/dataflow/exec/python-exec-wrapper.py");
        File wrapperFile = new File(processRunDir, "python-exec-wrapper.py");
        DKUFileUtils.writeFileUTF8(wrapperFile,wrapperContent);
        return wrapperFile;
    }


    @Override
    public void run() throws Exception {
        SparkCustomCodeRecipeParams params = RecipeRegistry.getParamsAs(activity, SparkCustomCodeRecipeParams.class);

        CodeEnvSelector envSelector = new CodeEnvSelector();
        // The code environment is chosen from the plugin that owns the recipe, not from the
        // recipe's own settings.
        String envName = envSelector.getCodeEnvNameForPlugin(desc.ownerPluginId);

        runPySpark("PySpark", envName, params.executionEngine,  new SparkExecutionEnginesHelper.SparkRecipeJobBuilder() {
            @Override
			public <T extends SparkJob> T buildSparkJob(SparkJobHelper<T> helper, File runDir, SparkSettings sparkSettings, List<SimpleKeyValue> effectiveConf) throws Exception {
                File tmpScriptData = new File(runDir, "script.py");
                logger.info("Dumping plugin Pyspark code to " + tmpScriptData);
                String pyScriptData = service.getCode(desc.recipeType);
                DKUFileUtils.writeFileUTF8(tmpScriptData, pyScriptData);
                File wrapperFile = prepareWrapper(runDir);

                // The wrapper path is what the Python job launches, and the dumped plugin script
                // path is passed after it.
                T job = helper.makePyJob("DSS (Py): " + activity.id(), effectiveConf, wrapperFile.getAbsolutePath(), tmpScriptData.getAbsolutePath());
                // The dumped plugin script is also added to the job's secretDriverFiles list,
                // besides being passed as an argument.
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
            public SparkOverrideConfig getRecipeOverrideConf() {
                return params.sparkConfig;
            }
            // Returns a new empty map on each call, so this recipe supplies no context-level
            // overrides, only the recipe-level sparkConfig above.
            public Map<String,String> getContextOverrideConf() {
                return new HashMap<>();
            }
        }, GeneralSettingsDAO.CGrouppableProcessType.PYTHON_R_SPARK_RECIPE);
        // Reached only if runPySpark returns without throwing. Inputs are then marked fully read
        // and written output sizes are measured before the status becomes "Done".
        activity.setAllSourcesCompletelyRead();
        activity.fillTargetWrittenSizes(datasetsDAO);
        activity.setStatusMessage("Done");
    }


    @Override
    protected EnvironmentStash prepareEnvStash(File tmpDir, Map<String, String> extraEnv, ContainerExecRuntimeConfig containerConfig, String envName) throws IOException, SQLException, CodedException, DKUSecurityException, InterruptedException {
        // The base stash is built first, then plugin settings and custom-Python-recipe settings
        // are added in that order. Params are read again from the registry because this method
        // does not receive them.
        EnvironmentStash stash = super.prepareEnvStash(tmpDir, extraEnv, containerConfig, envName);
        SparkCustomCodeRecipeParams params = RecipeRegistry.getParamsAs(activity, SparkCustomCodeRecipeParams.class);

        stash.fillForPlugin(authCtxService.getAuthCtx(), recipe.getProjectKey(), containerConfig, params, desc, service);

        stash.fillForCustomPythonRecipe(desc, service);
        return stash;
    }


    @Override
    public void init() throws Exception {
        // Records the total source sizes before run starts; run later marks the same sources as
        // completely read.
        activity.fillSourceTotalSizes(datasetsDAO);
        activity.setStatusMessage("Initializing");
    }

}
