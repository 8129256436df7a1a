/*
 * Groups the monitoring statuses of every deployment of one API service endpoint, together with
 * whether the service is published.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

import java.util.ArrayList;
import java.util.List;

public class APIServiceEndpointMonitoring {
	public String apiServiceId;
	public String endpointId;
	public boolean isServicePublished;
	public List<APIServiceDeploymentMonitoringStatus> deployments;

	/**
	 * Unpublished case: the service is marked not published and gets a fresh empty deployment
	 * list.
	 */
	public APIServiceEndpointMonitoring(String apiServiceId, String endpointId) {
		this.apiServiceId = apiServiceId;
		this.endpointId = endpointId;
		this.deployments = new ArrayList<>();
		this.isServicePublished = false;
	}

	/**
	 * Published case: stores the caller's list itself, not a copy, so later changes to that list
	 * show here.
	 */
	public APIServiceEndpointMonitoring(String apiServiceId, String endpointId,
			List<APIServiceDeploymentMonitoringStatus> deployments) {
		this.apiServiceId = apiServiceId;
		this.endpointId = endpointId;
		this.isServicePublished = true;
		this.deployments = deployments;
	}
}
