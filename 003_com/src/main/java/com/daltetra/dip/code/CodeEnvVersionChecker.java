/*
 * Decides whether an installed code env version folder matches an exported env directory, and
 * computes a hash of an env's package specification. The public check dispatches by language to a
 * Python or R routine; each requires a ready.txt marker, compares selected desc.json fields, then
 * compares the package and environment.spec files under the "actual" or "spec" subfolder chosen by
 * the spec mode, and ANDs the results. getCodeEnvSpecHash concatenates spec file contents, and for
 * Python some description fields, into one string and returns its MD5 hex digest. The class keeps
 * no state beyond a static logger, so its methods can be called in any order.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.code.CodeEnvModel.AbstractEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.EnvImportSpecificationMode;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.REnvDesc;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;

import static com.daltetra.dip.code.StandardPythonInterpreter.CUSTOM;
import static com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils.contentEquals;

public class CodeEnvVersionChecker {
    private static DKULogger logger = DKULogger.getLogger("dku.codeenvs.versioncheck");


    /**
     *
     * @param envLang language of the code env
     * @param versionFolder folder of the installed version
     * @param exportedEnvDir folder containing the desired env
     * @param specMode which package spec (actual or specified) to compare
     * @return true if the env is the one exported
     * @throws IOException
     */
    public boolean checkIfCodeEnvVersionIsUpToDate(EnvLang envLang, File versionFolder, File exportedEnvDir, EnvImportSpecificationMode specMode) throws IOException {
        logger.infoV("Checking if env lang=%s folder=%s matches export dir=%s", envLang, versionFolder, exportedEnvDir.getAbsolutePath());
        // A null language throws NullPointerException from the switch itself; any language other
        // than PYTHON or R reaches the default and throws an Error.
        switch (envLang) {
            case PYTHON:
                return checkIfPythonEnvVersionIsUpToDate(versionFolder, exportedEnvDir, specMode);
            case R:
                return checkIfREnvVersionIsUpToDate(versionFolder, exportedEnvDir, specMode);
            default:
                throw new Error("unreachable");
        }
    }

    /**
     * The installed side keeps its description files under a "desc" subfolder of the version
     * folder, while the exported side keeps them directly in the export directory, so paths are
     * built differently for each side.
     */
    boolean checkIfPythonEnvVersionIsUpToDate(File versionFolder, File exportedEnvDir, EnvImportSpecificationMode specMode) throws IOException {
        File versionDescFolder = new File(versionFolder, "desc");
        logger.infoV("Checking if env dir=%s matches export dir=%s", versionFolder, exportedEnvDir.getAbsolutePath());

        // The marker must be a regular file, so a directory named ready.txt still counts as not
        // ready and returns false before any comparison.
        File readyFile = new File(versionFolder, "ready.txt");
        if (!readyFile.isFile()) {
            logger.warnV("Version folder %s not ready (no marker file)", versionFolder);
            return false;
        }

        // Stays false when either desc.json is missing, which alone makes the whole result false.
        boolean descEquals = false;
        File versionDescFile = new File(versionDescFolder, "desc.json");
        File exportedDescFile = new File(exportedEnvDir, "desc.json");
        if (versionDescFile.exists() && exportedDescFile.exists()) {
            PythonEnvDesc versionDesc = JSON.parseFile(versionDescFile, PythonEnvDesc.class);
            PythonEnvDesc exportedDesc = JSON.parseFile(exportedDescFile, PythonEnvDesc.class);
            // Starts from the reference-spec flag and folds each further check in with &=, which
            // evaluates every comparison even after one has already failed.
            descEquals = versionDesc.useReferenceSpec == exportedDesc.useReferenceSpec;
            descEquals &= versionDesc.pythonInterpreter == exportedDesc.pythonInterpreter;
            // The custom interpreter value is only compared when the installed version uses the
            // CUSTOM interpreter.
            if (versionDesc.pythonInterpreter == CUSTOM) {
                descEquals &= versionDesc.customInterpreter.equals(exportedDesc.customInterpreter);
            }
            descEquals &= versionDesc.installCorePackages == exportedDesc.installCorePackages;
            descEquals &= versionDesc.installJupyterSupport == exportedDesc.installJupyterSupport;
            // The core package set only matters when core packages are installed; two descs with
            // installCorePackages false but different sets still match.
            if (versionDesc.installCorePackages) {
                descEquals &= versionDesc.corePackagesSet == exportedDesc.corePackagesSet;
            }
            descEquals &= versionDesc.predefinedContainerHooks.equals(exportedDesc.predefinedContainerHooks);
            descEquals &= haveSameContainerCustomization(versionDesc, exportedDesc);
        }
        boolean reqEquals = false;
        boolean condaEquals = false;
        // A mode other than ACTUAL or SPECIFIED leaves both flags false, so the method returns
        // false.
        switch (specMode) {
            case ACTUAL: {
                // Both sides are read from the same subfolder name, so an ACTUAL check never
                // compares against a "spec" file.
                reqEquals = fileEquals(DKUFileUtils.getWithin(exportedEnvDir, "actual", EnvLang.PYTHON.getPackageFileName()),
                        DKUFileUtils.getWithin(versionDescFolder, "actual", EnvLang.PYTHON.getPackageFileName()));
                // Commons contentEquals returns true when neither file exists and false when only
                // one does, so envs without a conda spec on both sides still match here.
                condaEquals = fileEquals(DKUFileUtils.getWithin(exportedEnvDir, "actual", "environment.spec"),
                        DKUFileUtils.getWithin(versionDescFolder, "actual", "environment.spec"));
                break;
            }
            case SPECIFIED: {
                reqEquals = fileEquals(DKUFileUtils.getWithin(exportedEnvDir, "spec", EnvLang.PYTHON.getPackageFileName()),
                        DKUFileUtils.getWithin(versionDescFolder, "spec", EnvLang.PYTHON.getPackageFileName()));
                condaEquals = fileEquals(DKUFileUtils.getWithin(exportedEnvDir, "spec", "environment.spec"),
                        DKUFileUtils.getWithin(versionDescFolder, "spec", "environment.spec"));
                break;
            }
        }

        // The init script is always taken from "spec", whatever the spec mode.
        File exportedResourcesInitScript = DKUFileUtils.getWithin(exportedEnvDir, "spec", "resources_init.py");
        File versionResourcesInitScript = DKUFileUtils.getWithin(versionDescFolder, "spec", "resources_init.py");
        // When neither side has the script, the three-way result is used; when only one side has
        // it, contentEquals returns false and the env is reported out of date.
        if (exportedResourcesInitScript.exists() || versionResourcesInitScript.exists()) {
            boolean resourcesInitEquals = fileEquals(exportedResourcesInitScript, versionResourcesInitScript);
            logger.infoV("descEquals=%s reqEquals=%s condaEquals=%s resourcesInitEquals=%s", descEquals, reqEquals, condaEquals, resourcesInitEquals);
            return descEquals && reqEquals && condaEquals && resourcesInitEquals;
        }

        logger.infoV("descEquals=%s reqEquals=%s condaEquals=%s", descEquals, reqEquals, condaEquals);
        return descEquals && reqEquals && condaEquals;
    }

    /**
     * Follows the Python flow but compares fewer description fields: no reference-spec flag,
     * interpreter, core package set or predefined hooks, and no resources init script.
     */
    boolean checkIfREnvVersionIsUpToDate(File versionFolder, File exportedEnvDir, EnvImportSpecificationMode specMode) throws IOException {
        File versionDescFolder = new File(versionFolder, "desc");
        logger.infoV("Checking if R env dir=%s matches export dir=%s", versionFolder, exportedEnvDir.getAbsolutePath());

        File readyFile = new File(versionFolder, "ready.txt");
        if (!readyFile.isFile()) {
            logger.warnV("Version folder %s not ready (no marker file)", versionFolder);
            return false;
        }

        boolean descEquals = false;
        File versionDescFile = new File(versionDescFolder, "desc.json");
        File exportedDescFile = new File(exportedEnvDir, "desc.json");
        if (versionDescFile.exists() && exportedDescFile.exists()) {
            REnvDesc versionDesc = JSON.parseFile(versionDescFile, REnvDesc.class);
            REnvDesc exportedDesc = JSON.parseFile(exportedDescFile, REnvDesc.class);
            // Starts at true, so only the fields below can make the descriptions differ.
            descEquals = true;
            descEquals &= versionDesc.installCorePackages == exportedDesc.installCorePackages;
            descEquals &= versionDesc.installJupyterSupport == exportedDesc.installJupyterSupport;
            descEquals &= haveSameContainerCustomization(versionDesc, exportedDesc);
        }

        boolean reqEquals = false;
        boolean condaEquals = false;
        switch (specMode) {
            case ACTUAL: {
                reqEquals = fileEquals(DKUFileUtils.getWithin(exportedEnvDir, "actual", EnvLang.R.getPackageFileName()),
                        DKUFileUtils.getWithin(versionDescFolder, "actual", EnvLang.R.getPackageFileName()));
                condaEquals = fileEquals(DKUFileUtils.getWithin(exportedEnvDir, "actual", "environment.spec"),
                        DKUFileUtils.getWithin(versionDescFolder, "actual", "environment.spec"));
                break;
            }
            case SPECIFIED: {
                reqEquals = fileEquals(DKUFileUtils.getWithin(exportedEnvDir, "spec", EnvLang.R.getPackageFileName()),
                        DKUFileUtils.getWithin(versionDescFolder, "spec", EnvLang.R.getPackageFileName()));
                condaEquals = fileEquals(DKUFileUtils.getWithin(exportedEnvDir, "spec", "environment.spec"),
                        DKUFileUtils.getWithin(versionDescFolder, "spec", "environment.spec"));
                break;
            }
        }
        logger.infoV("descEquals=%s packages=%s condaEquals=%s", descEquals, reqEquals, condaEquals);
        return descEquals && reqEquals && condaEquals;
    }

    /**
     * Byte-for-byte comparison through commons contentEquals, which throws IOException when either
     * path is a directory; the log line records whether each file exists to explain a false
     * result.
     */
    private boolean fileEquals(File f1, File f2) throws IOException {
        boolean ret = contentEquals(f1, f2);
        logger.infoV("Test equality of f1=%s exists=%s with f2=%s exists=%s -> %s", f1, f1.isFile(), f2, f2.isFile(), ret);
        return ret;
    }

    /**
     * Null-safe comparison of the five Dockerfile fragments, so two null fragments count as equal;
     * the cache-busting location is compared with ==.
     */
    private boolean haveSameContainerCustomization(AbstractEnvDesc versionDesc, AbstractEnvDesc exportedDesc) {
        return Objects.equals(versionDesc.dockerfileAtStart, exportedDesc.dockerfileAtStart)
                && Objects.equals(versionDesc.dockerfileBeforePackages, exportedDesc.dockerfileBeforePackages)
                && Objects.equals(versionDesc.dockerfileAfterCondaPackages, exportedDesc.dockerfileAfterCondaPackages)
                && Objects.equals(versionDesc.dockerfileAfterPackages, exportedDesc.dockerfileAfterPackages)
                && Objects.equals(versionDesc.dockerfileAtEnd, exportedDesc.dockerfileAtEnd)
                && versionDesc.containerCacheBustingLocation == exportedDesc.containerCacheBustingLocation
        ;
    }

    /**
     * The string is built in a fixed order, so the same files and settings always yield the same
     * digest; any change in content, order or flags changes it.
     */
    public String getCodeEnvSpecHash(EnvLang envLang, File envDir, EnvImportSpecificationMode specMode) throws IOException {
        logger.infoV("Getting code env hash for lang=%s folder=%s ", envLang, envDir);
        String hashed = "";
        // The conda spec paths are resolved once and shared by both language branches; only the
        // one matching the spec mode is read.
        File condaActual = DKUFileUtils.getWithin(envDir, "actual", "environment.spec");
        File condaSpec = DKUFileUtils.getWithin(envDir, "spec", "environment.spec");
        switch (envLang) {
            case PYTHON: {
                switch (specMode) {
                    case ACTUAL: {
                        // readFileToString throws an IOException when the package file is missing,
                        // so an env without its package file cannot be hashed, whereas the conda
                        // spec below is optional.
                        hashed += FileUtils.readFileToString(DKUFileUtils.getWithin(envDir, "actual", EnvLang.PYTHON.getPackageFileName()), StandardCharsets.UTF_8);
                        if (condaActual.isFile()) {
                            hashed += FileUtils.readFileToString(condaActual, StandardCharsets.UTF_8);
                        }
                        break;
                    }
                    case SPECIFIED: {
                        hashed += FileUtils.readFileToString(DKUFileUtils.getWithin(envDir, "spec", EnvLang.PYTHON.getPackageFileName()), StandardCharsets.UTF_8);
                        if (condaSpec.isFile()) {
                            hashed += FileUtils.readFileToString(condaSpec, StandardCharsets.UTF_8);
                        }
                        break;
                    }
                }
                // Python spec only
                hashed += DKUFileUtils.readFileToStringUTF8OrEmpty(DKUFileUtils.getWithin(envDir, "spec", "resources_init.py"));
                // Only the Python branch reads desc.json, so interpreter choice and flags affect
                // Python hashes but never R hashes.
                PythonEnvDesc desc = JSON.parseFile(DKUFileUtils.getWithin(envDir, "desc.json"), PythonEnvDesc.class);
                hashed += desc.pythonInterpreter.toString();
                if (CUSTOM == desc.pythonInterpreter) {
                    hashed += desc.customInterpreter;
                }
                // The mandatory package list is appended when either core packages or Jupyter
                // support is requested, so toggling either one changes the hash through the list
                // contents.
                if (desc.installCorePackages || desc.installJupyterSupport) {
                    hashed += CodeEnvPackageSystems.PIP.getMandatoryPackageList(desc);
                }
                // Each flag adds a fixed marker only when true; with both flags false nothing is
                // appended.
                if (desc.updateResourcesApiNode) {
                    hashed += "+updateResourcesApiNode";
                }
                if (desc.conda) {
                    hashed += "+isConda";
                }
                break;
            }
            case R: {
                switch (specMode) {
                    case ACTUAL: {
                        hashed += FileUtils.readFileToString(DKUFileUtils.getWithin(envDir, "actual", EnvLang.R.getPackageFileName()), StandardCharsets.UTF_8);
                        if (condaActual.isFile()) {
                            hashed += FileUtils.readFileToString(condaActual, StandardCharsets.UTF_8);
                        }
                        break;
                    }
                    case SPECIFIED: {
                        hashed += FileUtils.readFileToString(DKUFileUtils.getWithin(envDir, "spec", EnvLang.R.getPackageFileName()), StandardCharsets.UTF_8);
                        if (condaSpec.isFile()) {
                            hashed += FileUtils.readFileToString(condaSpec, StandardCharsets.UTF_8);
                        }
                        break;
                    }
                }
                // Logs the full concatenated string before hashing, which shows exactly which
                // content fed the digest.
                logger.info("Hashing specMode=" + specMode + " : " + hashed);
                break;
            }
            default:
                throw new Error("unreachable");
        }
        // md5Hex returns the digest as 32 lowercase hexadecimal characters; for an unmatched spec
        // mode in the R branch the input is the empty string.
        return DigestUtils.md5Hex(hashed);
    }

}
