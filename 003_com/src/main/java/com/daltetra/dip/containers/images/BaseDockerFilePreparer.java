/*
 * Generates the text of a Dockerfile fragment that installs one Python or R code environment into
 * a container image, and writes into a build directory every file that the fragment later COPYs.
 * The constructor fixes the language from the runtime type of the environment description, and
 * prepareDockerFileFragment dispatches to the Python or R builder. Each builder appends steps in a
 * fixed order: an optional cache-busting timestamp, start hooks, environment creation, package
 * installs, the environment reference file, end hooks. Protected no-op or default methods let
 * subclasses add steps or change defaults. The flag hasCustomLDLibraryPath is shared state: the
 * pip step sets it, and the CUDA runtime step reads and sets it so the pip CUDA variables are
 * emitted at most once.
 */
package com.daltetra.dip.containers.images;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvPackageSystems;
import com.daltetra.dip.code.PythonCodeEnvPackagesUtils;
import com.daltetra.dip.code.PythonCodeEnvUtils;
import com.daltetra.dip.code.StandardPythonInterpreter;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

/**
 * Subclasses must supply the virtualenv creation parameters and the base site-packages directory;
 * every other protected method has a default that they may override.
 */
public abstract class BaseDockerFilePreparer {
    /**
     * Absolute root in the image: the generated commands address the environment as WORKDIR + "/"
     * + envDir.
     */
    public static final String WORKDIR = "/opt/daltetra";

    protected final CodeEnvModel.AbstractEnvDesc envDesc;
    protected final GeneralSettingsDAO.AbstractCodeEnvExtraSettings envSettings;
    protected final CodeEnvModel.EnvSpecData<CodeEnvModel.AbstractEnvDesc> specData;
    /**
     * Never passed in; derived in the constructor from the class of envDesc, and used to pick the
     * builder and to build the environment reference file.
     */
    protected final CodeEnvModel.EnvLang envLang;

    /**
     * Each of these getters returns a path relative to envDir, which is used three ways: as a
     * location inside buildDir, as a COPY source, and, prefixed with WORKDIR, as an in-image path.
     * For example, with envDir "env1" the pip file is written to buildDir/env1/pip.packages.txt
     * and copied by "COPY env1/pip.packages.txt env1/".
     */
    public final String getCondaPackagesFile() {
        return envDir + "/conda.packages.txt";
    }

    public final String getPipPackagesFile() {
        return envDir + "/pip.packages.txt";
    }

    public final String getRPackagesFile() {
        return envDir + "/R.packages.txt";
    }

    /**
     * The Python builder writes the init script here only when the script is non-empty and allowed
     * to run.
     */
    public final String getResourcesInitScriptFile() {
        return envDir + "/resources_init.py";
    }

    public final String getResourcesEnvJsonFile() {
        return envDir + "/resources_env.json";
    }

    public final String getResourcesModelMetaJsonFile() {
        return envDir + "/models_meta.json";
    }

    public final String getResourcesDir() {
        return envDir + "/resources";
    }

    protected final String envName;
    protected final String envVersion;
    /**
     * Treated as a path below WORKDIR; it is appended after WORKDIR and a slash with no further
     * check.
     */
    protected final String envDir;

    /**
     * Stores the arguments unchanged; envSettings, specData and the name strings are not checked
     * here, but the builders dereference them later.
     */
    public BaseDockerFilePreparer(CodeEnvModel.AbstractEnvDesc envDesc, GeneralSettingsDAO.AbstractCodeEnvExtraSettings envSettings,
            CodeEnvModel.EnvSpecData<CodeEnvModel.AbstractEnvDesc> specData,
            String envName, String envVersion, String envDir) {
        // envDesc is the only argument checked; a null value throws NullPointerException before
        // any field is set.
        this.envDesc = Preconditions.checkNotNull(envDesc);
        this.envSettings = envSettings;
        this.specData = specData;
        this.envName = envName;
        this.envVersion = envVersion;
        this.envDir = envDir;
        if(envDesc instanceof CodeEnvModel.PythonEnvDesc) {
            this.envLang = CodeEnvModel.EnvLang.PYTHON;
        } else if (envDesc instanceof CodeEnvModel.REnvDesc) {
            this.envLang = CodeEnvModel.EnvLang.R;
        } else {
            // Any description that is neither the Python nor the R type is rejected with an Error,
            // so envLang is always PYTHON or R afterwards.
            throw new Error("unreachable");
        }
    }

    protected boolean hasCustomLDLibraryPath = false;

    /**
     * Emits a COPY only when the resources env JSON already exists in buildDir; this method never
     * creates that file, so an absent file simply produces no line.
     */
    private void copyResourcesEnvJsonFile(StringBuilder build, File buildDir) {
        File resourcesEnvJsonFile = DKUFileUtils.getWithin(buildDir, getResourcesEnvJsonFile());
        if (resourcesEnvJsonFile.exists()) {
            build.append(COPY)
                    .append(getResourcesEnvJsonFile())
                    .append(" " + WORKDIR + "/" + getResourcesEnvJsonFile())
                    .append(NEW_LINE);
        }
    }

    /**
     * Serializes the language, name and version to a JSON file at the root of buildDir and copies
     * it into the environment directory under the fixed name dku-codeenv-ref.json. Any existing
     * file of the same source name is overwritten.
     */
    private void copyCodeEnvRefJsonFile(StringBuilder build, File buildDir) throws IOException {
        CodeEnvModel.EnvFullRef envRef = new CodeEnvModel.EnvFullRef(envLang, envName, envVersion);
        // The source file name embeds envName, while the in-image destination name is fixed; the
        // COPY step does the renaming.
        final String srcFile = "dku-codeenv-ref." + envName + ".json";
        File envRefFile = new File(buildDir, srcFile);
        JSON.prettyToFile(envRef, envRefFile);
        build.append(COPY)
                .append(srcFile)
                .append(" ").append(envDir).append("/").append("dku-codeenv-ref.json")
                .append(NEW_LINE);
    }

