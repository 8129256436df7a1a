/*
 * Checks, before a bundle's project is imported, that each code environment the exported project
 * uses has a usable counterpart on this node, and records problems in a report instead of stopping
 * at the first one. run parses the bundle's export manifest into ep and passes each referenced
 * environment to handleCodeEnv. handleCodeEnv reads the exported description, stops early if a
 * versioned environment already has a link for this bundle, and otherwise follows the container's
 * import-time mode: do nothing, create if missing and then update, or check and record a fatal
 * error on mismatch. The field ep must be set by run before any handler runs, because the linking
 * steps read its bundle id.
 */
package com.daltetra.dip.projects.importexport;

import static com.daltetra.dip.projects.importexport.BundleCodes.ERR_BUNDLE_PRELOAD_NO_MATCHING_PYENV;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.AutomationNodeManagedEnvUtils;
import com.daltetra.dip.code.CodeEnvCodes;
import com.daltetra.dip.code.CodeEnvImportUtils;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvModel.AbstractEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.AutomationEnvRootDef;
import com.daltetra.dip.code.CodeEnvModel.AutomationNewEnvSpec;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvDeploymentMode;
import com.daltetra.dip.code.CodeEnvModel.EnvImportSpecificationMode;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.EnvVersionRef;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.REnvDesc;
import com.daltetra.dip.code.CodeEnvModel.UsedCodeEnvRef;
import com.daltetra.dip.code.CodeEnvUtilsBase;
import com.daltetra.dip.code.DSSInternalCodeEnvsService.DSSInternalCodeEnv;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.projects.importexport.model.BundleContainerSettings;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.CodeEnvLevelPrivilegeType;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ErrorContext.ACNDC;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Each instance serves one bundle and one project key. It is not a Spring-created bean: the
 * constructor injects the annotated services itself.
 */
public class BundlePreloader {
    /**
     * The three annotated services are filled in by the autowire call in the constructor, not by
     * the caller.
     */
    @Autowired private AutomationNodeCodeEnvsService codeEnvsService;
    @Autowired protected TransactionService transactionService;
    @Autowired protected IPermissionsService permissionsService;
    
    private final AuthCtx authCtx;
    private final String projectKey;
    private final File bundlePath;
    /**
     * Receives progress lines that the environment services and the internal-env spec fix write
     * while they work.
     */
    private final DKUtils.SmartLogTailBuilder logTailBuilder;
    /**
     * Can be null, or have no code env behaviour; handleCodeEnv then stops after the existing-link
     * check for every environment.
     */
    private final BundleContainerSettings containerSettings;

    /**
     * Null until run has parsed the manifest; the linking and Jupyter steps read ep.bundleId, so
     * no handler may run before that.
     */
    private ExportedProject ep;

    public BundlePreloader(AuthCtx authCtx, BundleContainerSettings containerSettings, File bundlePath, String projectKey, DKUtils.SmartLogTailBuilder logTailBuilder) {
        this.authCtx = authCtx;
        this.containerSettings = containerSettings;
        this.projectKey = projectKey;
        this.bundlePath = bundlePath;
        this.logTailBuilder = logTailBuilder;
        // Without this call the annotated service fields stay null and every handler would fail
        // when it first uses them.
        SpringUtils.getInstance().autowire(this);
    }
    
    /**
     * Collects the info, warning and fatal messages that the handlers add; run returns it to the
     * caller.
     */
    public static class BundlePreloadingReport extends InfoMessages {
        
    }
    
    /**
     * Joins the chunks with "/" under the bundle root, so bundleFile("python-envs", "env1") gives
     * bundlePath/python-envs/env1.
     */
    private File bundleFile(String ... pathChunks) {
        return new File(bundlePath, StringUtils.join(pathChunks, "/"));
    }

