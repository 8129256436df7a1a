/*
 * Holds the configuration of one project deployment: which published project and bundle go to
 * which infrastructure, under which target project key and folder, plus remapping settings, local
 * variables and scenario activation choices. Subclasses add only constructors; this class supplies
 * the keys, the target key resolution and the summary record built by basicInfoUnsafe.
 * getBundleContainerSettings combines the stored remapping settings with the infrastructure's
 * defaults on every call, so infra changes take effect without editing the deployment.
 * verifyFields compares against the previous version of the same deployment and requires the
 * source key, target key and folder to be unchanged.
 */
package com.daltetra.dip.deployer.projectdeployer.datamodel.config;

import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.projects.importexport.model.BundleContainerSettings;
import com.daltetra.dip.projects.importexport.model.ProjectRemappingSettings;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public abstract class AbstractProjectDeployment extends AbstractDeployment {
    public static final String DEPLOYMENT_TAG_DEPLOYED_AS_USER_KEY = "deployedAsUser";

    public String publishedProjectKey;
    /**
     * Optional override of the target key; when null or blank, getTargetProjectKey falls back to
     * publishedProjectKey.
     */
    public @Nullable String deployedProjectKey;

    public String projectFolderId;

    public String bundleId;

    protected AbstractProjectDeployment() {
        super();
    }

    protected AbstractProjectDeployment(String id, String infraId, String publishedProjectKey, String bundleId, String deployedProjectKey,
                                        String projectFolderId, VersionTag creationTag) {
        super(id, infraId, creationTag);
        this.publishedProjectKey = publishedProjectKey;
        this.bundleId = bundleId;
        this.deployedProjectKey = deployedProjectKey;
        this.projectFolderId = projectFolderId;
    }

    /**
     * Keeps the published project key and bundle of existingDeployment but takes a new id, infra,
     * target key, folder and creation tag. The five fields below are assigned by reference, so the
     * new deployment shares the same tags, settings, variables and scenario map objects with
     * existingDeployment, and mutating one shows in the other. includeInfraConnectionRemapping is
     * not carried over and stays false.
     */
    protected AbstractProjectDeployment(AbstractProjectDeployment existingDeployment, String deploymentId,
                                        String infraId, String deployedProjectKey, String projectFolderId, VersionTag creationTag) {
        this(deploymentId, infraId, existingDeployment.publishedProjectKey, existingDeployment.bundleId, deployedProjectKey, projectFolderId, creationTag);
        tags = existingDeployment.tags;
        bundleContainerSettings = existingDeployment.bundleContainerSettings;
        localVariables = existingDeployment.localVariables;
        scenariosToActivate = existingDeployment.scenariosToActivate;
        disableAutomaticTriggers = existingDeployment.disableAutomaticTriggers;
    }

    private BundleContainerSettings bundleContainerSettings = new BundleContainerSettings();

    /**
     * When true, getBundleContainerSettings merges the infra's default connection remappings
     * beneath the deployment's own; this class only reads it.
     */
    private boolean includeInfraConnectionRemapping;

    public JsonObject localVariables = new JsonObject();

    public Map<String, Boolean> scenariosToActivate = new HashMap<>(); // scenario id -> should be activated
    public boolean disableAutomaticTriggers = false;

    @NonNull
    public BundleContainerSettings getBundleContainerSettings(@NonNull AbstractProjectDeploymentInfra infra) {
        BundleContainerSettings result = JSON.deepCopy(bundleContainerSettings); // work on a copy of the stored settings
        // Container exec remapping always comes from the infra, replacing whatever the stored
        // settings hold; the infra's list is assigned, not copied.
        result.remapping.containerExecs = infra.defaultContainerExecRemapping;
        result.remapping.enableContainerExecRemapping = infra.enableContainerExecRemapping;
        // The merge reads the stored, uncopied connection list, so with the flag off the result
        // points at that same list.
        result.remapping.connections = getMergedRemapping(bundleContainerSettings.remapping.connections, infra.defaultConnectionRemapping, includeInfraConnectionRemapping);
        return result;
    }

    /**
     * Merges two remapping lists keyed by source, with deployment entries winning. Example: infra
     * [a->x, b->y] and deployment [a->z] give {a->z, b->y}. Collectors.toMap throws
     * IllegalStateException if either list holds two entries with the same source, and the result
     * follows HashMap iteration order, not input order.
     */
    private static <T extends ProjectRemappingSettings.AbstractRemapping> List<T> getMergedRemapping(List<T> fromDeployment, List<T> fromInfra, boolean includeInfraFields) {
        if (!includeInfraFields) {
            return fromDeployment;
        }
        Map<String, T> map = new HashMap<>();
        Map<String, T> infraEntries = fromInfra.stream().collect(Collectors.toMap(r -> r.source, r -> r));
        Map<String, T> deploymentEntries = fromDeployment.stream().collect(Collectors.toMap(r -> r.source, r -> r));
        map.putAll(infraEntries);
        // Put after the infra entries so a deployment entry replaces an infra entry with the same
        // source.
        map.putAll(deploymentEntries);
        return new ArrayList<>(map.values());
    }

    /**
     * Replaces the deployment's own connection remappings with the infra's default list itself,
     * shared by reference.
     */
    public void setConnectionRemappingSettingsFromInfra(@NonNull AbstractProjectDeploymentInfra infra) {
        bundleContainerSettings.remapping.connections = infra.defaultConnectionRemapping;
    }

    @Override
    public AbstractDeploymentBasicInfo.ProjectDeploymentBasicInfo basicInfoUnsafe() {
        AbstractDeploymentBasicInfo.ProjectDeploymentBasicInfo projectDeploymentBI = new AbstractDeploymentBasicInfo.ProjectDeploymentBasicInfo();
        projectDeploymentBI.id = id;
        projectDeploymentBI.publishedProjectKey = publishedProjectKey;
        projectDeploymentBI.deployedProjectKey = deployedProjectKey;
        projectDeploymentBI.infraId = infraId;
        projectDeploymentBI.bundleId = bundleId;
        projectDeploymentBI.tags = tags;
        projectDeploymentBI.typeBadges = typeBadges;
        projectDeploymentBI.creationTag = creationTag;
        projectDeploymentBI.versionTag = versionTag;
        projectDeploymentBI.deploymentTag = deploymentTag;
        return projectDeploymentBI;
    }

    @Override
    public String getKey() {
        // Example: id "d1" gives "project+d1".
        return "project+" + id;
    }

    @Override
    public String getTargetId() {
        return getTargetProjectKey();
    }

    @Override
    public String getPublishedItemId() {
        return publishedProjectKey;
    }

    @Override
    public boolean hasPublishedItemAndPackageVersion(String publishedProjectKey, String bundleId) {
        // Both comparisons are exact and case-sensitive.
        return this.publishedProjectKey.equals(publishedProjectKey) && this.bundleId.equals(bundleId);
    }

    public String getTargetProjectKey() {
        // Blank covers null, empty and whitespace-only; for example a deployedProjectKey of " "
        // targets publishedProjectKey.
        return StringUtils.isBlank(deployedProjectKey) ? publishedProjectKey : deployedProjectKey;
    }

    @Override
    public void switchVersion(String bundleId) {
        // Only the bundle changes; the project keys and folder, which verifyFields treats as
        // immutable, stay as they are.
        this.bundleId = bundleId;
    }

    @Override
    public void verifyFields(AbstractDeploymentInfra infra, AbstractDeployment oldDeployment, boolean isDeployed) {
        super.verifyFields(infra, oldDeployment, isDeployed);
        // Superclass checks run first, then the three project-level fields are compared with the
        // old version; any other deployment type is rejected with the exception built by
        // ErrorContext.iaef.
        if (oldDeployment instanceof AbstractProjectDeployment oldProjectDeployment) {
            verifyImmutableField(oldProjectDeployment.publishedProjectKey, publishedProjectKey, "source project key");
            verifyImmutableField(oldProjectDeployment.deployedProjectKey, deployedProjectKey, "target project key");
            verifyImmutableField(oldProjectDeployment.projectFolderId, projectFolderId, "target project folder");
        } else {
            throw ErrorContext.iaef("Old deployment with id %s is not a ProjectDeployment.", oldDeployment.id);
        }
    }

}