    /**
     * Takes two bundled resources, writes them into buildDir, copies both into the environment
     * directory, and runs the shell script once at image build time.
     */
    private void applyPysparkAddition(StringBuilder build, File buildDir) throws IOException {
        build.append("# Hook pyspark if it exists\n");
        final String pysparkAdditionFile = "dku-pyspark-addition.py";
        final String pysparkAdditionScriptFile = "dku-pyspark-addition.sh";
        String pysparkAddition = DKUFileUtils.readFileToStringUTF8(ApplicationConfigurator.getResourceFile("container-exec", "env-image", "pyspark_init_addition.py"));
        String pysparkAdditionScript = DKUFileUtils.readFileToStringUTF8(ApplicationConfigurator.getResourceFile("container-exec", "env-image", "pyspark_init_addition.sh"));
        // The shell script carries a placeholder for the environment location; it is replaced by
        // the relative envDir before the script is written, so the script receives the same path
        // that the COPY lines use.
        pysparkAdditionScript = pysparkAdditionScript.replace("__CODE_ENV_LOCATION__", envDir);
        DKUFileUtils.writeFileUTF8(new File(buildDir, pysparkAdditionFile), pysparkAddition);
        DKUFileUtils.writeFileUTF8(new File(buildDir, pysparkAdditionScriptFile), pysparkAdditionScript);
        build.append(COPY)
                .append(pysparkAdditionFile)
                .append(" ").append(envDir).append("/").append(pysparkAdditionFile)
                .append(NEW_LINE);
        build.append(COPY)
                .append(pysparkAdditionScriptFile)
                .append(" ").append(envDir).append("/").append(pysparkAdditionScriptFile)
                .append(NEW_LINE);
        build.append("RUN sh ").append(envDir).append("/").append(pysparkAdditionScriptFile).append(NEW_LINE);
        build.append("\n");
    }

    protected abstract VirtualEnvParams getVirtualEnvParams();

    /**
     * Returns the absolute path to the Python site-packages for the target image's base Python
     * environment, not the environment being built into the image.
     *
     * It is passed as PYTHONPATH when running the resources initialization script in the target image.
     */
    protected abstract String getPythonBasePackageDir();

    /**
     * Plain holder for the two values that the virtualenv creation command needs. It is an inner
     * (non-static) class, so creating one needs an instance of the enclosing preparer.
     */
    public class VirtualEnvParams {
        public String createVirtualEnvScript;
        public String pythonExec;

        public VirtualEnvParams(String createVirtualEnvScript, String pythonExec) {
            this.createVirtualEnvScript = createVirtualEnvScript;
            this.pythonExec = pythonExec;
        }
    }

    /**
     * Directory prefix for install-packages-if-needed.sh in the R package install RUN line; with
     * the default, the line starts with "RUN [\"build/install-packages-if-needed.sh\"".
     */
    protected String getRScriptRootDir() {
        return "build";
    }

