/*
 * Heavy status of an API deployment on Kubernetes. It holds the deployment and service names, the
 * available replica count, a single public URL, HTTP headers, and the raw describe output as JSON.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual;

import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

public class K8SDeploymentHeavyStatus extends APINodeDeploymentHeavyStatus {
    public String k8sDeploymentName;
    public String k8sServiceName;
    public Integer availableReplicas;
    public String publicURL;
    public Map<String, String> httpHeaders;

    public boolean shouldAddPublicApiPath = true;
    public boolean publicURLIsClusterOnly;

    public JsonObject rawDeploymentDescribe;
    public JsonObject rawServiceDescribe;

    public K8SDeploymentHeavyStatus() {
    }

    public K8SDeploymentHeavyStatus(String deploymentId, String infraId) {
        super(deploymentId, infraId);
    }

    /**
     * Wraps the single publicURL in a new mutable list. A null publicURL gives a one-element list
     * holding null.
     */
    @Override
    public List<String> getPublicURLs() {
        return Lists.newArrayList(publicURL);
    }

    /**
     * Null headers become an empty immutable map, so callers never receive null here.
     */
    @Override
    public Map<String, String> getHttpHeaders() {
        return httpHeaders != null ? httpHeaders : Map.of();
    }
}
