/*
 * Shared configuration for infrastructures that deploy projects to automation nodes: connection
 * and container exec remapping defaults, deploy-as and run-as users with per-project overrides,
 * and project standards and permission propagation policies. Subclasses supply the node connection
 * details and the manager returned by getInfraManager. The user lookup methods check
 * setDeployAsUser or overrideRunAsUser first, so the per-project lists are ignored while those
 * flags are off.
 */
package com.daltetra.dip.deployer.projectdeployer.datamodel.config;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.projectdeployer.infra.AbstractAutomationNodeInfraManager;
import com.daltetra.dip.projects.importexport.AbstractBundleService;
import com.daltetra.dip.projects.importexport.model.ProjectRemappingSettings;
import com.daltetra.dip.security.AuthCtx;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractProjectDeploymentInfra extends AbstractDeploymentInfra {

    public boolean autoconfigureFromNodesDirectory;

    public boolean trustAllSSLCertificates;

    /**
     * Read by AbstractProjectDeployment when it builds bundle container settings: container exec
     * entries replace the deployment's, and connection entries are merged only when the deployment
     * asks for it.
     */
    public List<ProjectRemappingSettings.ConnectionRemapping> defaultConnectionRemapping = new ArrayList<>();
    public List<ProjectRemappingSettings.ContainerExecRemapping> defaultContainerExecRemapping = new ArrayList<>();
    public boolean enableContainerExecRemapping;

    public boolean setDeployAsUser;
    public boolean mandatoryDeployAsUser;
    public String deployAsUser;

    public List<SimpleKeyValue> perProjectDeployAsUser = new ArrayList<>();

    public boolean overrideRunAsUser;
    public String runAsUser;

    public List<SimpleKeyValue> perProjectRunAsUser = new ArrayList<>();

    public boolean restartWebAppsOnUpdate;

    public AbstractBundleService.AuthorizedObjectsHandling authorizedObjectsHandling = AbstractBundleService.AuthorizedObjectsHandling.USE_FROM_BUNDLE;

    public enum ProjectStandardsCheckPolicy {
        PREVENT, WARN, ALLOW
    }

    public static class ProjectStandardsPolicy {
        public ProjectStandardsCheckPolicy checkPolicy = ProjectStandardsCheckPolicy.ALLOW;
        public int maxSeverity = 0;
        public int errorCheckSeverityHandling = 0;
        public boolean allowLegacyBundles = true;
        public boolean allowSkippedReports = false;
    }
    public ProjectStandardsPolicy projectStandardsPolicy = new ProjectStandardsPolicy();

    public enum PermissionsPropagationPolicy {
        NONE, READ_ONLY, ALL
    }
    public PermissionsPropagationPolicy permissionsPropagationPolicy = PermissionsPropagationPolicy.NONE;
    public boolean failOnMissingUsersOrGroups = true;

    /**
     * Leaves restartWebAppsOnUpdate false; only the parameterized constructor sets it to true.
     */
    protected AbstractProjectDeploymentInfra() {
        super();
    }

    protected AbstractProjectDeploymentInfra(String id, String stage, String userIdentifier, GovernCheckPolicy governCheckPolicy) {
        super(id, stage, userIdentifier, governCheckPolicy);
        this.restartWebAppsOnUpdate = true;
    }

    @Override
    public String getKey() {
        return "automation+" + id;
    }

    public abstract AbstractAutomationNodeInfraManager getInfraManager(AuthCtx authCtx, int connectTimeout, int socketTimeout);

    /**
     * Returns null when deploy-as is off. Otherwise the first per-project entry whose key equals
     * targetProjectKey wins, else deployAsUser; StringUtils.equals is null-safe, so a null key
     * matches a null target. Example: entries [(p1,u1)] give u1 for p1 and deployAsUser for p2.
     */
    public String getDeployAsUserForTargetProject(String targetProjectKey) {
        if (!setDeployAsUser) {
            return null;
        } else {
            return perProjectDeployAsUser.stream().filter(pp -> StringUtils.equals(pp.key, targetProjectKey)).findFirst().map(pp -> pp.value).orElse(deployAsUser);
        }
    }

    /**
     * Same resolution as the deploy-as lookup, driven by overrideRunAsUser, perProjectRunAsUser
     * and runAsUser.
     */
    public String getRunAsUserForTargetProject(String targetProjectKey) {
        if (!overrideRunAsUser) {
            return null;
        } else {
            return perProjectRunAsUser.stream().filter(pp -> StringUtils.equals(pp.key, targetProjectKey)).findFirst().map(pp -> pp.value).orElse(runAsUser);
        }
    }

    /**
     * Picks the identity to deploy as: the caller's identifier when deploy-as is off or resolves
     * to null or empty, except that with mandatoryDeployAsUser set an empty result throws
     * IllegalArgumentException. A non-empty resolved user is returned as it is.
     */
    public String getProxyUserForTargetProject(AuthCtx authCtx, String targetProjectKey) {
        if (!setDeployAsUser) {
            return authCtx.getIdentifier();
        } else {
            String resolvedDeployAsUser = getDeployAsUserForTargetProject(targetProjectKey);
            if (StringUtils.isEmpty(resolvedDeployAsUser)) {
                if (mandatoryDeployAsUser && StringUtils.isEmpty(resolvedDeployAsUser)) {
                    throw new IllegalArgumentException("Infra " + id + " requires a deployAs user to be defined for target project " + targetProjectKey + " but none defined");
                }
                return authCtx.getIdentifier();
            } else {
                return resolvedDeployAsUser;
            }
        }
    }
}
