package com.daltetra.gh.core.models.governance;

/**
 * Where the auto-governance configuration that applies comes from: the instance default, the
 * project or the model.
 */
public enum AutoGovernanceConfigurationSource {
    INSTANCE,
    PROJECT,
    MODEL
}
