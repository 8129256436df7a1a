package com.daltetra.dss_gh.api.models.governance_status;

/**
 * Validation stage of a governed item, worked out from its workflow step and signoffs.
 */
public enum ValidationStatus {
	NOT_APPLICABLE,
	NOT_VALIDATED,
	IN_VALIDATION,
	APPROVED,
	REJECTED,
	ABANDONED
}
