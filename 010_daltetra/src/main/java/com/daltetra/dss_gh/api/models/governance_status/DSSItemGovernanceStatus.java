package com.daltetra.dss_gh.api.models.governance_status;

import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifier;

/**
 * The governance status of one DSS item.
 */
public class DSSItemGovernanceStatus {
	public DSSItemIdentifier dssItemIdentifier;
	public GovernanceStatus governanceStatus;
}
