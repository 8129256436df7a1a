/*
 * Builds the Dockerfile text that installs one Python or R code environment into a container
 * image, and writes into the build directory every file that text COPYs (package lists, init
 * script, env reference JSON, R wrappers). The constructor fixes the language from the
 * description's type. The caller must then call the fragment method for that same language,
 * because each one casts envDesc to its own description class. Paths from the getters are relative
 * to envDir. They name both the file under buildDir and the COPY source, while image paths are
 * built as WORKDIR + "/" + that path. Both fragment methods return the text and end by copying the
 * env reference JSON.
 */
package com.daltetra.dip.containers.exec;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvModel.AbstractEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvResourcesEnvVariables;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.REnvDesc;
import com.daltetra.dip.code.CodeEnvPackageSystems;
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
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Utility class that manages the creation of the file structure and docker-file content
 */
public class ContainerExecDockerFilePreparer {

    /**
     * Container root under which every envDir-relative path is placed. For envDir
     * "code-envs/python/foo", the env lives at /opt/daltetra/code-envs/python/foo.
     */
    public static final String WORKDIR = "/opt/daltetra";

    // ****** PUBLIC FACING FILENAMES

    public final String getCondaPackagesFile()         { return envDir + "/conda.packages.txt"; }
    /**
     * Like getCondaPackagesFile, each getter prefixes envDir, so for envDir "code-envs/python/foo"
     * this returns "code-envs/python/foo/pip.packages.txt".
     */
    public final String getPipPackagesFile()           { return envDir + "/pip.packages.txt"; }
    public final String getRPackagesFile()             { return envDir + "/R.packages.txt"; }

    /**
     * Resource paths follow the same pattern; resources_env.json is only read here, never written,
     * so it is used only when something else has placed it under buildDir.
     */
    public final String getResourcesInitScriptFile()      { return envDir + "/resources_init.py"; }
    public final String getResourcesEnvJsonFile()         { return envDir + "/resources_env.json"; }
    public final String getResourcesModelMetaJsonFile()   { return envDir + "/models_meta.json"; }
    public final String getResourcesDir()           { return envDir + "/resources"; }

    /**
     * All fields are set once in the constructor; only envDesc is null-checked, and envSettings
     * and specData are dereferenced later by the fragment methods.
     */
    protected final CodeEnvModel.AbstractEnvDesc                    envDesc;
    protected final GeneralSettingsDAO.AbstractCodeEnvExtraSettings envSettings;
    protected final CodeEnvModel.EnvSpecData<AbstractEnvDesc>       specData;
    protected final EnvLang                                         envLang;
    protected final String                                          envName;
    protected final String                                          envVersion;
    protected final String                                          envDir;

    public ContainerExecDockerFilePreparer(CodeEnvModel.AbstractEnvDesc desc,
                                    GeneralSettingsDAO.AbstractCodeEnvExtraSettings envSettings,
                                    CodeEnvModel.EnvSpecData<CodeEnvModel.AbstractEnvDesc> specData, String envName, String envVersion, String envDir) {
        // Fails fast with a NullPointerException on a null description, before envLang is derived
        // from it.
        this.envDesc = Preconditions.checkNotNull(desc);
        this.envSettings = envSettings;
        this.specData = specData;
        this.envName = envName;
        this.envVersion = envVersion;
        this.envDir = envDir;
        // envLang follows from the runtime class: PythonEnvDesc gives PYTHON, REnvDesc gives R,
        // and any other subclass throws an Error.
        if (desc instanceof CodeEnvModel.PythonEnvDesc) {
            this.envLang = EnvLang.PYTHON;
        } else if (desc instanceof CodeEnvModel.REnvDesc) {
            this.envLang = EnvLang.R;
        } else {
            throw new Error("unreachable");
        }
    }

