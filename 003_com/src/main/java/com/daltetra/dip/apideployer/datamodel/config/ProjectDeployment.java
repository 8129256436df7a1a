/*
 * Models one deployment of a published project bundle onto an infrastructure. It holds the
 * published and deployed project keys, the bundle being run, and per-deployment settings such as
 * local variables and which scenarios to activate. An instance is built either from scratch or
 * from another deployment's published key, bundle and settings under a new id, infra and target
 * key. basicInfoUnsafe copies the identifying fields into a summary object, and switchVersion
 * changes only the bundle id.
 */
package com.daltetra.dip.apideployer.datamodel.config;

import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.projects.importexport.model.BundleContainerSettings;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ProjectDeployment extends AbstractDeployment {

    /* Project specific attributes */
    public String publishedProjectKey;
    public String deployedProjectKey;
    public String projectFolderId;
    public String bundleId;

    private ProjectDeployment() {
    }

    public ProjectDeployment(String id, String infraId, String publishedProjectKey, String bundleId,
                             String deployedProjectKey, String projectFolderId, VersionTag creationTag) {
        super(id, infraId, creationTag);
        this.publishedProjectKey = publishedProjectKey;
        this.bundleId = bundleId;
        this.deployedProjectKey = deployedProjectKey;
        this.projectFolderId = projectFolderId;
    }

    /**
     * The new deployment takes the same JsonObject, HashMap and BundleContainerSettings instances
     * as existingDeployment rather than copies, so an in-place change to one deployment's local
     * variables or scenario map is seen by the other.
     */
    public ProjectDeployment(
        ProjectDeployment existingDeployment, String deploymentId, String infraId,
        String deployedProjectKey, String projectFolderId, VersionTag creationTag) {
        this(deploymentId, infraId, existingDeployment.publishedProjectKey, existingDeployment.bundleId, deployedProjectKey, projectFolderId, creationTag);
        this.tags = existingDeployment.tags;
        this.bundleContainerSettings = existingDeployment.bundleContainerSettings;
        this.localVariables = existingDeployment.localVariables;
        this.scenariosToActivate = existingDeployment.scenariosToActivate;
        this.disableAutomaticTriggers = existingDeployment.disableAutomaticTriggers;
    }

    public BundleContainerSettings bundleContainerSettings = new BundleContainerSettings();
    public JsonObject localVariables = new JsonObject();
    public Map<String, Boolean> scenariosToActivate = new HashMap<>();
    public boolean disableAutomaticTriggers = false;

    public VersionTag deploymentTag;

    public static final String DEPLOYMENT_TAG_DEPLOYED_AS_USER_KEY = "deployedAsUser";

    @Override
    public AbstractDeploymentBasicInfo.ProjectDeploymentBasicInfo basicInfoUnsafe() {
        // Field values go into a fresh summary, but object fields such as tags and the version
        // tags stay the same references as on this deployment.
        AbstractDeploymentBasicInfo.ProjectDeploymentBasicInfo projectDeploymentBI = new AbstractDeploymentBasicInfo.ProjectDeploymentBasicInfo();
        projectDeploymentBI.id = id;
        projectDeploymentBI.publishedProjectKey = publishedProjectKey;
        projectDeploymentBI.deployedProjectKey = deployedProjectKey;
        projectDeploymentBI.infraId = infraId;
        projectDeploymentBI.bundleId = bundleId;
        projectDeploymentBI.tags = tags;
        projectDeploymentBI.creationTag = creationTag;
        projectDeploymentBI.versionTag = versionTag;
        projectDeploymentBI.deploymentTag = deploymentTag;

        return projectDeploymentBI;
    }

    @Override
    public String getPublishedItemId() {
        return publishedProjectKey;
    }

    @Override
    public boolean hasPublishedItemAndPackageVersion(String publishedProjectKey, String bundleId) {
        // equals is called on this deployment's own fields, so a null argument just yields false,
        // while a null publishedProjectKey or bundleId on this deployment throws
        // NullPointerException.
        return this.publishedProjectKey.equals(publishedProjectKey) && this.bundleId.equals(bundleId);
    }

    public String getTargetProjectKey(){
        // Falls back to the published key when no deployed key was given: a null, empty or
        // whitespace-only deployedProjectKey such as "  " yields publishedProjectKey.
        return StringUtils.isBlank(deployedProjectKey)?publishedProjectKey:deployedProjectKey;
    }

    @Override
    public void switchVersion(String bundleId) {
        // Only the bundle changes; project keys, settings and deploymentTag keep their current
        // values.
        this.bundleId = bundleId;
    }

}
