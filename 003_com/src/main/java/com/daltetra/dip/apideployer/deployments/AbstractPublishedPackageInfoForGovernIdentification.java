package com.daltetra.dip.apideployer.deployments;

/**
 * Base for package infos that record the node they came from.
 */
public abstract class AbstractPublishedPackageInfoForGovernIdentification {
    /** Id of the original node */
    public String originalNodeId;
}
