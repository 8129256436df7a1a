/*
 * Identification data for a published API service package, listing its embedded model version
 * identifiers, which start empty.
 */
package com.daltetra.dip.apideployer.deployments;

import java.util.ArrayList;
import java.util.List;

public class PublishedApiServicePackageInfoForGovernIdentification extends AbstractPublishedPackageInfoForGovernIdentification {
    public List<EmbeddedModelVersionIdentifier> embeddedModelVersionIdentifiers = new ArrayList<>();
}
