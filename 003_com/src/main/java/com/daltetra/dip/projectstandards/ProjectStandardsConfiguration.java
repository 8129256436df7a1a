package com.daltetra.dip.projectstandards;

import com.daltetra.dip.coremodel.SerializedProject;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * The checks and scopes of a project standards setup, together with its general parameters.
 */
public class ProjectStandardsConfiguration {

    /** List of checks. */
    public @NonNull List<ProjectStandardsCheck> checks = new ArrayList<>();

    /**
     * List of non-default scopes, by order of priority.
     * The scope having "early priority" should be put first.
     */
    public @NonNull List<ProjectStandardsScope> nonDefaultScopes = new ArrayList<>();

    /** The default scope */
    public @NonNull ProjectStandardsScope defaultScope;

    public @NonNull ProjectStandardsGeneralParameters generalParameters;

    /**
     * Starts with no checks, no non-default scopes, a fresh default scope and default general
     * parameters.
     */
    public ProjectStandardsConfiguration() {
        this.defaultScope = ProjectStandardsScope.createDefaultScope();
        this.generalParameters = new ProjectStandardsGeneralParameters();
    }

    /**
     * @return The scopes by order of scope priority, the default scope last. Return a new list each time.
     */
    public @NonNull List<ProjectStandardsScope> getScopes() {
        List<ProjectStandardsScope> newList = new ArrayList<>(nonDefaultScopes);
        newList.add(defaultScope);
        return newList;
    }

    /**
     * The first non-default scope in list order that the project fits wins. If none fits, the
     * default scope is returned, so the result is never null.
     */
    public @NonNull ProjectStandardsScope getFittingScope(SerializedProject serializedProject, List<String> projectFolderIds) {
        for (var scope : nonDefaultScopes) {
            if (scope.projectFitsScope(serializedProject, projectFolderIds)) {
                return scope;
            }
        }
        return defaultScope;
    }
}
