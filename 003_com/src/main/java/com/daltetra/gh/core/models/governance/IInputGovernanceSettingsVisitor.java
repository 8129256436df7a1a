package com.daltetra.gh.core.models.governance;

/**
 * One callback per kind of input governance settings. All are no-ops by default.
 */
public interface IInputGovernanceSettingsVisitor {
    default void visit(InputGovernanceSettings.ProjectSettings governanceSettings) {}
    default void visit(InputGovernanceSettings.ExistingProjectSettings governanceSettings) {}
    default void visit(InputGovernanceSettings.ModelSettings governanceSettings) {}
    default void visit(InputGovernanceSettings.BundleSettings governanceSettings) {}
    default void visit(InputGovernanceSettings.ModelVersionSettings governanceSettings) {}
}
