/*
 * Summary of one infrastructure with its deployments and the caller's admin and deploy flags,
 * filled field by field.
 */
package com.daltetra.dip.deployer.common.datamodel.actual;

import java.util.List;

public class InfraLightStatus {
    public AbstractInfraBasicInfo infraBasicInfo;
    public List<? extends AbstractDeploymentBasicInfo> deployments;
    public boolean isAdmin;
    public boolean canDeploy;

    public AbstractInfraBasicInfo getInfraBasicInfo() {
        return infraBasicInfo;
    }
}
