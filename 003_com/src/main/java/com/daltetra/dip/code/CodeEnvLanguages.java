/*
 * Installs and removes Jupyter kernel specs for code environments by running external Python
 * processes that write into a kernels directory under DIP_HOME. The static installJupyterSupport
 * and removeJupyterSupport entry points handle the local environment first through the given
 * LanguageMeta. They then loop over container configurations with the remote variant, logging each
 * failure and rethrowing the last IOException once every target has been tried. The two future
 * factories run that flow for REMOTE_PYTHON and then REMOTE_R with no env name, so only container
 * kernels are touched. After an install, kernel.json is rewritten to add environment variables and
 * metadata naming the env.
 */
package com.daltetra.dip.code;

import static com.daltetra.dip.code.CodeEnvCodes.ERR_CODEENV_JUPYTER_SUPPORT_INSTALL_FAILED;
import static com.daltetra.dip.code.CodeEnvCodes.ERR_CODEENV_JUPYTER_SUPPORT_REMOVAL_FAILED;
import static com.daltetra.dip.code.CodeEnvUtilsBase.addLogHeader;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvModel.AbstractEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.EnvUpdateResult;
import com.daltetra.dip.containers.images.ContainerExecImagesBuilder;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.CollectionUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CodeEnvLanguages {
    /**
     * Builds, without running it here, a future that installs remote Python kernels and then
     * remote R kernels for the container configurations selected by a descriptor with both "all"
     * flags set.
     */
    public static SimpleFutureThread<EnvUpdateResult> installJupyterSupport(AuthCtx authCtx) {
        return new SimpleFutureThread<EnvUpdateResult>(authCtx) {

            // One builder is shared by both steps, so getLog shows the Python output and the R
            // output in one tail.
            final SmartLogTailBuilder logTailBuilder = new SmartLogTailBuilder();

            @Override
            protected EnvUpdateResult compute() throws Exception {
                // Failures never escape compute: each step that throws adds one fatal message
                // here, so the result carries zero, one or two fatal messages.
                EnvUpdateResult ret = new EnvUpdateResult();

                // The log is a temporary job file released by try-with-resources through
                // AutoDelete; its parent directory may not exist yet, hence mkdirsParent before
                // anything writes to it.
                try (AutoDelete log = FlowJobUtils.getJobTempFile("remote-kernels", "install-py", "log")) {
                    DKUFileUtils.mkdirsParent(log);
                    // An empty anonymous subclass serves as the descriptor; the two flags are what
                    // getContainerConfs receives in place of one env's own container settings.
                    AbstractEnvDesc desc = new AbstractEnvDesc() {
                    };
                    desc.allContainerConfs = true;
                    desc.allSparkKubernetesConfs = true;
                    // envName is null, so the local step in the callee is skipped and only the
                    // per-container loop runs.
                    CodeEnvLanguages.installJupyterSupport(authCtx, CodeEnvLanguages.REMOTE_PYTHON, desc, null, null,
                            null, logTailBuilder, log, null);
                } catch (Exception e) {
                    // Catching Exception rather than IOException keeps the R step below running
                    // even when the Python step fails with an unchecked error.
                    logger.error("Jupyter support installation failed", e);
                    ret.messages.withFatal(ERR_CODEENV_JUPYTER_SUPPORT_INSTALL_FAILED,
                            ExceptionUtils.getMessageWithCauses(e));
                }

                // Same sequence for R, with its own temporary log file.
                try (AutoDelete log = FlowJobUtils.getJobTempFile("remote-kernels", "install-r", "log")) {
                    DKUFileUtils.mkdirsParent(log);
                    AbstractEnvDesc desc = new AbstractEnvDesc() {
                    };
                    desc.allContainerConfs = true;
                    desc.allSparkKubernetesConfs = true;
                    CodeEnvLanguages.installJupyterSupport(authCtx, CodeEnvLanguages.REMOTE_R, desc, null, null, null,
                            logTailBuilder, log, null);
                } catch (Exception e) {
                    logger.error("Jupyter support installation failed", e);
                    ret.messages.withFatal(ERR_CODEENV_JUPYTER_SUPPORT_INSTALL_FAILED,
                            ExceptionUtils.getMessageWithCauses(e));
                }

                return ret;
            }

            @Override
            public FuturePayload getPayload() {
                // Identifier and label under which this future is reported.
                return FuturePayload.newSimple("install_remote_jupyter_support",
                        "(Re)Install Jupyter kernels for container configs");
            }

            @Override
            public SmartLogTail getLog() {
                // Returns the tail accumulated so far by both steps.
                return logTailBuilder.get();
            }
        };
    }

    /**
     * Installs kernels for one environment: locally first with a null containerConf, then once per
     * container config returned for desc and envName. Every target is attempted even after
     * failures; IOExceptions are remembered and the last one is rethrown at the end, while an
     * InterruptedException or unchecked exception stops the method at once and skips the remaining
     * containers.
     */
    public static void installJupyterSupport(AuthCtx authCtx, LanguageMeta languageMeta, AbstractEnvDesc desc,
            String envName, String projectKey, String bundleId, SmartLogTailBuilder tailBuilder,
            File log, String remoteBin) throws IOException, InterruptedException {
        IOException caught = null;

        // First, install on local
        try {
            // A blank name or __BUILTIN__ leaves no named local env to install into; the futures
            // above pass null, so this branch does not run for them.
            if (StringUtils.isNotBlank(envName) && !"__BUILTIN__".equals(envName)) {
                languageMeta.installJupyterSupport(authCtx, envName, projectKey, bundleId, tailBuilder, log, remoteBin, null);
            }
        } catch (IOException e) {
            logger.error("Failed to install kernel for local env", e);
            caught = e;
        }

        // Container kernels go through the remote implementations: PYTHON maps to REMOTE_PYTHON
        // and R to REMOTE_R, while a meta that is already remote is used unchanged.
        LanguageMeta remoteLanguageMeta = languageMeta;
        if (languageMeta == PYTHON) {
            remoteLanguageMeta = REMOTE_PYTHON;
        }
        if (languageMeta == R) {
            remoteLanguageMeta = REMOTE_R;
        }
        // remoteBin is forwarded here too, but the RemoteLanguageMeta implementations do not read
        // it.
        for (String containerConf : ContainerExecImagesBuilder.getContainerConfs(authCtx, desc, envName)) {
            try {
                remoteLanguageMeta.installJupyterSupport(authCtx, envName, projectKey, bundleId, tailBuilder, log,
                        remoteBin, containerConf);
            } catch (IOException e) {
                logger.error("Failed to install kernel for containerized env in " + containerConf, e);
                // Overwrites any earlier failure, so with two failing containers only the second
                // exception is thrown and the first is kept only in the server log.
                caught = e;
            }
        }

        // The throw is deferred so that one broken target does not stop the others from being
        // tried.
        if (caught != null) {
            throw caught;
        }
    }

    /**
     * Removal counterpart of the install future: same two steps, same shared tail, same per-step
     * fatal messages.
     */
    public static SimpleFutureThread<EnvUpdateResult> removeJupyterSupport(AuthCtx authCtx) {
        return new SimpleFutureThread<EnvUpdateResult>(authCtx) {

            final SmartLogTailBuilder logTailBuilder = new SmartLogTailBuilder();

            @Override
            protected EnvUpdateResult compute() throws Exception {
                EnvUpdateResult ret = new EnvUpdateResult();

                try (AutoDelete log = FlowJobUtils.getJobTempFile("remote-kernels", "remove-py", "log")) {
                    DKUFileUtils.mkdirsParent(log);
                    AbstractEnvDesc desc = new AbstractEnvDesc() {
                    };
                    desc.allContainerConfs = true;
                    desc.allSparkKubernetesConfs = true;
                    // envName is null here as well, so only container kernels are removed.
                    CodeEnvLanguages.removeJupyterSupport(authCtx, CodeEnvLanguages.REMOTE_PYTHON, desc, null, null,
                            null, logTailBuilder, log);
                } catch (Exception e) {
                    logger.error("Jupyter support removal failed", e);
                    ret.messages.withFatal(ERR_CODEENV_JUPYTER_SUPPORT_REMOVAL_FAILED,
                            ExceptionUtils.getMessageWithCauses(e));
                }

                try (AutoDelete log = FlowJobUtils.getJobTempFile("remote-kernels", "remove-R", "log")) {
                    DKUFileUtils.mkdirsParent(log);
                    AbstractEnvDesc desc = new AbstractEnvDesc() {
                    };
                    desc.allContainerConfs = true;
                    desc.allSparkKubernetesConfs = true;
                    CodeEnvLanguages.removeJupyterSupport(authCtx, CodeEnvLanguages.REMOTE_R, desc, null, null, null,
                            logTailBuilder, log);
                } catch (Exception e) {
                    logger.error("Jupyter support removal failed", e);
                    ret.messages.withFatal(ERR_CODEENV_JUPYTER_SUPPORT_REMOVAL_FAILED,
                            ExceptionUtils.getMessageWithCauses(e));
                }

                return ret;
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("remove_remote_jupyter_support",
                        "(Re)Install Jupyter kernels for container configs");
            }

            @Override
            public SmartLogTail getLog() {
                return logTailBuilder.get();
            }
        };
    }

    /**
     * Removes kernels for one environment, in the same order and with the same error policy as
     * installJupyterSupport; no remoteBin is needed because nothing is written into kernel.json.
     */
    public static void removeJupyterSupport(AuthCtx authCtx, LanguageMeta languageMeta, AbstractEnvDesc desc,
            String envName, String projectKey, String bundleId, SmartLogTailBuilder tailBuilder,
            File log) throws IOException, InterruptedException {
        IOException caught = null;

        // First, remove on local
        try {
            // Same guard as for install: no local removal for a blank name or __BUILTIN__.
            if (StringUtils.isNotBlank(envName) && !"__BUILTIN__".equals(envName)) {
                languageMeta.removeJupyterSupport(authCtx, envName, projectKey, bundleId, tailBuilder, log, null);
            }
        } catch (IOException e) {
            logger.error("Failed to remove kernel for local env", e);
            caught = e;
        }

        // Same local-to-remote mapping as install, so removal computes the same kernel names for
        // containers.
        LanguageMeta remoteLanguageMeta = languageMeta;
        if (languageMeta == PYTHON) {
            remoteLanguageMeta = REMOTE_PYTHON;
        }
        if (languageMeta == R) {
            remoteLanguageMeta = REMOTE_R;
        }
        for (String containerConf : ContainerExecImagesBuilder.getContainerConfs(authCtx, desc, envName)) {
            try {
                remoteLanguageMeta.removeJupyterSupport(authCtx, envName, projectKey, bundleId, tailBuilder, log,
                        containerConf);
            } catch (IOException e) {
                logger.error("Failed to remove kernel for containerized env in " + containerConf, e);
                // As for install, only the last IOException survives to be rethrown.
                caught = e;
            }
        }

        if (caught != null) {
            throw caught;
        }
    }

    /**
     * Strategy for one language: a null containerConf targets the local env, otherwise the kernel
     * is named and wired for that container config. Both methods declare IOException and
     * InterruptedException, which the callers above handle differently.
     */
    public static interface LanguageMeta {
        void installJupyterSupport(AuthCtx authCtx, String envName, String projectKey, String bundleId,
                SmartLogTailBuilder tailBuilder, File log, String remoteBin, String containerConf)
                        throws IOException, InterruptedException;
        void removeJupyterSupport(AuthCtx authCtx, String envName, String projectKey, String bundleId,
                SmartLogTailBuilder tailBuilder, File log, String containerConf) throws IOException, InterruptedException;
    }

    /**
     * Local Python implementation that registers the kernel with ipykernel run by the env's
     * interpreter.
     */
    public static final LanguageMeta PYTHON = new LanguageMeta() {
        @Override
        public void installJupyterSupport(AuthCtx authCtx, String envName, String projectKey, String bundleId,
                SmartLogTailBuilder tailBuilder, File log, String remoteBin, String containerConf)
                        throws IOException, InterruptedException {
            // Name and display name derive from the env identity plus containerConf, so one env
            // can own distinct kernels per container config; removal must derive the same name to
            // find the spec.
            String kernelName = JupyterCodeEnvUtils.getKernelName(EnvLang.PYTHON, envName, projectKey, bundleId,
                    containerConf);
            String displayName = JupyterCodeEnvUtils.getDisplayName(EnvLang.PYTHON, envName, projectKey, bundleId,
                    containerConf);

            // Only module arguments are built here, with no interpreter in front of them.
            List<String> jupyterCommand = new ArrayList<>();
            jupyterCommand.add("-m");
            jupyterCommand.add("ipykernel");
            jupyterCommand.add("install");
            jupyterCommand.add("--user");
            jupyterCommand.add("--name");
            jupyterCommand.add(kernelName);
            jupyterCommand.add("--display-name");
            jupyterCommand.add(displayName);

            CodeEnvResolutionService codeEnvResolutionService = SpringUtils.getBean(CodeEnvResolutionService.class);
            // The list returned by the service, not the one built above, is what the process runs.
            jupyterCommand = codeEnvResolutionService.getPythonCmdAndGetBundleIdIfNull(envName, projectKey,
                    bundleId, jupyterCommand);

            ProcessBuilder pb = new ProcessBuilder(jupyterCommand);
            // With DIP_HOME=/opt/dip the spec lands under
            // /opt/dip/jupyter-run/jupyter/kernels/<kernelName>; addEnvAndMetadataToKernel reads
            // that same path, so the two must stay in agreement.
            String kernelsDir = System.getenv("DIP_HOME") + "/jupyter-run/jupyter";

            // We avoid using a real jupyter installation by replacing $HOME/.jupyter by our local data dir
            pb.environment().put("JUPYTER_DATA_DIR", kernelsDir);

            // Disable pydevd file validation
            pb.environment().put("PYDEVD_DISABLE_FILE_VALIDATION", "1");

            // The full command line goes to the job log header and to the server log before the
            // process starts.
            addLogHeader(authCtx, log, "install jupyter support", StringUtils.join(pb.command(), " "));
            logger.info("Installing Jupyter kernel: " + StringUtils.join(pb.command(), " "));

            // Output is mirrored into both tailBuilder and log; the process must finish first,
            // since the next call edits the kernel.json it writes.
            DKUtils.execAndLogThrowsMirror(pb, tailBuilder, log);

            // A null remoteBin leaves PYSPARK_PYTHON out of the spec, because null values are
            // skipped when merging.
            addEnvAndMetadataToKernel(kernelName, EnvLang.PYTHON, envName, projectKey, bundleId, containerConf,
                    CollectionUtils.appendableSSMap().put("PYSPARK_PYTHON", remoteBin).get());
        }

        @Override
        public void removeJupyterSupport(AuthCtx authCtx, String envName, String projectKey, String bundleId,
                SmartLogTailBuilder tailBuilder, File log, String containerConf)
                        throws IOException, InterruptedException {
            String kernelName = JupyterCodeEnvUtils.getKernelName(EnvLang.PYTHON, envName, projectKey, bundleId,
                    containerConf);

            // Asks jupyter_client's kernelspec app to remove the spec by name; -f skips the
            // confirmation prompt, which a non-interactive process could not answer.
            List<String> jupyterCommand = new ArrayList<>();
            jupyterCommand.add("-m");
            jupyterCommand.add("jupyter_client.kernelspecapp");
            jupyterCommand.add("remove");
            jupyterCommand.add("-f");
            jupyterCommand.add(kernelName);

            CodeEnvResolutionService codeEnvResolutionService = SpringUtils.getBean(CodeEnvResolutionService.class);
            // The interpreter is resolved the same way as for install.
            jupyterCommand = codeEnvResolutionService.getPythonCmdAndGetBundleIdIfNull(envName, projectKey,
                    bundleId, jupyterCommand);

            ProcessBuilder pb = new ProcessBuilder(jupyterCommand);

            // We avoid using a real jupyter installation by replacing $HOME/.jupyter by our local data dir
            pb.environment().put("JUPYTER_DATA_DIR", System.getenv("DIP_HOME") + "/jupyter-run/jupyter");

            addLogHeader(authCtx, log, "remove jupyter support", StringUtils.join(pb.command(), " "));
            logger.info("Removing Jupyter kernel: " + StringUtils.join(pb.command(), " "));

            DKUtils.execAndLogThrowsMirror(pb, tailBuilder, log);
        }
    };

    /**
     * Local R implementation: a bundled Python script run with the DKUPYTHONBIN interpreter
     * registers an IR kernel that points at the env's R binary.
     */
    public static final LanguageMeta R = new LanguageMeta() {
        @Override
        public void installJupyterSupport(AuthCtx authCtx, String envName, String projectKey, String bundleId,
                SmartLogTailBuilder tailBuilder, File log, String remoteBin, String containerConf)
                        throws IOException, InterruptedException {
            CodeEnvResolutionService codeEnvResolutionService = SpringUtils.getBean(CodeEnvResolutionService.class);
            // Only the first element, the R binary, is used below; an empty list would make get(0)
            // throw.
            List<String> rCommand = codeEnvResolutionService.getRCmdAndGetBundleIdIfNull(envName, projectKey,
                    bundleId, new ArrayList<>());

            String kernelName = JupyterCodeEnvUtils.getKernelName(EnvLang.R, envName, projectKey, bundleId,
                    containerConf);
            String displayName = JupyterCodeEnvUtils.getDisplayName(EnvLang.R, envName, projectKey, bundleId,
                    containerConf);

            // Positional arguments for the script: script path, R binary, kernel name, display
            // name.
            List<String> jupyterCommand = new ArrayList<>();
            jupyterCommand.add(System.getenv("DKUPYTHONBIN"));
            jupyterCommand.add(ApplicationConfigurator.getResourceFile("code-envs", "r", "install-jupyter-irkernel.py")
                    .getAbsolutePath());
            jupyterCommand.add(rCommand.get(0)); // R binary
            jupyterCommand.add(kernelName);
            jupyterCommand.add(displayName);

            ProcessBuilder pb = new ProcessBuilder(jupyterCommand);

            // We avoid using a real jupyter installation by replacing $HOME/.jupyter by our local data dir
            pb.environment().put("JUPYTER_DATA_DIR", System.getenv("DIP_HOME") + "/jupyter-run/jupyter");

            addLogHeader(authCtx, log, "install jupyter support", StringUtils.join(pb.command(), " "));
            logger.info("Installing Jupyter IR kernel: " + StringUtils.join(pb.command(), " "));

            DKUtils.execAndLogThrowsMirror(pb, tailBuilder, log);

            // A null remoteBin leaves SPARKR_R out of the spec, because null values are skipped
            // when merging.
            addEnvAndMetadataToKernel(kernelName, EnvLang.R, envName, projectKey, bundleId, containerConf,
                    CollectionUtils.appendableSSMap().put("SPARKR_R", remoteBin).get());
        }

        @Override
        public void removeJupyterSupport(AuthCtx authCtx, String envName, String projectKey, String bundleId,
                SmartLogTailBuilder tailBuilder, File log, String containerConf)
                        throws IOException, InterruptedException {
            String kernelName = JupyterCodeEnvUtils.getKernelName(EnvLang.R, envName, projectKey, bundleId,
                    containerConf);

            List<String> jupyterCommand = new ArrayList<>();
            // Removal needs neither R nor env resolution: the DKUPYTHONBIN interpreter removes the
            // spec by kernel name alone.
            jupyterCommand.add(System.getenv("DKUPYTHONBIN"));
            jupyterCommand.add("-m");
            jupyterCommand.add("jupyter_client.kernelspecapp");
            jupyterCommand.add("remove");
            jupyterCommand.add("-f");
            jupyterCommand.add(kernelName);

            ProcessBuilder pb = new ProcessBuilder(jupyterCommand);

            // We avoid using a real jupyter installation by replacing $HOME/.jupyter by our local data dir
            pb.environment().put("JUPYTER_DATA_DIR", System.getenv("DIP_HOME") + "/jupyter-run/jupyter");

            addLogHeader(authCtx, log, "remove jupyter support", StringUtils.join(pb.command(), " "));
            logger.info("Removing Jupyter kernel: " + StringUtils.join(pb.command(), " "));

            DKUtils.execAndLogThrowsMirror(pb, tailBuilder, log);
        }
    };

    // Implementations calling out to daltetra.notebook.remote_kernel
    public static abstract class RemoteLanguageMeta implements LanguageMeta {
        /**
         * Language used for kernel naming, for --env-lang and for the envLang metadata; fixed per
         * instance.
         */
        private final EnvLang envLang;

        /**
         * Package-private; the instances are the two anonymous subclasses below.
         */
        RemoteLanguageMeta(EnvLang envLang) {
            this.envLang = envLang;
        }

        @Override
        public void installJupyterSupport(AuthCtx authCtx, String envName, String projectKey, String bundleId,
                SmartLogTailBuilder tailBuilder, File log, String remoteBin, String containerConf)
                        throws IOException, InterruptedException {
            String kernelName = JupyterCodeEnvUtils.getKernelName(envLang, envName, projectKey, bundleId,
                    containerConf);
            String displayName = JupyterCodeEnvUtils.getDisplayName(envLang, envName, projectKey, bundleId,
                    containerConf);

            // Runs the daltetra.notebook.remote_kernel module with the DKUPYTHONBIN interpreter;
            // the env's own interpreter is not resolved here.
            List<String> jupyterCommand = new ArrayList<>();
            jupyterCommand.add(System.getenv("DKUPYTHONBIN"));
            jupyterCommand.add("-m");
            jupyterCommand.add("daltetra.notebook.remote_kernel");
            jupyterCommand.add("--user");
            jupyterCommand.add("--name");
            jupyterCommand.add(kernelName);
            jupyterCommand.add("--display-name");
            jupyterCommand.add(displayName);

            // Optional flags are appended only when non-blank, so a null projectKey or bundleId
            // leaves the flag out entirely rather than passing an empty value.
            if (StringUtils.isNotBlank(projectKey)) {
                jupyterCommand.add("--project-key");
                jupyterCommand.add(projectKey);
            }

            if (StringUtils.isNotBlank(bundleId)) {
                jupyterCommand.add("--bundle-id");
                jupyterCommand.add(bundleId);
            }

            // Local env ?
            jupyterCommand.add("--env-lang");
            jupyterCommand.add(envLang.getLanguageInfo());
            jupyterCommand.add("--env-name");
            // A blank envName becomes __BUILTIN__; the futures pass null and so produce --env-name
            // __BUILTIN__.
            jupyterCommand.add(StringUtils.defaultIfBlank(envName, "__BUILTIN__"));

            // Container ?
            if (StringUtils.isNotBlank(containerConf)) {
                // Present only for container kernels; without it the spec targets the local env.
                jupyterCommand.add("--container-conf");
                jupyterCommand.add(containerConf);
            }

            ProcessBuilder pb = new ProcessBuilder(jupyterCommand);
            String kernelsDir = System.getenv("DIP_HOME") + "/jupyter-run/jupyter";

            // We avoid using a real jupyter installation by replacing $HOME/.jupyter by our local data dir
            pb.environment().put("JUPYTER_DATA_DIR", kernelsDir);

            addLogHeader(authCtx, log, "install jupyter support", StringUtils.join(pb.command(), " "));
            logger.info("Installing Jupyter kernel: " + StringUtils.join(pb.command(), " "));

            DKUtils.execAndLogThrowsMirror(pb, tailBuilder, log);

            // An empty map means only metadata is added and no environment variables.
            addEnvAndMetadataToKernel(kernelName, envLang, envName, projectKey, bundleId, containerConf,
                    new HashMap<String, String>());
        }

        @Override
        public void removeJupyterSupport(AuthCtx authCtx, String envName, String projectKey, String bundleId,
                SmartLogTailBuilder tailBuilder, File log, String containerConf)
                        throws IOException, InterruptedException {
            // Same naming as install, so removal targets the spec that install created.
            String kernelName = JupyterCodeEnvUtils.getKernelName(envLang, envName, projectKey, bundleId,
                    containerConf);

            List<String> jupyterCommand = new ArrayList<>();
            jupyterCommand.add(System.getenv("DKUPYTHONBIN"));
            jupyterCommand.add("-m");
            jupyterCommand.add("jupyter_client.kernelspecapp");
            jupyterCommand.add("remove");
            jupyterCommand.add("-f");
            jupyterCommand.add(kernelName);

            ProcessBuilder pb = new ProcessBuilder(jupyterCommand);

            // We avoid using a real jupyter installation by replacing $HOME/.jupyter by our local data dir
            pb.environment().put("JUPYTER_DATA_DIR", System.getenv("DIP_HOME") + "/jupyter-run/jupyter");

            addLogHeader(authCtx, log, "remove jupyter support", StringUtils.join(pb.command(), " "));
            logger.info("Removing Jupyter kernel: " + StringUtils.join(pb.command(), " "));

            DKUtils.execAndLogThrowsMirror(pb, tailBuilder, log);
        }
    }

    /**
     * The empty body is needed because RemoteLanguageMeta is abstract.
     */
    public static final LanguageMeta REMOTE_PYTHON = new RemoteLanguageMeta(EnvLang.PYTHON) {
    };

    public static final LanguageMeta REMOTE_R = new RemoteLanguageMeta(EnvLang.R) {
    };

    /**
     * Reads the kernel.json just written by the install process, ensures env and metadata objects
     * exist, merges the non-null env entries, sets five metadata keys and writes the file back
     * pretty-printed. For DIP_HOME=/opt/dip and kernel k the file is
     * /opt/dip/jupyter-run/jupyter/kernels/k/kernel.json.
     */
    private static void addEnvAndMetadataToKernel(String kernelName, EnvLang envLang, String envName,
            String projectKey, String bundleId, String containerConf, Map<String, String> env) throws IOException {
        String kernelsDir = System.getenv("DIP_HOME") + "/jupyter-run/jupyter";
        File kernelFile = new File(new File(new File(kernelsDir, "kernels"), kernelName), "kernel.json");

        JsonObject kernelJson = (JsonObject) JSON.parseFile(kernelFile, JsonObject.class);
        // The install tools may write a spec without these objects, so they are created before
        // being read below.
        if (!kernelJson.has("env")) {
            kernelJson.add("env", new JsonObject());
        }
        if (!kernelJson.has("metadata")) {
            kernelJson.add("metadata", new JsonObject());
        }
        // getAsJsonObject throws IllegalStateException if an existing env entry is not a JSON
        // object.
        JsonObject envObject = kernelJson.get("env").getAsJsonObject();
        for (Map.Entry<String, String> kv : env.entrySet()) {
            // Null values are skipped and existing keys are overwritten; for example, with
            // remoteBin null the spec keeps whatever PYSPARK_PYTHON it already had, or none.
            if (kv.getValue() != null) {
                envObject.addProperty(kv.getKey(), kv.getValue());
            }
        }
        JsonObject metadataObject = kernelJson.get("metadata").getAsJsonObject();
        // Gson stores a null String argument as JSON null, so a local kernel gets "containerConf":
        // null instead of a missing key.
        metadataObject.addProperty("envName", envName);
        metadataObject.addProperty("envLang", envLang.getLanguageInfo());
        metadataObject.addProperty("bundleId", bundleId);
        metadataObject.addProperty("projectKey", projectKey);
        metadataObject.addProperty("containerConf", containerConf);
        // Rewrites the spec in place, keeping fields the install tool wrote.
        JSON.prettyToFile(kernelJson, kernelFile);
    }

    /**
     * Public variant that only merges env entries into an existing kernel's spec; its metadata is
     * left as it was.
     */
    public static void addEnvToKernel(String kernelName, Map<String, String> env) throws IOException {
        String kernelsDir = System.getenv("DIP_HOME") + "/jupyter-run/jupyter";
        // The path kernels/<kernelName>/kernel.json under the kernels directory is built through
        // DKUFileUtils.getWithin rather than nested File constructors.
        File kernelFile = DKUFileUtils.getWithin(new File(kernelsDir),
                new String[] { "kernels", kernelName, "kernel.json" });

        JsonObject kernelJson = (JsonObject) JSON.parseFile(kernelFile, JsonObject.class);
        if (!kernelJson.has("env")) {
            kernelJson.add("env", new JsonObject());
        }
        JsonObject envObject = kernelJson.get("env").getAsJsonObject();
        for (Map.Entry<String, String> kv : env.entrySet()) {
            if (kv.getValue() != null) {
                envObject.addProperty(kv.getKey(), kv.getValue());
            }
        }
        // Rewrites the spec in place with the merged env.
        JSON.prettyToFile(kernelJson, kernelFile);
    }

    /**
     * Declared last, but as a static field it is initialized when the class is initialized, before
     * any of the static methods above can use it.
     */
    private static final DKULogger logger = DKULogger.getLogger("dip.code-envs.languages");
}
