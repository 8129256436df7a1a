/*
 * Monitoring view of one endpoint of an API service, grouping the deployments that serve it.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual;

import java.util.ArrayList;
import java.util.List;

public class APIServiceEndpointMonitoring {

    public String apiServiceId;
    public String endpointId;
    public boolean isServicePublished;
    public List<APIServiceDeploymentMonitoringStatus> deployments = new ArrayList<>();

    /**
     * Unpublished case: isServicePublished is false and deployments stays an empty list.
     */
    public APIServiceEndpointMonitoring(String apiServiceId, String endpointId) {
        this.apiServiceId = apiServiceId;
        this.endpointId = endpointId;
        this.isServicePublished = false;
    }

    /**
     * Published case: sets isServicePublished to true and keeps the caller's list by reference.
     */
    public APIServiceEndpointMonitoring(String apiServiceId, String endpointId, List<APIServiceDeploymentMonitoringStatus> deployments) {
        this.apiServiceId = apiServiceId;
        this.endpointId = endpointId;
        this.isServicePublished = true;
        this.deployments = deployments;
    }

}
