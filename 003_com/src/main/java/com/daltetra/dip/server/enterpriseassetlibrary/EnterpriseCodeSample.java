/*
 * Adapts a code snippet record into an enterprise asset: it adds listing state, reports a fixed
 * version, and exposes creation and edit tags that fall back to the snippet's own user and date
 * fields when no tag is stored. toEnterpriseCodeSample builds an instance by a JSON round trip. It
 * then writes the derived tags into the tag fields before clearing the snippet's user and date
 * fields, so the tags survive the clearing. initializeVersionTagsForSave sets fresh tags at save
 * time, based on the previously stored sample when there is one.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.samples.SnippetType;
import com.daltetra.dip.server.samples.SnippetsDAO;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@UIModel
public class EnterpriseCodeSample extends SnippetsDAO.Snippet implements EnterpriseAsset {
    @JSON.FileTransient
    public boolean starred;

    @JSON.FileTransient
    public @Nullable EnterpriseAssetSocialTracking socialTracking;

    @JSON.FileTransient
    public @NonNull String snippetType;

    @JSON.FileTransient
    public boolean isLegacy;

    public @Nullable VersionTag creationTag;
    public @Nullable VersionTag versionTag;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getVersion() {
        return "0";
    }

    @Override
    public @NonNull List<String> getTags() {
        // A null tag list gives an empty list; null entries and tags without a name are dropped,
        // so only non-null names are returned.
        return tags == null ? List.of() : tags.stream().filter(Objects::nonNull).map(t -> t.name).filter(Objects::nonNull).toList();
    }

    @Override
    public @Nullable EnterpriseAssetSocialTracking getSocialTracking() {
        return socialTracking;
    }

    @Override
    public @Nullable VersionTag getVersionTag() {
        // A stored tag always wins; without one, a tag is built from the last editor and edit date
        // with 0 as third argument, and with no editor either the result is null.
        return (versionTag == null && userEdition != null) ? new VersionTag(userEdition, editionDate, 0) : (versionTag);
    }

    @Override
    public @Nullable VersionTag getCreationTag() {
        return (creationTag == null && userCreation != null) ? new VersionTag(userCreation, creationDate, 0) : (creationTag);

    }

    @Override
    public void setSocialTracking(@NonNull EnterpriseAssetSocialTracking socialTracking) {
        this.socialTracking = socialTracking;
    }

    @Override
    public void setVersionTag(@NonNull VersionTag versionTag) {
        this.versionTag = versionTag;
    }

    @Override
    public void setCreationTag(@Nullable VersionTag creationTag) {
        this.creationTag = creationTag;
    }

    @Override
    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public void initializeVersionTags() {
        this.creationTag = this.getCreationTag();
        this.versionTag = this.getVersionTag();
    }

    /**
     * The new version tag increments the existing sample's tag, or starts from null for a new
     * sample; a new sample also takes it as its creation tag, while an update keeps the existing
     * creation tag.
     */
    public void initializeVersionTagsForSave(AuthCtx user, @Nullable EnterpriseCodeSample existingCodeSample) {
        VersionTag versionTag = VersionTag.increment(existingCodeSample == null ? null : existingCodeSample.getVersionTag(), user.getIdentifier());
        this.setCreationTag(existingCodeSample == null ? versionTag : existingCodeSample.getCreationTag());
        this.setVersionTag(versionTag);
    }

    public static EnterpriseCodeSample toEnterpriseCodeSample(SnippetsDAO.Snippet snippet, SnippetType type, boolean isLegacy) {
        if (snippet == null) {
            throw new IllegalArgumentException("Code sample must not be null");
        }

        // Serializing the snippet and parsing it back copies the shared snippet fields into the
        // subclass.
        EnterpriseCodeSample enterpriseCodeSample = JSON.parse(JSON.json(snippet), EnterpriseCodeSample.class);

        if (enterpriseCodeSample == null) {
            throw new IllegalStateException("Failed to convert from Snippet to EnterpriseCodeSample");
        }
        enterpriseCodeSample.snippetType = type.getName();
        enterpriseCodeSample.isLegacy = isLegacy;
        enterpriseCodeSample.getPermissions(); // trigger the creation of default permissions
        // Must run before the user and date fields are cleared below, because the getters derive
        // fallback tags from those fields; after clearing, only the stored tags remain.
        enterpriseCodeSample.initializeVersionTags();
        enterpriseCodeSample.userCreation = null;
        enterpriseCodeSample.userEdition = null;
        enterpriseCodeSample.creationDate = 0L;
        enterpriseCodeSample.editionDate = 0L;
        return enterpriseCodeSample;
    }
}
