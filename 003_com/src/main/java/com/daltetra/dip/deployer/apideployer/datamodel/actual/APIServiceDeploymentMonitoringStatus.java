/*
 * Plain data holder for monitoring one deployment of a published API service: its ids and version,
 * infrastructure, prediction endpoint config, the smv field, and whether it is enabled.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual;

import com.daltetra.dip.deployer.common.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.lambda.model.serverconfig.BundledSMVersion;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;

public class APIServiceDeploymentMonitoringStatus {

    public String id;
    public String publishedServiceId;
    public String publishedServiceVersion;
    public AbstractInfraBasicInfo infrastructure;
    public PredictionEndpointConfig endpointConfig;
    public BundledSMVersion smv;

    public boolean enabled;
}
