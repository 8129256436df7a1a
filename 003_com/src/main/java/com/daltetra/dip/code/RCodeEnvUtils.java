/*
 * Creates, inspects and populates R code environments, sending the work to the conda-R or plain R
 * package system depending on the description's conda flag. As with Python environments, setup can
 * start from a description folder holding "desc.json" and spec files under "spec/". There, caller
 * overrides replace settings derived from the description.
 */
package com.daltetra.dip.code;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.jspecify.annotations.Nullable;

public class RCodeEnvUtils extends CodeEnvUtilsBase {
    private RCodeEnvUtils() {
        
    }

    /**
     * The description is logged as JSON before the conda flag picks the package system.
     */
    public static void createEmptyREnv(AuthCtx authCtx, final CodeEnvModel.REnvDesc envDesc, File targetEnvDir, DKUtils.SmartLogTailBuilder logTailBuilder, File log, GeneralSettingsDAO.AbstractCodeEnvExtraSettings envSettings) throws IOException, InterruptedException {
        logger.info("Creating empty R env: " + JSON.log(envDesc) + " in " + targetEnvDir);
        if(envDesc.conda)
            CodeEnvPackageSystems.CONDA_R.createEmpty(authCtx, envDesc, targetEnvDir, logTailBuilder, log, envSettings);
        else
            CodeEnvPackageSystems.R.createEmpty(authCtx, envDesc, targetEnvDir, logTailBuilder, log, envSettings);
    }
    
    /**
     * A "conda-meta" directory marks a conda environment and adds the conda-R package list. The
     * plain R package list is collected in every case.
     */
    public static CodeEnvModel.REnvActualData computeREnvActualData(AuthCtx authCtx, File envRootFolder, DKUtils.SmartLogTailBuilder logTailBuilder, File log)
                    throws IOException, InterruptedException {
        CodeEnvModel.REnvActualData ret = new CodeEnvModel.REnvActualData();
        if (new File(envRootFolder, "conda-meta").isDirectory()) {
            ret.conda = true;
            ret.condaEnvSpec = CodeEnvPackageSystems.CONDA_R.getPackageList(authCtx, envRootFolder, logTailBuilder, log);
        }
        ret.nocondaEnvSpec = CodeEnvPackageSystems.R.getPackageList(authCtx, envRootFolder, logTailBuilder, log);
        return ret;
    }
    
    /**
     * A non-null overrideDescDirSettings replaces the settings derived from the description whole.
     */
    public static void createEmptyREnvFromDescDir(AuthCtx authCtx, File descDir, File targetEnvDir, DKUtils.SmartLogTailBuilder logTailBuilder, File log, GeneralSettingsDAO.@Nullable AbstractCodeEnvExtraSettings overrideDescDirSettings) throws Exception{
        CodeEnvModel.REnvDesc desc = (CodeEnvModel.REnvDesc) JSON.parseFile(new File(descDir, "desc.json"), CodeEnvModel.REnvDesc.class);
        GeneralSettingsDAO.AbstractCodeEnvExtraSettings envSettings = CodeEnvPackageSystems.getCodeEnvSettings(desc);
        if (null != overrideDescDirSettings) {
            envSettings = overrideDescDirSettings;
        }
        createEmptyREnv(authCtx, desc, targetEnvDir, logTailBuilder, log, envSettings);
    }

    /**
     * For conda environments, the conda spec is applied first and may be missing, in which case an
     * empty string is used. The R package list is then installed in every case, and the parsed
     * description is returned.
     */
    public static CodeEnvModel.REnvDesc installREnvPackagesFromDescDir(AuthCtx authCtx, File descDir, File targetEnvDir, DKUtils.SmartLogTailBuilder logTailBuilder, File log, GeneralSettingsDAO.@Nullable AbstractCodeEnvExtraSettings overrideDescDirSettings) throws Exception {
        CodeEnvModel.REnvDesc desc = (CodeEnvModel.REnvDesc) JSON.parseFile(new File(descDir, "desc.json"), CodeEnvModel.REnvDesc.class);
        GeneralSettingsDAO.AbstractCodeEnvExtraSettings envSettings = CodeEnvPackageSystems.getCodeEnvSettings(desc);
        if (null != overrideDescDirSettings) {
            envSettings = overrideDescDirSettings;
        }

        if(desc.conda) {
            File specFile = new File(descDir, "spec/environment.spec");
            String specData = "";
            if(specFile.exists()) {
                specData = FileUtils.readFileToString(specFile, StandardCharsets.UTF_8);
            } else {
                logger.info("conda spec file does not exist");
            }
            CodeEnvPackageSystems.CONDA_R.install(authCtx, targetEnvDir, desc, true, specData, true, desc.conda, logTailBuilder, log, envSettings);
        }
        // pkgs files. Installed after conda files
        File pkgsFile = new File(descDir, "spec/rPackages.txt");
        // Unlike the conda spec, "spec/rPackages.txt" is read without an existence check. It must
        // exist, because readFileToString throws an IOException for a missing file, and then no R
        // packages are installed.
        CodeEnvPackageSystems.R.install(authCtx, targetEnvDir, desc, true, FileUtils.readFileToString(pkgsFile, StandardCharsets.UTF_8), true, desc.conda, logTailBuilder, log, envSettings);
        
        return desc;
    }
    
    /**
     * Uses its own logger category, separate from the Python utilities.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.code-envs.r");
}
