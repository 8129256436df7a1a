/*
 * Bundles a deployment's summary with the summaries of its service and infrastructure, plus its
 * packages, access flags and API keys.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

import java.util.ArrayList;
import java.util.List;

public class DeploymentLightStatus {
    public DeploymentBasicInfo deploymentBasicInfo;
    public PublishedAPIServiceBasicInfo serviceBasicInfo;
    public APIInfraBasicInfo infraBasicInfo;

    public List<PublishedPackageInfo> packages;
    public boolean neverEverDeployed;
    public boolean publicAccess;
    /**
     * This list starts empty, whereas packages has no default and stays null until it is set.
     */
    public List<APIKeyBasicInfo> apiKeys = new ArrayList<>();

    public static class APIKeyBasicInfo {
        public String label;
        public String key;
    }
}
