/*
 * Wraps an enterprise project for the UI. The superclass constructor fills the inherited fields
 * from the given project, and the collection id and display name are set afterwards.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.NonNull;

@UIModel
public class UIEnterpriseProject extends EnterpriseProject {

    public @NonNull String collectionId;
    public @NonNull String collectionDisplayName;

    public UIEnterpriseProject(@NonNull String collectionId, @NonNull String collectionDisplayName, @NonNull EnterpriseProject project) {
        super(project);
        this.collectionId = collectionId;
        this.collectionDisplayName = collectionDisplayName;
    }
}
