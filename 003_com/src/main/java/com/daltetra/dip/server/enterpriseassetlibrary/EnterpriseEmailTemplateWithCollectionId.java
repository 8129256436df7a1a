/*
 * Copies an email template field by field and adds the id of the collection that holds it.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import org.jspecify.annotations.NonNull;

/**
 * Email template together with the id of its collection.
 */
public class EnterpriseEmailTemplateWithCollectionId extends EnterpriseEmailTemplate {
    public @NonNull String collectionId;

    public EnterpriseEmailTemplateWithCollectionId(@NonNull String collectionId, EnterpriseEmailTemplate emailTemplate) {
        this.collectionId = collectionId;
        this.id = emailTemplate.id;
        this.name = emailTemplate.name;
        this.description = emailTemplate.description;
        // The tags list and both version tags are shared with the source template, so later edits
        // to the tags show in both objects; social tracking is instead rebuilt below through its
        // copy constructor.
        this.tags = emailTemplate.tags;
        this.content = emailTemplate.content;
        this.creationTag = emailTemplate.creationTag;
        this.versionTag = emailTemplate.versionTag;
        this.starred = emailTemplate.starred;
        this.socialTracking = emailTemplate.socialTracking == null ? null : new EnterpriseAssetSocialTracking(emailTemplate.socialTracking);
    }
}
