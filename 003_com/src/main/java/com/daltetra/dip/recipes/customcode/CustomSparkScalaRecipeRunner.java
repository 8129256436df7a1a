/*
 * Runs a plugin-supplied Spark Scala recipe as a class job. run gives runSpark a job builder that
 * writes the plugin code to script.scala in the Spark run directory and decides whether to use a
 * global Hive metastore and which database. It then asks the helper for a job whose main class is
 * a fixed Scala entry point, taking the script path, code mode, metastore flag and database as
 * arguments. prepareEnvStash adds only the plugin settings to the base stash, and init records
 * source sizes before run.
 */
package com.daltetra.dip.recipes.customcode;

import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbstractSparkBasedRecipeRunner;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.dataflow.exec.SparkExecutionEnginesHelper;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.code.scala.CodeMode;
import com.daltetra.dip.recipes.code.spark.SparkRecipeUtils;
import com.daltetra.dip.spark.SparkJob;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class CustomSparkScalaRecipeRunner extends AbstractSparkBasedRecipeRunner {

	@Autowired private CustomCodeRecipesService service;

	/**
	 * Set in the constructor; its recipeType selects the code to dump, and its codeMode feeds both
	 * the metastore decision and a job argument.
	 */
	private LoadedCustomCodeRecipeDesc desc;

	public CustomSparkScalaRecipeRunner(JobActivity activity) {
		super(activity);
		desc = ((CustomCodeRecipeMeta) RecipeRegistry.getMeta(activity)).getPluginDesc();
	}

	@Override
	public void run() throws Exception {
	    SparkCustomCodeRecipeParams params = RecipeRegistry.getParamsAs(activity, SparkCustomCodeRecipeParams.class);
	    runSpark("Scala", params.executionEngine,  new SparkExecutionEnginesHelper.SparkRecipeJobBuilder() {
			public <T extends SparkJob> T buildSparkJob(SparkJobHelper<T> helper,
					File runDir, SparkSettings sparkSettings,
					List<SimpleKeyValue> effectiveConf) throws Exception {

				File tmpScriptData = new File(runDir, "script.scala");
				logger.info("Dumping Scala script to " + tmpScriptData);
				String scriptData = service.getCode(desc.recipeType);
				DKUFileUtils.writeFileUTF8(tmpScriptData, scriptData);

				// Both conditions must hold. With codeMode FUNCTION and params.useGlobalMetastore
				// true the flag is true; any other code mode gives false whatever the parameter
				// says, and the metastore lookup below is skipped.
				Boolean useGlobalMetastore = desc.desc.codeMode == CodeMode.FUNCTION && params.useGlobalMetastore;
				String metastoreDatabase = null;
				if (useGlobalMetastore) {
				    // The database is derived from the recipe's inputs and outputs; null means
				    // none was found, and the warning states that the default will be used.
				    metastoreDatabase = SparkRecipeUtils.getHiveMetastoreDatabase(activity, datasetsDAO);
				    if (metastoreDatabase == null) {
				        logger.warn("Could not find a metastore database to use from recipe inputs/outputs, will use default. You can override from the code with sqlContext.sql(\"USE my_database\")");
				    }
				}

				// The arguments after the script path are all strings: the code mode name, "true"
				// or "false" from the boxed flag, and the database name. A missing database
				// becomes "", so no null enters the argument list; for example, a non-FUNCTION
				// mode yields "false" and "".
				T job = helper.makeClassJob("Spark-Scala Recipe", true, effectiveConf, mainClass(), tmpScriptData.getAbsolutePath(), desc.desc.codeMode.toString(), useGlobalMetastore.toString(), metastoreDatabase == null ? "" : metastoreDatabase);
				job.secretDriverFiles.add(tmpScriptData.getAbsolutePath());
				return job;
			}
			@Override
			public String mainClass() {
				return "com.daltetra.dip.spark.recipe.CustomSparkScalaRecipeEntryPoint";
			}
			@Override
			public boolean isMLLib() {
				return false;
			}
            // Only the recipe-level Spark overrides from the params are supplied by this builder.
            public SparkOverrideConfig getRecipeOverrideConf() {
                return params.sparkConfig;
            }
		}, null);

		// Runs only if runSpark returns normally; inputs are then marked fully read and output
		// sizes are measured before "Done".
		activity.setAllSourcesCompletelyRead();
		activity.fillTargetWrittenSizes(datasetsDAO);
		activity.setStatusMessage("Done");
	}


    @Override
    protected EnvironmentStash prepareEnvStash(File tmpDir, Map<String, String> extraEnv, ContainerExecRuntimeConfig containerConfig, String envName) throws IOException, SQLException, CodedException, DKUSecurityException, InterruptedException {
        // Unlike the PySpark runner, only the plugin fill is applied on top of the base stash,
        // with no custom-Python-recipe step.
        EnvironmentStash stash = super.prepareEnvStash(tmpDir, extraEnv, containerConfig, envName);
        SparkCustomCodeRecipeParams params = RecipeRegistry.getParamsAs(activity, SparkCustomCodeRecipeParams.class);

        stash.fillForPlugin(authCtxService.getAuthCtx(), recipe.getProjectKey(), containerConfig, params, desc, service);
        return stash;
    }

	@Override
	public void init() throws Exception {
		// Records total source sizes before run; run marks the sources completely read after the
		// Spark job succeeds.
		activity.fillSourceTotalSizes(datasetsDAO);
		activity.setStatusMessage("Initializing");
	}

	/**
	 * Although declared after the methods, this static logger is initialised when the class loads,
	 * so it is set before the anonymous builder in run uses it.
	 */
	private static DKULogger logger = DKULogger.getLogger("dku.recipes.sparkscala.custom");

}
