/*
 * Writes Python requirements.txt files into a generated-requirements tree under the install
 * directory named by the DKUINSTALLDIR environment variable. main first calls
 * initAndGetInstallDir, which builds a throwaway configuration folder and sets application
 * settings before any other work is done. It then makes three passes. The first copies the shipped
 * built-in requirement files for three interpreters. The second builds one file for each internal
 * env type and supported interpreter by appending mandatory pip packages to that env's spec. The
 * third builds template files for every interpreter, preset and core package set, with all output
 * folders resolved through getBasePath.
 */
package com.daltetra.dip.utils.codeenvs;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc.CorePythonPackagesSet;
import com.daltetra.dip.code.CodeEnvPackageSystems;
import com.daltetra.dip.code.DSSInternalCodeEnvsService.DSSInternalCodeEnv;
import com.daltetra.dip.code.DSSInternalCodeEnvsService.DSSInternalCodeEnvType;
import com.daltetra.dip.code.DesignNodeCodeEnvPackagePresets;
import com.daltetra.dip.code.DesignNodeCodeEnvPackagePresets.CodeEnvPackagePreset;
import com.daltetra.dip.code.StandardPythonInterpreter;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import static com.daltetra.dip.code.DSSInternalCodeEnvsService.getSupportedInterpreters;
import static com.daltetra.dip.utils.DKUFileUtils.mkdirs;
import static com.daltetra.dip.utils.DKUFileUtils.mkdirsParent;
import static com.daltetra.dip.utils.DKUFileUtils.readFileToStringUTF8;
import static com.daltetra.dip.utils.DKUFileUtils.writeFileUTF8;

/**
 * Generates code-env requirements files under the installation directory.
 */
public class DSSCodeEnvRequirementsGeneratorMain {

