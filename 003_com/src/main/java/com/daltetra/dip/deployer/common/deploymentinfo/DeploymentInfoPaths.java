/*
 * Builds the locations of deployment records: a base folder of api-deployer/deployments-info, with
 * one deployment-info.json below it for each infra id and deployment id.
 */
package com.daltetra.dip.deployer.common.deploymentinfo;

import com.daltetra.dip.DKUApp;

import java.io.File;

@SuppressWarnings("PMD.ClassNamingConventions")
public class DeploymentInfoPaths {

    private DeploymentInfoPaths() {

    }

    public static File deploymentInfoBaseFolder() {
        return DKUApp.getFile("api-deployer", "deployments-info");
    }

    public static File deploymentInfoFile(String infraId, String deploymentId) {
        // For infra "i1" and deployment "d1", the file is
        // deployments-info/i1/d1/deployment-info.json.
        return DKUApp.getFile(deploymentInfoBaseFolder(), infraId, deploymentId, "deployment-info.json");
    }
}
