/*
 * Remaps code environments during a project import on an automation node, checking which
 * environments exist through the node's code env service. prepareVersionedEnvs reads the target
 * project's active bundle id, then for each environment the exported source project used, links
 * that bundle to the environment version the origin project has linked under the same bundle id.
 */
package com.daltetra.dip.projects.importexport;

import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.AutomationNodeManagedEnvUtils;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.projects.importexport.model.ProjectRemappingSettings;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class AutomationNodeCodeEnvRemapper extends AbstractCodeEnvRemapper {

    /**
     * Injected by Spring, not set by the constructor, so the instance must be autowired before
     * either method runs.
     */
    @Autowired
    private AutomationNodeCodeEnvsService codeEnvsService;

    public AutomationNodeCodeEnvRemapper(AuthCtx authCtx, ProjectRemappingSettings settings, ExportedProject sourceExportedProject) {
        super(authCtx, settings, sourceExportedProject);
    }

    public void prepareVersionedEnvs(String originProjectKey, String targetProjectKey) throws IOException {
        // A single bundle id is used for every environment, both to look up the origin's link and
        // to create the target's link.
        String bundleId = CommonBundleUtils.getActiveBundleId(targetProjectKey);
        logger.info("Linking versioned envs to " + targetProjectKey + " with bundleId " + bundleId);

        // For each versioned env used by the source project, link the target project's active bundle
        // to the env version linked to the origin project's bundle
        for (CodeEnvModel.UsedCodeEnvRef codeEnv : sourceExportedProject.usedCodeEnvRefs) {
            logger.info("  > " + codeEnv.envLang + "." + codeEnv.envName);
            CodeEnvModel.AutomationEnvRootDef env = codeEnvsService.getEnvRootDefOrNull(codeEnv.envLang, codeEnv.envName);
            // Missing environments and those not in AUTOMATION_VERSIONED mode are logged and
            // skipped, because only versioned environments have per-bundle version links.
            if (env == null || env.deploymentMode != CodeEnvModel.CodeEnvDeploymentMode.AUTOMATION_VERSIONED) {
                logger.info("    No need to link code env, exists=" + (env != null) + (env == null ? "" : "deploymentMode=" + env.deploymentMode));
                continue;
            }
            // A failure for one environment is logged as a warning and the loop goes on, so the
            // other environments are still linked.
            try {
                CodeEnvModel.EnvVersionRef version = AutomationNodeManagedEnvUtils.getNamedBundleLink(codeEnv.envLang, codeEnv.envName, originProjectKey, bundleId);
                String versionId = version.envVersion;
                logger.info("    Linking to version " + versionId);
                AutomationNodeManagedEnvUtils.linkBundle(codeEnv.envLang, codeEnv.envName, targetProjectKey, bundleId, version.envVersion);
            } catch (Exception e) {
                logger.warn("    Unable to link code env", e);
            }
        }
    }

    @Override
    protected boolean hasCodeEnv(CodeEnvModel.UsedCodeEnvRef codeEnv) throws IOException {
        // Existence alone counts here, whatever the environment's deployment mode.
        return codeEnvsService.getEnvRootDefOrNull(codeEnv.envLang, codeEnv.envName) != null;
    }

    private static Logger logger = Logger.getLogger("dip.remap.codeenv.automation");
}
