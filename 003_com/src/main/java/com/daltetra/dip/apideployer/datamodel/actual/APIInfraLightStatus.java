/*
 * Pairs one infrastructure's summary with the summaries of the deployments listed for it.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

import java.util.List;

public class APIInfraLightStatus {
    public APIInfraBasicInfo infraBasicInfo;
    public List<DeploymentBasicInfo> deployments;
}
