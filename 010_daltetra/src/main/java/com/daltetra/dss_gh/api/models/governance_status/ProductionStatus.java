package com.daltetra.dss_gh.api.models.governance_status;

/**
 * Production stage of a governed item, worked out from its workflow step.
 */
public enum ProductionStatus {
	NOT_APPLICABLE,
	NOT_IN_PRODUCTION,
	IN_PRODUCTION,
	RETIRED
}
