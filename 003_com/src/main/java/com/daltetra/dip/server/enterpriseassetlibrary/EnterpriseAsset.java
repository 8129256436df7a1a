/*
 * Contract shared by library assets: identity, version and tags, plus optional social tracking and
 * version tags. Two default methods build on the accessors: one resets version tags for a user,
 * the other lazily creates social tracking on first access.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.security.AuthCtx;

import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public interface EnterpriseAsset {
    String getId();

    String getVersion();

    @NonNull List<String> getTags();

    @Nullable EnterpriseAssetSocialTracking getSocialTracking();

    @Nullable VersionTag getCreationTag();

    @Nullable VersionTag getVersionTag();

    void setSocialTracking(@NonNull EnterpriseAssetSocialTracking socialTracking);

    void setCreationTag(@Nullable VersionTag versionTag);

    void setVersionTag(@NonNull VersionTag versionTag);

    void setStarred(boolean starred);

    /**
     * Clears the creation tag and sets a fresh version tag built from the user's identifier.
     */
    default void initializeVersionTags(AuthCtx user) {
        setCreationTag(null);
        setVersionTag(new VersionTag(user.getIdentifier()));
    }

    /**
     * Lazily creates the tracking object and stores it through the setter, so later
     * getSocialTracking calls return the same instance instead of null.
     */
    default @NonNull EnterpriseAssetSocialTracking getOrCreateSocialTracking() {
        EnterpriseAssetSocialTracking socialTracking  = getSocialTracking();
        if (socialTracking == null) {
            socialTracking = new EnterpriseAssetSocialTracking();
            setSocialTracking(socialTracking);
        }
        return socialTracking;
    }
}
