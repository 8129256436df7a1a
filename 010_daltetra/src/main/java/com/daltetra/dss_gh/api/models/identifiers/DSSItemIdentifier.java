/*
 * Declares the abstract root of all item identifiers and, through the PolyJSON annotation, ties
 * each JSON type tag to one concrete identifier class, so serialized identifiers read back as the
 * right subtype. Code that must act per kind passes an IDSSItemIdentifierVisitor to accept, which
 * concrete classes implement by calling the visit overload for their own type.
 */
package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

/**
 * The augmented model version tag comes from that class's NAME constant instead of a literal, so
 * the tag string lives in one place.
 */
@PolyJSON({
	@Mapping(value = DSSProjectIdentifier.class, type = "project"),
	@Mapping(value = DSSBundleIdentifier.class, type = "bundle"),
	@Mapping(value = DSSDatasetIdentifier.class, type = "dataset"),
	@Mapping(value = DSSSavedModelIdentifier.class, type = "saved-model"),
	@Mapping(value = DSSRetrievableKnowledgeIdentifier.class, type = "retrievable-knowledge"),
	@Mapping(value = DSSSavedModelVersionIdentifier.class, type = "saved-model-version"),
	@Mapping(value = DSSAugmentedModelVersionIdentifier.class, type = DSSAugmentedModelVersionIdentifier.NAME),
	@Mapping(value = DSSProjectDeployerInfraIdentifier.class, type = "project-deployer-infra"),
	@Mapping(value = DSSProjectDeployerDeploymentIdentifier.class, type = "project-deployer-deployment"),
	@Mapping(value = DSSAPIDeployerInfraIdentifier.class, type = "api-deployer-infra"),
	@Mapping(value = DSSAPIDeployerDeploymentIdentifier.class, type = "api-deployer-deployment")
})
public abstract class DSSItemIdentifier {
	// Every concrete identifier must implement this, since the visitor has no default methods to
	// fall back on.
	abstract public void accept(IDSSItemIdentifierVisitor v);
}
