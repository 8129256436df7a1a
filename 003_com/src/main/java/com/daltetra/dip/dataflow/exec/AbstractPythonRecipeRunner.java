/*
 * Runs Python code for flow recipes as child processes: either script text, launched through a
 * bundled wrapper, or a named module launched with -m. Both paths follow the same order: warn
 * about a deprecated interpreter, open a worker pool, build the arguments, optionally add a
 * coverage-run prefix, resolve the full command through the code env resolution service, fill the
 * environment, then pass the builder to the inherited execute. The child gets the pool id through
 * REMOTE_WORKER_POOL_ID. Try-with-resources closes the pool once execute returns or throws.
 */
package com.daltetra.dip.dataflow.exec;

import com.daltetra.dip.analysis.ml.distributed.workers.WorkerPool;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.code.StandardPythonInterpreter;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.PythonCoverageHelper;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class AbstractPythonRecipeRunner extends AbstractCodeBasedRecipeRunner {
	
    /**
     * Resolved from Spring when the runner is constructed, and shared by both paths for command
     * resolution, interpreter version lookup and env variables.
     */
    private final CodeEnvResolutionService codeEnvResolutionService = SpringUtils.getBean(CodeEnvResolutionService.class);

	public AbstractPythonRecipeRunner(JobActivity activity) {
		super(activity);
	}

	protected List<String> getPythonCmd(String projectKey, String envName, List<String> args) throws IOException {
        // The service takes envName before projectKey, the reverse of this method's parameter
        // order.
        return codeEnvResolutionService.getPythonCmd(envName, projectKey, args);
	}
	
	private void warnDeprecatedPythonInterpreterVersion(String envName) throws IOException {
		warnDeprecatedPythonInterpreterVersion(new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.PYTHON, envName));
	}
	
	/**
	 * Run the actual activity
	 */
	protected void executeScript(File recipeTmpDir, File targetLogFile, String pyScriptData, String envName) throws IOException, SQLException, CodedException, DKUSecurityException, InterruptedException, Exception {
	    warnDeprecatedPythonInterpreterVersion(envName);

	    // The pool stays open only while the script is set up and execute runs, and is closed even
	    // if any step throws.
	    try (WorkerPool workerPool = createWorkerPool(envName)) {
	    	
			File tmpScriptData = new File(recipeTmpDir, "script.py");
			logger.info("Dumping Python script to " + tmpScriptData);
			DKUFileUtils.writeFileUTF8(tmpScriptData, pyScriptData);
	
			// The wrapper is copied from the classpath into the same temp dir as the script, and
			// args put the wrapper first, so the wrapper receives the script path as its first
			// argument.
			String wrapperContent = DKUtils.getResourceFileContentUTF8("com/daltetra/dip/dataflow/exec/python-exec-wrapper.py");
			
	    	File wrapperFile = new File(recipeTmpDir, "python-exec-wrapper.py");
			DKUFileUtils.writeFileUTF8(wrapperFile, wrapperContent);
	
			writeRemoteRunEnvDefForLocalExecution(recipeTmpDir, envName);
	        List<String> args = Lists.newArrayList(wrapperFile.getAbsolutePath(), tmpScriptData.getAbsolutePath());
	        
            // Coverage needs both the global switch and a supported interpreter; any failure to
            // resolve the interpreter leaves it false and the run goes on.
            boolean coverageEnabled = false;
            if (PythonCoverageHelper.isEnabled()) {
                try {
                    StandardPythonInterpreter interpreter = codeEnvResolutionService.getPythonInterpreterVersion(envName, projectKey);
                    coverageEnabled = PythonCoverageHelper.isSupported(envName, interpreter);
                } catch (Exception e) {
                    // Ignored: run without coverage
                }
            }
            
            if (coverageEnabled) {
                // The prefix is added before getPythonCmd, so the coverage runner sits between the
                // interpreter and the wrapper in the final command.
                args = PythonCoverageHelper.withCoverageRunPrefix(args);
            }
	        
	        List<String> command = getPythonCmd(projectKey, envName, args);
			logger.info("Execute activity command: " + JSON.log(command));
	        ProcessBuilder builder = new ProcessBuilder();
			builder.directory(recipeTmpDir);
			builder.command(command);
			builder.environment().put("REMOTE_WORKER_POOL_ID", workerPool.getId());
			if (coverageEnabled) {
			    PythonCoverageHelper.addCoverageFileEnvVar(builder.environment());
			}
			logger.info("Attached worker pool to " + this.getClass().getName() + " recipe runner: " + workerPool.getId());
			// Code env variables are added last, so they overwrite REMOTE_WORKER_POOL_ID or the
			// coverage variable if keys clash.
			builder.environment().putAll(codeEnvResolutionService.getEnvironmentVariablesForPythonCmd(envName, projectKey));
			// The final false is the value executeModule passes when impersonateModule is true.
			execute(builder, targetLogFile, null, "Python", GeneralSettingsDAO.CGrouppableProcessType.PYTHON_R_RECIPE, false);
	    }
	}

	/**
	 * Hook for subclasses to customize the module process before it is started
	 */
	public void enrichModuleProcess(ProcessBuilder builder) {
		
	}

	protected void executeModule(String envName, File tmpDirectory, String module, String ... params) throws Exception {
		// Defaults impersonateModule to true, so execute later receives false as its last flag.
		executeModule(envName, tmpDirectory, module, true, params);
	}
	
	protected void executeModule(String envName, File tmpDirectory, String module, boolean impersonateModule, String ... params) throws Exception {
		executeModule(envName, tmpDirectory, module, impersonateModule, null, params);
	}
	
	/**
	 * Environment entries are applied in this order: pool id, coverage, caller envVariables
	 * (skipped when null), code env variables, then the enrichModuleProcess hook. A later entry
	 * wins on a clash, so the hook has the last word.
	 */
	protected void executeModule(String envName, File tmpDirectory, String module, boolean impersonateModule, Map<String, String> envVariables, String ... params) throws Exception {
		warnDeprecatedPythonInterpreterVersion(envName);
		
	    try (WorkerPool workerPool = createWorkerPool(envName)) {
			// For example, module "a.b" with params "x", "y" gives [-m, a.b, x, y] before any
			// coverage prefix.
			List<String> args = Lists.newArrayList("-m", module);
			args.addAll(Arrays.asList(params));

			boolean coverageEnabled = false;
			if (PythonCoverageHelper.isEnabled()) {
			    try {
                    StandardPythonInterpreter interpreter = codeEnvResolutionService.getPythonInterpreterVersion(envName, projectKey);
                    coverageEnabled = PythonCoverageHelper.isSupported(envName, interpreter);
			    } catch (Exception e) {
			        // Ignored: run without coverage
			    }
			}
			
            if (coverageEnabled) {
                args = PythonCoverageHelper.withCoverageRunPrefix(args);
            }

			
			writeRemoteRunEnvDefForLocalExecution(tmpDirectory, envName);
			
			List<String> command = getPythonCmd(projectKey, envName, args);
			logger.info("Execute activity command: " + JSON.log(command));
			ProcessBuilder builder = new ProcessBuilder();
			builder.directory(tmpDirectory);
			builder.command(command);
			builder.environment().put("REMOTE_WORKER_POOL_ID", workerPool.getId());
			if (coverageEnabled) {
                PythonCoverageHelper.addCoverageFileEnvVar(builder.environment());
			}
			if (envVariables != null) {
				builder.environment().putAll(envVariables);
			}
			logger.info("Attached worker pool to " + this.getClass().getName() + " recipe runner: " + workerPool.getId());
			builder.environment().putAll(codeEnvResolutionService.getEnvironmentVariablesForPythonCmd(envName, projectKey));
			
			enrichModuleProcess(builder);
			
			// Unlike executeScript, the log path is fixed inside the temp dir. It is touched so
			// the file exists when it is registered as status output, before the process writes
			// anything.
			File logFile = new File(tmpDirectory, "process-out.log");
			FileUtils.touch(logFile);
			
			// The status entry stores the path relative to the activity, not the absolute file
			// path.
			String relativePath = FlowJobUtils.pathRelativeToActivity(logFile);
			JobContext.getCurrentActivityObj().getStatus().addStatusOutput("Python execution output", relativePath, "text/plain");
			
			// impersonateModule is inverted here, so true gives false, the same flag executeScript
			// always passes.
			execute(builder, logFile, null, "Python", GeneralSettingsDAO.CGrouppableProcessType.PYTHON_R_RECIPE, !impersonateModule);
	    }
	}

	/**
	 * Shared by the script and module paths to log the dumped script, the command and the attached
	 * pool id.
	 */
	private final static Logger logger = Logger.getLogger("dku.flow.abstract.python");
}