    public static void main(String[] args) throws Exception {
        File installDir = initAndGetInstallDir();

        // Copy built-in requirements
        for (StandardPythonInterpreter interpreter : List.of(
                StandardPythonInterpreter.PYTHON39,
                StandardPythonInterpreter.PYTHON310,
                StandardPythonInterpreter.PYTHON311
        )) {
            // The target is <interpreter>/builtin-server/requirements.txt. Its parent folder is
            // created first because Files.copy does not create missing directories.
            File builtInServerRequirementsFile = getBasePath(installDir, interpreter, "builtin-server")
                    .resolve("requirements.txt")
                    .toFile();
            mkdirsParent(builtInServerRequirementsFile);
            // The source is resources/builtin-python-env/dss-server/requirements-pyXY.txt.
            // REPLACE_EXISTING lets a rerun overwrite the earlier copy instead of failing because
            // the file already exists.
            Files.copy(getBuiltInRequirementsSourceFile(installDir, "dss-server", interpreter).toPath(),
                    builtInServerRequirementsFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);

            // The container-images source goes through the same steps into a separate
            // builtin-container folder.
            File builtInContainerRequirementsFile = getBasePath(installDir, interpreter, "builtin-container")
                    .resolve("requirements.txt")
                    .toFile();
            mkdirsParent(builtInContainerRequirementsFile);
            Files.copy(getBuiltInRequirementsSourceFile(installDir, "container-images", interpreter).toPath(),
                    builtInContainerRequirementsFile.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }

        // Generate internal requirements
        for (DSSInternalCodeEnvType internalCodeEnvType : DSSInternalCodeEnvType.values()) {
            DSSInternalCodeEnv internalCodeEnv = new DSSInternalCodeEnv(internalCodeEnvType);
            File resourceSpecFolder = internalCodeEnv.getResourceSpecFolder();
            // The spec requirements are read once per env type and reused for each of that type's
            // supported interpreters.
            String internalRequirementsString = readFileToStringUTF8(Paths.get(resourceSpecFolder.getAbsolutePath(), "spec", "requirements.txt").toFile());
            for (var interpreter : getSupportedInterpreters(internalCodeEnvType)) {
                // desc.json is parsed again for each interpreter. Only its interpreter field is
                // then overridden, so the mandatory package list matches that interpreter.
                PythonEnvDesc envDesc = JSON.parseFile(Paths.get(resourceSpecFolder.getAbsolutePath(), "desc.json").toFile(), PythonEnvDesc.class);
                envDesc.pythonInterpreter = interpreter;
                // The mandatory list is concatenated directly after the spec text with no
                // separator inserted here.
                String requirementsString = internalRequirementsString + CodeEnvPackageSystems.PIP.getMandatoryPackageList(envDesc);
                // The output folder is named after the internal env's code-env name.
                File requirementsFile = getBasePath(installDir, interpreter, internalCodeEnv.getCodeEnvName())
                        .resolve("requirements.txt")
                        .toFile();
                writeFileUTF8(requirementsFile, requirementsString, true);
            }
        }

        // Generate template requirements
        PythonEnvDesc envDesc = new PythonEnvDesc();
        // A single descriptor is shared and mutated across all the template loops. The conda flag
        // set here is also passed to the preset lookup.
        envDesc.installCorePackages = true;
        envDesc.conda = false;
        envDesc.installJupyterSupport = true;

        // This pass covers every StandardPythonInterpreter value, unlike the built-in pass, which
        // is limited to three.
        for (var interpreter : StandardPythonInterpreter.values()) {
            envDesc.pythonInterpreter = interpreter;
            // Presets are looked up from the interpreter, the conda flag and the "DEFAULT"
            // argument.
            final List<CodeEnvPackagePreset> presets = DesignNodeCodeEnvPackagePresets.forPython(interpreter, envDesc.conda, "DEFAULT");
            presets.forEach(preset -> {
                // writeFileUTF8 throws a checked IOException, which cannot leave the forEach
                // lambda. It is wrapped in a RuntimeException, which stops main.
                try {
                    for (CorePythonPackagesSet set : CorePythonPackagesSet.values()) {
                        envDesc.corePackagesSet = set;

                        String mandatoryPackagesString = CodeEnvPackageSystems.PIP.getMandatoryPackageList(envDesc);
                        // Mandatory packages come first, followed by a newline and then the
                        // preset's own requirements.
                        String presetRequirementsString = mandatoryPackagesString + "\n" + preset.getRequirementsString();

                        // Each preset gets a folder named by its lowercased id, holding one
                        // requirements_<set>.txt per core package set.
                        Path basePath = getBasePath(installDir, interpreter, preset.getId().toLowerCase());
                        File presetRequirementsFile = basePath
                                .resolve("requirements_" + set.toString() + ".txt")
                                .toFile();
                        writeFileUTF8(presetRequirementsFile, presetRequirementsString, true);
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
        }
    }

    /**
     * Resolves
     * <install>/resources/code-envs/python/generated-requirements/<interpreter>/<folderName>,
     * using the interpreter's toString() as a folder name.
     */
    private static Path getBasePath(File installDir, StandardPythonInterpreter interpreter, String folderName) {
        return Paths.get(
                installDir.getAbsolutePath(),
                "resources", "code-envs", "python", "generated-requirements", interpreter.toString(), folderName
        );
    }

    /**
     * The file name joins the major and minor digits with no separator. For example, major 3 and
     * minor 10 give requirements-py310.txt.
     */
    private static File getBuiltInRequirementsSourceFile(File installDir, String folderName, StandardPythonInterpreter interpreter) {
        return Paths.get(
                installDir.getAbsolutePath(),
                "resources", "builtin-python-env", folderName,
                String.format("requirements-py%d%d.txt", interpreter.getMajor(), interpreter.getMinor())
        ).toFile();
    }

    /**
     * Sets up a minimal configuration in a temporary folder and returns the canonical DSS installation directory
     * taken from the DKUINSTALLDIR environment variable.
     */
    public static File initAndGetInstallDir() throws IOException {
        String installDirStr = System.getenv("DKUINSTALLDIR");
        if (installDirStr == null) {
            // Stops before anything is created when the variable is missing.
            throw new RuntimeException("DKUINSTALLDIR is not set");
        } else {
            // The temporary directory becomes the base folder and holds an empty
            // config/dip.properties.
            Path dir = Files.createTempDirectory("generate_code_env_requirements");
            // getCanonicalFile resolves relative segments and links, so the returned directory is
            // an absolute, canonical path.
            File installDir = (new File(installDirStr)).getCanonicalFile();
            File propsFile = new File(dir.toFile(), "config/dip.properties");
            writeFileUTF8(propsFile, "", true);

            // Settings are applied in sequence, and touchProperties runs only after the properties
            // file has been written.
            DKUApp.setSecurityFlags(false, false, false);
            ApplicationConfigurator.setBaseFolder(dir.toString(), installDir.getAbsolutePath());
            ApplicationConfigurator.setProcessType(MainLoggingConfigurator.ProcessType.BACKEND);
            ApplicationConfigurator.touchProperties();
            // Creates the generated-requirements root ahead of the later writes.
            mkdirs(Paths.get(installDirStr + "/resources/code-envs/python/generated-requirements").toFile());
            return installDir;
        }
    }
}
