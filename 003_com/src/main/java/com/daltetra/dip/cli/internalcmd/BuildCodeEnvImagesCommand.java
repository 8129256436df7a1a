/*
 * Builds container images for code environments, after choosing which envs to include according to
 * the node type. On an automation node it gathers the envs referenced by each project's active
 * bundle and then the plugin- and business-app-managed envs. On a design node it gathers the
 * design, plugin, business-app and internal envs. Unless --all is given, only envs with at least
 * one usage in the listed projects are kept. The collected CodeEnvBuildParams are either logged as
 * a dry-run list or built one after another. The fields are set at the start of execute and must
 * be in place before isCodeEnvUsed and the two update methods run. A failure for one env is logged
 * and skipped, and execute still returns 0.
 */
package com.daltetra.dip.cli.internalcmd;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cli.CLICommand;
import com.daltetra.dip.cli.CLISetup;
import com.daltetra.dip.cli.DKU;
import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.AutomationNodeManagedEnvUtils;
import com.daltetra.dip.code.CodeEnvModel.AbstractEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.AutomationEnvRootDef;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvDeploymentMode;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvListItem;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.EnvVersionRef;
import com.daltetra.dip.code.CodeEnvModel.UsedCodeEnvRef;
import com.daltetra.dip.code.CodeEnvUsagesService;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.projects.importexport.AutomationBundlesService;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class BuildCodeEnvImagesCommand extends CLICommand {
    /**
     * Assigned in execute; it is kept as a field but not used by any other method here.
     */
    private TransactionService transactionService;
    /**
     * Assigned in execute before any call to isCodeEnvUsed, which depends on it.
     */
    private CodeEnvUsagesService codeEnvUsagesService;
    /**
     * A single log tail builder is shared across every image build in one run.
     */
    private DKUtils.SmartLogTailBuilder logTailBuilder;
    /**
     * A single message collection is passed to every build call, so messages from all envs
     * accumulate in it.
     */
    private InfoMessage.InfoMessages ret;

    @Override
    public String usageString() {
        return "__build-code-env-images [--all] [--dry-run]";
    }

    @Override
    public String description() {
        return "Build container images for code environment that are in use.";
    }

    @Override
    public Options opts() {
        Options options = new Options();
        DKU.addGlobalOptions(options);
        options.addOption("a", "all", false, "Build for all code environments, even those are not currently being used.");
        options.addOption("n", "dry-run", false, "Dry run. Only lists code environments that will be updated.");
        return options;
    }

    @Override
    public int execute(String[] args) throws Exception {

        CommandLine cmdLine = parseAndMiniSetup(args, "__build-code-env-images", true);
        // hasOption only tests whether the flag is present; neither flag takes a value.
        Boolean forceBuildForAll = cmdLine.hasOption("all");
        Boolean dryRun = cmdLine.hasOption("dry-run");

        ApplicationConfigurator.setProcessType(MainLoggingConfigurator.ProcessType.DKU);
        // The full backend-like Spring setup must come before the SpringUtils.getBean lookups
        // below.
        CLISetup.doFullSpringSetupLikeBackend();

        List<CodeEnvBuildParams> toUpdate = new ArrayList<BuildCodeEnvImagesCommand.CodeEnvBuildParams>();
        logTailBuilder = new DKUtils.SmartLogTailBuilder();
        ret = new InfoMessage.InfoMessages();

        codeEnvUsagesService = SpringUtils.getBean(CodeEnvUsagesService.class);
        transactionService = SpringUtils.getBean(TransactionService.class);
        // The same project keys serve two purposes: locating active bundles and checking env
        // usage.
        List<String> projectKeys = CLISetup.listProjectKeys();

        switch (ApplicationConfigurator.getNodeType()) {
            case AUTOMATION: {
                AutomationBundlesService automationBundlesService = SpringUtils.getBean(AutomationBundlesService.class);
                AutomationNodeCodeEnvsService automationNodeCodeEnvsService = SpringUtils.getBean(AutomationNodeCodeEnvsService.class);

                // collect code-env refs from current bundles
                for (String projectKey : projectKeys) {

                    CommonBundleUtils.BundleDetails bundle;
                    try {
                        // If the active bundle id or the bundle details cannot be read, that
                        // project is logged and skipped, and the other projects are still
                        // processed.
                        bundle = automationBundlesService.getBundleDetails(projectKey, CommonBundleUtils.getActiveBundleId(projectKey));
                    } catch (Exception ex) {
                        logger.errorV("Failed to get active bundle id for %s: %s", projectKey, ExceptionUtils.getMessageWithCauses(ex));
                        continue;
                    }

                    for (UsedCodeEnvRef codeEnv : bundle.exportManifest.usedCodeEnvRefs) {

                        // Without --all, an env counts as used if it has usages in any listed
                        // project, not only in this one. An env referenced by several bundles is
                        // added once for each of them.
                        if (!forceBuildForAll && !isCodeEnvUsed(codeEnv.envName, codeEnv.envLang, projectKeys)) {
                            continue;
                        }

                        try {
                            AutomationEnvRootDef envRootDef = automationNodeCodeEnvsService.getEnvRootDef(codeEnv.envLang, codeEnv.envName);
                            // The log file and its parent directory are prepared before the
                            // deployment mode is checked, so they are created even for modes that
                            // add nothing below.
                            File log = getLogFile(automationNodeCodeEnvsService.getEnvLogsDir(codeEnv.envLang, codeEnv.envName));

                            // Only the single and versioned automation modes are handled here; any
                            // other mode found in a bundle adds no entry.
                            if (envRootDef.deploymentMode == CodeEnvDeploymentMode.AUTOMATION_SINGLE) {

                                logger.infoV("Found code env '%s' (%s)", codeEnv.envName, codeEnv.envLang);
                                File envRootDir = AutomationNodeManagedEnvUtils.getEnvDir(codeEnv.envLang, codeEnv.envName);
                                AbstractEnvDesc envDesc = AutomationNodeManagedEnvUtils.getEnvDesc(envRootDir, codeEnv.envLang.getDescClazz());
                                toUpdate.add(new CodeEnvBuildParams(envRootDef.deploymentMode, codeEnv.envName, codeEnv.envLang, null, envDesc, envRootDir, log));

                            } else if (envRootDef.deploymentMode == CodeEnvDeploymentMode.AUTOMATION_VERSIONED) {

                                logger.infoV("Found code env '%s' (%s)", codeEnv.envName, codeEnv.envLang);
                                // For the versioned mode, the env version is resolved through the
                                // link for this project and bundle. As a result, two projects can
                                // add different versions of the same env.
                                EnvVersionRef versionRef = AutomationNodeManagedEnvUtils.getNamedBundleLink(codeEnv.envLang, codeEnv.envName, projectKey, bundle.bundleId);
                                File envRootDir = AutomationNodeManagedEnvUtils.getEnvVersionDir(codeEnv.envLang, codeEnv.envName, versionRef.envVersion);
                                AbstractEnvDesc envDesc = AutomationNodeManagedEnvUtils.getEnvDesc(envRootDir, codeEnv.envLang.getDescClazz());
                                toUpdate.add(new CodeEnvBuildParams(envRootDef.deploymentMode, codeEnv.envName, codeEnv.envLang, versionRef.envVersion, envDesc, envRootDir, log));
                            }
                        } catch (Exception ex) {
                            logger.errorV("Failed to get code env details for '%s' (%s): %s", codeEnv.envName, codeEnv.envLang, ExceptionUtils.getMessageWithCauses(ex));
                        }
                    }
                }

                // collect code-env refs from plugins and business apps
                List<CodeEnvListItem> codeEnvList = automationNodeCodeEnvsService.listCodeEnvs();
                // This second pass lists every env on the node, because plugin- and
                // business-app-managed envs come from these envs rather than from bundle
                // manifests.
                for (CodeEnvListItem codeEnv : codeEnvList) {

                    if (codeEnv.deploymentMode == CodeEnvDeploymentMode.PLUGIN_MANAGED || codeEnv.deploymentMode == CodeEnvDeploymentMode.BUSINESS_APP_MANAGED) {
                        if(!forceBuildForAll && !isCodeEnvUsed(codeEnv.envName, codeEnv.envLang, projectKeys)) {
                            continue;
                        }

                        logger.infoV("Found code env '%s' (%s)", codeEnv.envName, codeEnv.envLang);
                        try {
                            File log = getLogFile(automationNodeCodeEnvsService.getEnvLogsDir(codeEnv.envLang, codeEnv.envName));
                            File envRootDir = AutomationNodeManagedEnvUtils.getEnvDir(codeEnv.envLang, codeEnv.envName);
                            AbstractEnvDesc envDesc = AutomationNodeManagedEnvUtils.getEnvDesc(envRootDir, codeEnv.envLang.getDescClazz());
                            toUpdate.add(new CodeEnvBuildParams(codeEnv.deploymentMode, codeEnv.envName, codeEnv.envLang, null, envDesc, envRootDir, log));

                        } catch (Exception ex) {
                            logger.errorV("Failed to get code env details for '%s' (%s): %s", codeEnv.envName, codeEnv.envLang, ExceptionUtils.getMessageWithCauses(ex));
                        }
                    }
                }

                if (dryRun) {
                    stringifyCodeEnvList(toUpdate);
                } else {
                    // Builds run under the internal admin auth context rather than a user's.
                    updateAutomationNodeContainers(DSSAuthCtx.internalAdminAuth(), automationNodeCodeEnvsService, toUpdate);
                }
                break;
            }
            case DESIGN: {
                DesignNodeCodeEnvsService designNodeCodeEnvsService = SpringUtils.getBean(DesignNodeCodeEnvsService.class);
                List<CodeEnvListItem> codeEnvList = designNodeCodeEnvsService.listCodeEnvs();

                logger.infoV("Found %d code envs", codeEnvList.size());

                for (CodeEnvListItem codeEnv : codeEnvList) {

                    // Only design, plugin, business app and internal code environments are considered
                    if (codeEnv.deploymentMode == CodeEnvDeploymentMode.DESIGN_MANAGED
                            || codeEnv.deploymentMode == CodeEnvDeploymentMode.PLUGIN_MANAGED
                            || codeEnv.deploymentMode == CodeEnvDeploymentMode.BUSINESS_APP_MANAGED
                            || codeEnv.deploymentMode == CodeEnvDeploymentMode.DSS_INTERNAL) {

                        if (!forceBuildForAll && !isCodeEnvUsed(codeEnv.envName, codeEnv.envLang, projectKeys)) {
                            continue;
                        }

                        logger.infoV("Found code env '%s' (%s)", codeEnv.envName, codeEnv.envLang);
                        try {
                            File log = getLogFile(designNodeCodeEnvsService.getEnvLogsDir(codeEnv.envLang, codeEnv.envName));
                            AbstractEnvDesc envDesc = designNodeCodeEnvsService.getEnvDesc(codeEnv.envLang, codeEnv.envName);
                            // On a design node there is no version and no version folder, so both
                            // are null. The descriptor comes from the service instead of being
                            // read from a directory.
                            toUpdate.add(new CodeEnvBuildParams(codeEnv.deploymentMode, codeEnv.envName, codeEnv.envLang, null, envDesc, null, log));

                        } catch (Exception ex) {
                            logger.errorV("Failed to get code env details for '%s' (%s): %s", codeEnv.envName, codeEnv.envLang, ExceptionUtils.getMessageWithCauses(ex));
                        }
                    }
                }

                if (dryRun) {
                    stringifyCodeEnvList(toUpdate);
                } else {
                    updateDesignNodeContainers(DSSAuthCtx.internalAdminAuth(), designNodeCodeEnvsService, toUpdate);
                }
                break;
            }
            default:
                // Only automation and design nodes have code envs; any other node type fails the
                // command.
                throw new IllegalArgumentException("No code envs on nodes of type " + ApplicationConfigurator.getNodeType());
        }

        // Returns 0 even when some envs were skipped or failed to build, because those failures
        // are only logged.
        return 0;
    }

    private File getLogFile(File envLogsDir) throws IOException {
        // Every run writes to the same containerUpdate.log inside the env's logs directory.
        // mkdirsParent makes sure that directory exists before the build writes to it.
        File log = ApplicationConfigurator.getFile(envLogsDir, "containerUpdate.log");
        DKUFileUtils.mkdirsParent(log);
        return log;
    }

    /**
     * Checks whether a code environment is used in any of the given projects
     */
    private Boolean isCodeEnvUsed(String envName, EnvLang envLang, List<String> projectKeys) {
        try {
            // An env is used when listUsages_AT returns a non-empty list for the given projects.
            return !codeEnvUsagesService.listUsages_AT(new UsedCodeEnvRef(envLang, envName), projectKeys).isEmpty();
        } catch (Exception ex) {
            logger.warnV(ex, "Failed to get code env usages for '%s' (%s)", envName, envLang);
            // When usages cannot be read, the env is treated as unused, so it is skipped unless
            // --all is set.
            return false;
        }
    }

    private void updateAutomationNodeContainers(AuthCtx authCtx, AutomationNodeCodeEnvsService automationNodeCodeEnvsService, List<CodeEnvBuildParams> toUpdate) {
        // Builds run one at a time, in the order collected; a failed build is logged and the loop
        // moves on to the next env.
        for (CodeEnvBuildParams codeEnv : toUpdate) {
            try {
                logger.infoV("Building '%s' (%s)", codeEnv.envName, codeEnv.envLang);
                // versionDescFolder is the env directory, or the version directory for versioned
                // envs; envVersion is null except for versioned envs.
                automationNodeCodeEnvsService.buildEnvDockerImageAndWait(authCtx, codeEnv.versionDescFolder, codeEnv.envDesc, codeEnv.envLang, logTailBuilder, codeEnv.log, codeEnv.envName,
                        codeEnv.envVersion, ret);
            } catch (Exception ex) {
                logger.errorV("Failed to build '%s' (%s): %s", codeEnv.envName, codeEnv.envLang, ExceptionUtils.getMessageWithCauses(ex));
            }
        }
    }

    private void updateDesignNodeContainers(AuthCtx authCtx, DesignNodeCodeEnvsService designNodeCodeEnvsService, List<CodeEnvBuildParams> toUpdate) {
        for (CodeEnvBuildParams codeEnv : toUpdate) {
            try {
                logger.infoV("Building '%s' (%s)", codeEnv.envName, codeEnv.envLang);
                designNodeCodeEnvsService.buildEnvDockerImageAndWait(authCtx, codeEnv.envDesc, codeEnv.envLang, codeEnv.envName, logTailBuilder, codeEnv.log, ret, false);
            } catch (Exception ex) {
                logger.errorV("Failed to build '%s' (%s): %s", codeEnv.envName, codeEnv.envLang, ExceptionUtils.getMessageWithCauses(ex));
            }
        }
    }

    private void stringifyCodeEnvList(List<CodeEnvBuildParams> codeEnvList) {
        StringBuilder sb = new StringBuilder();
        sb.append("Dry run - the container images would have been updated for the following code environments:\n");
        for (CodeEnvBuildParams codeEnv : codeEnvList) {
            // Objects.toString turns a null version into an empty string, so a non-versioned line
            // reads like "- myenv (PYTHON, DESIGN_MANAGED)".
            sb.append(String.format("- %s (%s, %s) %s \n", codeEnv.envName, codeEnv.envLang, codeEnv.deploymentMode, Objects.toString(codeEnv.envVersion, "")));
        }
        logger.info(sb.toString());
    }

    /**
     * A plain holder for one env to build. A non-static inner class is enough because it is only
     * created inside execute.
     */
    private class CodeEnvBuildParams {
        CodeEnvDeploymentMode deploymentMode;
        String envName;
        EnvLang envLang;
        String envVersion;
        AbstractEnvDesc envDesc;
        /**
         * The directory used for the automation build call: the env directory, or the version
         * directory for versioned envs. It is null for design-node envs.
         */
        File versionDescFolder;
        /**
         * The containerUpdate.log file prepared by getLogFile for this env.
         */
        File log;

        public CodeEnvBuildParams(CodeEnvDeploymentMode deploymentMode, String envName, EnvLang envLang, String envVersion,
                                  AbstractEnvDesc envDesc, File versionDescFolder, File log) {
            super();
            this.deploymentMode = deploymentMode;
            this.envName = envName;
            this.envLang = envLang;
            this.envVersion = envVersion;
            this.envDesc = envDesc;
            this.versionDescFolder = versionDescFolder;
            this.log = log;
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.internalcmd.containers");
}
