package com.daltetra.dss_gh.api.models.governance_status;

import java.util.ArrayList;
import java.util.List;

/**
 * Govern's answer to a DSSItemIdentifierList: one status for each identifier, in the same order.
 */
public class DSSItemGovernanceStatusList {
	public List<DSSItemGovernanceStatus> dssItemGovernanceStatuses = new ArrayList<>();
}