    /**
     * Emits a COPY of resources_env.json to its absolute path under WORKDIR, but only when the
     * file already exists in buildDir; otherwise nothing is appended.
     */
    private void copyResourcesEnvJsonFile(
        StringBuilder build,
        File buildDir
    ) {
        File resourcesEnvJsonFile  = DKUFileUtils.getWithin(buildDir, getResourcesEnvJsonFile());
        if (resourcesEnvJsonFile.exists()) {
            build.append("COPY ").append(getResourcesEnvJsonFile()).append(" " + WORKDIR + "/" + getResourcesEnvJsonFile())
                .append("\n");
        }
    }

    /**
     * Serialises language, name and version to dku-codeenv-ref.json at the root of buildDir,
     * overwriting any previous copy. It then copies that file into envDir/, so a later call in the
     * same buildDir replaces the earlier file.
     */
    private void copyCodeEnvRefJsonFile(
        StringBuilder build,
        File buildDir
    ) throws IOException {
        CodeEnvModel.EnvFullRef ref = new CodeEnvModel.EnvFullRef(envLang, envName, envVersion);
        File refFile = new File(buildDir, "dku-codeenv-ref.json");
        JSON.prettyToFile(ref, refFile);
        build.append("COPY ").
                append("dku-codeenv-ref.json").
                append(" ").
                append(envDir).append("/\n");
    }

