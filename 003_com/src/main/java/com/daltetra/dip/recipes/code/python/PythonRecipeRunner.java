/*
 * Runs a Python recipe's script as a flow job activity, either as a local process in the selected
 * code env or inside a Docker or Kubernetes container. The script text arrives through setPayload
 * before run. run adds a footer to it, resolves the code env and container config from the recipe
 * params, then hands off to the matching executor from the base class. init records input sizes
 * first, and after a successful run the sources are marked read and output sizes are filled.
 */
package com.daltetra.dip.recipes.code.python;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.containers.images.ContainerExecImageBuildConfig;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.exec.AbstractPythonRecipeRunner;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.util.AutoDelete;

import java.io.File;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class PythonRecipeRunner extends AbstractPythonRecipeRunner implements RecipeRunnerWithPayload {

    private static Logger logger = Logger.getLogger("dku.flow.python");
    
    @Autowired
    private JobAuthCtxService authCtxService;

	public PythonRecipeRunner(JobActivity activity) {
        super(activity);
    }

    /**
     * Script text set by setPayload; run reads and extends it, so setPayload must be called before
     * run.
     */
    private String pyScriptData;


    @Override
    public void setPayload(String payload) {
        this.pyScriptData = payload;
    }

    @Override
    public void init() throws Exception {
        activity.fillSourceTotalSizes(datasetsDAO);
        activity.setStatusMessage("Initializing");
    }

    @Override
    public void run() throws Exception {
        // The main log file is attached to the activity status as plain-text output named "Python
        // output".
        File additionalLogsFolder =  FlowJobUtils.getJobMadeDir("python-recipe", "logs");
        File mainLogFile = FlowJobUtils.getJobTouchedFile("python-recipe", "python-output.log");
		JobContext.getCurrentActivityObj().getStatus().addStatutOutput("Python output", mainLogFile, "text/plain");
        // Temp working folder; the finally block closes it only on the local path, and container
        // runs leave it open here.
        AutoDelete recipeTmpDir = FlowJobUtils.getTmpFolder("python-recipe", "pyout");
        
        ContainerExecRuntimeConfig containerConfig = null;
        
        try {
            
            // The following statements allow waiting for any dataset or folder writing to finish before exiting
            pyScriptData = pyScriptData + "\n\n\nimport daltetra as _private_daltetra_import\n_private_daltetra_import._dataset_writer_atexit_handler()\n_private_daltetra_import._folder_writer_atexit_handler()";
            
            PythonRecipeMeta.PythonRecipeParams params = recipe.getModel().getParamsAs(PythonRecipeMeta.PythonRecipeParams.class);
            
            String envName = new CodeEnvSelector().selectForPythonRecipe(recipe.getProjectKey(), params.envSelection);
            CodeEnvModel.UsedCodeEnvRef codeEnvRef = new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.PYTHON, envName);
            
            // A null config means no container applies, which selects local execution; the same
            // null also decides the cleanup in the finally block.
            containerConfig = new ContainerExecConfigSelector().select_autoTXN(authCtxService.getAuthCtx(), recipe.getProjectKey(), params.containerSelection);
            if (containerConfig == null) {
                activity.setStatusMessage("Executing Python script");
                logger.info("Starting execution of user's Python code");
                executeScript(recipeTmpDir, mainLogFile, pyScriptData, envName);
            } else {
            	ContainerExecImageBuildConfig buildConfig = ContainerExecUtils.getImageBuildConfigForContainerExecConfig(containerConfig);
                switch (containerConfig.type) {
	                case DOCKER:
	                	executeDockerCodeRecipe(codeEnvRef, containerConfig, buildConfig,
	                			recipeTmpDir, mainLogFile,
	                			recipeTmpDir,
	                			RemoteRunsRegistry.ExecutionType.RECIPE_PYTHON, pyScriptData, Collections.emptyMap(), null);
	                	break;
	                	
	                case KUBERNETES:
	                	// Unlike Docker, Kubernetes also gets the extra logs folder and a provider
	                	// that maps an out-of-memory pod kill to the Kubernetes OOM recipe error
	                	// code.
	                	executeKubernetesCodeRecipe(
	        					codeEnvRef, containerConfig, buildConfig,
	        					recipeTmpDir, mainLogFile, additionalLogsFolder,
	        					recipeTmpDir,
	        					RemoteRunsRegistry.ExecutionType.RECIPE_PYTHON, pyScriptData, Collections.emptyMap(), null,
	        					new KubernetesExecUtils.KubernetesFailureCodeProvider() {
									@Override
									public InfoMessage.MessageCode codeForOOMKilled() {
										return RecipeCodes.ERR_RECIPE_CODE_K8S_OOM;
									}
	        					});
	                	break;
	                // Any other container type fails the run.
	                default:
	                	throw new UnsupportedOperationException("Unknown execution container: " + containerConfig.type);
                }
                
            }
            // Reached only when execution returns without throwing, so sizes and the Done status
            // are set only for successful runs.
            logger.info("Execution of user's Python code complete");
            activity.setAllSourcesCompletelyRead();
            activity.fillTargetWrittenSizes(datasetsDAO);
            activity.setStatusMessage("Done");

        } finally {
            // If container selection itself throws, containerConfig is still null and the folder
            // is closed.
            if (containerConfig == null) {
                recipeTmpDir.close();
            }
        }

    }

}
