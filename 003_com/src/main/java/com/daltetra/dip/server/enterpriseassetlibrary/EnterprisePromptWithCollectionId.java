/*
 * Wraps a prompt with the id of its collection by copying each field of the given prompt into a
 * new instance.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import org.jspecify.annotations.NonNull;

public class EnterprisePromptWithCollectionId extends EnterprisePrompt {
    public @NonNull String collectionId;

    public EnterprisePromptWithCollectionId(@NonNull String collectionId, EnterprisePrompt prompt) {
        this.collectionId = collectionId;
        this.id = prompt.id;
        this.name = prompt.name;
        this.description = prompt.description;
        // The tags list is shared with the source prompt, not copied, so changes to it show in
        // both, whereas social tracking gets a new object built from the source's.
        this.tags = prompt.tags;
        this.content = prompt.content;
        this.creationTag = prompt.creationTag;
        this.versionTag = prompt.versionTag;
        this.starred = prompt.starred;
        this.socialTracking = prompt.socialTracking == null ? null : new EnterpriseAssetSocialTracking(prompt.socialTracking);
    }
}
