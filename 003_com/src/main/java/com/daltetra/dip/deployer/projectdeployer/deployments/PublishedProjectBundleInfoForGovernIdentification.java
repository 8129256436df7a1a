/*
 * Adds to the published package info the key of the project a bundle was made from and that
 * bundle's id.
 */
package com.daltetra.dip.deployer.projectdeployer.deployments;

import com.daltetra.dip.deployer.common.deployments.AbstractPublishedPackageInfoForGovernIdentification;

public class PublishedProjectBundleInfoForGovernIdentification extends AbstractPublishedPackageInfoForGovernIdentification {
    public String originalProjectKey;
    public String originalBundleId;
}
