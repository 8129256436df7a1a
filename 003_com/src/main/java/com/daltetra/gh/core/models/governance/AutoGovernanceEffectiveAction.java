package com.daltetra.gh.core.models.governance;

/**
 * The action that applies once the auto-governance configuration is resolved: leave the item
 * ungoverned, or govern it.
 */
public enum AutoGovernanceEffectiveAction {
    DO_NOTHING,
    GOVERN
}
