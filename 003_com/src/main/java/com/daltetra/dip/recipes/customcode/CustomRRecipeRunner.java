/*
 * Runs a plugin-supplied R recipe locally or in a Docker or Kubernetes container, following the
 * same flow as the custom Python runner but with the plugin code used unchanged. run reads the
 * plugin's R code, picks an R code environment for the owning plugin, resolves the container
 * selection from the recipe params and dispatches on it. A null configuration means local
 * execution. Output goes to a job log registered as "Plugin output", with a temporary folder
 * closed at the end of run. prepareEnvStash adds only the generic plugin settings to the base
 * stash.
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
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.code.r.AbstractRRecipeRunner;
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

public class CustomRRecipeRunner extends AbstractRRecipeRunner {

    @Autowired private CustomCodeRecipesService service;
    @Autowired private JobAuthCtxService authCtxService;

    private static Logger logger = Logger.getLogger("dku.flow.customrecipe");

    private LoadedCustomCodeRecipeDesc desc;

    public CustomRRecipeRunner(JobActivity activity) {
        super(activity);
        desc = ((CustomCodeRecipeMeta) RecipeRegistry.getMeta(activity)).getPluginDesc();
    }


    @Override
    protected EnvironmentStash prepareEnvStash(File tmpDir, Map<String, String> extraEnv, ContainerExecRuntimeConfig containerConfig, String envName) throws IOException, SQLException, CodedException, DKUSecurityException, InterruptedException {
        // Only the generic plugin fill is applied here; there is no custom-Python-recipe step,
        // unlike the two Python-based runners.
        EnvironmentStash stash = super.prepareEnvStash(tmpDir, extraEnv, containerConfig, envName);
        CustomCodeRecipeParams params = RecipeRegistry.getParamsAs(activity, CustomCodeRecipeParams.class);

        stash.fillForPlugin(authCtxService.getAuthCtx(), recipe.getProjectKey(), containerConfig, params, desc, service);

        return stash;
    }

    @Override
    public void run() throws Exception {
        // The logs folder is passed only to the Kubernetes branch, while the main R log file
        // serves all branches.
        File additionalLogsFolder = FlowJobUtils.getJobMadeDir("custom-R-recipe", "logs");
        File mainLogFile = FlowJobUtils.getJobTouchedFile("custom-R-recipe", "R-output.log");
        // The log is registered before execution so the activity shows it even if the R code
        // fails.
        JobContext.getCurrentActivityObj().getStatus().addStatutOutput("Plugin output", mainLogFile, "text/plain");
        // try-with-resources closes the temp folder on exit, including when an executor throws.
        try (AutoDelete recipeTmpDir = FlowJobUtils.getTmpFolder("custom-R-recipe", "rout")) {
            // The plugin code is passed as a string to whichever executor runs; no footer is
            // appended, unlike the Python runner.
            String rCode = service.getCode(desc.recipeType);

            CodeEnvSelector envSelector = new CodeEnvSelector();
            // selectForCustomRRecipe picks the environment from the owning plugin id, and the same
            // name feeds both the local run and the container environment reference.
            String envName = envSelector.selectForCustomRRecipe(desc.ownerPluginId);
            CodeEnvModel.UsedCodeEnvRef codeEnvRef = new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.R, envName);

            CustomCodeRecipeParams params = RecipeRegistry.getParamsAs(activity, CustomCodeRecipeParams.class);
            // Selected from the recipe's containerSelection for the current auth context and
            // project; null selects the local branch.
            ContainerExecRuntimeConfig containerConfig = new ContainerExecConfigSelector().select_autoTXN(authCtxService.getAuthCtx(), recipe.getProjectKey(), params.containerSelection);
            if (containerConfig == null) {
                activity.setStatusMessage("Executing R code");
                // The local branch also receives the project key, which neither container branch
                // gets.
                executeScript(projectKey, envName, mainLogFile, recipeTmpDir, rCode);
            } else {
                ContainerExecImageBuildConfig buildConfig = ContainerExecUtils.getImageBuildConfigForContainerExecConfig(containerConfig);
                switch (containerConfig.type) {
                    case DOCKER:
                        // Runs in Docker with the RECIPE_R execution type; no logs folder or
                        // failure-code provider is passed, unlike Kubernetes.
                        executeDockerCodeRecipe(codeEnvRef, containerConfig, buildConfig, recipeTmpDir, mainLogFile, recipeTmpDir, RemoteRunsRegistry.ExecutionType.RECIPE_R, rCode, new HashMap<>(), null);
                        break;
                    case KUBERNETES:
                        // An out-of-memory kill in Kubernetes is reported with the plugin-specific
                        // code ERR_RECIPE_PLUGIN_K8S_OOM.
                        executeKubernetesCodeRecipe(codeEnvRef, containerConfig, buildConfig, recipeTmpDir, mainLogFile, additionalLogsFolder, recipeTmpDir, RemoteRunsRegistry.ExecutionType.RECIPE_R, rCode, new HashMap<>(), null, new KubernetesExecUtils.KubernetesFailureCodeProvider() {
                            @Override
                            public InfoMessage.MessageCode codeForOOMKilled() {
                                return RecipeCodes.ERR_RECIPE_PLUGIN_K8S_OOM;
                            }
                        });
                        break;
                    default:
                        // Any other container type aborts the run; the try block still closes the
                        // temp folder.
                        throw new UnsupportedOperationException("Unknown execution container: " + containerConfig.type);
                }
            }
            // Reached only after a successful execution, and still inside the try, so it runs
            // before the temp folder is closed.
            activity.setAllSourcesCompletelyRead();
            activity.fillTargetWrittenSizes(datasetsDAO);
            activity.setStatusMessage("Done");
        }
    }

    @Override
    public void init() throws Exception {
        // Records total source sizes up front; run marks all sources completely read after
        // success.
        activity.fillSourceTotalSizes(datasetsDAO);
        activity.setStatusMessage("Initializing");
    }

}
