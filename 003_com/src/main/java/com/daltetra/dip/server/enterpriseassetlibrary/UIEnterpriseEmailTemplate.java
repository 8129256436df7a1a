/*
 * Builds a UI copy of an email template tagged with its collection's id and display name. Fields
 * are copied one at a time, so a field added to EnterpriseEmailTemplate must also be added here.
 * Tags and content are assigned directly, so any mutable value is shared with the source.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import com.daltetra.dip.enterpriseassetlibrary.EnterpriseAssetCollection;
import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.NonNull;

@UIModel
public class UIEnterpriseEmailTemplate extends EnterpriseEmailTemplate {

    public @NonNull String collectionId;
    public @NonNull String collectionDisplayName;

    public UIEnterpriseEmailTemplate(@NonNull EnterpriseAssetCollection collection, EnterpriseEmailTemplate emailTemplate) {
        this.collectionId = collection.key.collectionId;
        this.collectionDisplayName = collection.displayName;
        this.id = emailTemplate.id;
        this.name = emailTemplate.name;
        this.description = emailTemplate.description;
        this.tags = emailTemplate.tags;
        this.content = emailTemplate.content;
        this.creationTag = emailTemplate.creationTag;
        this.versionTag = emailTemplate.versionTag;
        this.starred = emailTemplate.starred;
        // Social tracking gets a new object built from the source's, and stays null when the
        // source has none.
        this.socialTracking = (emailTemplate.socialTracking == null) ? null : new EnterpriseAssetSocialTracking(emailTemplate.socialTracking);
    }
}
