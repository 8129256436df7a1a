/*
 * Runs a Spark-Scala recipe. Params are read from the activity at construction, the code arrives
 * through setPayload, and run() hands a job builder to runSpark. That builder writes the code to
 * recipe.scala in the run directory and launches the Scala entry point class. It passes the script
 * path, code mode, metastore flag and database name as arguments. setPayload must be called before
 * run(), because the script file is written from the stored code.
 */
package com.daltetra.dip.recipes.code.scala;

import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbstractSparkBasedRecipeRunner;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.exec.SparkExecutionEnginesHelper;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.code.spark.SparkRecipeUtils;
import com.daltetra.dip.spark.SparkJob;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.spark.SparkOverrideConfig;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.util.List;

public class SparkScalaRecipeRunner extends AbstractSparkBasedRecipeRunner implements RecipeRunnerWithPayload {
	private SparkScalaRecipeMeta.SparkScalaRecipeParams params;
	private String code;

	public SparkScalaRecipeRunner(JobActivity activity) {
		super(activity);
		this.params = RecipeRegistry.getParamsAs(activity, SparkScalaRecipeMeta.SparkScalaRecipeParams.class);
	}

	@Override
	public void setPayload(String payload) {
		this.code = payload;
	}

	@Override
	public void init() throws Exception {
		activity.fillSourceTotalSizes(datasetsDAO);
		activity.setStatusMessage("Initializing");
	}

	@Override
    public void run() throws Exception {
		runSpark("Scala", params.executionEngine, new SparkExecutionEnginesHelper.SparkRecipeJobBuilder() {

			@Override
			public <T extends SparkJob> T buildSparkJob(SparkJobHelper<T> helper, File runDir,
					SparkSettings sparkSettings, List<SimpleKeyValue> effectiveConf) throws Exception {
				File tmpScriptData = new File(runDir, "recipe.scala");
				DKUFileUtils.writeFileUTF8(tmpScriptData, code);

				// The global metastore is used only in FUNCTION code mode and only when the params
				// ask for it. In any other mode the flag is false and no database is looked up.
				Boolean useGlobalMetastore = params.codeMode == CodeMode.FUNCTION && params.useGlobalMetastore;
				String metastoreDatabase = null;
				if (useGlobalMetastore) {
					metastoreDatabase = SparkRecipeUtils.getHiveMetastoreDatabase(activity, datasetsDAO);
					if (metastoreDatabase == null) {
						// A null database is only logged, not fatal; the job still starts and
						// falls back to the default database.
						logger.warn("Could not find a metastore database to use from recipe inputs/outputs, will use default. You can override from the code with sqlContext.sql(\"USE my_database\")");
					}
				}

				// A null database is passed as an empty string so the entry point always receives
				// all of its positional arguments.
				T job = helper.makeClassJob("Spark-Scala Recipe", true,effectiveConf, "com.daltetra.dip.spark.recipe.SparkScalaRecipeEntryPoint",
						tmpScriptData.getAbsolutePath(), params.codeMode.toString(), useGlobalMetastore.toString(), metastoreDatabase==null?"":metastoreDatabase);
				// The script is registered among the job's secret driver files, in addition to
				// being passed as the entry point's first argument.
				job.secretDriverFiles.add(tmpScriptData.getAbsolutePath());
				return job;
			}

			@Override
			public String mainClass() {
				return "com.daltetra.dip.spark.recipe.SparkScalaRecipeEntryPoint";
			}
			@Override
			public boolean isMLLib() {
				return false;
			}
			@Override
			public SparkOverrideConfig getRecipeOverrideConf() {
				return params.sparkConfig;
			}

		}, null);
		// These steps run only after runSpark returns. All sources are then marked as fully read
		// and the target sizes are recorded.
		activity.setAllSourcesCompletelyRead();
		activity.fillTargetWrittenSizes(datasetsDAO);
        activity.setStatusMessage("Done");
	}
	
	private static DKULogger logger =DKULogger.getLogger("dku.recipes.sparkscala");
}
