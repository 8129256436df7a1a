package com.daltetra.dss_gh.api.models.governance_status;

import java.util.List;

/**
 * Where a DSS item stands in Govern.
 */
public class GovernanceStatus {
	/** Whether the item has an artifact in Govern */
	public boolean synced;
	/** Whether that artifact is governed by another artifact */
	public boolean governed;
	/** Id of the governing artifact, or of the item's own artifact when it is not governed */
	public String governArtifactId;
	public String governArtifactName;
	public ValidationStatus validationStatus;
	public ProductionStatus productionStatus;
	/** Comments of the signoffs behind the validation status; may be null */
	public List<GovernanceComment> governanceComments;
}
