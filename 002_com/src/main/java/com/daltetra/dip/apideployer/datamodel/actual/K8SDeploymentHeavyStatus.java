package com.daltetra.dip.apideployer.datamodel.actual;

import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.util.List;

public class K8SDeploymentHeavyStatus extends APINodeDeploymentHeavyStatus {

    public K8SDeploymentHeavyStatus() {};

    public K8SDeploymentHeavyStatus(String deploymentId, String infraId) {
        super(deploymentId, infraId);
    }

    @Override
    public List<String> getPublicURLs() {
        // Always a one-element list holding publicURL, even when it is unset.
        return Lists.newArrayList(publicURL);
    }

    /**
     * The name of the Kubernetes "deployment" object
     */
    public String k8sDeploymentName;
    /**
     * The name of the Kubernetes "service" object
     */
    public String k8sServiceName;

    public Integer availableReplicas;

    /**
     * The URL of the API node, as known externally
     */
    public String publicURL;
    /**
     * Defaults to true unless it is set otherwise.
     */
    public boolean shouldAddPublicApiPath = true;

    /**
     * If true, the public URL will not be reachable from outside the cluster
     */
    public boolean publicURLIsClusterOnly;

    public JsonObject rawDeploymentDescribe;
    public JsonObject rawServiceDescribe;
}
