/*
 * Runs a plugin-supplied Python recipe either as a local script or in a Docker or Kubernetes
 * container. run fetches the plugin code, appends a footer that calls the daltetra module's writer
 * handlers, resolves the plugin's code environment and the container selection, then dispatches on
 * the container type. A null container configuration means local execution. Script work happens in
 * a temporary folder closed by try-with-resources when run ends, while the main log is a job file
 * registered as the activity's "Plugin output". prepareEnvStash adds plugin and custom-Python
 * settings to the base environment stash.
 */
package com.daltetra.dip.recipes.customcode;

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
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.util.AutoDelete;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class CustomPythonRecipeRunner extends AbstractPythonRecipeRunner {

    @Autowired private CustomCodeRecipesService service;
    @Autowired private JobAuthCtxService authCtxService;

    private static Logger logger = Logger.getLogger("dku.flow.custompython");

    private LoadedCustomCodeRecipeDesc desc;

    public CustomPythonRecipeRunner(JobActivity activity) {
        super(activity);
        desc = ((CustomCodeRecipeMeta) RecipeRegistry.getMeta(activity)).getPluginDesc();
    }

    @Override
    protected EnvironmentStash prepareEnvStash(File tmpDir, Map<String, String> extraEnv, ContainerExecRuntimeConfig containerConfig, String envName) throws IOException, SQLException, CodedException, DKUSecurityException, InterruptedException {
        // Super builds the base stash first; the plugin fill then runs before the custom-Python
        // fill, the same order as in the PySpark runner.
        EnvironmentStash stash = super.prepareEnvStash(tmpDir, extraEnv, containerConfig, envName);
        CustomCodeRecipeParams params = RecipeRegistry.getParamsAs(activity, CustomCodeRecipeParams.class);

        stash.fillForPlugin(authCtxService.getAuthCtx(), recipe.getProjectKey(), containerConfig, params, desc, service);
        stash.fillForCustomPythonRecipe(desc, service);
        return stash;
    }

    @Override
    public void run() throws Exception {
        // The extra logs folder is only passed to the Kubernetes branch, while the main log file
        // below is used by every execution path.
        File additionalLogsFolder = FlowJobUtils.getJobMadeDir("custom-python-recipe", "logs");
        File mainLogFile = FlowJobUtils.getJobTouchedFile("custom-python-recipe", "python-output.log");
        // The log is registered on the activity status before any execution starts, so it is
        // attached even when the script later fails.
        JobContext.getCurrentActivityObj().getStatus().addStatutOutput("Plugin output", mainLogFile, "text/plain");
        // try-with-resources closes recipeTmpDir when the block ends, whether it ends normally or
        // through an exception thrown by an executor.
        try(AutoDelete recipeTmpDir = FlowJobUtils.getTmpFolder("custom-python-recipe", "pyout")) {
            File tmpScriptData = new File(recipeTmpDir, "script.py");
            logger.info("Dumping Python script to " + tmpScriptData);
            String pyScriptData = service.getCode(desc.recipeType);

            // Three newlines keep the footer on its own line even if the plugin code has no
            // trailing newline. The footer comes after the plugin code and calls the dataset and
            // folder writer handlers through a private import alias.
            pyScriptData += "\n\n\nimport daltetra as _private_daltetra_import\n_private_daltetra_import._dataset_writer_atexit_handler()\n" +
                    "_private_daltetra_import._folder_writer_atexit_handler()";

            CodeEnvSelector envSelector = new CodeEnvSelector();
            String envName = envSelector.getCodeEnvNameForPlugin(desc.ownerPluginId);
            // The code-environment reference is used only by the container branches; the local
            // branch takes envName directly.
            CodeEnvModel.UsedCodeEnvRef codeEnvRef = new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.PYTHON, envName);

            CustomCodeRecipeParams params = RecipeRegistry.getParamsAs(activity, CustomCodeRecipeParams.class);
            // The container configuration is selected from the recipe's containerSelection for the
            // current auth context and project; null means no container, which selects local
            // execution below.
            ContainerExecRuntimeConfig containerConfig = new ContainerExecConfigSelector().select_autoTXN(authCtxService.getAuthCtx(), recipe.getProjectKey(), params.containerSelection);
            if (containerConfig == null) {
                activity.setStatusMessage("Executing Python script");
                executeScript(recipeTmpDir, mainLogFile, pyScriptData, envName);
            } else {
                ContainerExecImageBuildConfig buildConfig = ContainerExecUtils.getImageBuildConfigForContainerExecConfig(containerConfig);
                switch (containerConfig.type) {
                    case DOCKER:
                        // Unlike the Kubernetes branch, Docker gets no separate logs folder and no
                        // failure-code provider; the temp folder is passed in two argument
                        // positions.
                        executeDockerCodeRecipe(codeEnvRef, containerConfig, buildConfig, recipeTmpDir, mainLogFile, recipeTmpDir, RemoteRunsRegistry.ExecutionType.RECIPE_PYTHON, pyScriptData, new HashMap<>(), null);
                        break;
                    case KUBERNETES:
                        // The provider maps an out-of-memory kill in Kubernetes to the
                        // plugin-specific error code ERR_RECIPE_PLUGIN_K8S_OOM, instead of a
                        // generic failure.
                        executeKubernetesCodeRecipe(codeEnvRef, containerConfig, buildConfig, recipeTmpDir, mainLogFile, additionalLogsFolder, recipeTmpDir, RemoteRunsRegistry.ExecutionType.RECIPE_PYTHON, pyScriptData, new HashMap<>(), null, new KubernetesExecUtils.KubernetesFailureCodeProvider() {
                            @Override
                            public InfoMessage.MessageCode codeForOOMKilled() {
                                return RecipeCodes.ERR_RECIPE_PLUGIN_K8S_OOM;
                            }
                        });
                        break;
                    default:
                        // Any container type other than DOCKER or KUBERNETES fails the run here;
                        // the temp folder is still closed by the enclosing try.
                        throw new UnsupportedOperationException("Unknown execution container: " + containerConfig.type);
                }
            }
            // These updates run only after execution succeeds. They stay inside the try, so they
            // happen before the temp folder is closed.
            activity.setAllSourcesCompletelyRead();
            activity.fillTargetWrittenSizes(datasetsDAO);
            activity.setStatusMessage("Done");
        }
    }

    @Override
    public void init() throws Exception {
        // Records total source sizes before run; run later marks every source completely read once
        // execution succeeds.
        activity.fillSourceTotalSizes(datasetsDAO);
        activity.setStatusMessage("Initializing");
    }

}
