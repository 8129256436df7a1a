/*
 * Builds a UI copy of a prompt tagged with its collection's id and display name. Fields are copied
 * one at a time, so a field added to EnterprisePrompt must also be added here. Tags and content
 * are assigned directly, so any mutable value is shared with the source.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import com.daltetra.dip.enterpriseassetlibrary.EnterpriseAssetCollection;
import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.NonNull;

@UIModel
public class UIEnterprisePrompt extends EnterprisePrompt {

    public @NonNull String collectionId;
    public @NonNull String collectionDisplayName;

    public UIEnterprisePrompt(@NonNull EnterpriseAssetCollection collection, EnterprisePrompt prompt) {
        this.collectionId = collection.key.collectionId;
        this.collectionDisplayName = collection.displayName;
        this.id = prompt.id;
        this.name = prompt.name;
        this.description = prompt.description;
        this.tags = prompt.tags;
        this.content = prompt.content;
        this.creationTag = prompt.creationTag;
        this.versionTag = prompt.versionTag;
        this.starred = prompt.starred;
        // A new tracking object is built from the source's, and null is kept as null.
        this.socialTracking = (prompt.socialTracking == null) ? null : new EnterpriseAssetSocialTracking(prompt.socialTracking);
    }
}
