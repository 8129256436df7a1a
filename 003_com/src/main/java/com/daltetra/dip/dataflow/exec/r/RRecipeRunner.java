/*
 * Runs an R code recipe as a flow job activity. The script text arrives through setPayload and
 * must be set before run is called. init records the source sizes. run resolves the code
 * environment and optional container configuration from the recipe params, sets up the log files,
 * and executes the script locally or in a Docker or Kubernetes container. Sources are marked as
 * read and target sizes are recorded only when execution returns without throwing.
 */
package com.daltetra.dip.dataflow.exec.r;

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
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.recipes.code.r.AbstractRRecipeRunner;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.util.AutoDelete;

import java.io.File;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class RRecipeRunner extends AbstractRRecipeRunner implements RecipeRunnerWithPayload {
	/**
	 * run needs this to resolve the container configuration, so injection must happen before run.
	 */
	@Autowired
	private JobAuthCtxService authCtxService;

    /**
     * R script text from setPayload; it is null until that call, and run fails on null.
     */
    private String code;

    public RRecipeRunner(JobActivity activity) {
        super(activity);
    }

    @Override
    public void setPayload(String jsonString) {
        code = jsonString;
    }

    @Override
    public void init() throws Exception {
        activity.fillSourceTotalSizes(datasetsDAO);
        activity.setStatusMessage("Initializing");
    }

    @Override
    public void run() throws Exception {

        RRecipeMeta.RRecipeParams params = recipe.getModel().getParamsAs(RRecipeMeta.RRecipeParams.class);
        // The environment name comes from the project and the params' selection. It is used by the
        // local run and by the environment reference passed to containers.
        String envName = new CodeEnvSelector().selectForRRecipe(
                recipe.getProjectKey(),
                params.envSelection
        );
        CodeEnvModel.UsedCodeEnvRef codeEnvRef = new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.R, envName);

		// A null result means no container, and the script runs locally below.
		ContainerExecRuntimeConfig containerConfig = new ContainerExecConfigSelector()
				.select_autoTXN(authCtxService.getAuthCtx(), recipe.getProjectKey(), params.containerSelection);

		// The log folder and main log file are set up, and the main log is registered as the R
		// output status entry, before any execution starts.
		final File additionalLogsFolder = FlowJobUtils.getJobMadeDir("R-recipe", "logs");
		final File mainLogFile = FlowJobUtils.getJobTouchedFile("R-recipe", "R-output.log");
		JobContext.getCurrentActivityObj().getStatus().addStatutOutput("R output", mainLogFile, "text/plain");

        // try-with-resources closes the temp folder handle when the block exits, whether normally
        // or by an exception.
        try (AutoDelete recipeTmpDir = FlowJobUtils.getTmpFolder("r-recipe", "rout")) {

            String rScriptData = code;
            if (rScriptData == null) {
                // Thrown as an Error, so handlers that catch only Exception will not intercept it.
                throw new Error("Could not find R script for " + recipe.getName());
            }

            if (containerConfig == null) {
                activity.setStatusMessage("Executing R script");

                logger.info("Starting execution of user's R code");
                executeScript(recipe.getProjectKey(), envName, mainLogFile, recipeTmpDir, rScriptData);
            } else {
                ContainerExecImageBuildConfig buildConfig = ContainerExecUtils.getImageBuildConfigForContainerExecConfig(containerConfig);

                // Both container paths pass the temp folder in two argument positions, along with
                // the script and an empty map. Only Kubernetes also gets the extra log folder and
                // a provider that maps an out-of-memory kill to the Kubernetes OOM recipe code.
                switch (containerConfig.type) {
                    case DOCKER:
                        executeDockerCodeRecipe(codeEnvRef, containerConfig, buildConfig, recipeTmpDir, mainLogFile,
                                recipeTmpDir, RemoteRunsRegistry.ExecutionType.RECIPE_R, code,
                                Collections.<String,String>emptyMap(), null);
                        break;
                    case KUBERNETES:
                        executeKubernetesCodeRecipe(codeEnvRef, containerConfig, buildConfig, recipeTmpDir, mainLogFile,
                                additionalLogsFolder, recipeTmpDir, RemoteRunsRegistry.ExecutionType.RECIPE_R, code,
                                Collections.<String,String>emptyMap(), null, new KubernetesExecUtils.KubernetesFailureCodeProvider() {
                                    @Override
                                    public InfoMessage.MessageCode codeForOOMKilled() {
                                        return RecipeCodes.ERR_RECIPE_CODE_K8S_OOM;
                                    }
                                });
                        break;
                    // Any other container type is rejected before anything runs.
                    default:
                        throw new UnsupportedOperationException("Unknown execution container: " + containerConfig.type);
                }
            }
        }

        logger.info("Execution of user's R code complete");

        // Reached only when execution returned normally; it marks all inputs as consumed and then
        // measures what was written to the targets.
        activity.setAllSourcesCompletelyRead();
        activity.fillTargetWrittenSizes(datasetsDAO);
        activity.setStatusMessage("Done");
    }

    private static Logger logger = Logger.getLogger("dku.flow.R");
}