    /**
     * Python builder: appends every step to one StringBuilder and writes the package lists,
     * scripts and reference file into buildDir as it goes. The returned text is only valid
     * together with those files, because its COPY lines read them from the build context.
     */
    public String preparePythonDockerFileFragment(File buildDir) throws IOException {
        CodeEnvModel.PythonEnvDesc envDesc = (CodeEnvModel.PythonEnvDesc) this.envDesc;
        // A CUSTOM interpreter fails fast with IllegalArgumentException, before anything is
        // written to buildDir.
        Preconditions.checkArgument(envDesc.pythonInterpreter != StandardPythonInterpreter.CUSTOM,
                "Building Docker image of custom Python interpreter is not supported");


        StringBuilder build = new StringBuilder();
        // Holds one package list at a time: the conda branch fills it, writes it and then replaces
        // it, so the pip list always starts empty.
        StringBuilder packages = new StringBuilder();

        // The timestamp differs on every call, so Docker's layer cache is invalidated from this
        // ENV line onward; the five position values put it at different points. Only the one
        // chosen position emits a line, and none is emitted when the value matches no check.
        if(envDesc.containerCacheBustingLocation == CodeEnvModel.ContainerCacheBustingLocation.BEGINNING) {
            build
                .append("ENV DKU_IMAGE_BUILD_TIMESTAMP=" + System.currentTimeMillis() + "\n\n");
        }

        // Predefined start hooks run before the environment is created, so the system packages and
        // interpreters they install are present when conda or virtualenv runs.
        applyAtStartContainerHooks(build, buildDir);
        applyCustomAtStartContainerHooks((build));

        if(envDesc.containerCacheBustingLocation == CodeEnvModel.ContainerCacheBustingLocation.AFTER_START_DOCKERFILE) {
            build
                    .append("ENV DKU_IMAGE_BUILD_TIMESTAMP=" + System.currentTimeMillis() + "\n\n");
        }

        if (envDesc.conda) {
            build.append("# Conda install\n");
            String condaInstall = DKUFileUtils.readFileToStringUTF8(ApplicationConfigurator.getResourceFile("container-exec", "env-image", "Miniconda.Dockerfile"));
            build.append('\n').append(condaInstall).append('\n');
            // Creates the conda environment at its absolute in-image path, with the Python version
            // derived from the interpreter. The interpreter cannot be CUSTOM here because of the
            // check at 156.
            build.append("RUN " + CONDA + " create --prefix ").append(WORKDIR).append("/").append(envDir).append(" -y python=")
                    .append(StandardPythonInterpreter.getPythonVersion(envDesc.pythonInterpreter)).append("\n");

            generateBeforePackagesContainerHooks(build);
            generateCustomBeforePackagesContainerHooks(build);

            build.append("# Conda packages\n");
            // A null conda spec adds nothing, but the mandatory conda packages are always
            // appended, so the written file is never empty.
            if(specData.condaEnvSpec != null) {
                packages.append(specData.condaEnvSpec).append('\n');
            }
            packages.append(CodeEnvPackageSystems.CONDA_PYTHON.getMandatoryPackageList(envDesc)).append('\n');
            DKUFileUtils.writeFileUTF8(new File(buildDir, getCondaPackagesFile()), packages.toString(), true);

            build.append(COPY).append(getCondaPackagesFile()).append(" ").append(envDir).append("/\n");
            build.append(RUN)
                    .append("[\"");

            // The install command is built for the absolute environment prefix. Its first element
            // is then replaced with the absolute conda binary, so the exec-form RUN does not
            // depend on PATH.
            List<String> condaInstallCommand = CodeEnvPackageSystems.CONDA_PYTHON.getCondaInstallCommand(WORKDIR + "/" + envDir, null, envSettings.condaInstallExtraOptions, getCondaPackagesFile());
            condaInstallCommand.set(0, CONDA);
            Joiner.on("\", \"").appendTo(build, condaInstallCommand);
            build.append("\"]\n");
            build.append("RUN " + CONDA + " clean --all --yes\n");
            generateAfterCondaPackagesContainerHooks(build);
            generateCustomAfterCondaPackagesContainerHooks((build));
            // The conda list has been written, so a fresh builder keeps it out of the pip list
            // that follows.
            packages = new StringBuilder();
        } else {
            build.append("# Virtualenv initialization\n");
            build.append(RUN).append("[\"");
            VirtualEnvParams virtualEnvParams = getVirtualEnvParams();
            // The subclass supplies the interpreter and the creation script through
            // getVirtualEnvParams, so the virtualenv is built with whatever Python the base image
            // provides.
            List<String> virtualEnvCommand = CodeEnvPackageSystems.PIP.getVirtualenvCreationCommand(envDir, envDesc, envSettings.virtualenvCreateExtraOptions,
                    virtualEnvParams.pythonExec, virtualEnvParams.createVirtualEnvScript, true);
            Joiner.on("\", \"").appendTo(build, virtualEnvCommand);
            build.append("\"]\n");
            // When uv replaces pip, uv must first be installed into the new environment with pip;
            // the pip install step below relies on it.
            if (CodeEnvPackageSystems.shouldUseUVInsteadOfPip()) {
                build.append("RUN " + WORKDIR + "/" + envDir + "/bin/python -m pip install --no-cache-dir uv\n");
            }
            generateBeforePackagesContainerHooks(build);
            generateCustomBeforePackagesContainerHooks(build);
        }


        build.append("# Pip packages\n");
        // A null package list becomes an empty string, so the file always contains at least the
        // mandatory pip packages.
        packages.append(Objects.toString(specData.packageList, "")).append('\n');
        packages.append(CodeEnvPackageSystems.PIP.getMandatoryPackageList(envDesc)).append('\n');
        DKUFileUtils.writeFileUTF8(new File(buildDir,getPipPackagesFile()), packages.toString(), true);

        build.append(COPY).append(getPipPackagesFile()).append(" ").append(envDir).append("/\n");
        if (CodeEnvPackageSystems.shouldUseUVInsteadOfPip()) {
            build.append(RUN).append(UV_RUN);
        } else {
            build.append(RUN).append("[\"");
        }


        // The pip cache is disabled only when the subclass asks for it and uv is not in use; in uv
        // mode the build-time cache mount handles caching.
        final List<String> pipInstallCommand = CodeEnvPackageSystems.PIP.getPipInstallCommand(envDir, envSettings.pipInstallExtraOptions, false,
                shouldDisablePipCache() && !CodeEnvPackageSystems.shouldUseUVInsteadOfPip(),
            getPipPackagesFile());
        // Replaces the first element of the command with the environment's own absolute
        // interpreter, so the packages install into that environment and not into whichever python
        // is on PATH.
        pipInstallCommand.set(0, WORKDIR + "/" + envDir + "/bin/python");
        Joiner.on("\", \"").appendTo(build, pipInstallCommand);
        build.append("\"]\n");

        final Map<String, String> cudaEnvVars = new HashMap();
        // Runs after the package list is known and before the end hooks, so that
        // generateCUDARuntimeBlurb sees whether these variables were already emitted. Each entry
        // becomes one quoted ENV line.
        hasCustomLDLibraryPath = PythonCodeEnvPackagesUtils.updateEnvWithPipInstalledCUDAIfNeeded(cudaEnvVars, envDesc.pythonInterpreter, specData.packageList, WORKDIR + '/' + envDir);
        cudaEnvVars.forEach((key, value) -> build.append("ENV " + key + "=\"" + value + "\"\n"));

        // The pyspark hook and the reference file are added after the packages, so they follow the
        // package layers in the Dockerfile.
        applyPysparkAddition(build, buildDir);
        copyCodeEnvRefJsonFile(build, buildDir);

        if(envDesc.containerCacheBustingLocation == CodeEnvModel.ContainerCacheBustingLocation.AFTER_PACKAGES) {
            build
                    .append("ENV DKU_IMAGE_BUILD_TIMESTAMP=" + System.currentTimeMillis() + "\n\n");
        }

        // Built-in after-packages steps come first, then the environment's own fragment; the
        // cache-busting check below can fall between them and the resources steps.
        generateAfterPackagesContainerHooks(build);
        generateCustomAfterPackagesContainerHooks(build);

        if(envDesc.containerCacheBustingLocation == CodeEnvModel.ContainerCacheBustingLocation.AFTER_AFTER_PACKAGES_DOCKERFILE) {
            build
                    .append("ENV DKU_IMAGE_BUILD_TIMESTAMP=" + System.currentTimeMillis() + "\n\n");
        }


        build.append("# Code environment resources\n");
        // The resources directory is always created, even when nothing is copied or run, because
        // the chown and the ENV lines below refer to it.
        build.append("RUN mkdir -p " + WORKDIR + "/" + getResourcesDir() + "\n");
        final File resourcesEnvJsonFile = DKUFileUtils.getWithin(buildDir, getResourcesEnvJsonFile());
        CodeEnvModel.PythonEnvDesc.DockerImageResourcesOptions dockerImageResourcesOption = envDesc.dockerImageResources;
        // Both decisions come from the description; the copy and the init-script paths are
        // independent, so either one, both or neither can happen.
        boolean shouldCopyResources = envDesc.shouldCopyResources();
        boolean shouldRunResourcesInitScript = envDesc.shouldRunResourcesInitScript();

        // The resources directory is copied only if it exists in buildDir. The env JSON is copied
        // in this case and in the NONE case, and skipped otherwise.
        if (shouldCopyResources) {
            File resourcesDirectory = DKUFileUtils.getWithin(buildDir, getResourcesDir());
            if (resourcesDirectory.exists()) {
                build.append(COPY)
                        .append(getResourcesDir())
                        .append(" " + WORKDIR + "/" + getResourcesDir())
                        .append(NEW_LINE);
            }
            copyResourcesEnvJsonFile(build, buildDir);
        } else if (dockerImageResourcesOption == CodeEnvModel.PythonEnvDesc.DockerImageResourcesOptions.NONE) {
            copyResourcesEnvJsonFile(build, buildDir);
        }

        if (shouldRunResourcesInitScript) {
            // An empty script produces no COPY and no RUN and is only logged; the global
            // permission check below applies only to non-empty scripts.
            if (!specData.resourcesInitScript.isEmpty()) {
                // When resources are disabled globally, a non-empty script is not written at all;
                // the Dockerfile gets a marker comment and the log gets a warning.
                if (PythonCodeEnvUtils.isAllowedToRunResourcesInitScript()) {
                    DKUFileUtils.writeFileUTF8(DKUFileUtils.getWithin(buildDir, getResourcesInitScriptFile()), specData.resourcesInitScript, true);
                    build.append(COPY).append(getResourcesInitScriptFile()).append(" ").append(envDir).append("/\n");
                    // The script is always copied when it is allowed to run, but the subclass can
                    // skip running it at build time, leaving the copied script in place for later
                    // use.
                    if (shouldRunInitScriptWhenBuildingImage(envDesc)) {
                        build.append("RUN ");
                        // This is a shell-form RUN, so the leading NAME=value words set those
                        // variables for this one command only. For example, it produces "RUN
                        // DKU_CODE_ENV_RESOURCES_PATH=/opt/daltetra/env1/resources ...
                        // PYTHONPATH=<base dir> /opt/daltetra/env1/bin/python
                        // /opt/daltetra/env1/resources_init.py".
                        List<String> resourcesInitCommand = new ArrayList<>();
                        resourcesInitCommand.add("DKU_CODE_ENV_RESOURCES_PATH=" + WORKDIR + "/" + getResourcesDir());
                        resourcesInitCommand.add("DKU_CODE_ENV_RESOURCES_ENV_VARS_PATH=" + WORKDIR + "/" + getResourcesEnvJsonFile());
                        resourcesInitCommand.add("DKU_CODE_ENV_RESOURCES_MODELS_META_PATH=" + WORKDIR + "/" + getResourcesModelMetaJsonFile());
                        // Make the base Python env's site-packages importable by the init script
                        resourcesInitCommand.add("PYTHONPATH=" + getPythonBasePackageDir());
                        resourcesInitCommand.add(WORKDIR + "/" + envDir + "/bin/python");
                        resourcesInitCommand.add(WORKDIR + "/" + getResourcesInitScriptFile());
                        Joiner.on(" ").appendTo(build, resourcesInitCommand);
                        build.append("\n");
                    } else {
                        logger.debug("Not running resource initialisation script when building the docker image.");
                    }
                } else {
                    build.append("# Code environment resources have been disabled, skipping init script\n");
                    logger.warn("Code environment resources have been disabled but init script is not empty");
                }
            } else {
                logger.info("Resources initialization script is empty");
            }
        }

        // The chown comes after the init script so that files it downloaded into the resources
        // directory are owned by daltetra as well.
        build.append("RUN chown -R daltetra:daltetra " + WORKDIR + "/" + getResourcesDir() + "\n");
        // Set unconditionally, so code in the image can always find the resources directory, even
        // when it is empty.
        build.append("ENV DKU_CODE_ENV_RESOURCES_PATH=" + WORKDIR + "/" + getResourcesDir() + "\n");
        if (resourcesEnvJsonFile.exists()) {
            // The variables come from the host copy of the env JSON in buildDir, resolved against
            // the in-image resources directory. Each variable becomes one unquoted ENV line, in
            // the order the returned map yields them.
            CodeEnvModel.CodeEnvResourcesEnvVariables resourcesEnvVariables = JSON.parseFile(resourcesEnvJsonFile, CodeEnvModel.CodeEnvResourcesEnvVariables.class);
            resourcesEnvVariables.resolveUnsafe(WORKDIR + "/" + getResourcesDir())
                    .forEach((envVariableName, envVariableValue) -> build.append("ENV ")
                            .append(envVariableName).append("=").append(envVariableValue)
                            .append(NEW_LINE));
        }

        // The built-in end hooks include the CUDA runtime settings, so they come after the
        // pip-installed CUDA variables emitted at 243.
        generateAtEndContainerHooks(build);
        generateCustomAtEndContainerHooks(build);

        if(envDesc.containerCacheBustingLocation == CodeEnvModel.ContainerCacheBustingLocation.END) {
            build
                    .append("ENV DKU_IMAGE_BUILD_TIMESTAMP=" + System.currentTimeMillis() + "\n\n");
        }

        return build.toString();
    }