    /**
     * Environments are handled one by one in manifest order. Failures inside an update are turned
     * into fatal messages in the report, but a thrown security error or illegal-mode Error leaves
     * run before the remaining environments are handled.
     */
    public BundlePreloadingReport run() throws Exception {
        BundlePreloadingReport ret = new BundlePreloadingReport();

        // Make sure the import manifest exists and is valid
        this.ep = JSON.parseFile(bundleFile("export-manifest.json"), ExportedProject.class);


        // An environment named twice in the manifest is handled twice; the second pass may stop
        // early at the existing-link check.
        for (UsedCodeEnvRef envRef : ep.usedCodeEnvRefs) {
            handleCodeEnv(envRef.envLang, envRef.envName, ret);
        }
        
        return ret;
    }
    
    private void handleCodeEnv(EnvLang envLang, String envName, BundlePreloadingReport ret) throws Exception {
        // The pushed error context and NDC label are popped when the try block closes, including
        // on the early returns below.
        try (ACNDC acndc = ErrorContext.pushWithNDC("preload-env-" + envLang + "-" + envName)) {
            logger.infoV("Preloading code env: %s %s", envLang, envName);

            // Any language other than PYTHON is read from the R folder of the bundle.
            File exportedEnvDir = envLang == EnvLang.PYTHON ? bundleFile("python-envs", envName) : bundleFile("r-envs", envName);
            File exportedDescFile = new File(exportedEnvDir, "desc.json");
            AbstractEnvDesc exportedDesc;
            // A missing desc.json is not an error: a freshly built description of the right
            // language is used, and its fields only matter if the environment has to be created.
            if (!exportedDescFile.exists()) {
                logger.warn("Exported env has no description, using empty");
                if (envLang == EnvLang.PYTHON) {
                    exportedDesc = new PythonEnvDesc();
                } else {
                    exportedDesc = new REnvDesc();
                }
            } else {
                if (envLang == EnvLang.PYTHON) {
                    exportedDesc = JSON.parseFile(exportedDescFile, PythonEnvDesc.class);
                } else {
                    exportedDesc = JSON.parseFile(exportedDescFile, REnvDesc.class);
                }
            }
            
            // These two folder checks only affect createMissingCodeEnv, where they choose between
            // a versioned and a path-based environment.
            boolean hasActualSpec = new File(exportedEnvDir, "actual").exists();
            boolean hasSpecifiedSpec = new File(exportedEnvDir, "spec").exists();
            
            AutomationEnvRootDef envRootDef = codeEnvsService.getEnvRootDefOrNull(envLang, envName);
            // A per-environment log file; its parent folders are created so the services can write
            // to it.
            File log = ApplicationConfigurator.getFile(codeEnvsService.getEnvLogsDir(envLang, envName), "handleCodeEnv.log");
            DKUFileUtils.mkdirsParent(log);
            
            // Only versioned environments can hold a link per project and bundle, so only they are
            // checked for one.
            if (envRootDef != null && envRootDef.deploymentMode == CodeEnvDeploymentMode.AUTOMATION_VERSIONED) {
                logger.info("Env already exists in AUTOMATION_VERSIONED mode, checking for bundle link");
                EnvVersionRef evr  = AutomationNodeManagedEnvUtils.getNamedBundleLink(envLang, envName, projectKey, ep.bundleId);
                if (evr != null) {
                    logger.infoV("Found existing link " + JSON.log(evr));
                    // A link to this bundle already exists, so the environment was prepared
                    // earlier and nothing else is done, whatever mode the container uses.
                    return;
                }
            }
            
            // Without an import-time mode there is no instruction, so the environment is left as
            // it is and no message is added.
            if (containerSettings == null || containerSettings.codeEnvsBehavior == null || containerSettings.codeEnvsBehavior.importTimeMode == null) return;

            switch (containerSettings.codeEnvsBehavior.importTimeMode) {
            case DO_NOTHING:
                logger.info("Do nothing mode, doing nothing");
                break;
            case INSTALL_IF_MISS:
                if (envRootDef == null) {
                    // The new root definition is built here rather than read back from the
                    // service, and the update step then works from it, so a newly created
                    // environment still passes through the matching and building logic.
                    envRootDef = createMissingCodeEnv(envLang, envName, ret, exportedDesc, hasActualSpec, hasSpecifiedSpec, log);
                }
                handleCodeEnvUpdateIfDifferent(envLang, envName, exportedEnvDir, envRootDef, log, ret);
                break;
            case FAIL_IF_MISS:
                if (envRootDef == null) {
                    logger.infoV("Env does not exist at all, failing");
                    // Recorded as a fatal message but not thrown, so run goes on with the next
                    // environment.
                    ret.withFatalV(ERR_BUNDLE_PRELOAD_NO_MATCHING_PYENV, "No matching environment for code env " + envName);
                    return;
                }
                // This path never creates or imports anything; it only checks and links.
                handleCodeEnvFailIfDifferent(envLang, envName, ret, exportedEnvDir, envRootDef, log);
                break;
            }
        }
    }
    
