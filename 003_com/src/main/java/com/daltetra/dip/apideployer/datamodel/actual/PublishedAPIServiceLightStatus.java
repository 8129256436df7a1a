/*
 * Groups a published service's summary with its packages and with the deployments and
 * infrastructures listed alongside it.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

import java.util.List;

public class PublishedAPIServiceLightStatus {
    public PublishedAPIServiceBasicInfo serviceBasicInfo;

    public List<PublishedPackageInfo> packages;
    public List<DeploymentBasicInfo> deployments;
    public List<APIInfraBasicInfo> infras;
}