    /**
     * Subclass switch passed to the pip install command; it has no effect when uv is used.
     */
    protected boolean shouldDisablePipCache() {
        return false;
    }

    /**
     * Subclass switch; returning false keeps the copied init script but omits the RUN that
     * executes it.
     */
    protected boolean shouldRunInitScriptWhenBuildingImage(CodeEnvModel.PythonEnvDesc envDesc) {
        return true;
    }

    /**
     * R builder: same cache-busting positions and custom fragments as the Python builder, but
     * without the predefined hooks, the built-in before and after hooks, the pyspark hook and the
     * resources handling.
     */
    public String prepareRDockerFileFragment(File buildDir) throws IOException {
        CodeEnvModel.REnvDesc envDesc = (CodeEnvModel.REnvDesc) this.envDesc;
        StringBuilder build = new StringBuilder();
        StringBuilder packages = new StringBuilder();

        if(envDesc.containerCacheBustingLocation == CodeEnvModel.ContainerCacheBustingLocation.BEGINNING) {
            build
                    .append("ENV DKU_IMAGE_BUILD_TIMESTAMP=" + System.currentTimeMillis() + "\n\n");
        }

        // Only the environment's own start fragment is applied; predefined hooks are Python-only,
        // and applyAtStartContainerHooks casts to the Python description.
        applyCustomAtStartContainerHooks((build));

        if(envDesc.containerCacheBustingLocation == CodeEnvModel.ContainerCacheBustingLocation.AFTER_START_DOCKERFILE) {
            build
                    .append("ENV DKU_IMAGE_BUILD_TIMESTAMP=" + System.currentTimeMillis() + "\n\n");
        }

        if (envDesc.conda) {
            build.append("# Conda install\n");
            String condaInstall = DKUFileUtils.readFileToStringUTF8(ApplicationConfigurator.getResourceFile("container-exec", "env-image", "Miniconda.Dockerfile"));
            build.append('\n').append(condaInstall).append('\n');
            // The environment is created with r-base from the r channel, so R itself lives inside
            // the environment prefix.
            build.append("RUN " + CONDA + " create --prefix ").append(WORKDIR).append("/").append(envDir).append(" -y")
                    .append(" --channel r r-base")
                    .append("\n");
            generateCustomBeforePackagesContainerHooks(build);
            build.append("# Conda packages\n");
            if (specData.condaEnvSpec != null) {
                packages.append(specData.condaEnvSpec).append('\n');
            }
            packages.append(CodeEnvPackageSystems.CONDA_R.getMandatoryPackageList(envDesc)).append('\n');
            DKUFileUtils.writeFileUTF8(new File(buildDir,getCondaPackagesFile()), packages.toString(), true);

            build.append(COPY).append(getCondaPackagesFile()).append(" ").append(envDir).append("/\n");
            build.append(RUN).append("[\"");
            // The "r" channel is passed to the install command, and its first element is again
            // replaced with the absolute conda binary.
            List<String> condaInstallCommand = CodeEnvPackageSystems.CONDA_R.getCondaInstallCommand(WORKDIR + "/" + envDir, "r", envSettings.condaInstallExtraOptions, getCondaPackagesFile());
            condaInstallCommand.set(0, CONDA);
            Joiner.on("\", \"").appendTo(build, condaInstallCommand);
            build.append("\"]\n");

            build.append("RUN " + CONDA + " clean --all --yes\n");
            // Puts the environment's library first in R_LIBS_USER while keeping any value the base
            // image already set.
            build.append("ENV R_LIBS_USER=").append(WORKDIR).append("/").append(envDir).append("/lib/R/library")
                    .append(":$R_LIBS_USER")
                    .append("\n");

            generateCustomAfterCondaPackagesContainerHooks((build));

            packages = new StringBuilder();
        } else {
            build.append("# R env install\n");
            // Without conda, the environment is only a directory tree: a library directory plus a
            // bin directory that receives the wrappers.
            build.append("RUN mkdir -p ").append(WORKDIR).append("/").append(envDir).append("/R.lib ")
                    .append(WORKDIR).append("/").append(envDir).append("/bin ")
                    .append(WORKDIR).append("/").append(envDir).append("/lib/R/library")
                    .append('\n');

            FileUtils.copyFile(ApplicationConfigurator.getResourceFile("container-exec", "env-image", "R-code-env-wrapper.sh"),
                    new File(buildDir, "R-code-env-wrapper.sh"));
            FileUtils.copyFile(ApplicationConfigurator.getResourceFile("container-exec", "env-image", "Rscript-code-env-wrapper.sh"),
                        new File(buildDir, "Rscript-code-env-wrapper.sh"));
            build.append(COPY)
                    .append("R-code-env-wrapper.sh ").append(WORKDIR).append("/").append(envDir).append("/bin/\n");
            build.append(COPY)
                .append("Rscript-code-env-wrapper.sh ").append(WORKDIR).append("/").append(envDir).append("/bin/\n");
            // The shell is invoked explicitly because the exec form runs no shell, and the &&
            // chain and the glob in chmod need one; the symlinks make R and Rscript in the bin
            // directory resolve to the wrappers.
            build.append(RUN)
                    .append("[\"/bin/sh\", \"-c\", \"")
                    .append("cd ").append(WORKDIR).append("/").append(envDir).append("/bin/")
                    .append(" && ln -s R-code-env-wrapper.sh R && ln -s Rscript-code-env-wrapper.sh Rscript").append(" && chmod a+x *")
                    .append("\"]\n");

            // In the non-conda R path the before-packages fragment comes after the wrappers, so it
            // can use them.
            generateCustomBeforePackagesContainerHooks(build);
        }

        build.append("# R packages\n");
        packages.append(Objects.toString(specData.packageList, "")).append('\n');
        packages.append(CodeEnvPackageSystems.R.getMandatoryPackageList(envDesc)).append('\n');
        DKUFileUtils.writeFileUTF8(new File(buildDir,getRPackagesFile()), packages.toString(), true);

        build.append(COPY).append(getRPackagesFile()).append(" ").append(envDir).append("/\n");
        // The boolean conda flag is formatted as the text true or false. The script receives, in
        // order, the environment dir, that flag, the relative package file path and the CRAN
        // mirror setting.
        build.append(String.format("RUN [\"%s/install-packages-if-needed.sh\", \"%s\", \"%s\", \"%s\", \"%s\"]\n",
                getRScriptRootDir(),
                envDir,
                envDesc.conda,
                getRPackagesFile(),
                envSettings.cranMirrorURL));

        // Written after package installation, as in the Python builder.
        copyCodeEnvRefJsonFile(build, buildDir);

        if(envDesc.containerCacheBustingLocation == CodeEnvModel.ContainerCacheBustingLocation.AFTER_PACKAGES) {
            build
                    .append("ENV DKU_IMAGE_BUILD_TIMESTAMP=" + System.currentTimeMillis() + "\n\n");
        }

        generateCustomAfterPackagesContainerHooks(build);

        if(envDesc.containerCacheBustingLocation == CodeEnvModel.ContainerCacheBustingLocation.AFTER_AFTER_PACKAGES_DOCKERFILE) {
            build
                    .append("ENV DKU_IMAGE_BUILD_TIMESTAMP=" + System.currentTimeMillis() + "\n\n");
        }

        generateCustomAtEndContainerHooks(build);

        if(envDesc.containerCacheBustingLocation == CodeEnvModel.ContainerCacheBustingLocation.END) {
            build
                    .append("ENV DKU_IMAGE_BUILD_TIMESTAMP=" + System.currentTimeMillis() + "\n\n");
        }

        return build.toString();
    }

