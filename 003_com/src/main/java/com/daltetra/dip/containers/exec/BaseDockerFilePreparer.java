/*
 * Builds the text of a Dockerfile fragment that installs one code environment (Python or R) under
 * WORKDIR in an image. It also writes the package lists, helper scripts and JSON files that the
 * fragment's COPY lines read into the given build directory. The constructor fixes the language
 * from the descriptor's type, and prepareDockerFileFragment sends the work to the Python or R
 * builder. Each builder appends steps in a fixed order: start hooks, conda or plain env setup,
 * package install, reference file, after-package hooks and end hooks. A timestamp ENV goes
 * wherever the descriptor's cache-busting location says. Subclasses supply the virtualenv
 * parameters and the Python base package dir, and may override the hook, pip-cache and init-script
 * methods.
 */
package com.daltetra.dip.containers.exec;

import static com.daltetra.dip.code.CodeEnvPackageSystems.CONDA_PYTHON;
import static com.daltetra.dip.code.CodeEnvPackageSystems.CONDA_R;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static org.apache.commons.lang.StringUtils.isNotBlank;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvModel.AbstractEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvResourcesEnvVariables;
import com.daltetra.dip.code.CodeEnvModel.ContainerCacheBustingLocation;
import com.daltetra.dip.code.CodeEnvModel.EnvFullRef;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.EnvSpecData;
import com.daltetra.dip.code.CodeEnvModel.PredefinedContainerHook;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.REnvDesc;
import com.daltetra.dip.code.CodeEnvPackageSystems;
import com.daltetra.dip.code.PythonCodeEnvUtils;
import com.daltetra.dip.code.StandardPythonInterpreter;
import com.daltetra.dip.dao.GeneralSettingsDAO.AbstractCodeEnvExtraSettings;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * This class generates a Dockerfile fragment to build a codeenv
 */
public abstract class BaseDockerFilePreparer {

    private static DKULogger logger = DKULogger.getLogger("dku.containers.dockerfilepreparer");

    /**
     * Root of every env inside the image; image paths are formed as WORKDIR + "/" + envDir, so
     * envDir is expected to be a relative path.
     */
    public static final String WORKDIR = "/opt/daltetra";

    /**
     * These paths are relative to envDir. They serve as build-directory-relative sources and,
     * prefixed with WORKDIR, as image paths. For an envDir of "env" this gives
     * env/conda.packages.txt and /opt/daltetra/env/conda.packages.txt.
     */
    public final String getCondaPackagesFile() {
        return envDir + "/conda.packages.txt";
    }

    /**
     * Written by the Python builder and copied to envDir/ in the image; the pip command reads it
     * by this same relative path.
     */
    public final String getPipPackagesFile() {
        return envDir + "/pip.packages.txt";
    }

    /**
     * Written by the R builder and passed by this relative path as an argument to
     * install-packages-if-needed.sh.
     */
    public final String getRPackagesFile() {
        return envDir + "/R.packages.txt";
    }

    /**
     * Written into buildDir only when the resources mode is INIT, the init script is not empty and
     * running it is allowed.
     */
    public final String getResourcesInitScriptFile() {
        return envDir + "/resources_init.py";
    }

    /**
     * Nothing in this class writes this file. It is copied only if it already exists in buildDir,
     * and the Python builder then parses it to emit ENV lines.
     */
    public final String getResourcesEnvJsonFile() {
        return envDir + "/resources_env.json";
    }

    /**
     * Only handed to the init script through DKU_CODE_ENV_RESOURCES_MODELS_META_PATH; this class
     * neither writes nor copies it.
     */
    public final String getResourcesModelMetaJsonFile() {
        return envDir + "/models_meta.json";
    }

    /**
     * Created in the image for every Python env; the buildDir copy is used only in COPY mode, and
     * only if that directory exists there.
     */
    public final String getResourcesDir() {
        return envDir + "/resources";
    }

    /**
     * The constructor guarantees this is a PythonEnvDesc or an REnvDesc, which makes the casts in
     * the builders and hooks match envLang.
     */
    protected final AbstractEnvDesc envDesc;
    /**
     * Must be non-null by the time a fragment is built, because both builders read extra options
     * or the CRAN mirror from it.
     */
    protected final AbstractCodeEnvExtraSettings envSettings;
    /**
     * condaEnvSpec may be null and is then left out; a null packageList is written as an empty
     * line; resourcesInitScript is read only in Python INIT mode.
     */
    protected final EnvSpecData<CodeEnvModel.AbstractEnvDesc> specData;

    /**
     * Derived from the runtime type of envDesc rather than passed in; prepareDockerFileFragment
     * uses it to choose the builder.
     */
    protected final EnvLang envLang;
    protected final String envName;
    protected final String envVersion;
    /**
     * The same relative path names the env's files inside buildDir and, under WORKDIR, inside the
     * image.
     */
    protected final String envDir;

