package com.daltetra.dss_gh.api.models.governance_status;

/**
 * A comment left by an approver in a signoff.
 */
public class GovernanceComment {
	public String user;
	public String comment;
	public String statusDate;
}
