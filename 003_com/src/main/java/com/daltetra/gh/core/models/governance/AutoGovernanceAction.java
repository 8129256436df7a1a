package com.daltetra.gh.core.models.governance;

/**
 * What an auto-governance configuration asks for: nothing, running the auto-governance script,
 * taking the parent's configuration, or hiding the item.
 */
public enum AutoGovernanceAction {
    DO_NOTHING,
    RUN_SCRIPT,
    INHERIT,
    HIDE
}
