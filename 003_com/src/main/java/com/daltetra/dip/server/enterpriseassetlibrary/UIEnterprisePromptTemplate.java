/*
 * Builds a UI copy of a prompt template tagged with its collection's id and display name. Fields
 * are copied one at a time: the common asset fields plus promptPrefix, inputs and examples, which
 * are assigned directly and so stay shared with the source. A field added to
 * EnterprisePromptTemplate must also be added here.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import com.daltetra.dip.enterpriseassetlibrary.EnterpriseAssetCollection;
import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.NonNull;

@UIModel
public class UIEnterprisePromptTemplate extends EnterprisePromptTemplate {

    public @NonNull String collectionId;
    public @NonNull String collectionDisplayName;

    public UIEnterprisePromptTemplate(@NonNull EnterpriseAssetCollection collection, EnterprisePromptTemplate prompt) {
        this.collectionId = collection.key.collectionId;
        this.collectionDisplayName = collection.displayName;
        this.id = prompt.id;
        this.name = prompt.name;
        this.description = prompt.description;
        this.tags = prompt.tags;
        this.creationTag = prompt.creationTag;
        this.versionTag = prompt.versionTag;
        this.starred = prompt.starred;
        // Social tracking gets a new object built from the source's, and stays null when the
        // source has none.
        this.socialTracking = (prompt.socialTracking == null) ? null : new EnterpriseAssetSocialTracking(prompt.socialTracking);
        this.promptPrefix = prompt.promptPrefix;
        this.inputs = prompt.inputs;
        this.examples = prompt.examples;
    }
}