    /**
     * Chooses the mode for the new environment from the exported one. Example: an exported
     * DESIGN_NON_MANAGED env becomes AUTOMATION_NON_MANAGED_PATH; an export in any other mode not
     * named here becomes AUTOMATION_VERSIONED if its bundle folder holds an actual or spec folder,
     * and AUTOMATION_NON_MANAGED_PATH if it holds neither.
     */
    private CodeEnvModel.AutomationEnvRootDef createMissingCodeEnv(
            EnvLang envLang, String envName, BundlePreloadingReport ret,
            AbstractEnvDesc exportedDesc,
            boolean hasActualSpec, boolean hasSpecifiedSpec,
            final File log) throws Exception {
        // The cast requires the context to be a DSSAuthCtx; any other context class fails here
        // with a ClassCastException. The security exception is thrown, not reported, so it leaves
        // run.
        if (!((DSSAuthCtx) authCtx).getPermissions().mayCreateCodeEnvs()) {
            throw new SecurityException("You may not create new code envs");
        }
        CodeEnvDeploymentMode creationMode;
        if (exportedDesc.deploymentMode == CodeEnvDeploymentMode.DSS_INTERNAL) {
            creationMode = CodeEnvDeploymentMode.DSS_INTERNAL;
        } else if (exportedDesc.deploymentMode == CodeEnvDeploymentMode.DESIGN_NON_MANAGED) {
            creationMode = CodeEnvDeploymentMode.AUTOMATION_NON_MANAGED_PATH;
        } else if (exportedDesc.deploymentMode == CodeEnvDeploymentMode.EXTERNAL_CONDA_NAMED) {
            creationMode = CodeEnvDeploymentMode.EXTERNAL_CONDA_NAMED;            
        } else {
            // With neither spec folder there is nothing to build a managed version from, so a
            // path-based environment is used instead.
            if (!hasActualSpec && !hasSpecifiedSpec) {
                creationMode = CodeEnvDeploymentMode.AUTOMATION_NON_MANAGED_PATH;
            } else {
                creationMode = CodeEnvDeploymentMode.AUTOMATION_VERSIONED;
            }
        }
        logger.infoV("Env does not exist at all, will create it in " + creationMode + " mode");
        
        // This object is what the caller passes on to handleCodeEnvUpdateIfDifferent, which
        // switches on its deploymentMode.
        CodeEnvModel.AutomationEnvRootDef envRootDef = new AutomationEnvRootDef();
        envRootDef.deploymentMode = creationMode;
        envRootDef.owner = authCtx.getAssociatedDSSUserOrIdentifier();
        envRootDef.usableByAll = true;
        
        AutomationNewEnvSpec anpes = new AutomationNewEnvSpec();
        anpes.deploymentMode = creationMode;
        anpes.envLang = envLang;
        anpes.envName = envName;
        // The create request takes its owner from getIdentifier, while the root definition above
        // uses getAssociatedDSSUserOrIdentifier.
        anpes.owner = authCtx.getIdentifier();

        // Copy installJupyter
        if (envLang == CodeEnvModel.EnvLang.PYTHON && ((PythonEnvDesc)exportedDesc).installJupyterSupport) {
            anpes.installJupyterSupport = true;
        } else if (envLang == CodeEnvModel.EnvLang.R && ((REnvDesc)exportedDesc).installJupyterSupport) {
            anpes.installJupyterSupport = true;
        }


        // Creation messages go into the same report, and progress goes to the shared log tail
        // builder and the per-environment log file.
        codeEnvsService.createEnv(authCtx, anpes, exportedDesc.externalCondaEnvName, logTailBuilder, log, ret);
        return envRootDef;
    }

