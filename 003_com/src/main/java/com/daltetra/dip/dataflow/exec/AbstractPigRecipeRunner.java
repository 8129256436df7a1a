/*
 * Runs a Pig script as a recipe. doInit preprocesses the script against the project's datasets and
 * variables. doRun writes the result to a job file, launches pig in MapReduce mode, and then moves
 * each output from its temporary HDFS path to its final one. The source and destination pairs come
 * from the preprocessor: stale sources are deleted before the run, and after success each
 * destination is swapped in through a backup path. doInit must run before doRun, which uses the
 * preprocessor it leaves behind. An abort from another thread shares a flag and the process killer
 * with doRun under the instance lock, so the abort either blocks the launch or kills the running
 * process.
 */
package com.daltetra.dip.dataflow.exec;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.hive.HdfsPathSubstitution;
import com.daltetra.dip.pig.PigLogParser;
import com.daltetra.dip.pig.PigProgressListener;
import com.daltetra.dip.pig.PigScriptPreprocessor;
import com.daltetra.dip.security.impersonation.ImpersonationResolverService;
import com.daltetra.dip.security.impersonation.UserImpersonationTarget;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractPigRecipeRunner implements AbortableRecipeRunner{
	@Autowired protected RecipesDAO dao;
	@Autowired protected DatasetsDAO datasetsDAO;
	@Autowired protected VariablesService variablesService;
	
	@Autowired private JobAuthCtxService authCtxService;
	@Autowired private ImpersonationResolverService impersonationService;
	
	protected final FlowRecipe recipe;
	protected final JobActivity activity;
	protected final RecipeRunnableSubgraph subgraph;
	/**
	 * Static, so it counts cleanupTempDir calls across all instances of every subclass, and the
	 * every-fifth rule is global.
	 */
	static int cleanup_count = 0;
		
	public static final String PIG_BIN_PARAM = "hadoop.pig.pigBinary";
	
	/**
	 * Set by the first notifyBeforeAborting call, and read under the instance lock just before Pig
	 * is launched.
	 */
	protected boolean abortNotified;
	
	private PigScriptPreprocessor preproc;
	private String preprocessedScript;
	/**
	 * Killer for the Pig process, assigned under the lock right before exec; it stays null until
	 * then.
	 */
	private DKUtils.ExecKiller pigProcess;
	
	public AbstractPigRecipeRunner(JobActivity activity) {
		this.activity = activity;
		this.subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
		this.recipe = subgraph.getRecipe();
	}
	
	protected void doInit(String pigScript) throws Exception {
		// Preprocess stuff
		preproc = new PigScriptPreprocessor(authCtxService.getAuthCtx(), datasetsDAO, variablesService.getForProject(recipe.getProjectKey()), recipe.getProjectKey(), subgraph, pigScript, false);
		preproc.preprocess();
		preprocessedScript = preproc.getPreprocessed();
		logger.info("Pig script preprocessed");
	}
	
	protected void doRun() throws Exception {
		File preprocessedFile = FlowJobUtils.getJobFile("pig-recipe", "preprocessed.pig");
		FileUtils.write(preprocessedFile, preprocessedScript, "utf8");
		logger.info("Dumping preprocessed Pig script to " + preprocessedFile);	
			
		// Cleanup leftover entries
		logger.info("Removing stale temporary entries");
		// Any substitution source that already exists is deleted recursively before Pig runs, so
		// whatever is found there afterwards comes from this run; a failed delete is only logged.
		for(HdfsPathSubstitution hdfsPath : preproc.getHDFSPathSubstitutions()) {
			FileSystem fs = hdfsPath.fs;
			Path tmpPath = new Path(hdfsPath.src);
			if (fs.exists(tmpPath)) {
				if ( ! fs.delete(tmpPath, true) ) {
					logger.warn("Failed to remove " + tmpPath);
				} else {
					logger.info("Removed" + tmpPath);
				}
			}			
		}
		

		// This is now the place we actually run it
		
		// Build cmd
		logger.info("Starting up Pig");
		ArrayList<String> cmd = new ArrayList<String>();
		Params appParams = ApplicationConfigurator.getParams();
		// A configured Pig binary takes precedence; otherwise the bare name pig is used and
		// resolved by the launching environment.
		if(appParams.hasParam(PIG_BIN_PARAM)) {
			cmd.add(appParams.getNonEmptyMandParam(PIG_BIN_PARAM));
		} else {
			cmd.add("pig");
		}
		cmd.add("-x");
		cmd.add("mapreduce"); 
		cmd.add("-param");
		// job_name joins the recipe name and the subgraph id, e.g. recipe clean with subgraph id 3
		// gives clean.pig-3.
		cmd.add("job_name=" + recipe.getName() + ".pig-" + subgraph.id());
		cmd.add("-stop_on_failure");
		cmd.add(preprocessedFile.getPath());
		
		Map<String, String> env = DKUtils.getEnvironment();
		env.put("JAVA_HOME", System.getProperty("java.home"));

		// User impersonation
		if (impersonationService.isEnabled()) {
			UserImpersonationTarget impersonated = impersonationService.getTargetUser(recipe.getProjectKey(), authCtxService.getAuthCtx());
			env.put("HADOOP_PROXY_USER", impersonated.hadoopUser);
		} else if (HadoopLoader.isKerberosLoginEnabled()) {
			HadoopLoader.addTicketCacheEnvVar(env);
		}

		if(activity != null) {
			activity.setStatusMessage("Starting Pig");
		}
		
		PigLogParser pigLogParser = new PigLogParser(new PigProgressListener() {
			@Override
			public void progressChanged(double p) {
				if (activity != null) {
					// p is a fraction, so 0.428 shows as Pig (42%); the int cast truncates rather
					// than rounds.
					activity.setStatusMessage("Pig (" + ((int) (p * 100)) + "%)");
				}
			}
		});

		// Execute it !
		try (AutoDelete outputTmpDir = FlowJobUtils.getTmpFolder("pig-recipe", "pig-out")) {
			// stderr feeds both the log and the Pig log parser, which produces the progress
			// messages above.
			DKUtils.ExecBuilder execBuilder = new DKUtils.ExecBuilder()
				.withArgs(cmd)
				.withEnv(env)
				.withCwd(outputTmpDir)
				.withOutputConsumer(new DKUtils.LoggingLineSubscription(Level.INFO))
				.withErrorConsumer(new DKUtils.LoggingLineSubscription(Level.INFO))
				.withErrorConsumer(pigLogParser)
				.withCompletionHandler(new DKUtils.SimpleExceptionExecCompletionHandler("Failed to execute Pig script, please check job logs"));
			// Checking the flag and publishing the killer in one locked block means an abort
			// before this point stops the launch, and an abort after it finds the killer and kills
			// the process.
			synchronized (this) {
				if (abortNotified) {
					throw new Exception("Job killed : Pig not started");
				}
				pigProcess = execBuilder.makeNiceThenEvilKiller();
			}
			// exec runs outside the lock, so notifyBeforeAborting can take the lock while Pig is
			// running.
			execBuilder.exec();
		}
		if(activity != null) {
			activity.setStatusMessage("Pig script executed successfully");
		}
		logger.info("Pig script execution successful");

		// Script is now ok. Move from tmp loc to final loc
		logger.info("Moving HDFS data to final location");
		for(HdfsPathSubstitution hdfsPath : preproc.getHDFSPathSubstitutions()) {
			
			Path tmpPath = new Path(hdfsPath.src);
			Path finalPath = new Path(hdfsPath.dst);
			Path backupPath = finalPath.suffix("__dkubck");
			
			boolean hasBackup = false;
			FileSystem fs = hdfsPath.fs;
			
			// Check for successful execution
			if(! fs.exists(tmpPath)) {
				throw new IOException("Recipe did not produce output data for " + finalPath);
			}

			// Remove the older backup, if any
			if(fs.exists(backupPath)) {
				logger.info("Remove old backup (move " + finalPath + " to " + backupPath + ")");
				if( ! fs.delete(backupPath, true)) {
					logger.warn("Wasn't able to remove old backup !");
				}
			}

			// If there is an older output dataset, make a backup and remove it
			if(fs.exists(finalPath)) {
				logger.info("Backup old dataset (move " + finalPath + " to " + backupPath + ")");
				if( ! fs.rename(finalPath, backupPath)) {
					throw new IOException("Wasn't able to backup the old output dataset " + finalPath + " to " + backupPath);
				}
				// Set whenever the final path existed and was moved to the backup path.
				hasBackup = true;
			}

			// Move of the new output data
			logger.info("Moving " + tmpPath + " to " + finalPath);
			// Parent directories of the final path are created because they may not exist yet.
			if(! fs.mkdirs(finalPath.getParent())) {
				throw new IOException("Mkdirs fail, but I don't know why");
			}
			if(! fs.rename(tmpPath, finalPath)) {
				throw new IOException("Renaming fail, but I don't know why");
			}
			
			// Now erase the backup !
			if(hasBackup) {
				fs.delete(backupPath, true);
			} 				
		}
		
		cleanupTempDir();
	}

	/**
	 * Every fifth call, removes the Job*.jar files in the temp dir that are older than ten minutes
	 */
	protected void cleanupTempDir() {
		// With the shared counter, only calls 5, 10, 15 and so on do the scan; a file qualifies
		// when its lastModified plus 600000 ms is before now, e.g. a file modified 11 minutes ago.
		cleanup_count++;
		if (cleanup_count % 5 != 0) {
			return;
		}
		String dir = System.getProperty("java.io.tmpdir");
		File file = new File(dir);
		long now = System.currentTimeMillis();
		for (File f : file.listFiles()) {
			if (f.getName().startsWith("Job") && f.getName().endsWith(".jar") && (f.lastModified() + 1000 * 60 * 10 < now)) {
				try {
					// A failed delete is logged and the scan moves on to the next file.
					DKUFileUtils.forceDelete(f);
				} catch (Throwable t) {
					logger.warn("Unable to cleanup file " + f, t);
				}
			}
		}
	}
	
	@Override
	public void notifyBeforeAborting() {
		// Only the first call acts. The killer is copied under the lock and killed outside it, so
		// killing does not hold the instance lock. Before launch the copy is null, and the flag
		// alone makes doRun refuse to start Pig.
		DKUtils.ExecKiller pigProcessCopy;
		synchronized (this) {
			if (abortNotified) {
				return;
			}
			abortNotified = true;
			pigProcessCopy = pigProcess;
		}
		if (pigProcessCopy != null) {
			pigProcessCopy.kill();
		}
	}
	
	private static Logger logger = Logger.getLogger("dku.flow.pig");
}
