/*
 * Declares one visit overload for each of the twelve HistorySearchConfig subclasses, so an
 * implementation handles every entity type in its own method. Each subclass's accept passes itself
 * here, and Java selects the overload from that subclass's compile-time type.
 */
package com.daltetra.gh.core.models.history.search;

public interface IHistorySearchConfigVisitor {

    void visit(HistorySearchConfig.AllEntitiesHistorySearchConfig historySearchConfig);

    void visit(HistorySearchConfig.BlueprintHistorySearchConfig historySearchConfig);

    void visit(HistorySearchConfig.BlueprintVersionHistorySearchConfig historySearchConfig);

    void visit(HistorySearchConfig.BlueprintVersionSignoffConfigurationsHistorySearchConfig historySearchConfig);

    void visit(HistorySearchConfig.ArtifactHistorySearchConfig historySearchConfig);

    void visit(HistorySearchConfig.ArtifactSignoffHistorySearchConfig historySearchConfig);

    void visit(HistorySearchConfig.UploadedFileHistorySearchConfig historySearchConfig);

    void visit(HistorySearchConfig.RoleHistorySearchConfig historySearchConfig);

    void visit(HistorySearchConfig.BlueprintRoleAssignmentsHistorySearchConfig historySearchConfig);

    void visit(HistorySearchConfig.BlueprintPermissionsHistorySearchConfig historySearchConfig);

    void visit(HistorySearchConfig.CustomPageHistorySearchConfig historySearchConfig);

    /**
     * An implementing class must define all twelve methods, so adding an overload here stops every
     * implementation compiling until it handles the new case.
     */
    void visit(HistorySearchConfig.GovernConfigurationSearchConfig historySearchConfig);
}
