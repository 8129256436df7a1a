package com.daltetra.dip.server.services;

/**
 * How this instance is deployed, as worked out by DKUApp.getDeploymentMode(): a CloudStacks
 * install, an install with the cloud behaviour enabled, or a custom (self-managed) install.
 */
public enum DeploymentMode {
    CUSTOM,
    CLOUD,
    CLOUDSTACKS
}
