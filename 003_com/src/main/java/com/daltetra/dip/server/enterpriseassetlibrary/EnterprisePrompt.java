/*
 * A prompt asset held as plain public fields and exposed through the EnterpriseAsset accessors,
 * each of which just reads or writes one field. The version is the constant "0" rather than
 * anything stored. The starred flag and the social tracking carry the JSON.FileTransient marker,
 * unlike the descriptive fields, tags, content and version tags.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@UIModel
public class EnterprisePrompt implements EnterpriseAsset {

    public @NonNull String id;
    public @NonNull String name;
    public @Nullable String description;
    /**
     * Starts as an empty list, so getTags returns a non-null list unless the field is reassigned.
     */
    public @NonNull List<String> tags = new ArrayList<>();
    public @NonNull String content;
    public @Nullable VersionTag creationTag;
    public @Nullable VersionTag versionTag;

    @JSON.FileTransient
    public boolean starred;

    @JSON.FileTransient
    public @Nullable
    EnterpriseAssetSocialTracking socialTracking;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getVersion() {
        // No field holds a version, so every prompt reports "0".
        return "0";
    }

    @Override
    public @NonNull List<String> getTags() {
        return tags;
    }

    @Override
    public @Nullable EnterpriseAssetSocialTracking getSocialTracking() {
        return socialTracking;
    }

    @Override
    public @Nullable VersionTag getVersionTag() {
        return versionTag;
    }

    @Override
    public @Nullable VersionTag getCreationTag() {
        return creationTag;    }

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
}
