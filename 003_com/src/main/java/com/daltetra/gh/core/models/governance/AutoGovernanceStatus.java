package com.daltetra.gh.core.models.governance;

/**
 * Whether an auto-governance decision is applied automatically or only suggested.
 */
public enum AutoGovernanceStatus {
    AUTO,
    SUGGESTED
}
