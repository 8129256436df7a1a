package com.daltetra.dip.deployer.common.deployments;

/**
 * Base class for the package identification information returned to Govern.
 */
public abstract class AbstractPublishedPackageInfoForGovernIdentification {

    /**
     * The identifier of the node the package originates from, used for identification of the package in Govern
     */
    public String originalNodeId;
}
