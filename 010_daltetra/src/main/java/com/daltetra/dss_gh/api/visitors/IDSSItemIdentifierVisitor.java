/*
 * Visitor with one abstract overload per identifier kind, eleven in all, matching the eleven
 * PolyJSON mappings on DSSItemIdentifier. Because none has a default, every implementation must
 * handle every kind, unlike the saved model version visitor. Overloads are chosen by static type,
 * so the right one is reached by calling accept on the identifier.
 */
package com.daltetra.dss_gh.api.visitors;

import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerInfraIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSAugmentedModelVersionIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSBundleIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSDatasetIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerInfraIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSRetrievableKnowledgeIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;

public interface IDSSItemIdentifierVisitor {

	/**
	 * An augmented model version identifier passed with static type DSSProjectIdentifier would
	 * land here, because it extends that class.
	 */
	void visit(DSSProjectIdentifier projectIdentifier);

	void visit(DSSDatasetIdentifier datasetIdentifier);

	void visit(DSSBundleIdentifier bundleIdentifier);

	void visit(DSSSavedModelIdentifier savedModelIdentifier);

	void visit(DSSRetrievableKnowledgeIdentifier dssRetrievableKnowledgeIdentifier);

	void visit(DSSSavedModelVersionIdentifier savedModelVersionIdentifier);

	/**
	 * Reached from DSSAugmentedModelVersionIdentifier.accept, where this has the subclass's static
	 * type.
	 */
	void visit(DSSAugmentedModelVersionIdentifier savedModelVersionIdentifier);

	void visit(DSSAPIDeployerInfraIdentifier dssAPIDeployerInfraIdentifier);

	void visit(DSSAPIDeployerDeploymentIdentifier dssAPIDeployerDeploymentIdentifier);

	void visit(DSSProjectDeployerInfraIdentifier dssProjectDeployerInfraIdentifier);

	void visit(DSSProjectDeployerDeploymentIdentifier dssProjectDeployerDeploymentIdentifier);
}
