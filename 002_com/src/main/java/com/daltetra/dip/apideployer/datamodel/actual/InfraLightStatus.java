/*
 * Pairs an infrastructure's basic info with its deployments and the caller's admin and deploy
 * flags.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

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