    /**
     * Only envDesc is null-checked. A descriptor that is neither Python nor R throws an Error
     * here, so no instance can hold any other language.
     */
    public BaseDockerFilePreparer(AbstractEnvDesc envDesc,
            AbstractCodeEnvExtraSettings envSettings,
            EnvSpecData<AbstractEnvDesc> specData,
            String envName,
            String envVersion,
            String envDir) {
        this.envDesc = checkNotNull(envDesc);
        this.envSettings = envSettings;
        this.specData = specData;
        this.envName = envName;
        this.envVersion = envVersion;
        this.envDir = envDir;
        if (envDesc instanceof PythonEnvDesc) {
            envLang = EnvLang.PYTHON;
        } else if (envDesc instanceof REnvDesc) {
            envLang = EnvLang.R;
        } else {
            throw new Error("unreachable");
        }
    }

    /**
     * Emits the COPY only when a file of this name already exists in buildDir; a missing file is
     * skipped silently.
     */
    private void copyResourcesEnvJsonFile(StringBuilder build, File buildDir) {
        File resourcesEnvJsonFile = DKUFileUtils.getWithin(buildDir, getResourcesEnvJsonFile());
        if (resourcesEnvJsonFile.exists()) {
            build.append("COPY ").append(getResourcesEnvJsonFile()).append(" ").append(WORKDIR + "/" + getResourcesEnvJsonFile()).append("\n");
        }
    }

    /**
     * Serializes the env's language, name and version to a per-env file in buildDir and copies it
     * to a fixed name in the image. For example, an env named myenv gives the source
     * dku-codeenv-ref.myenv.json, which lands at envDir/dku-codeenv-ref.json.
     */
    private void copyCodeEnvRefJsonFile(StringBuilder build, File buildDir) throws IOException {
        EnvFullRef envRef = new EnvFullRef(envLang, envName, envVersion);
        String srcFile = "dku-codeenv-ref." + envName + ".json";
        File envRefFile = new File(buildDir, srcFile);
        JSON.prettyToFile(envRef, envRefFile);
        build.append("COPY ").append(srcFile).append(" ").append(envDir).append("/").append("dku-codeenv-ref.json").append("\n");

    }

    /**
     * Supplies the interpreter and creation script that go into the virtualenv creation command on
     * the non-conda Python path.
     */
    protected abstract VirtualEnvParams getVirtualEnvParams();

    /**
     * Used as PYTHONPATH when the resources init script runs during the image build.
     */
    protected abstract String getPythonBasePackageDir();

    /**
     * Holder for the two values returned by getVirtualEnvParams. It is a non-static inner class,
     * so each instance belongs to a preparer.
     */
    protected class VirtualEnvParams {
        public String createVirtualEnvScript;
        public String pythonExec;

        public VirtualEnvParams(String createVirtualEnvScript, String pythonExec) {
            this.createVirtualEnvScript = createVirtualEnvScript;
            this.pythonExec = pythonExec;

        }
    }

    /**
     * Directory prefix of install-packages-if-needed.sh in the R install step. The default yields
     * build/install-packages-if-needed.sh, and subclasses may override it.
     */
    protected String getRScriptRootDir() {
        return "build";
    }

