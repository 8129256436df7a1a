package com.daltetra.dip.deployer.common.datamodel.config;

/**
 * A deployment hook written inline in the settings: Python code run by the deployer hooks kernel
 * after a deployment.
 */
public class DeploymentHook extends AbstractDeploymentHook {
    public String name;
    public String code;
}
