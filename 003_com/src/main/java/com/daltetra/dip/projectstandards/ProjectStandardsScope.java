package com.daltetra.dip.projectstandards;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;

@UIModel
@PartOfPublicAPI
public class ProjectStandardsScope {

    public static final String DEFAULT_SCOPE_NAME = "Default";
    public static final String DEFAULT_SCOPE_DESCRIPTION = "Project Standards will run these checks only if the project matches no other scope.";


    public String name;
    public String description;
    public List<String> checks = new ArrayList<>(); // list of selected checkIds
    /**
     * With the default BY_PROJECT and an empty selectedProjects list, no project fits until
     * projects are selected.
     */
    public SelectionMethod selectionMethod = SelectionMethod.BY_PROJECT;
    public List<String> selectedProjects = new ArrayList<>(); // list of project keys
    public List<String> selectedFolders = new ArrayList<>(); // list of folder IDs
    public List<String> selectedTags = new ArrayList<>(); // list of selected tags

    public enum SelectionMethod {
        BY_PROJECT, BY_FOLDER, BY_TAG,
        ALL
    }

    /**
     * Uses ALL, so projectFitsScope is always true for it. Its checks list starts empty.
     */
    public static @NonNull ProjectStandardsScope createDefaultScope() {
        ProjectStandardsScope defaultScope = new ProjectStandardsScope();
        defaultScope.name = DEFAULT_SCOPE_NAME;
        defaultScope.description = DEFAULT_SCOPE_DESCRIPTION;
        defaultScope.selectionMethod = SelectionMethod.ALL;
        return defaultScope;
    }

    /**
     * Checks whether a project fits this scope
     *
     * @param serializedProject The project to evaluate
     * @param projectFolderIds Ids of folders containing the given serialized project. May be null
     * @return True if the project fits the scope, false otherwise
     */
    public boolean projectFitsScope(SerializedProject serializedProject, List<String> projectFolderIds) {
        // Only the list matching selectionMethod is read; the other lists are ignored. An empty
        // selected list never matches, except under ALL.
        return switch (selectionMethod) {
            case BY_PROJECT -> selectedProjects.contains(serializedProject.projectKey);
            // A null folder list means the project never fits. Otherwise one shared folder ID is
            // enough.
            case BY_FOLDER -> projectFolderIds != null
                    && selectedFolders.stream().anyMatch(projectFolderIds::contains);
            // One shared tag is enough.
            case BY_TAG -> selectedTags.stream().anyMatch(serializedProject.tags::contains);
            case ALL -> true;
        };
    }
}
