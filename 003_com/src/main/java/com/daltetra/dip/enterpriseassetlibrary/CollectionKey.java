/*
 * Identifies an asset collection by its id plus, for personal collections only, an owning user.
 * The reserved id is chosen by newCollectionKey, and the is* predicates check both the id and
 * whether a user is set. toString joins the two, and that string becomes the collection's public
 * id.
 */
package com.daltetra.dip.enterpriseassetlibrary;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIData;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Identifies a collection. DALTETRA, MY_ASSETS (one per user) and SHARED_CODE_SAMPLES are reserved
 * ids; any other id is a custom collection.
 */
@UIModel
public class CollectionKey {
    @UIData public static final String DALTETRA_COLLECTION_ID = "DALTETRA";
    @UIData public static final String MY_ASSETS_COLLECTION_ID = "MY_ASSETS";
    @UIData public static final String SHARED_CODE_SAMPLES_COLLECTION_ID = "SHARED_CODE_SAMPLES";

    // identifier of the collection
    @JSON.FileTransient public final @NonNull String collectionId;

    // when collectionId = MY_ASSETS, identifier of the owning user (or its sanitized folder name)
    @JSON.FileTransient public final @Nullable String userId;

    /**
     * True only when built by newMyAssetsCollectionKeyFromSanitizedFolder, meaning userId holds a
     * folder name rather than the user's identifier.
     */
    @JSON.FileTransient public final boolean isUserIdSanitized;

    CollectionKey(@NonNull String collectionId) {
        this(collectionId, null, false);
    }

    CollectionKey(@NonNull String collectionId, @Nullable String userId) {
        this(collectionId, userId, false);
    }

    CollectionKey(@NonNull String collectionId, @Nullable String userId, boolean isUserIdSanitized) {
        this.collectionId = collectionId;
        this.userId = userId;
        this.isUserIdSanitized = isUserIdSanitized;
    }

    public static CollectionKey newCollectionKey(@NonNull String collectionId, @NonNull AuthCtx user) {
        // Only MY_ASSETS uses the user. For example, ("MY_ASSETS", u1) gives MY_ASSETS.u1, and
        // ("abc", u1) gives a custom key "abc" with no user.
        return switch (collectionId) {
            case DALTETRA_COLLECTION_ID        -> newDaltetraCollectionKey();
            case MY_ASSETS_COLLECTION_ID      -> newMyAssetsCollectionKey(user);
            case SHARED_CODE_SAMPLES_COLLECTION_ID -> newSharedCodeSamplesCollectionKey();
            default      -> newCustomCollectionKey(collectionId);
        };
    }

    /**
     * The id is taken as given. Passing a reserved id such as MY_ASSETS here yields a key with a
     * null user, and isMyAssetsCollection returns false for it.
     */
    public static CollectionKey newCustomCollectionKey(@NonNull String collectionId) {
        return new CollectionKey(collectionId, null);
    }

    public static CollectionKey newDaltetraCollectionKey() {
        return new CollectionKey(DALTETRA_COLLECTION_ID);
    }

    public static CollectionKey newMyAssetsCollectionKey(@NonNull String userId) {
        return new CollectionKey(MY_ASSETS_COLLECTION_ID, userId);
    }

    public static CollectionKey newMyAssetsCollectionKeyFromSanitizedFolder(@NonNull String sanitizedUserFolderName) {
        return new CollectionKey(MY_ASSETS_COLLECTION_ID, sanitizedUserFolderName, true);
    }

    public static CollectionKey newMyAssetsCollectionKey(@NonNull AuthCtx user) {
        return newMyAssetsCollectionKey(user.getIdentifier());
    }

    public static CollectionKey newSharedCodeSamplesCollectionKey() {
        return new CollectionKey(SHARED_CODE_SAMPLES_COLLECTION_ID);
    }

    /**
     * Builds a new custom collection whose id is 8 characters from SecretKeyGenerator.
     */
    public static CollectionKey newCustomCollectionKey() {
        return new CollectionKey(SecretKeyGenerator.generate(8), null);
    }

    /**
     * Both the id and the user must match. A DALTETRA id that carries a user counts as none of the
     * reserved kinds.
     */
    public boolean isDaltetraCollection() {
        return Objects.equals(this.collectionId, DALTETRA_COLLECTION_ID) && this.userId == null;
    }

    /**
     * MY_ASSETS with a null user returns false, so a personal collection always needs an owner.
     */
    public boolean isMyAssetsCollection() {
        return Objects.equals(this.collectionId, MY_ASSETS_COLLECTION_ID) && this.userId != null;
    }

    public boolean isSharedCodeSamplesCollection() {
        return Objects.equals(this.collectionId, SHARED_CODE_SAMPLES_COLLECTION_ID) && this.userId == null;
    }

    @Override
    public String toString() {
        // For example "DALTETRA", or "MY_ASSETS.u1" for user u1. This string is also the
        // collection's id in EnterpriseAssetCollection.getId.
        return this.userId == null ? this.collectionId : this.collectionId + "." + this.userId;
    }
}