    /**
     * Emits, in order: env creation (conda or virtualenv), pip install, the env reference file,
     * and, when an init script exists, the resources steps and ENV lines. The package files it
     * writes must stay in buildDir until the image is built.
     */
    public String preparePythonDockerFileFragment(File buildDir) throws IOException {

        PythonEnvDesc desc = (PythonEnvDesc) envDesc;

        // Rejected with an IllegalArgumentException before any file is written or text built.
        Preconditions.checkArgument(desc.pythonInterpreter != StandardPythonInterpreter.CUSTOM,
                                    "Building Docker image of custom Python interpreter is not supported");

        StringBuilder build = new StringBuilder();
        StringBuilder packages = new StringBuilder();


        // In the conda branch the conda list is written and installed first, then the same builder
        // is reused for pip.
        if (desc.conda) {

            // Install the default conda environment, some custom settings needed
            build.append("# Conda install\n");
            // The Miniconda Dockerfile resource is inlined verbatim, framed by blank lines, so its
            // instructions run before the conda create below.
            String condaInstall = DKUFileUtils.readFileToStringUTF8(ApplicationConfigurator.getResourceFile("container-exec", "env-image", "Miniconda.Dockerfile"));
            build.append('\n').append(condaInstall).append('\n');

            // Conda create
            build.append("RUN /opt/conda/bin/conda create --prefix ").append(WORKDIR).append("/").append(envDir).append(" -y python=").append(CodeEnvPackageSystems.getPythonVersion(desc.pythonInterpreter)).append("\n");

            // Install base packages + specList
            build.append("# Conda packages\n");
            // The conda package file is the user's spec followed by the mandatory conda packages,
            // one block per line.
            packages.append(specData.condaEnvSpec).append('\n');
            packages.append(CodeEnvPackageSystems.CONDA_PYTHON.getMandatoryPackageList(desc)).append('\n');

            DKUFileUtils.writeFileUTF8(new File(buildDir, getCondaPackagesFile()), packages.toString(), true);
            
            build.append("COPY ").append(getCondaPackagesFile()).append(" ").append(envDir).append("/\n");
            build.append("RUN [\"");
            // Targets the absolute env prefix inside the image; the channel argument is null here,
            // whereas the R variant passes "r".
            List<String> command = CodeEnvPackageSystems.CONDA_PYTHON.getCondaInstallCommand(WORKDIR + "/" + envDir, null, envSettings.condaInstallExtraOptions, getCondaPackagesFile());
            // Element 0 is overwritten so the RUN uses the conda binary installed by the Miniconda
            // fragment rather than whatever executable the helper put there.
            command.set(0, "/opt/conda/bin/conda"); // get exact path in docker container
            // Joining with `", "` between the opening `["` and closing `"]` gives exec form: a
            // list [a, b] becomes RUN ["a", "b"].
            com.google.common.base.Joiner.on("\", \"").appendTo(build, command);
            build.append("\"]\n");

            // Clean conda cache after install has been completed
            build.append("RUN /opt/conda/bin/conda clean --all --yes\n");

            // Without this reset the pip package file would also contain the conda spec lines
            // written above.
            packages = new StringBuilder(); // reset for pip install

        } else {

            // Virtualenv setup
            build.append("# Virtualenv initialization\n");
            // Virtualenv creation is emitted as one exec-form RUN; the helper receives envDir and
            // the extra options from envSettings.
            build.append("RUN [\"" );
            com.google.common.base.Joiner.on("\", \"").appendTo(build, CodeEnvPackageSystems.PIP.getVirtualenvCreationCommand(envDir, desc, envSettings.virtualenvCreateExtraOptions, "bin/python", "build/_create-virtualenv.sh", true));
            build.append("\"]\n" );
        }

        // Create Pip install list and copy into image
        build.append("# Pip packages\n");
        // A null packageList contributes an empty line instead of "null", followed by the
        // mandatory pip packages.
        packages.append(Objects.toString(specData.packageList,"")).append('\n');
        packages.append(CodeEnvPackageSystems.PIP.getMandatoryPackageList(desc)).append('\n');
        DKUFileUtils.writeFileUTF8(new File(buildDir, getPipPackagesFile()), packages.toString(), true);
        
        build.append("COPY ").append(getPipPackagesFile()).append(" ").append(envDir).append("/\n");
        build.append("RUN [\"");
        // Element 0 is replaced by the env's own interpreter path in the image, so packages
        // install into that env; for envDir "code-envs/python/foo" it becomes
        // /opt/daltetra/code-envs/python/foo/bin/python.
        List<String> command = CodeEnvPackageSystems.PIP.getPipInstallCommand(envDir, envSettings.pipInstallExtraOptions, false, getPipPackagesFile());
        command.set(0, WORKDIR + "/" + envDir + "/bin/python"); // get exact path in docker container
        com.google.common.base.Joiner.on("\", \"").appendTo(build, command);
        build.append("\"]\n");

        // Written and copied after the pip install, so the reference file is added in a later
        // layer than the installed packages.
        copyCodeEnvRefJsonFile(build, buildDir);

        // Copy Resources initialization script
        if (!specData.resourcesInitScript.isEmpty()) {
            build.append("# Code environment resources\n");
            // The resources directory is created in every mode below, so the later chown and COPY
            // steps always have a target.
            build.append("RUN mkdir -p " + WORKDIR + "/" + getResourcesDir() + "\n");

            DKUFileUtils.writeFileUTF8(DKUFileUtils.getWithin(buildDir, getResourcesInitScriptFile()), specData.resourcesInitScript, true);
            build.append("COPY ").append(getResourcesInitScriptFile()).append(" ").append(envDir).append("/\n");

            // Looked up once before the mode branches; its existence decides the ENV lines emitted
            // after them.
            File resourcesEnvJsonFile  = DKUFileUtils.getWithin(buildDir, getResourcesEnvJsonFile());

            // INIT runs the script during the image build; COPY ships the resources directory from
            // buildDir; NONE leaves the directory empty.
            if (desc.dockerImageResources == PythonEnvDesc.DockerImageResourcesOptions.INIT) {

                // Run resource initialization script if allowed
                if (PythonCodeEnvUtils.isAllowedToRunResourcesInitScript()) {
                    build.append("RUN ");

                    // Shell-form RUN with leading VAR=value assignments, so the variables apply
                    // only to that Python process, e.g.
                    // DKU_CODE_ENV_RESOURCES_PATH=/opt/daltetra/code-envs/python/foo/resources.
                    List<String> runCommand = new ArrayList<>();
                    // Add environnement variables
                    runCommand.add("DKU_CODE_ENV_RESOURCES_PATH=" + WORKDIR + "/" + getResourcesDir());
                    runCommand.add("DKU_CODE_ENV_RESOURCES_ENV_VARS_PATH=" + WORKDIR + "/" + getResourcesEnvJsonFile());
                    runCommand.add("DKU_CODE_ENV_RESOURCES_MODELS_META_PATH=" + WORKDIR + "/" + getResourcesModelMetaJsonFile());
                    runCommand.add("PYTHONPATH=" + WORKDIR + "/python");

                    // Run python with virtualenv
                    runCommand.add(WORKDIR + "/" + envDir + "/bin/python");
                    // The script runs from its absolute image path; the earlier COPY put it at
                    // envDir/, a relative destination that Docker resolves against the image's
                    // working directory.
                    runCommand.add(WORKDIR + "/" + getResourcesInitScriptFile());
                    Joiner.on(" ").appendTo(build, runCommand);
                    build.append("\n");
                    // Runs after the script so files it created are also handed to daltetra.
                    build.append("RUN chown -R daltetra " + WORKDIR + "/" + getResourcesDir() + "\n");
                } else {
                    // When running the init script is not allowed, the Dockerfile gets only a
                    // comment and a warning is logged; no chown is emitted, so the directory is
                    // left with whatever ownership mkdir gave it.
                    build.append("# Code environment resources have been disabled, skipping init script\n");
                    logger.warn("Code environment resources have been disabled but init script is not empty");
                }
            } else if (desc.dockerImageResources == PythonEnvDesc.DockerImageResourcesOptions.COPY) {
                // Copy resulting output
                File resourcesDirectory = DKUFileUtils.getWithin(buildDir, getResourcesDir());
                // Resources are copied only when the directory exists in buildDir;
                // resources_env.json is handled separately just below.
                if (resourcesDirectory.exists()) {
                    build.append("COPY --chown=daltetra ").append(getResourcesDir()).append(" " + WORKDIR + "/" + getResourcesDir()).append("\n");
                }
                copyResourcesEnvJsonFile(build, buildDir);
            } else if (desc.dockerImageResources == PythonEnvDesc.DockerImageResourcesOptions.NONE) {
                // The directory created by the mkdir above stays empty in this mode; it is only
                // handed to daltetra.
                build.append("RUN chown -R daltetra " + WORKDIR + "/" + getResourcesDir() + "\n");
                copyResourcesEnvJsonFile(build, buildDir);
            }

            // Copy Environment variables in Dockerfile ENV
            if (resourcesEnvJsonFile.exists()) {
                // Each entry resolved against the image's resources path becomes one ENV line,
                // e.g. ENV NAME=value. Values are appended unquoted, in the map's iteration order.
                CodeEnvResourcesEnvVariables envVars = JSON.parseFile(resourcesEnvJsonFile, CodeEnvResourcesEnvVariables.class);
                Map<String, String> allEnvVars = envVars.resolveUnsafe(WORKDIR + "/" + getResourcesDir());
                allEnvVars.forEach((envVariableName, envVariableValue) -> {build.append("ENV ").append(envVariableName).append("=").append(envVariableValue).append("\n");});
            }
        }

        // The fragment is returned as text; all side effects on buildDir have already happened.
        return build.toString();
    }