    /**
     * Reads permissions inside a read transaction and throws if the caller lacks UPDATE on the
     * environment. Callers run it before any import, so a refused user changes nothing.
     */
    private void checkEnvUpdatePrivilege(EnvLang envLang, String envName) throws DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            permissionsService.checkCodeEnvPrivileges(authCtx, envLang, envName, CodeEnvLevelPrivilegeType.UPDATE);
        }
    }

    /**
     * Brings an existing or newly created environment in line with the export, according to its
     * deployment mode. Only the AUTOMATION_VERSIONED branch returns a version reference, which is
     * null when nothing matched and the import failed; handleCodeEnv does not use the returned
     * value.
     */
    private EnvVersionRef handleCodeEnvUpdateIfDifferent(EnvLang envLang, String envName, File exportedEnvDir, AutomationEnvRootDef envRootDef,
            final File log, BundlePreloadingReport ret) throws Exception {
        switch (envRootDef.deploymentMode) {
            case DESIGN_MANAGED:
            case DESIGN_NON_MANAGED:
                // An Error is not caught by the catch (Exception) blocks below, so it leaves the
                // whole preload.
                throw new Error("illegal env deployment mode");
            case AUTOMATION_NON_MANAGED_PATH:
            case EXTERNAL_CONDA_NAMED:
            case PLUGIN_NON_MANAGED:
            case PLUGIN_MANAGED:
            case BUSINESS_APP_MANAGED:
            case BUSINESS_APP_NON_MANAGED:
                logger.infoV("Env is not managed, assuming everything ok");
                break;
            case DSS_INTERNAL:
                boolean useReferenceSpec = false;
                // codeEnvsBehavior is known to be non-null here because handleCodeEnv returns
                // before this call when it is null. The reference spec is only looked at for
                // Python in SPECIFIED mode.
                if (containerSettings.codeEnvsBehavior.envImportSpecificationMode == EnvImportSpecificationMode.SPECIFIED && envLang == EnvLang.PYTHON) {
                    // The description is read again from the bundle rather than taken from
                    // handleCodeEnv.
                    PythonEnvDesc exportedEnvDesc = JSON.parseFile(new File(exportedEnvDir, "desc.json"), PythonEnvDesc.class);
                    useReferenceSpec = exportedEnvDesc.useReferenceSpec();
                }

                // Work on a temporary copy of the exported env, so that its spec can be fixed
                try (AutoDelete fixedExportedEnvDir = CodeEnvImportUtils.getTempImportFolder("import-from-bundle-dss-internal-" + exportedEnvDir.getName())) {
                    DKUFileUtils.copyDirectory(exportedEnvDir, fixedExportedEnvDir);
                    if (useReferenceSpec) {
                        logTailBuilder.appendLine("Fixing exported internal code environment spec from DSS internal resources ...");
                        CodeEnvUtilsBase.addLogHeader(authCtx, log, "fix exported internal code env spec", "");
                        File referenceSpecFolder = DSSInternalCodeEnv.fromName(envName).getResourceSpecFolder();
                        // Overwrites the spec in the copy with the internal reference spec found
                        // for this environment name.
                        codeEnvsService.importSpecToDirectory(EnvLang.PYTHON, fixedExportedEnvDir, referenceSpecFolder, true);
                    }

                    File envRootDir = AutomationNodeManagedEnvUtils.getEnvDir(envLang, envName);
                    File readyFile = new File(envRootDir, "ready.txt");
                    // A ready.txt file in the env folder marks an existing, ready build; only then
                    // is the environment checked rather than rebuilt.
                    boolean existingCodeEnvReady = readyFile.isFile();
                    if (existingCodeEnvReady) {
                        logger.infoV("Internal code env %s (%s) already exists and is ready ; will only check consistency.", envName, envLang);

                        // We have to ensure that the bundle we import is consistent with the code environment
                        if (containerSettings.codeEnvsBehavior.envImportSpecificationMode == EnvImportSpecificationMode.SPECIFIED && envLang == EnvLang.PYTHON) {
                            PythonEnvDesc envDesc = AutomationNodeManagedEnvUtils.getEnvDesc(envRootDir, PythonEnvDesc.class);
                            PythonEnvDesc exportedEnvDesc = JSON.parseFile(new File(exportedEnvDir, "desc.json"), PythonEnvDesc.class);
                            // If both sides use the reference spec they are taken to match, and
                            // the comparison is skipped.
                            if (exportedEnvDesc.useReferenceSpec() && envDesc.useReferenceSpec()) {
                                logger.infoV("Exported internal code env and existing internal code env both use reference spec. Nothing to do.");
                            } else {
                                // The comparison uses the fixed copy, so a reference spec filled
                                // in above is what gets compared.
                                boolean codeEnvMatch = codeEnvsService.checkIfNonVersionedCodeEnvMatches(envLang, envName, fixedExportedEnvDir, containerSettings.codeEnvsBehavior.envImportSpecificationMode);
                                if (codeEnvMatch) {
                                    logger.infoV("Exported internal code env and existing internal code env have matching specs. Nothing to do.");
                                } else {
                                    logger.warnV("Exported internal code env and existing internal code env have different definitions. Exported uses reference spec: %b. Existing uses reference spec: %b.",
                                            exportedEnvDesc.useReferenceSpec(), envDesc.useReferenceSpec());
                                    // A mismatch is only a warning: the ready environment is kept
                                    // as it is.
                                    ret.withWarningV(CodeEnvCodes.WARN_CODEENV_INTERNAL_SPEC_MISMATCH, "Specs of exported internal code env %s differs from existing internal code env", envName);
                                }
                            }
                        }
                    } else {
                        logger.infoV("Internal code env %s (%s) is not ready. Updating its spec and building it", envName, envLang);

                        // Called outside the try, so a refused permission is thrown instead of
                        // being recorded as an update failure.
                        checkEnvUpdatePrivilege(envLang, envName);
                        try {
                            logger.infoV("Updating internal code env");

                            // Imports from the fixed copy; the returned description is passed to
                            // the image build below.
                            AbstractEnvDesc desc = codeEnvsService.importToNonVersionedEnv(authCtx, envLang, envName, fixedExportedEnvDir, 
                                    envRootDef.deploymentMode,
                                    containerSettings.codeEnvsBehavior.envImportSpecificationMode,
                                    true, logTailBuilder);
                            File envDescFolder = DKUFileUtils.getWithin(envRootDir, "desc");
                            // A null version is passed because internal environments are not
                            // versioned.
                            codeEnvsService.buildEnvDockerImageAndWait(authCtx, envDescFolder, desc, envLang, logTailBuilder, log, envName, null, ret);
                        } catch (Exception e) {
                            logger.warn("Env update failed", e);
                            ret.withFatal(CodeEnvCodes.ERR_CODEENV_UPDATE_FAILED, ExceptionUtils.getMessageWithCauses(e));
                        }
                    }
                }
                break;
            case AUTOMATION_SINGLE:
                logger.infoV("Env in SINGLE mode, checking if version matches");
                // Unlike the internal case, the bundle folder is compared directly, with no spec
                // fixing.
                if (codeEnvsService.checkIfNonVersionedCodeEnvMatches(envLang, envName, exportedEnvDir, containerSettings.codeEnvsBehavior.envImportSpecificationMode)) {
                    logger.infoV("Env in SINGLE mode, version matches");
                } else {
                    // A mismatch replaces the single version in place, so UPDATE rights are
                    // required first.
                    checkEnvUpdatePrivilege(envLang, envName);
                    try {
                        codeEnvsService.importToNonVersionedEnv(authCtx, envLang, envName, exportedEnvDir, 
                            envRootDef.deploymentMode,
                            containerSettings.codeEnvsBehavior.envImportSpecificationMode,
                            true, logTailBuilder);
                        AutomationNodeManagedEnvUtils.installJupyterSupportForNonVersionedEnv(authCtx, envLang, envName, logTailBuilder, log, true);
                        if (envLang == EnvLang.PYTHON ) {
                            AutomationNodeManagedEnvUtils.addResourcesEnvVariablesToJupyterKernelForNonVersionedEnv(envLang, envName, logTailBuilder, log, false);
                        }
                        File envRootDir = AutomationNodeManagedEnvUtils.getEnvDir(envLang, envName);
                        // The description is read back from the environment folder after the
                        // import, so the image is built from what was installed.
                        AbstractEnvDesc singleDesc = AutomationNodeManagedEnvUtils.getEnvDesc(envRootDir, envLang.getDescClazz());
                        codeEnvsService.buildEnvDockerImageAndWait(authCtx, DKUFileUtils.getWithin(envRootDir, "desc"), singleDesc, envLang, logTailBuilder, log, envName, null, ret);
                    } catch (Exception e) {
                        logger.warn("Env update failed", e);
                        ret.withFatal(CodeEnvCodes.ERR_CODEENV_UPDATE_FAILED, ExceptionUtils.getMessageWithCauses(e));
                    }
                }
                break;
            case AUTOMATION_VERSIONED:
                logger.infoV("Env in VERSIONED mode, checking if a version matches");
                // Looks for an installed version whose definition matches the export, under the
                // configured specification mode.
                EnvVersionRef versionRef =  codeEnvsService.findMatchingEnvVersion(envLang, envName, exportedEnvDir, containerSettings.codeEnvsBehavior.envImportSpecificationMode);
                if (versionRef != null) {
                    logger.infoV("Env in VERSIONED mode, version %s matches", versionRef.envVersion);
                    // Linking this bundle to the version is what lets a later preload of the same
                    // bundle stop at the existing-link check in handleCodeEnv.
                    AutomationNodeManagedEnvUtils.linkBundle(envLang, envName, this.projectKey, ep.bundleId, versionRef.envVersion);
                    AutomationNodeManagedEnvUtils.installJupyterSupportForVersionedEnv(authCtx, envLang, envName, versionRef.envVersion, this.projectKey, ep.bundleId, logTailBuilder, log, true);
                    if (envLang == EnvLang.PYTHON ) {
                        AutomationNodeManagedEnvUtils.addResourcesEnvVariablesToJupyterKernelForVersionedEnv(envLang, envName, versionRef.envVersion, this.projectKey, ep.bundleId, logTailBuilder, log, false);
                    }
                } else {
                    logger.infoV("Env in VERSIONED mode, no version matches, installing one");
                    checkEnvUpdatePrivilege(envLang, envName);
                    try {
                        versionRef = codeEnvsService.importNewCodeEnvVersion(authCtx, envLang, envName, exportedEnvDir,
                                envRootDef.deploymentMode,
                                containerSettings.codeEnvsBehavior.envImportSpecificationMode,
                                envRootDef.envSettings.overrideImportedEnvSettings ? envRootDef.envSettings : null, true, logTailBuilder);
                        logger.infoV("Env in VERSIONED mode, just installed version: %s, linking it", versionRef.envVersion);
                        AutomationNodeManagedEnvUtils.linkBundle(envLang, envName, this.projectKey, ep.bundleId, versionRef.envVersion);
                        AutomationNodeManagedEnvUtils.installJupyterSupportForVersionedEnv(authCtx, envLang, envName, versionRef.envVersion, this.projectKey, ep.bundleId, logTailBuilder, log, true);
                        if (envLang == EnvLang.PYTHON ) {
                            AutomationNodeManagedEnvUtils.addResourcesEnvVariablesToJupyterKernelForVersionedEnv(envLang, envName, versionRef.envVersion, this.projectKey, ep.bundleId, logTailBuilder, log, false);
                        }
                        // The description and image come from the folder of the version just
                        // installed, not from the environment root.
                        File envRootDir = AutomationNodeManagedEnvUtils.getEnvVersionDir(envLang, envName, versionRef.envVersion);
                        AbstractEnvDesc desc = AutomationNodeManagedEnvUtils.getEnvDesc(envRootDir, envLang.getDescClazz());
                        codeEnvsService.buildEnvDockerImageAndWait(authCtx, DKUFileUtils.getWithin(envRootDir, "desc"), desc, envLang, logTailBuilder, log, envName, versionRef.envVersion, ret);
                    } catch (Exception e) {
                        logger.warn("Env update failed", e);
                        ret.withFatal(CodeEnvCodes.ERR_CODEENV_UPDATE_FAILED, ExceptionUtils.getMessageWithCauses(e));
                    }
                }
                // Null here means no version matched and the install failed; the failure is
                // already in the report as a fatal message.
                return versionRef;
        }
        return null;
    }
    
    /**
     * Check-only counterpart of handleCodeEnvUpdateIfDifferent, used in FAIL_IF_MISS mode: it
     * never imports or builds, and reports a mismatch as fatal. DSS_INTERNAL is treated here like
     * the other unmanaged modes.
     */
    private CodeEnvModel.EnvVersionRef handleCodeEnvFailIfDifferent(EnvLang envLang, String envName, BundlePreloadingReport ret,
            File exportedEnvDir, AutomationEnvRootDef envRootDef, final File log)
                    throws Exception {
        switch (envRootDef.deploymentMode) {
            case DESIGN_MANAGED:
            case DESIGN_NON_MANAGED:
                throw new Error("illegal env deployment mode");
            case AUTOMATION_NON_MANAGED_PATH:
            case EXTERNAL_CONDA_NAMED:
            case PLUGIN_NON_MANAGED:
            case PLUGIN_MANAGED:
            case DSS_INTERNAL:
            case BUSINESS_APP_MANAGED:
            case BUSINESS_APP_NON_MANAGED:
                logger.infoV("Env is not managed, not doing anything");
                break;
            case AUTOMATION_SINGLE:
                logger.info("Env is in SINGLE mode: checking if single version matches");
                // No privilege check is needed because nothing is changed on either outcome.
                if (codeEnvsService.checkIfNonVersionedCodeEnvMatches(envLang, envName, exportedEnvDir, containerSettings.codeEnvsBehavior.envImportSpecificationMode)) {
                    logger.info("Env is in SINGLE mode: single version matches");
                } else {
                    logger.info("Env is in SINGLE mode: single version does not match");
                    // Recorded, not thrown, so the remaining environments are still checked.
                    ret.withFatalV(ERR_BUNDLE_PRELOAD_NO_MATCHING_PYENV, "No matching environment for code env " + envName);
                }
                break;
            case AUTOMATION_VERSIONED:
                logger.info("Env is in VERSIONED mode: checking if a version matches");
                EnvVersionRef versionRef =  codeEnvsService.findMatchingEnvVersion(envLang, envName, exportedEnvDir, containerSettings.codeEnvsBehavior.envImportSpecificationMode);
                if (versionRef != null) {
                    logger.infoV("Env is in VERSIONED mode: found matching version: %s", versionRef.envVersion);
                    // A matching version is linked and given Jupyter support exactly as in the
                    // install path, so both modes leave the same state behind.
                    AutomationNodeManagedEnvUtils.linkBundle(envLang, envName, this.projectKey, ep.bundleId, versionRef.envVersion);
                    AutomationNodeManagedEnvUtils.installJupyterSupportForVersionedEnv(authCtx, envLang, envName, versionRef.envVersion, this.projectKey, ep.bundleId, logTailBuilder, log, true);
                    if (envLang == CodeEnvModel.EnvLang.PYTHON ) {
                        AutomationNodeManagedEnvUtils.addResourcesEnvVariablesToJupyterKernelForVersionedEnv(envLang, envName, versionRef.envVersion, this.projectKey, ep.bundleId, logTailBuilder, log, false);
                    }
                } else {
                    logger.infoV("Env is in VERSIONED mode: found nomatching version");
                    // The message says "py env" whatever the language, unlike the other fatal
                    // messages that say "code env".
                    ret.withFatalV(ERR_BUNDLE_PRELOAD_NO_MATCHING_PYENV, "No matching environment for py env " + envName);
                }
                // Returns null after the fatal message when no version matched.
                return versionRef;
        }
        return null;
    }

    /**
     * Shared by all instances; it is referenced from instance methods, so its place at the end of
     * the class has no effect.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.projects.bundleimport.preload");

}
