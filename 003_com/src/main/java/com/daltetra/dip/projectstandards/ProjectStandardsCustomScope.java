/*
 * Decides whether a project belongs to a user-defined scope, using whichever selection method is
 * set to test its key, its folders or its tags against the matching selection list.
 */
package com.daltetra.dip.projectstandards;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

@UIModel
public class ProjectStandardsCustomScope extends ProjectStandardsScope {
    public SelectionMethod selectionMethod = SelectionMethod.BY_PROJECT;
    public List<String> selectedProjects = new ArrayList<>();
    public List<String> selectedFolders = new ArrayList<>();
    public List<String> selectedTags = new ArrayList<>();

    public boolean projectFitsScope(SerializedProject sp, List<String> folderIds) {
        switch (selectionMethod) {
            case BY_PROJECT: return selectedProjects.contains(sp.projectKey);
            // A null folder list never matches; otherwise one shared ID is enough, e.g. selected
            // [f1, f2] and folders [f2] gives true.
            case BY_FOLDER: return folderIds != null && selectedFolders.stream().anyMatch(folderIds::contains);
            // An empty tag selection always gives false, as does any empty selection list.
            case BY_TAG: return selectedTags.stream().anyMatch(sp.tags::contains);
            // Reached only if the enum gains a constant this switch does not handle.
            default: throw new IncompatibleClassChangeError();
        }
    }

    public enum SelectionMethod {
        BY_PROJECT, BY_FOLDER, BY_TAG
    }
}