    /**
     * Mirrors the Python flow: conda env or plain R directories, then the R package install and
     * the env reference file; desc.conda is also passed to the install script.
     */
    public String prepareRDockerFileFragment(File buildDir) throws IOException {

        REnvDesc desc = (REnvDesc) envDesc;

        StringBuilder build = new StringBuilder();
        StringBuilder packages = new StringBuilder();

        if (desc.conda) {

            // Install the default conda environment, some custom settings needed
            build.append("# Conda install\n");
            String condaInstall = DKUFileUtils.readFileToStringUTF8(
                        ApplicationConfigurator.getResourceFile("container-exec", "env-image", "Miniconda.Dockerfile"));

            build.append('\n').append(condaInstall).append('\n');

            // Conda create
            build.append("RUN /opt/conda/bin/conda create --prefix ").append(WORKDIR).append("/").append(envDir).append(" -y --channel r r-base").append('\n');

            // Install base packages + specList
            build.append("# Conda packages\n");
            packages.append(specData.condaEnvSpec).append('\n');
            packages.append(CodeEnvPackageSystems.CONDA_R.getMandatoryPackageList(desc)).append('\n');

            DKUFileUtils.writeFileUTF8(new File(buildDir, getCondaPackagesFile()), packages.toString(), true);
            
            build.append("COPY ").append(getCondaPackagesFile()).append(" ").append(envDir).append("/\n");
            build.append("RUN [\"");
            // Passes "r" as the channel argument, unlike the Python variant's null, and again
            // swaps in the image's conda binary.
            List<String> command = CodeEnvPackageSystems.CONDA_R.getCondaInstallCommand(WORKDIR + "/" + envDir, "r", envSettings.condaInstallExtraOptions, getCondaPackagesFile());
            command.set(0, "/opt/conda/bin/conda"); // get exact path in docker container
            com.google.common.base.Joiner.on("\", \"").appendTo(build, command);
            build.append("\"]\n");


            // Clean conda cache after install has been completed
            build.append("RUN /opt/conda/bin/conda clean --all --yes\n");

            // Reset so the R package file below holds only the R packages, not the conda spec.
            packages = new StringBuilder(); // reset for R packages install

        } else {
            // Without conda, the env is laid out by hand: library directories, and a bin directory
            // whose R and Rscript come from wrapper scripts.
            build.append("# R env install\n");
            build.append("RUN mkdir -p ").append(WORKDIR).append("/").append(envDir).append("/R.lib ")
                    .append(WORKDIR).append("/").append(envDir).append("/bin ")
                    .append(WORKDIR).append("/").append(envDir).append("/lib/R/library")
                    .append('\n');

            // Wrapper scripts are copied into the buildDir root because COPY can only read files
            // inside the build context.
            FileUtils.copyFile(ApplicationConfigurator.getResourceFile("container-exec", "env-image", "R-code-env-wrapper.sh"),
                    new File(buildDir, "R-code-env-wrapper.sh"));
            FileUtils.copyFile(ApplicationConfigurator.getResourceFile("container-exec", "env-image", "Rscript-code-env-wrapper.sh"),
                    new File(buildDir, "Rscript-code-env-wrapper.sh"));
            build.append("COPY ").append("R-code-env-wrapper.sh ").
             append(WORKDIR).append("/").append(envDir).append("/bin/\n");
            build.append("COPY ").append("Rscript-code-env-wrapper.sh ").
             append(WORKDIR).append("/").append(envDir).append("/bin/\n");
            // The sh -c command links R and Rscript to the wrappers, then makes every file in bin
            // executable, including the links' targets.
            build.append("RUN [\"/bin/sh\", \"-c\", \"cd ").
              append(WORKDIR).append("/").append(envDir).append("/bin/")
              .append(" && ln -s R-code-env-wrapper.sh R && ln -s Rscript-code-env-wrapper.sh Rscript")
              .append(" && chmod a+x *\"]\n");
        }

        // Create R .packages file and copy into image
        build.append("# R packages\n");
        // Same layout as the pip file: the user list (null becomes empty), then the mandatory R
        // packages.
        packages.append(Objects.toString(specData.packageList,"")).append('\n');
        packages.append(CodeEnvPackageSystems.R.getMandatoryPackageList(desc)).append('\n');
        DKUFileUtils.writeFileUTF8(new File(buildDir, getRPackagesFile()), packages.toString(), true);
        
        build.append("COPY ").append(getRPackagesFile()).append(" ").append(envDir).append("/\n");
        // The install script receives envDir, the conda flag rendered as "true" or "false", the
        // package file path and the CRAN mirror from envSettings.
        build.append("RUN [\"build/install-packages-if-needed.sh\", \"" + envDir + "\", \"").append(desc.conda).append("\", \"")
             .append(getRPackagesFile()).append("\", \"").append(envSettings.cranMirrorURL).append("\"]\n");

        copyCodeEnvRefJsonFile(build, buildDir);

        return build.toString();
    }

    /**
     * Shared by all instances; used only to warn when a non-empty init script is skipped.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.containers.dockerfilepreparer");



}
