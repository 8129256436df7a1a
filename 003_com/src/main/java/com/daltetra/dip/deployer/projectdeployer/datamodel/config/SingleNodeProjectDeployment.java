/*
 * Project deployment kind with no state of its own; both public constructors delegate to
 * AbstractProjectDeployment, one building from scratch and one deriving from an existing
 * deployment's published project and bundle.
 */
package com.daltetra.dip.deployer.projectdeployer.datamodel.config;

import com.daltetra.dip.coremodel.VersionTag;

public class SingleNodeProjectDeployment extends AbstractProjectDeployment {
    private SingleNodeProjectDeployment() {
        super();
    }

    public SingleNodeProjectDeployment(String id, String infraId, String publishedProjectKey, String bundleId, String deployedProjectKey, String projectFolderId, VersionTag creationTag) {
        super(id, infraId, publishedProjectKey, bundleId, deployedProjectKey, projectFolderId, creationTag);
    }

    public SingleNodeProjectDeployment(AbstractProjectDeployment existingDeployment, String deploymentId, String infraId, String deployedProjectKey, String projectFolderId, VersionTag creationTag) {
        super(existingDeployment, deploymentId, infraId, deployedProjectKey, projectFolderId, creationTag);
    }
}
