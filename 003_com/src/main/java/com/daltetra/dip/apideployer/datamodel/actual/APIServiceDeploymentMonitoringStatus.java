package com.daltetra.dip.apideployer.datamodel.actual;

import com.daltetra.lambda.model.serverconfig.BundledSMVersion;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;

/**
 * One deployment's view of a single prediction endpoint, as gathered for automated monitoring.
 */
public class APIServiceDeploymentMonitoringStatus {
	public String id; /* deployment id */
	public String publishedServiceId;
	public String publishedServiceVersion;
	public AbstractInfraBasicInfo infrastructure;
	public PredictionEndpointConfig endpointConfig;
	/** Generation used for the endpoint, typically the active one */
	public BundledSMVersion smv;
	public boolean enabled;
}
