/*
 * Saves, checks, loads and deletes the JSON record of one deployment, at the path
 * DeploymentInfoPaths builds from the infra id and the deployment id. Nothing is cached, so every
 * call reads or writes the file system.
 */
package com.daltetra.dip.deployer.common.deploymentinfo;

import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class DeploymentInfoCRUDService {

    public void save(AbstractDeploymentInfo deploymentInfo) throws IOException {
        // Both ids become folder names in the path, so a blank one is rejected with
        // IllegalArgumentException before anything is written.
        Preconditions.checkArgument(StringUtils.isNotBlank(deploymentInfo.infraId), "Infra id is not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(deploymentInfo.deploymentId), "Deployment id is not specified");
        JSON.prettyToFile(deploymentInfo, DeploymentInfoPaths.deploymentInfoFile(deploymentInfo.infraId, deploymentInfo.deploymentId));
    }

    public boolean exists(String infraId, String deploymentId) {
        // Unlike save and delete, this does not check the ids for blank values.
        return DeploymentInfoPaths.deploymentInfoFile(infraId, deploymentId).exists();
    }

    /**
     * The file is parsed as the abstract type, so the type tag it holds picks the subclass that is
     * returned.
     */
    public @Nullable AbstractDeploymentInfo get(String infraId, String deploymentId) throws IOException {
        return get(infraId, deploymentId, AbstractDeploymentInfo.class);
    }

    /**
     * Returns null when no file exists. The ids are copied from the arguments onto the result
     * because they are FileTransient. For example, get("infraA", "dep1", ...) returns a record
     * whose infraId is "infraA" and whose deploymentId is "dep1".
     */
    public <T extends AbstractDeploymentInfo> @Nullable T get(String infraId, String deploymentId, Class<T> clazz) throws IOException {
        if (exists(infraId, deploymentId)) {
            T deploymentInfo = JSON.parseFile(DeploymentInfoPaths.deploymentInfoFile(infraId, deploymentId), clazz);
            deploymentInfo.infraId = infraId;
            deploymentInfo.deploymentId = deploymentId;
            return deploymentInfo;
        }
        return null;
    }

    public void delete(String infraId, String deploymentId) throws IOException {
        Preconditions.checkArgument(StringUtils.isNotBlank(infraId), "Infra id is not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(deploymentId), "Deployment id is not specified");
        // deleteIfExists makes deleting a record that does not exist a no-op. Only the JSON file
        // is removed, and its folders stay in place.
        Files.deleteIfExists(DeploymentInfoPaths.deploymentInfoFile(infraId, deploymentId).toPath());
    }
}