    /**
     * Entry point; envLang can only be PYTHON or R after construction, so the final branch is
     * never reached for an object built by the constructor.
     */
    public String prepareDockerFileFragment(File buildDir) throws IOException {
        if (envLang.equals(CodeEnvModel.EnvLang.PYTHON)) {
            return preparePythonDockerFileFragment(buildDir);
        } else if (envLang.equals(CodeEnvModel.EnvLang.R)) {
            return prepareRDockerFileFragment(buildDir);
        } else {
            throw new Error("Unreachable");
        }
    }

    /**
     * Extension points that the Python builder calls at fixed positions; the R builder never calls
     * these three.
     */
    protected void generateBeforePackagesContainerHooks(StringBuilder build) {
    }

    protected void generateAfterCondaPackagesContainerHooks(StringBuilder build) {
    }

    protected void generateAfterPackagesContainerHooks(StringBuilder build) {
    }

    /**
     * Absolute in-image path of the environment, e.g. "/opt/daltetra/env1" for envDir "env1".
     */
    protected String getCodeEnvPath() {
        return WORKDIR + '/' + envDir;
    }

    /**
     * Emitted before each custom fragment except the start one, so those fragments can refer to
     * $CODE_ENV_PATH.
     */
    protected void generateCodeEnvPathDecl(StringBuilder build) {
        build.append("ENV CODE_ENV_PATH=\"" + getCodeEnvPath() + "\"\n");
    }

