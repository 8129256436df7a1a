/*
 * Reads code environment descriptors kept under a "desc" root folder, laid out as <language
 * folder>/<env name>/desc.json, through a transaction provider that is created once at startup.
 * setupGit must run before any listing or lookup, because every reader opens or reuses a read
 * transaction from descTransactionProvider. listCodeEnvs walks the Python and R folders, turns
 * each parsable desc.json into a list item, and skips bad ones with a warning.
 * listDesignCodeEnvAndInternalCodeEnvNames filters that list by language and deployment mode, and
 * checkDesignEnvExists raises a coded error when a name is absent from it. getEnvDesc and
 * doesEnvExist go straight to a single env's desc.json instead.
 */
package com.daltetra.dip.code;

import static com.daltetra.dip.code.CodeEnvCodes.ERR_CODEENV_MISSING_ENV;
import static com.daltetra.dip.utils.ExceptionUtils.getMessageWithCauses;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.code.CodeEnvModel.AbstractEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvDeploymentMode;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvListItem;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.REnvDesc;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.logging.MainLoggingConfigurator.ProcessType;
import com.daltetra.dip.transactions.TransactionProvider;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.git.DSSTransactionProviderSettings;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class DesignNodeCodeEnvsAccessService extends AbstractNodeCodeEnvsAccessService {

    private static final DKULogger logger = DKULogger.getLogger("dku.code.envs");
    
    /**
     * Resolved from configuration when the instance is constructed, so the folder path is fixed
     * before setupGit creates it.
     */
    private File descRootDir = ApplicationConfigurator.getFile("code-envs", "desc");
    private TransactionProvider descTransactionProvider;
     
    @PostConstruct
    public void setupGit() throws IOException {
    	logger.debug("Init code envs service");
        DKUFileUtils.mkdirs(descRootDir);
        if (DKUApp.getProcessType() == ProcessType.CDE) {
            descTransactionProvider = new TransactionProvider(descRootDir, new DSSTransactionProviderSettings(false, true, false, true));
        } else {
            descTransactionProvider = new TransactionProvider(descRootDir, new DSSTransactionProviderSettings(false, true, true, true));
        }
        logger.debug("Done init code envs service");
    }
    
    /**
     * Returns null until setupGit has run.
     */
    public TransactionProvider getTransactionProvider() {
        return descTransactionProvider;
    } 

    /**
     * Python entries come first, then R, each in the order listFiles yields them. A missing
     * language folder contributes nothing, and a subfolder without a desc.json file is skipped
     * without a warning.
     */
    public List<CodeEnvListItem> listCodeEnvs() throws IOException {
        List<CodeEnvListItem> ret = new ArrayList<CodeEnvListItem>();

        try (Transaction t = descTransactionProvider.retrieveOrBeginRead()) {
            RelFile pyDescDir = new RelFile(EnvLang.PYTHON.getFolderName());
            if (t.isDirectory(pyDescDir)) {
                for (RelFile envDir : t.listFiles(pyDescDir)) {
                    // Starts as null so the catch block can tell whether the failure happened
                    // before the leaf name was read, and pick the matching warning.
                    String envName = null;
                    try {
                        envName = envDir.getLeafName();
                        RelFile descFile = new RelFile(envDir, "desc.json");
                        if (t.isFile(descFile)) {
                            PythonEnvDesc desc = (PythonEnvDesc) t.readObjectUnsafe(descFile, PythonEnvDesc.class);
                            ret.add(CodeEnvUtilsBase.getListItemFromDesc(desc, envName));
                        }
                    } catch (Exception e) {
                        if (envName != null) {
                            logger.warnV("Skipping python code env '%s', could not parse desc file: %s", envName, getMessageWithCauses(e));
                        } else {
                            logger.warnV("Skipping unknown python code env, could not parse desc file: %s", getMessageWithCauses(e));
                        }
                    }
                }
            }

            RelFile rDescDir = new RelFile(EnvLang.R.getFolderName());
            if (t.isDirectory(rDescDir)) {
                for (RelFile envDir : t.listFiles(rDescDir)) {
                    String envName = null;
                    try {
                        envName = envDir.getLeafName();
                        RelFile descFile = new RelFile(envDir, "desc.json");
                        if (t.isFile(descFile)) {
                            REnvDesc desc = (REnvDesc) t.readObjectUnsafe(descFile, REnvDesc.class);
                            // Unlike the Python branch, this call passes the language to
                            // getListItemFromDesc explicitly.
                            ret.add(CodeEnvUtilsBase.getListItemFromDesc(desc, EnvLang.R, envName));
                        }
                    } catch (Exception e) {
                        if (envName != null) {
                            logger.warnV("Skipping R code env '%s', could not parse desc file: %s", envName, getMessageWithCauses(e));
                        } else {
                            logger.warnV("Skipping R unknown code env, could not parse desc file: %s", getMessageWithCauses(e));
                        }
                    }
                }
            }            
        }
    	
        return ret;
    }
    
    /**
     * Rebuilds from the full listCodeEnvs result, so each call re-reads every descriptor. It keeps
     * entries of the requested language whose deployment mode is none of the four plugin or
     * business-app modes, and an entry with a null mode also passes. Duplicate names collapse into
     * one set element.
     */
    public Set<String> listDesignCodeEnvAndInternalCodeEnvNames(EnvLang envLang) throws IOException {
        return listCodeEnvs().stream()
                    .filter(codeEnvListItem -> codeEnvListItem.envLang == envLang
                            && codeEnvListItem.deploymentMode != CodeEnvDeploymentMode.PLUGIN_MANAGED
                            && codeEnvListItem.deploymentMode != CodeEnvDeploymentMode.PLUGIN_NON_MANAGED
                            && codeEnvListItem.deploymentMode != CodeEnvDeploymentMode.BUSINESS_APP_MANAGED
                            && codeEnvListItem.deploymentMode != CodeEnvDeploymentMode.BUSINESS_APP_NON_MANAGED)
                    .map(codeEnvListItem -> codeEnvListItem.envName)
                    .collect(Collectors.toSet());
    }

    /**
     * Returns null when no desc.json exists for the language and name. Otherwise it deserializes
     * the file into the descriptor class that envLang reports. The check here is exists, while
     * doesEnvExist checks isFile.
     */
    public AbstractEnvDesc getEnvDesc(EnvLang envLang, String envName) throws IOException {
        try (Transaction t = descTransactionProvider.retrieveOrBeginRead()) {
            RelFile descFile = new RelFile(envLang.getFolderName(), envName, "desc.json");
            if (!t.exists(descFile)) {
                return null;
            }
            return (AbstractEnvDesc)t.readObjectUnsafe(descFile, envLang.getDescClazz());
        }
    }
    
    @Override
    public boolean doesEnvExist(EnvLang envLang, String envName) throws IOException {
        // Uses IsolationLevel.YOLO, unlike the other readers, which use the default level. The
        // result is true only when desc.json is a regular file.
        try (Transaction t = descTransactionProvider.retrieveOrBeginRead(IsolationLevel.YOLO)) {
            RelFile descFile = new RelFile(envLang.getFolderName(), envName, "desc.json");
            return t.isFile(descFile);
        }
    }
    
    /**
     * Existence here means listed and not plugin- or business-app-managed, so an env that
     * doesEnvExist reports can still fail this check. Example message: "PYTHON env foo doesn't
     * exist".
     */
    public void checkDesignEnvExists(EnvLang envLang, String envName) throws IOException {
        if (!listDesignCodeEnvAndInternalCodeEnvNames(envLang).contains(envName)) {
            throw new CodedIOException(ERR_CODEENV_MISSING_ENV, envLang.name() + " env " + envName + " doesn't exist");
        }
    }
    
    public StandardPythonInterpreter getPythonInterpreter(PythonEnvDesc desc) {
        return CodeEnvUtilsBase.getPythonInterpreter(desc);
    } 
}
