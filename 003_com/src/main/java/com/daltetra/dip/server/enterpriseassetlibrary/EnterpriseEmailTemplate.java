/*
 * Plain data holder for an email template in the enterprise asset library, carrying name,
 * description, tags, content and version tags that the asset getters and setters read and replace
 * directly. The version is always reported as "0", and only the starred flag and social tracking
 * are marked @JSON.FileTransient.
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
public class EnterpriseEmailTemplate implements EnterpriseAsset {
    public @NonNull String id;
    public @NonNull String name;
    public @Nullable String description;
    /**
     * Initialized empty, so a freshly constructed template reports no tags rather than null.
     */
    public @NonNull List<String> tags = new ArrayList<>();
    public @NonNull String content;

    public @Nullable VersionTag creationTag;
    public @Nullable VersionTag versionTag;
    @JSON.FileTransient
    public boolean starred;

    @JSON.FileTransient
    public @Nullable EnterpriseAssetSocialTracking socialTracking;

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
        // Returns the live list, so callers that modify it change this template.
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
        return creationTag;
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
}
