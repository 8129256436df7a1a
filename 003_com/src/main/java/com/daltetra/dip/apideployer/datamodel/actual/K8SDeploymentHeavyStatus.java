/*
 * Kubernetes details for an API service deployment: resource names, replica count, public URL
 * settings and raw describe JSON.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.util.List;

public class K8SDeploymentHeavyStatus extends APIServiceDeploymentHeavyStatus {
    public String k8sDeploymentName;
    public String k8sServiceName;
    public Integer availableReplicas;
    public String publicURL;
    public boolean shouldAddPublicApiPath = true;
    public boolean publicURLIsClusterOnly;
    public JsonObject rawDeploymentDescribe;
    public JsonObject rawServiceDescribe;

    @Override
    public List<String> getPublicURLs(){
        return Lists.newArrayList(publicURL);
    }
}