    /**
     * Python-only because of the cast. Each predefined hook adds its CUDA settings in list order;
     * hooks with a null type, and types not listed here, add nothing.
     */
    protected void generateAtEndContainerHooks(StringBuilder build) {
        final CodeEnvModel.PythonEnvDesc pyEnvDesc = ((CodeEnvModel.PythonEnvDesc) envDesc);
        final String codeEnvPath = getCodeEnvPath();
        for (CodeEnvModel.PredefinedContainerHook hook : pyEnvDesc.predefinedContainerHooks) {
            if (hook.type == null) {
                continue;
            }
            switch (hook.type) {
                case SYSTEM_LEVEL_CUDA_112_CUDNN_811:
                    generateCUDARuntimeBlurb(build);
                    break;
                case SYSTEM_LEVEL_CUDA_122_CUDNN_897:
                case CUDA_SUPPORT_FOR_TORCH2_WITH_PYPI_NVIDIA_PACKAGES:
                    torchPathWorkaround(build, codeEnvPath);
                    generateCUDARuntimeBlurb(build);
                    break;
                case HUGGING_FACE_LOCAL_GPU:
                    generateCudaNvccInstallBlurb(build);
                    generateCUDARuntimeBlurb(build);
                    break;
                case BASIC_GPU_ENABLING:
                    generateCUDARuntimeBlurb(build);
                    break;
            }
        }
    }

    /**
     * Each RUN tests for the package directory under lib and creates a symlink under lib64 only
     * when it exists, so an environment without those packages gets a no-op layer.
     */
    protected void torchPathWorkaround(StringBuilder build, String codeEnvPath) {
        // Link the nvidia/cusparselt packages from lib into lib64 when they exist
        build.append(
            "# Workaround the torch RPATH packaging bug\n");
        build.append(
            "RUN if test -d " + codeEnvPath + "/lib/python3.9/site-packages/cusparselt; then ln -sf " +
            codeEnvPath + "/lib/python3.9/site-packages/cusparselt " +
            codeEnvPath + "/lib64/python3.9/site-packages/cusparselt;" +
            "fi\n");
        // for python 3.9
        build.append(
            "RUN if test -d " + codeEnvPath + "/lib/python3.9/site-packages/nvidia; then ln -sf " +
            codeEnvPath + "/lib/python3.9/site-packages/nvidia " +
            codeEnvPath + "/lib64/python3.9/site-packages/nvidia;" +
            "fi\n");
        // for python 3.8
        build.append(
            "RUN if test -d " + codeEnvPath + "/lib/python3.8/site-packages/nvidia; then ln -sf " +
            codeEnvPath + "/lib/python3.8/site-packages/nvidia " +
            codeEnvPath + "/lib64/python3.8/site-packages/nvidia;" +
            "fi\n");
    }

    /**
     * Each LD_LIBRARY_PATH line uses ${VAR:+$VAR:} so that a colon is added only when the variable
     * is already set and non-empty. For example, an unset variable gives "/usr/local/cuda/lib64",
     * while "/a" gives "/a:/usr/local/cuda/lib64".
     */
    protected void generateCUDARuntimeBlurb(StringBuilder build) {
        build.append("# On GKE, TF needs explicit directions on where to find cuda runtime\n");
        build.append("ENV PATH=/usr/local/cuda/bin:${PATH} \\\n");
        build.append("    LD_LIBRARY_PATH=${LD_LIBRARY_PATH:+$LD_LIBRARY_PATH:}/usr/local/cuda/lib64\n");
        build.append("\n");
        build.append("# GKE containers expose the CUDA driver at this location\n");
        build.append("# https://cloud.google.com/kubernetes-engine/docs/how-to/gpus#cuda\n");
        build.append("ENV PATH=/usr/local/nvidia/bin:$PATH \\\n");
        build.append("    LD_LIBRARY_PATH=${LD_LIBRARY_PATH:+$LD_LIBRARY_PATH:}/usr/local/nvidia/lib64\n");
        build.append("\n");
        build.append("# EKS requires this in order to expose the CUDA driver in the container\n");
        build.append("# https://docs.aws.amazon.com/AmazonECS/latest/developerguide/ecs-gpu.html#gpu-considerations\n");
        build.append("ENV NVIDIA_DRIVER_CAPABILITIES=utility,compute\n");
        build.append("# On AKS LD_LIBRARY_PATH does not contain the path to libcuda.so which is necessary for triton (quantization) to work.\n");
        build.append("ENV LD_LIBRARY_PATH=${LD_LIBRARY_PATH:+$LD_LIBRARY_PATH:}/usr/lib64\n");
        // When several CUDA hooks call this method, or the pip step already emitted the pip CUDA
        // variables, this block is skipped, so those ENV lines appear once per build.
        if (!hasCustomLDLibraryPath) {
            final CodeEnvModel.PythonEnvDesc pyEnvDesc = ((CodeEnvModel.PythonEnvDesc) envDesc);
            final Map<String, String> cudaEnvVars = new HashMap();
            PythonCodeEnvPackagesUtils.updateEnvWithPipInstalledCUDA(cudaEnvVars, pyEnvDesc.pythonInterpreter, WORKDIR + '/' + envDir);
            cudaEnvVars.forEach((key, value) -> build.append("ENV " + key + "=\"" + value + "\"\n"));
            hasCustomLDLibraryPath = true;
        }
    }

