/*
 * Adds a list of embedded model version identifiers, which starts empty, to the shared
 * published-package identification fields of the base class.
 */
package com.daltetra.dip.deployer.apideployer.deployments;

import com.daltetra.dip.deployer.common.deployments.AbstractPublishedPackageInfoForGovernIdentification;

import java.util.ArrayList;
import java.util.List;

public class PublishedApiServicePackageInfoForGovernIdentification extends AbstractPublishedPackageInfoForGovernIdentification{
    public List<EmbeddedModelVersionIdentifier> embeddedModelVersionIdentifiers = new ArrayList<>();
}
