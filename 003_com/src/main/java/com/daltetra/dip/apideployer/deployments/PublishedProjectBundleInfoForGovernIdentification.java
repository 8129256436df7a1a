/*
 * Identification data for a published bundle, holding its original project key and bundle id.
 */
package com.daltetra.dip.apideployer.deployments;

public class PublishedProjectBundleInfoForGovernIdentification extends AbstractPublishedPackageInfoForGovernIdentification {
    public String originalProjectKey;
    public String originalBundleId;
}