    /**
     * Python-only because of the cast. The hooks install system-level packages before the
     * environment exists; each hook appends its own RUN in list order, and hooks with a null type
     * are skipped.
     */
    protected void applyAtStartContainerHooks(StringBuilder build, File buildDir) throws IOException {
        final CodeEnvModel.PythonEnvDesc pyEnvDesc = ((CodeEnvModel.PythonEnvDesc) envDesc);
        for (CodeEnvModel.PredefinedContainerHook hook : pyEnvDesc.predefinedContainerHooks) {
            if (hook.type == null) {
                continue;
            }
            switch (hook.type) {
                case SYSTEM_LEVEL_CUDA_112_CUDNN_811:
                    // Installs the libraries named in the command and points /usr/local/cuda at
                    // the installed tree, the path that generateCUDARuntimeBlurb later adds to
                    // PATH and LD_LIBRARY_PATH.
                    build.append("RUN dnf install -y dnf-plugins-core && dnf config-manager --add-repo https://developer.download.nvidia.com/compute/cuda/repos/rhel8/x86_64/cuda-rhel8.repo \\\n");
                    build.append("&& yum install -y cuda-libraries-11-2 cuda-compat-11-2 libnccl cuda-nvtx-11-2 libcudnn8-8.1.1.33-1.cuda11.2 cuda-nvcc-11-2.x86_64 \\\n");
                    build.append("&& ln -sf cuda-11.2 /usr/local/cuda \\\n");
                    build.append("&& yum clean all\n\n");
                    break;
                case SYSTEM_LEVEL_CUDA_122_CUDNN_897:
                    build.append("RUN dnf install -y dnf-plugins-core && dnf config-manager --add-repo https://developer.download.nvidia.com/compute/cuda/repos/rhel8/x86_64/cuda-rhel8.repo \\\n");
                    // Removes matching lines from the version-lock list; the || true keeps the
                    // chain going when sed fails, for example when the file is absent.
                    build.append("&& sed /libcudnn8-.*cuda11/d -i /etc/dnf/plugins/versionlock.list || true \\\n");
                    build.append("&& yum install -y cuda-libraries-12-2 cuda-compat-12-2 libnccl cuda-nvtx-12-2 libcudnn8-8.9.7.29-1.cuda12.2 cuda-nvcc-12-2.x86_64 \\\n");
                    build.append("&& ln -sf cuda-12.2 /usr/local/cuda \\\n");
                    build.append("&& yum clean all\n\n");
                    break;
                case HUGGING_FACE_LOCAL_CPU:
                    build.append("RUN dnf install -y numactl dnf-plugins-core epel-release \\\n");
                    build.append("&& dnf config-manager --set-enabled crb \\\n");
                    build.append("&& dnf install -y ffmpeg-free \\\n");
                    build.append("&& dnf clean all\n\n");
                    break;
                // The three interpreter hooks share one generator and differ only in the command
                // name passed to it.
                case PYTHON36_SUPPORT:
                    generatePythonSupportBlurb(build, buildDir, "python3.6");
                    break;
                case PYTHON37_SUPPORT:
                    generatePythonSupportBlurb(build, buildDir, "python3.7");
                    break;
                case PYTHON38_SUPPORT:
                    generatePythonSupportBlurb(build, buildDir, "python3.8");
                    break;
                case AGENT_TOOL_MCP_SERVERS_SUPPORT:
                    build.append("RUN dnf module install -y nodejs:22 \\\n");
                    build.append("&& yum clean all \\\n");
                    build.append("&& pip install --no-cache-dir uv==0.8.5\n\n");
                    // fall through: tesseract is installed as well
                case TESSERACT_OCR_SUPPORT:
                    build.append("RUN dnf install -y tesseract \\\n");
                    build.append("&& mkdir -p /usr/share/tesseract/tessdata \\\n");
                    build.append("&& curl -L -o /usr/share/tesseract/tessdata/osd.traineddata https://github.com/tesseract-ocr/tessdata/raw/4.1.0/osd.traineddata \\\n");
                    build.append("&& chmod 0644 /usr/share/tesseract/tessdata/osd.traineddata \n\n");
                    break;
            }
        }
    }

    /**
     * Used only by the local GPU hook at the end stage; set -e aborts the RUN at the first failing
     * command, and the symlink makes /usr/local/cuda point at this install.
     */
    protected void generateCudaNvccInstallBlurb(StringBuilder build) {
        build.append("# Install the runtime JIT subset instead of the full CUDA toolkit\n");
        build.append("RUN set -eux; \\\n");
        build.append("dnf install -y dnf-plugins-core which epel-release \\\n");
        build.append("&& dnf config-manager --add-repo https://developer.download.nvidia.com/compute/cuda/repos/rhel9/x86_64/cuda-rhel9.repo \\\n");
        build.append("&& dnf install -y --setopt=install_weak_deps=False \\\n");
        build.append("   cuda-driver-devel-13-0 \\\n");
        build.append("   cuda-nvcc-13-0 \\\n");
        build.append("   cuda-cudart-13-0 \\\n");
        build.append("   cuda-cudart-devel-13-0 \\\n");
        build.append("   cuda-nvrtc-13-0 \\\n");
        build.append("   cuda-nvrtc-devel-13-0 \\\n");
        build.append("   cuda-cuobjdump-13-0 \\\n");
        build.append("   libcublas-devel-13-0 \\\n");
        build.append("   libcurand-devel-13-0 \\\n");
        build.append("   libnccl \\\n");
        build.append("   libnccl-devel \\\n");
        build.append("&& ln -sf /usr/local/cuda-13.0 /usr/local/cuda \\\n");
        build.append("&& dnf config-manager --set-enabled crb \\\n");
        build.append("&& dnf install -y ninja-build \\\n");
        build.append("&& dnf install -y ffmpeg-free \\\n");
        build.append("&& dnf clean all\n\n");
    }

    /**
     * A null, empty or whitespace-only fragment is skipped; anything else is inserted verbatim
     * between marker comments. Unlike the other custom hooks, no CODE_ENV_PATH line is emitted.
     */
    protected void applyCustomAtStartContainerHooks(StringBuilder build) {
        if (StringUtils.isNotBlank(envDesc.dockerfileAtStart)) {
            build.append("# Env-specific prepend Dockerfile fragment\n");
            build.append(envDesc.dockerfileAtStart);
            build.append("\n");
            build.append("# End of env-specific prepend Dockerfile fragment\n");
            build.append("\n\n");
        }
    }