    /**
     * Emits the Python fragment and writes its input files to buildDir as it goes. Conda envs get
     * a Miniconda install, a conda env pinned to the interpreter's Python version and a conda
     * package install. Other envs get a virtualenv. Both then run pip through the env's own
     * interpreter, copy the reference file, set up resources and turn the resources env JSON into
     * ENV lines.
     */
    public String preparePythonDockerFileFragment(File buildDir) throws IOException {
        PythonEnvDesc envDesc = (PythonEnvDesc) this.envDesc;

        // CUSTOM interpreters have no version to pin, so they fail with IllegalArgumentException
        // before anything is written to buildDir.
        checkArgument(envDesc.pythonInterpreter != StandardPythonInterpreter.CUSTOM, "Building Docker image of custom Python interpreter is not supported");

        StringBuilder build = new StringBuilder();
        // One builder serves two package files in turn; the conda path empties it once the conda
        // list has been written.
        StringBuilder packages = new StringBuilder();

        // The timestamp differs on every build, so Docker's layer cache cannot reuse this line or
        // any line after it. The chosen location therefore decides how much of the image is
        // rebuilt each time.
        if (envDesc.containerCacheBustingLocation == ContainerCacheBustingLocation.BEGINNING) {
            build.append("ENV DKU_IMAGE_BUILD_TIMESTAMP=" + System.currentTimeMillis() + "\n\n");
        }

        // Predefined hooks, such as CUDA repositories or older Python installs, are emitted before
        // the user's own prepend fragment.
        applyAtStartContainerHooks(build, buildDir);
        applyCustomAtStartContainerHooks(build);
        if (envDesc.containerCacheBustingLocation == ContainerCacheBustingLocation.AFTER_START_DOCKERFILE) {
            build.append("ENV DKU_IMAGE_BUILD_TIMESTAMP=" + System.currentTimeMillis() + "\n\n");
        }
        if (envDesc.conda) {
            build.append("# Conda install\n");

            // The Miniconda installation steps come from a bundled resource file and are inlined
            // verbatim.
            String condaInstall = DKUFileUtils.readFileToStringUTF8(ApplicationConfigurator.getResourceFile("container-exec", "env-image", "Miniconda.Dockerfile"));
            build.append('\n').append(condaInstall).append('\n');

            // Creates the env at WORKDIR/envDir; for example, envDir env gives /opt/daltetra/env
            // with the interpreter's Python version.
            build.append("RUN /opt/conda/bin/conda create --prefix ")
                    .append(WORKDIR).append("/").append(envDir)
                    .append(" -y python=")
                    .append(StandardPythonInterpreter.getPythonVersion(envDesc.pythonInterpreter))
                    .append("\n");

            generateBeforePackagesContainerHooks(build);
            generateCustomBeforePackagesContainerHooks(build);
            build.append("# Conda packages\n");
            // A null conda spec omits only its own block; the mandatory conda packages are always
            // appended after it.
            if (specData.condaEnvSpec != null) {
                packages.append(specData.condaEnvSpec).append('\n');
            }
            packages.append(CONDA_PYTHON.getMandatoryPackageList(envDesc)).append('\n');

            // The list must exist in buildDir before the Docker build reads the COPY that follows.
            DKUFileUtils.writeFileUTF8(new File(buildDir, getCondaPackagesFile()), packages.toString(), true);
            build.append("COPY ").append(getCondaPackagesFile()).append(" ").append(envDir).append("/\n");

            // Exec form: the command items are joined with "\", \"", so items a and b become RUN
            // ["a", "b"].
            build.append("RUN [\"");
            List<String> condaInstallCommand = CONDA_PYTHON.getCondaInstallCommand(WORKDIR + "/" + envDir, null, envSettings.condaInstallExtraOptions, getCondaPackagesFile());
            // Overwrites the command's first element with the conda binary installed by the
            // Miniconda step, whatever executable the helper put there.
            condaInstallCommand.set(0, "/opt/conda/bin/conda");
            Joiner.on("\", \"").appendTo(build, condaInstallCommand);
            build.append("\"]\n");
            // Removes conda's package caches right after the install.
            build.append("RUN /opt/conda/bin/conda clean --all --yes\n");

            generateAfterCondaPackagesContainerHooks(build);
            generateCustomAfterCondaPackagesContainerHooks(build);
            // Reset so that the pip list written below holds only pip requirements and not the
            // conda list.
            packages = new StringBuilder();
        } else {
            build.append("# Virtualenv initialization\n");
            build.append("RUN [\"");

            // Requested only on the non-conda path; conda envs never call getVirtualEnvParams.
            VirtualEnvParams virtualEnvParams = getVirtualEnvParams();

            Joiner.on("\", \"").appendTo(build, CodeEnvPackageSystems.PIP.getVirtualenvCreationCommand(envDir, envDesc, envSettings.virtualenvCreateExtraOptions,
                    virtualEnvParams.pythonExec, virtualEnvParams.createVirtualEnvScript, true));
            build.append("\"]\n");

            generateBeforePackagesContainerHooks(build);
            generateCustomBeforePackagesContainerHooks(build);
        }

        build.append("# Pip packages\n");
        // A null packageList becomes an empty line, so the file always holds at least the
        // mandatory pip packages.
        packages.append(Objects.toString(specData.packageList, "")).append('\n');
        packages.append(CodeEnvPackageSystems.PIP.getMandatoryPackageList(envDesc)).append('\n');
        DKUFileUtils.writeFileUTF8(new File(buildDir, getPipPackagesFile()), packages.toString(), true);

        build.append("COPY ").append(getPipPackagesFile()).append(" ").append(envDir).append("/\n");
        build.append("RUN [\"");
        // Reads the requirements by the envDir-relative path they were just copied to.
        List<String> pipInstallCommand = CodeEnvPackageSystems.PIP.getPipInstallCommand(envDir, envSettings.pipInstallExtraOptions, false,
                shouldDisablePipCache(), getPipPackagesFile());
        // pip is run through the env's own interpreter in the image, which is
        // /opt/daltetra/<envDir>/bin/python.
        pipInstallCommand.set(0, WORKDIR + "/" + envDir + "/bin/python");

        Joiner.on("\", \"").appendTo(build, pipInstallCommand);
        build.append("\"]\n");

        // Runs on the conda and virtualenv paths alike, after pip has finished.
        copyCodeEnvRefJsonFile(build, buildDir);
        if (envDesc.containerCacheBustingLocation == ContainerCacheBustingLocation.AFTER_PACKAGES) {
            build.append("ENV DKU_IMAGE_BUILD_TIMESTAMP=" + System.currentTimeMillis() + "\n\n");
        }
        generateAfterPackagesContainerHooks(build);
        generateCustomAfterPackagesContainerHooks(build);
        if (envDesc.containerCacheBustingLocation == ContainerCacheBustingLocation.AFTER_AFTER_PACKAGES_DOCKERFILE) {
            build.append("ENV DKU_IMAGE_BUILD_TIMESTAMP=" + System.currentTimeMillis() + "\n\n");
        }

        build.append("# Code environment resources\n");
        // Created in every resources mode, so the chown further down always has a directory to act
        // on.
        build.append("RUN mkdir -p " + WORKDIR + "/" + getResourcesDir() + "\n");
        // Looked up once before the mode branches; whether it exists is checked again after them
        // to decide on the ENV lines.
        File resourcesEnvJsonFile = DKUFileUtils.getWithin(buildDir, getResourcesEnvJsonFile());

        // INIT runs a script during the build, COPY copies a prepared resources directory, and
        // NONE copies only the env JSON. Any other value adds nothing in this block.
        if (envDesc.dockerImageResources == PythonEnvDesc.DockerImageResourcesOptions.INIT) {
            // An empty script skips the whole INIT branch and only logs at info level.
            if (!specData.resourcesInitScript.isEmpty()) {
                // When the init script may not run, the fragment gets a comment recording the
                // skip, and a warning is logged, instead of a COPY and a RUN.
                if (PythonCodeEnvUtils.isAllowedToRunResourcesInitScript()) {
                    // copy init script to build
                    DKUFileUtils.writeFileUTF8(DKUFileUtils.getWithin(buildDir, getResourcesInitScriptFile()), specData.resourcesInitScript, true);
                    build.append("COPY ").append(getResourcesInitScriptFile()).append(" ").append(envDir).append("/\n");
                    // if needed, add run init script
                    if (shouldRunInitScriptWhenBuildingImage(envDesc)) {
                        // In a shell-form RUN, the leading NAME=value words set variables for this
                        // one command only; they are not kept in the image. An example is `RUN
                        // DKU_CODE_ENV_RESOURCES_PATH=/opt/daltetra/<envDir>/resources ...
                        // /opt/daltetra/<envDir>/bin/python
                        // /opt/daltetra/<envDir>/resources_init.py`.
                        build.append("RUN ");
                        List<String> resourcesInitCommand = new ArrayList<>();
                        resourcesInitCommand.add("DKU_CODE_ENV_RESOURCES_PATH=" + WORKDIR + "/" + getResourcesDir());
                        resourcesInitCommand.add("DKU_CODE_ENV_RESOURCES_ENV_VARS_PATH=" + WORKDIR + "/" + getResourcesEnvJsonFile());
                        resourcesInitCommand.add("DKU_CODE_ENV_RESOURCES_MODELS_META_PATH=" + WORKDIR + "/" + getResourcesModelMetaJsonFile());
                        // Lets the init script import from the subclass's base package directory
                        // while it runs.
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
        } else if (envDesc.dockerImageResources == PythonEnvDesc.DockerImageResourcesOptions.COPY) {
            // Copied only when buildDir holds the directory; otherwise the image keeps the empty
            // directory made by the mkdir above.
            File resourcesDirectory = DKUFileUtils.getWithin(buildDir, getResourcesDir());
            if (resourcesDirectory.exists()) {
                build.append("COPY ").append(getResourcesDir()).append(" ").append(WORKDIR + "/" + getResourcesDir()).append("\n");
            }
            copyResourcesEnvJsonFile(build, buildDir);
        } else if (envDesc.dockerImageResources == PythonEnvDesc.DockerImageResourcesOptions.NONE) {
            copyResourcesEnvJsonFile(build, buildDir);
        }
        // Comes after every resource step, so whatever the init script produced or COPY brought in
        // ends up owned by daltetra:daltetra.
        build.append("RUN chown -R daltetra:daltetra " + WORKDIR + "/" + getResourcesDir() + "\n");

        // Each variable read from the JSON is resolved against the image's resources path and
        // emitted unquoted as ENV name=value, one line per entry.
        if (resourcesEnvJsonFile.exists()) {
            CodeEnvModel.CodeEnvResourcesEnvVariables resourcesEnvVariables = JSON.parseFile(resourcesEnvJsonFile, CodeEnvResourcesEnvVariables.class);
            resourcesEnvVariables.resolveUnsafe(WORKDIR + "/" + getResourcesDir()).forEach((envVariableName, envVariableValue) -> {
                build.append("ENV ").append(envVariableName).append("=").append(envVariableValue).append("\n");
            });
        }

        // Predefined end hooks (CUDA paths and links) are emitted before the user's at-end
        // fragment.
        generateAtEndContainerHooks(build);
        generateCustomAtEndContainerHooks(build);
        if (envDesc.containerCacheBustingLocation == ContainerCacheBustingLocation.END) {
            build.append("ENV DKU_IMAGE_BUILD_TIMESTAMP=" + System.currentTimeMillis() + "\n\n");
        }
        return build.toString();
    }

    /**
     * Default handed to the pip install command builder; subclasses may override it.
     */
    protected boolean shouldDisablePipCache() {
        return false;
    }

    /**
     * Returning false still copies the init script into the image but adds no RUN for it.
     */
    protected boolean shouldRunInitScriptWhenBuildingImage(PythonEnvDesc envDesc) {
        return true;
    }

    /**
     * Emits the R fragment in the same order and with the same cache-busting points as Python, but
     * with no predefined hooks and no resources. Conda envs get r-base from the r channel. Other
     * envs get a directory tree with R and Rscript links to wrapper scripts. Packages are
     * installed by a shell script given the env dir, the conda flag, the package file and the CRAN
     * mirror.
     */
    public String prepareRDockerFileFragment(File buildDir) throws IOException {
        REnvDesc envDesc = (REnvDesc) this.envDesc;

        StringBuilder build = new StringBuilder();
        StringBuilder packages = new StringBuilder();

        if (envDesc.containerCacheBustingLocation == ContainerCacheBustingLocation.BEGINNING) {
            build.append("ENV DKU_IMAGE_BUILD_TIMESTAMP=" + System.currentTimeMillis() + "\n\n");
        }

        applyCustomAtStartContainerHooks(build);
        if (envDesc.containerCacheBustingLocation == ContainerCacheBustingLocation.AFTER_START_DOCKERFILE) {
            build.append("ENV DKU_IMAGE_BUILD_TIMESTAMP=" + System.currentTimeMillis() + "\n\n");
        }
        if (envDesc.conda) {
            build.append("# Conda install\n");

            String condaInstall = DKUFileUtils.readFileToStringUTF8(ApplicationConfigurator.getResourceFile("container-exec", "env-image", "Miniconda.Dockerfile"));
            build.append('\n').append(condaInstall).append('\n');

            // No R version is pinned here; conda chooses the r-base version.
            build.append("RUN /opt/conda/bin/conda create --prefix ")
                    .append(WORKDIR).append("/").append(envDir)
                    .append(" -y --channel r r-base")
                    .append("\n");

            generateCustomBeforePackagesContainerHooks(build);
            build.append("# Conda packages\n");
            if (specData.condaEnvSpec != null) {
                packages.append(specData.condaEnvSpec).append('\n');
            }
            packages.append(CONDA_R.getMandatoryPackageList(envDesc)).append('\n');

            DKUFileUtils.writeFileUTF8(new File(buildDir, getCondaPackagesFile()), packages.toString(), true);
            build.append("COPY ").append(getCondaPackagesFile()).append(" ").append(envDir).append("/\n");

            build.append("RUN [\"");
            // Unlike the Python path, this passes "r" as the second argument instead of null.
            List<String> condaInstallCommand = CodeEnvPackageSystems.CONDA_R.getCondaInstallCommand(WORKDIR + "/" + envDir, "r", envSettings.condaInstallExtraOptions, getCondaPackagesFile());
            condaInstallCommand.set(0, "/opt/conda/bin/conda");
            Joiner.on("\", \"").appendTo(build, condaInstallCommand);
            build.append("\"]\n");
            build.append("RUN /opt/conda/bin/conda clean --all --yes\n");
            generateCustomAfterCondaPackagesContainerHooks(build);
            packages = new StringBuilder();
        } else {
            build.append("# R env install\n");
            // Creates R.lib, bin and lib/R/library under the env, so the wrapper COPY lines and
            // the package install have targets.
            build.append("RUN mkdir -p ").append(WORKDIR).append("/").append(envDir).append("/R.lib ")
                    .append(WORKDIR).append("/").append(envDir).append("/bin ")
                    .append(WORKDIR).append("/").append(envDir).append("/lib/R/library").append('\n');
            // The wrapper scripts are copied into buildDir first, because the COPY lines below
            // take their sources from there.
            FileUtils.copyFile(ApplicationConfigurator.getResourceFile("container-exec", "env-image", "R-code-env-wrapper.sh"), new File(buildDir, "R-code-env-wrapper.sh"));
            FileUtils.copyFile(ApplicationConfigurator.getResourceFile("container-exec", "env-image", "Rscript-code-env-wrapper.sh"),
                    new File(buildDir, "Rscript-code-env-wrapper.sh"));

            build.append("COPY ").append("R-code-env-wrapper.sh ").append(WORKDIR).append("/").append(envDir).append("/bin/\n");
            build.append("COPY ").append("Rscript-code-env-wrapper.sh ").append(WORKDIR).append("/").append(envDir).append("/bin/\n");

            // Links R and Rscript to their wrappers and makes every file in bin executable, all in
            // one sh -c step.
            build.append("RUN [\"/bin/sh\", \"-c\", ").append("\"cd ").append(WORKDIR).append("/").append(envDir).append("/bin/")
                    .append(" && ln -s R-code-env-wrapper.sh R && ln -s Rscript-code-env-wrapper.sh Rscript")
                    .append(" && chmod a+x *\"]\n");

            generateCustomBeforePackagesContainerHooks(build);
        }

        build.append("# R packages\n");
        packages.append(Objects.toString(specData.packageList, "")).append('\n');
        packages.append(CodeEnvPackageSystems.R.getMandatoryPackageList(envDesc)).append('\n');

        DKUFileUtils.writeFileUTF8(new File(buildDir, getRPackagesFile()), packages.toString(), true);
        build.append("COPY ").append(getRPackagesFile()).append(" ").append(envDir).append("/\n");
        // Exec form with five arguments, and envDesc.conda is printed as true or false. For
        // example: ["build/install-packages-if-needed.sh", "env", "false", "env/R.packages.txt",
        // "<mirror>"].
        build.append(String.format("RUN [\"%s/install-packages-if-needed.sh\", \"%s\", \"%s\", \"%s\", \"%s\"]\n",
                getRScriptRootDir(), envDir, envDesc.conda, getRPackagesFile(), envSettings.cranMirrorURL));

        copyCodeEnvRefJsonFile(build, buildDir);
        if (envDesc.containerCacheBustingLocation == ContainerCacheBustingLocation.AFTER_PACKAGES) {
            build.append("ENV DKU_IMAGE_BUILD_TIMESTAMP=" + System.currentTimeMillis() + "\n\n");
        }

        generateCustomAfterPackagesContainerHooks(build);
        if (envDesc.containerCacheBustingLocation == ContainerCacheBustingLocation.AFTER_AFTER_PACKAGES_DOCKERFILE) {
            build.append("ENV DKU_IMAGE_BUILD_TIMESTAMP=" + System.currentTimeMillis() + "\n\n");
        }

        generateCustomAtEndContainerHooks(build);
        if (envDesc.containerCacheBustingLocation == ContainerCacheBustingLocation.END) {
            build.append("ENV DKU_IMAGE_BUILD_TIMESTAMP=" + System.currentTimeMillis() + "\n\n");
        }
        return build.toString();
    }

    /**
     * Dispatches on envLang; the final Error is unreachable because the constructor sets only
     * PYTHON or R.
     */
    public String prepareDockerFileFragment(File buildDir) throws IOException {
        if (envLang.equals(EnvLang.PYTHON)) {
            return preparePythonDockerFileFragment(buildDir);
        } else if (envLang.equals(EnvLang.R)) {
            return prepareRDockerFileFragment(buildDir);
        }
        throw new Error("Unreachable");
    }

    /**
     * Empty extension points for subclasses; only the Python builder calls these three.
     */
    protected void generateBeforePackagesContainerHooks(StringBuilder b) {
    }

    protected void generateAfterCondaPackagesContainerHooks(StringBuilder b) {
    }

    protected void generateAfterPackagesContainerHooks(StringBuilder b) {

    }

    /**
     * Absolute env path in the image, for example /opt/daltetra/env for envDir env.
     */
    protected String getCodeEnvPath() {
        return WORKDIR + "/" + envDir;
    }

    /**
     * Emitted before every custom fragment except the at-start one, so user snippets can use
     * $CODE_ENV_PATH. Each call repeats the ENV line.
     */
    protected void generateCodeEnvPathDecl(StringBuilder b) {
        b.append("ENV CODE_ENV_PATH=\"" + getCodeEnvPath() + "\"\n");
    }

    /**
     * Casts to PythonEnvDesc, so only the Python builder may call it. Every CUDA-related hook adds
     * the runtime ENV block, and two hook types add the site-packages links first. Other hook
     * types add nothing here, and a hook listed twice emits its lines twice.
     */
    protected void generateAtEndContainerHooks(StringBuilder b) {
        PythonEnvDesc pyEnvDesc = (PythonEnvDesc) envDesc;
        String codeEnvPath = getCodeEnvPath();

        for (CodeEnvModel.PredefinedContainerHook hook : pyEnvDesc.predefinedContainerHooks) {
            if (hook.type == null) continue; // skip hooks with an unknown type
            switch (hook.type) {
                case SYSTEM_LEVEL_CUDA_112_CUDNN_811 -> generateCUDARuntimeBlurb(b);
                case SYSTEM_LEVEL_CUDA_118_CUDNN_870 -> generateCUDARuntimeBlurb(b);
                case SYSTEM_LEVEL_CUDA_122_CUDNN_897 -> {
                    torchPathWorkaround(b, codeEnvPath);
                    generateCUDARuntimeBlurb(b);
                }
                case CUDA_SUPPORT_FOR_TORCH2_WITH_PYPI_NVIDIA_PACKAGES -> {
                    torchPathWorkaround(b, codeEnvPath);
                    generateCUDARuntimeBlurb(b);
                }
                case BASIC_GPU_ENABLING -> generateCUDARuntimeBlurb(b);
            }
        }

    }

    /**
     * Each RUN links a lib site-packages directory into lib64 only when the lib one exists, so
     * envs without these packages build unchanged. ln -sf replaces any existing link.
     */
    protected void torchPathWorkaround(StringBuilder b, String codeEnvPath) {
        b.append("# Workaround the torch RPATH packaging bug\n");
        b.append("RUN if test -d " + codeEnvPath + "/lib/python3.9/site-packages/cusparselt; then ln -sf " + codeEnvPath
                + "/lib/python3.9/site-packages/cusparselt " + codeEnvPath + "/lib64/python3.9/site-packages/cusparselt;"
                + "fi\n");
        b.append("RUN if test -d " + codeEnvPath + "/lib/python3.9/site-packages/nvidia; then ln -sf " + codeEnvPath
                + "/lib/python3.9/site-packages/nvidia " + codeEnvPath + "/lib64/python3.9/site-packages/nvidia;"
                + "fi\n");
        b.append("RUN if test -d " + codeEnvPath + "/lib/python3.8/site-packages/nvidia; then ln -sf " + codeEnvPath
                + "/lib/python3.8/site-packages/nvidia " + codeEnvPath + "/lib64/python3.8/site-packages/nvidia;"
                + "fi\n");
    }

    /**
     * ${LD_LIBRARY_PATH:+:$LD_LIBRARY_PATH} adds a colon and the old value only when the variable
     * is set, so an unset variable leaves no trailing colon. The block is emitted once for each
     * matching hook.
     */
    protected void generateCUDARuntimeBlurb(StringBuilder b) {
        // Adds the system CUDA runtime to the environment
        b.append("# On GKE, TF needs explicit directions on where to find cuda runtime\n");
        b.append("ENV PATH=/usr/local/cuda/bin:${PATH} \\\n");
        b.append("    LD_LIBRARY_PATH=/usr/local/cuda/lib64${LD_LIBRARY_PATH:+:$LD_LIBRARY_PATH}\n");
        b.append("\n");
        b.append("# GKE containers expose the CUDA driver at this location\n");
        b.append("# https://cloud.google.com/kubernetes-engine/docs/how-to/gpus#cuda\n");
        b.append("ENV PATH=/usr/local/nvidia/bin:$PATH \\\n");
        b.append("    LD_LIBRARY_PATH=/usr/local/nvidia/lib64${LD_LIBRARY_PATH:+:$LD_LIBRARY_PATH}\n");

        b.append("\n");
        b.append("# EKS requires this in order to expose the CUDA driver in the container\n");
        b.append("# https://docs.aws.amazon.com/AmazonECS/latest/developerguide/ecs-gpu.html#gpu-considerations\n");
        b.append("ENV NVIDIA_DRIVER_CAPABILITIES=utility,compute\n");
    }

    /**
     * Casts to PythonEnvDesc and is called only from the Python builder. Each CUDA hook emits one
     * RUN that adds a package repository, installs the libraries, points /usr/local/cuda at the
     * installed release and cleans the cache. The Python support hooks delegate to
     * generatePythonSupportBlurb, which also copies a script into buildDir.
     */
    protected void applyAtStartContainerHooks(final StringBuilder build, final File buildDir) throws IOException {
        PythonEnvDesc pyEnvDesc = (PythonEnvDesc) envDesc;
        for (PredefinedContainerHook hook : pyEnvDesc.predefinedContainerHooks) {
            if (hook.type == null) continue; // skip hooks with an unknown type
            switch (hook.type) {
                case SYSTEM_LEVEL_CUDA_112_CUDNN_811 -> {
                    build.append("RUN dnf install -y dnf-plugins-core && dnf config-manager --add-repo https://developer.download.nvidia.com/compute/cuda/repos/rhel8/x86_64/cuda-rhel8.repo \\\n");
                    build.append(
                            "&& yum install -y cuda-libraries-11-2 cuda-compat-11-2 libnccl cuda-nvtx-11-2 libcudnn8-8.1.1.33-1.cuda11.2 cuda-nvcc-11-2.x86_64 \\\n");
                    build.append("&& ln -sf cuda-11.2 /usr/local/cuda \\\n");
                    build.append("&& yum clean all\n\n");
                }
                case SYSTEM_LEVEL_CUDA_118_CUDNN_870 -> {
                    build.append("RUN dnf install -y dnf-plugins-core && dnf config-manager --add-repo https://developer.download.nvidia.com/compute/cuda/repos/rhel8/x86_64/cuda-rhel8.repo \\\n");
                    // In sh, && and || have equal precedence and group from the left, so this ||
                    // true lets the chain go on after a failure of this sed or of any earlier
                    // step.
                    build.append("&& sed /libcudnn8-.*cuda11/d -i /etc/dnf/plugins/versionlock.list || true \\\n");
                    build.append(
                            "&& yum install -y cuda-libraries-11-8 cuda-compat-11-8 libnccl cuda-nvtx-11-8 libcudnn8-8.7.0.84-1.cuda11.8 cuda-nvcc-11-8.x86_64 \\\n");
                    build.append("&& ln -sf cuda-11.8 /usr/local/cuda \\\n");
                    build.append("&& ln -sf /usr/local/cuda/lib64/libnvrtc.so.11.8.89 /usr/local/cuda/lib64/libnvrtc.so \\\n");
                    build.append("&& yum clean all\n\n");
                }
                case SYSTEM_LEVEL_CUDA_122_CUDNN_897 -> {
                    build.append("RUN dnf install -y dnf-plugins-core && dnf config-manager --add-repo https://developer.download.nvidia.com/compute/cuda/repos/rhel8/x86_64/cuda-rhel8.repo \\\n");
                    build.append(
                            "&& yum install -y cuda-libraries-12-2 cuda-compat-12-2 libnccl cuda-nvtx-12-2 libcudnn8-8.9.7.29-1.cuda12.2 cuda-nvcc-12-2.x86_64 \\\n");
                    build.append("&& ln -sf cuda-12.2 /usr/local/cuda \\\n");
                    build.append("&& yum clean all\n\n");
                }
                case PYTHON36_SUPPORT -> generatePythonSupportBlurb(build, buildDir, "python3.6");
                case PYTHON37_SUPPORT -> generatePythonSupportBlurb(build, buildDir, "python3.7");
                case PYTHON38_SUPPORT -> generatePythonSupportBlurb(build, buildDir, "python3.8");
            }
        }
    }

    /**
     * Appends the user's at-start snippet verbatim between marker comments; null or blank text
     * adds nothing. Unlike the other custom hooks, it emits no CODE_ENV_PATH line.
     */
    protected void applyCustomAtStartContainerHooks(final StringBuilder build) {
        if (isNotBlank(envDesc.dockerfileAtStart)) {
            build.append("# Env-specific prepend Dockerfile fragment\n");
            build.append(envDesc.dockerfileAtStart);
            build.append("\n");
            build.append("# End of env-specific prepend Dockerfile fragment\n");
            build.append("\n\n");
        }
    }

    /**
     * Called right after the env is created on each path, so CODE_ENV_PATH already names an
     * existing directory.
     */
    protected void generateCustomBeforePackagesContainerHooks(final StringBuilder build) {
        if (isNotBlank(envDesc.dockerfileBeforePackages)) {
            build.append("# Env-specific before-packages Dockerfile fragment\n");
            generateCodeEnvPathDecl(build);
            build.append(envDesc.dockerfileBeforePackages);
            build.append("\n");
            build.append("# End of env-specific before-packages Dockerfile fragment\n");
            build.append("\n\n");
        }
    }

    /**
     * Called only on the conda paths, after the conda package install and cache cleanup.
     */
    protected void generateCustomAfterCondaPackagesContainerHooks(final StringBuilder build) {
        if (isNotBlank(envDesc.dockerfileAfterCondaPackages)) {
            build.append("# Env-specific after-conda-packages Dockerfile fragment\n");
            generateCodeEnvPathDecl(build);
            build.append(envDesc.dockerfileAfterCondaPackages);
            build.append("\n");
            build.append("# End of env-specific after-conda-packages Dockerfile fragment\n");
            build.append("\n\n");
        }
    }

    /**
     * Called after the pip or R package install and the reference file copy.
     */
    protected void generateCustomAfterPackagesContainerHooks(final StringBuilder build) {
        if (isNotBlank(envDesc.dockerfileAfterPackages)) {
            build.append("# Env-specific after-packages Dockerfile fragment\n");
            generateCodeEnvPathDecl(build);
            build.append(envDesc.dockerfileAfterPackages);
            build.append("\n");
            build.append("# End of env-specific after-packages Dockerfile fragment\n");
            build.append("\n\n");
        }
    }

    /**
     * The last content hook; only an END timestamp can follow it.
     */
    protected void generateCustomAtEndContainerHooks(final StringBuilder build) {
        if (isNotBlank(envDesc.dockerfileAtEnd)) {
            build.append("# Env-specific at-end Dockerfile fragment\n");
            generateCodeEnvPathDecl(build);
            build.append(envDesc.dockerfileAtEnd);
            build.append("\n");
            build.append("# End of env-specific at-end Dockerfile fragment\n");
            build.append("\n\n");
        }
    }

    /**
     * Derives the script name from the command; for example, python3.8 becomes python38 and
     * build-python38.sh. The script is copied from resources into buildDir and then into
     * WORKDIR/build/ in the image. The emitted RUN does nothing when the command is already on the
     * PATH.
     */
    private void generatePythonSupportBlurb(final StringBuilder builder, final File buildDir, final String pythonCommand) throws IOException {
        final String pythonInstallVersion = pythonCommand.replaceAll("\\.", "");
        final String pythonInstallScriptName = "build-" + pythonInstallVersion + ".sh";

        FileUtils.copyFile(ApplicationConfigurator.getResourceFile("container-exec", pythonInstallScriptName), new File(buildDir, pythonInstallScriptName));
        builder.append("RUN mkdir -p ").append(WORKDIR).append("/build/\n");
        builder.append("COPY ").append(pythonInstallScriptName).append(" ").append(WORKDIR).append("/build/\n");

        builder.append("RUN if ! command -v ").append(pythonCommand).append(" >/dev/null 2>&1; then \\\n");
        // For python36 and python38, the OS VERSION_ID picks the route: 8.x installs the
        // distribution's devel package, 9.x runs the bundled script, and any other version fails
        // the build with exit 1. python37 always runs the script.
        if (pythonInstallVersion.equals("python36") || pythonInstallVersion.equals("python38")) {
            builder.append("        . /etc/os-release && case \"$VERSION_ID\" in \\\n");
            builder.append("            8*) dnf -y install ").append(pythonInstallVersion).append("-devel && dnf clean all;; \\\n");
            builder.append("            9*) ").append(getCustomPythonInstallCommand(pythonInstallScriptName)).append(";; \\\n");
            builder.append("            *) echo 2>&1 'OS version not supported'; exit 1;; \\\n");
            builder.append("        esac; \\\n");

        } else if (pythonInstallVersion.equals("python37")) {
            builder.append("        ").append(getCustomPythonInstallCommand(pythonInstallScriptName)).append("; \\\n");
        }
        builder.append("    fi\n");
    }

    /**
     * The log file is removed only when the script exits with 0; on failure the && chain stops
     * there, and the RUN, and so the build, fails.
     */
    private String getCustomPythonInstallCommand(String pythonInstallScriptName) {
        return WORKDIR + "/build/" + pythonInstallScriptName + " >/tmp/build-python.log && rm -f /tmp/build-python.log";
    }
}
