/*
 * Shared base for the Python scoring and evaluation recipe runners, which run one Python command
 * either as a local module or inside a Docker or Kubernetes container. Each subclass constructor
 * sets baseRecipeJobDir and logger, which run then uses for log locations and messages. run first
 * grants filesystem ACLs, then asks the container selector for a runtime config and branches on
 * whether one is returned. The readable and writable path lists handed to the container come from
 * two package-private methods, which the Evaluation subclass overrides to add its evaluation store
 * folder.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.containers.images.ContainerExecImageBuildConfig;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbstractPythonRecipeRunner;
import com.daltetra.dip.dataflow.exec.ContainerRecipeParams;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public abstract class PyPredictionScoringRecipeSubrunner extends AbstractPythonRecipeRunner {

    /**
     * Job subdirectory name under which run creates the log folder and log file; it is set only by
     * the subclass constructors, to "scoring-recipe" or "evaluation-recipe".
     */
    protected String baseRecipeJobDir;
    /**
     * Assigned by each subclass constructor; run calls it unguarded, so a subclass that leaves it
     * unset fails with a NullPointerException.
     */
    protected DKULogger logger;

    protected final FullModelId fmi;
    private final File activeModelFolder;
    private final AuthCtx authCtx;
    private final String codeEnvName;
    private final AbstractPredictionScoringRecipePayloadParams desc;
    private final RemoteRunsRegistry.ExecutionType executionType;
    private final AutoDelete outputTmpDir;
    /**
     * Serialized to a string and passed only on the container paths; the local module path uses
     * command and noContainerCommandArgs instead.
     */
    private final JsonObject containerPayload;
    private final String command;
    /**
     * Varargs given to the constructor, used only when no container config is selected.
     */
    private final String[] noContainerCommandArgs;

    protected PyPredictionScoringRecipeSubrunner(JobActivity activity, FullModelId fmi, File activeModelFolder, AuthCtx authCtx,
                                                 String codeEnvName, AbstractPredictionScoringRecipePayloadParams desc,
                                                 RemoteRunsRegistry.ExecutionType executionType, AutoDelete outputTmpDir,
                                                 JsonObject containerPayload,
                                                 String command, String... cmdArgs) {
        super(activity);
        this.fmi = fmi;
        this.activeModelFolder = activeModelFolder;
        this.authCtx = authCtx;
        this.codeEnvName = codeEnvName;
        this.desc = desc;
        this.executionType = executionType;
        this.outputTmpDir = outputTmpDir;
        this.containerPayload = containerPayload;
        this.command = command;
        this.noContainerCommandArgs = cmdArgs;
    }

    @Override
    protected EnvironmentStash prepareEnvStash(File tmpDir, Map<String, String> extraEnv, ContainerExecRuntimeConfig containerConfig,
                                               String directlyExecutingEnvName)
            throws IOException, SQLException, CodedException, DKUSecurityException, InterruptedException {
        // Returns the parent's stash as is, adding no variables of its own.
        EnvironmentStash envStash = super.prepareEnvStash(tmpDir, extraEnv, containerConfig, directlyExecutingEnvName);
        return envStash;
    }

    @Override
    public void run() throws Exception {
        // Read access on the model folder, full access on the active model folder and the output folder
        FilesystemACLUtils.grantFSReadACLs(authCtx, projectKey, fmi.getFolderEnsuringSecurity());
        FilesystemACLUtils.grantFSFullACLs(authCtx, projectKey, activeModelFolder);
        FilesystemACLUtils.grantFSFullACLs(authCtx, projectKey, outputTmpDir);

        // Used only by the Docker and Kubernetes branches; a blank env name is logged as
        // "built-in".
        CodeEnvModel.UsedCodeEnvRef codeEnvRef = new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.PYTHON, codeEnvName);
        logger.info("Run recipe in code env " + StringUtils.defaultIfBlank(codeEnvName, "built-in"));

        // The additional-logs folder is passed only to the Kubernetes execution.
        File additionalLogsDir  = FlowJobUtils.getJobMadeDir(baseRecipeJobDir, "additional-logs");
        File mainLogFile = FlowJobUtils.getJobTouchedFile(baseRecipeJobDir, "python.log");

        // Decide between module execution vs container execution
        ContainerExecSelection containerSelection = recipe.getModel().getParamsAs(ContainerRecipeParams.class).getContainerSelection();
        // A null result means no container applies, so the module runs locally; a non-null result
        // also decides Docker versus Kubernetes through its type.
        ContainerExecRuntimeConfig containerConfig = new ContainerExecConfigSelector().selectForML_autoTXN(authCtx, recipe.getProjectKey(), containerSelection, desc.backendType);
        if (containerConfig == null) {
            executeModule(codeEnvName, outputTmpDir, command, noContainerCommandArgs);
        } else {
            ContainerExecImageBuildConfig buildConfig = ContainerExecUtils.getImageBuildConfigForContainerExecConfig(containerConfig);
            switch(containerConfig.type) {
                case DOCKER:
                    // An empty map is passed for extra environment variables, so the container
                    // receives only what the stash and payload carry.
                    executeDockerCodeRecipe(codeEnvRef, containerConfig, buildConfig, activeModelFolder, mainLogFile, outputTmpDir,
                            executionType, containerPayload.toString(), Collections.emptyMap(),
                            getContainerizedReadablePaths(), getContainerizedWritablePaths());
                    break;
                case KUBERNETES:
                    executeKubernetesCodeRecipe(codeEnvRef, containerConfig, buildConfig, activeModelFolder, mainLogFile, additionalLogsDir, outputTmpDir,
                            executionType, containerPayload.toString(), Collections.emptyMap(),
                            getContainerizedReadablePaths(), getContainerizedWritablePaths(),
                            new KubernetesExecUtils.KubernetesFailureCodeProvider() {
                                @Override
                                public InfoMessage.MessageCode codeForOOMKilled() {
                                    return RecipeCodes.ERR_RECIPE_ML_SCORING_K8S_OOM;
                                }
                            });
                    break;
            }
        }
    }

    /**
     * Only the output temp folder is writable inside the container.
     */
    List<String> getContainerizedWritablePaths() {
        return Collections.singletonList(outputTmpDir.getAbsolutePath());
    }
    /**
     * Readable paths are the saved model's base folder, resolved from the model id's project key
     * and saved model ID, plus the output temp folder, in that order.
     */
    List<String> getContainerizedReadablePaths() {
        List<String> ret = new ArrayList<>();
        ret.add(MLPaths.savedModelBaseFolder(fmi.getProjectKey(), fmi.getSavedModelID()).getAbsolutePath());
        ret.add(outputTmpDir.getAbsolutePath());
        return ret;
    }

    /**
     * Deliberately empty: all of the setup happens in run.
     */
    @Override
    public void init() throws Exception {
    }

    /**
     * Scoring variant; it adds nothing beyond naming its job directory and logger.
     */
    public static class Scoring extends PyPredictionScoringRecipeSubrunner {
        public Scoring(JobActivity activity, FullModelId fmi, File activeModelFolder, AuthCtx authCtx, String codeEnvName,
                       AbstractPredictionScoringRecipePayloadParams desc, RemoteRunsRegistry.ExecutionType executionType, AutoDelete outputTmpDir,
                       JsonObject containerPayload, String command, String... cmdArgs) {
            super(activity, fmi, activeModelFolder, authCtx, codeEnvName, desc, executionType, outputTmpDir, containerPayload, command, cmdArgs);
            this.baseRecipeJobDir = "scoring-recipe";
            this.logger = DKULogger.getLogger("dku.recipes.prediction.scoring");
        }
    }

    /**
     * Evaluation variant whose container may also read and write an optional evaluation store
     * folder.
     */
    public static class Evaluation extends PyPredictionScoringRecipeSubrunner {

        private final File evaluationStoreFolder;

        /**
         * When the folder is null, the input list is returned unchanged. Otherwise a copy is made
         * before appending, because the parent's writable list comes from
         * Collections.singletonList and is immutable, so adding to it directly would throw
         * UnsupportedOperationException.
         */
        private List<String> enrichListWithEvaluationStoreFolder(List<String> l) {
            if (evaluationStoreFolder == null) return l;
            List<String> ret = new ArrayList<>(l);
            ret.add(evaluationStoreFolder.getAbsolutePath());
            return ret;
        }

        @Override
        List<String> getContainerizedWritablePaths() {
            return enrichListWithEvaluationStoreFolder(super.getContainerizedWritablePaths());
        }

        @Override
        List<String> getContainerizedReadablePaths() {
            return enrichListWithEvaluationStoreFolder(super.getContainerizedReadablePaths());
        }

        /**
         * The evaluation store folder may be null, in which case both path lists stay as the
         * parent builds them.
         */
        public Evaluation(JobActivity activity, FullModelId fmi, File activeModelFolder, @Nullable File evaluationStoreFolder, AuthCtx authCtx, String codeEnvName,
                          AbstractPredictionScoringRecipePayloadParams desc, RemoteRunsRegistry.ExecutionType executionType, AutoDelete outputTmpDir,
                          JsonObject containerPayload, String command, String... cmdArgs) {
            super(activity, fmi, activeModelFolder, authCtx, codeEnvName, desc, executionType, outputTmpDir, containerPayload, command, cmdArgs);
            this.baseRecipeJobDir = "evaluation-recipe";
            this.evaluationStoreFolder = evaluationStoreFolder;
            this.logger = DKULogger.getLogger("dku.recipes.prediction.evaluation");
        }
    }
}