    /**
     * The same pattern applies to the three custom hooks below: skip blank fragments, otherwise
     * declare CODE_ENV_PATH and insert the fragment verbatim between markers.
     */
    protected void generateCustomBeforePackagesContainerHooks(StringBuilder build) {
        if (StringUtils.isNotBlank(envDesc.dockerfileBeforePackages)) {
            build.append("# Env-specific before-packages Dockerfile fragment\n");
            generateCodeEnvPathDecl(build);
            build.append(envDesc.dockerfileBeforePackages);
            build.append("\n");
            build.append("# End of env-specific before-packages Dockerfile fragment\n");
            build.append("\n\n");
        }
    }

    protected void generateCustomAfterCondaPackagesContainerHooks(StringBuilder build) {
        if (StringUtils.isNotBlank(envDesc.dockerfileAfterCondaPackages)) {
            build.append("# Env-specific after-conda-packages Dockerfile fragment\n");
            generateCodeEnvPathDecl(build);
            build.append(envDesc.dockerfileAfterCondaPackages);
            build.append("\n");
            build.append("# End of env-specific after-conda-packages Dockerfile fragment\n");
            build.append("\n\n");
        }
    }

    protected void generateCustomAfterPackagesContainerHooks(StringBuilder build) {
        if (StringUtils.isNotBlank(envDesc.dockerfileAfterPackages)) {
            build.append("# Env-specific after-packages Dockerfile fragment\n");
            generateCodeEnvPathDecl(build);
            build.append(envDesc.dockerfileAfterPackages);
            build.append("\n");
            build.append("# End of env-specific after-packages Dockerfile fragment\n");
            build.append("\n\n");
        }
    }

    protected void generateCustomAtEndContainerHooks(StringBuilder build) {
        if (StringUtils.isNotBlank(envDesc.dockerfileAtEnd)) {
            build.append("# Env-specific at-end Dockerfile fragment\n");
            generateCodeEnvPathDecl(build);
            build.append(envDesc.dockerfileAtEnd);
            build.append("\n");
            build.append("# End of env-specific at-end Dockerfile fragment\n");
            build.append("\n\n");
        }
    }

    /**
     * Copies the build script, and for the three known versions a virtualenv zipapp, into
     * buildDir, then copies them into WORKDIR/build in one COPY. The emitted RUN installs the
     * interpreter only when the command is not already on PATH.
     */
    private void generatePythonSupportBlurb(StringBuilder builder, File buildDir, String pythonCommand) throws IOException {
        // For example, "python3.8" becomes "python38", giving the script name "build-python38.sh".
        String pythonInstallVersion = pythonCommand.replaceAll("\\.", "");
        String pythonInstallScriptName = "build-" + pythonInstallVersion + ".sh";
        FileUtils.copyFile(
            ApplicationConfigurator.getResourceFile("container-exec", pythonInstallScriptName),
            new File(buildDir, pythonInstallScriptName));
        builder.append(RUN).append("mkdir -p ").append(WORKDIR).append("/build/\n");
        builder.append(COPY).append(pythonInstallScriptName);
        // The optional zipapp name is appended to the same COPY line, so the script and the zipapp
        // land in the same build directory.
        if (pythonInstallVersion.equals("python36")) {
            FileUtils.copyFile(
                ApplicationConfigurator.getInstallFile("scripts", "virtualenv-20.21.pyz"),
                new File(buildDir, "virtualenv-20.21.pyz"));
            builder.append(" virtualenv-20.21.pyz");
        } else if (pythonInstallVersion.equals("python37")) {
            FileUtils.copyFile(
                ApplicationConfigurator.getInstallFile("scripts", "virtualenv-20.26.pyz"),
                new File(buildDir, "virtualenv-20.26.pyz"));
            builder.append(" virtualenv-20.26.pyz");
        } else if (pythonInstallVersion.equals("python38")) {
            FileUtils.copyFile(
                    ApplicationConfigurator.getInstallFile("scripts", "virtualenv-21.4.pyz"),
                    new File(buildDir, "virtualenv-21.4.pyz"));
            builder.append(" virtualenv-21.4.pyz");
        }
        builder.append(" ").append(WORKDIR).append("/build/\n");
        builder.append(RUN).append("if ! command -v ").append(pythonCommand).append(" >/dev/null 2>&1; then \\\n");
        // 3.7 always runs the copied script. 3.6 and 3.8 branch on the OS major version: the
        // distribution package on 8, the script on 9, and a failing exit otherwise.
        if (!pythonInstallVersion.equals("python36") && !pythonInstallVersion.equals("python38")) {
            if (pythonInstallVersion.equals("python37")) {
                builder.append("        ").append(getCustomPythonInstallCommand(pythonInstallScriptName)).append("; \\\n");
            }
        } else {
            builder.append("        . /etc/os-release && case \"$VERSION_ID\" in \\\n");
            builder.append("            8*) dnf -y install ").append(pythonInstallVersion).append("-devel && dnf clean all;; \\\n");
            builder.append("            9*) ").append(getCustomPythonInstallCommand(pythonInstallScriptName)).append(";; \\\n");
            builder.append("            *) echo 2>&1 'OS version not supported'; exit 1;; \\\n");
            builder.append("        esac; \\\n");
        }
        builder.append("    fi\n");
    }

    /**
     * The log file is removed only when the script succeeds.
     */
    private String getCustomPythonInstallCommand(String pythonInstallScriptName) {
        return WORKDIR + "/build/" + pythonInstallScriptName + " >/tmp/build-python.log && rm -f /tmp/build-python.log";
    }

    /**
     * RUN and COPY include their trailing space, so callers append arguments directly.
     */
    private static final String NEW_LINE = "\n";
    private static final String RUN = "RUN ";
    private static final String COPY = "COPY ";
    private static final String CONDA = "/opt/conda/bin/conda";
    /**
     * uv's cache is a build-time mount in the daltetra user's cache directory.
     */
    private static final String UV_RUN = "--mount=type=cache,target=/home/daltetra/.cache/uv [\"";

    /**
     * Shared by all instances; it is used only for the init-script decisions in the Python
     * builder.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.containers.dockerfilepreparer");
}
