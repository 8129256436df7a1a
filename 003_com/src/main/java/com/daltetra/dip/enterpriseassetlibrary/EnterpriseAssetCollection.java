/*
 * A collection of enterprise assets: its key, display fields, permissions, and flags for what may
 * be changed. The key drives the rest: the id is derived from it, and so is the list of asset
 * types it can hold. The one-argument constructor makes a fully editable custom collection. The
 * three-argument constructor sets only the asset-update flag and leaves the other flags false, so
 * the caller fixes what is allowed for reserved collections.
 */
package com.daltetra.dip.enterpriseassetlibrary;

import com.daltetra.dip.security.BasePermissions;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;

@UIModel
public class EnterpriseAssetCollection extends TaggableObjectsService.TaggableObject {
    @JSON.FileTransient public @NonNull CollectionKey key;
    public @NonNull String displayName;
    /**
     * This default applies only when no constructor sets it, since both constructors copy
     * creationInfo.color over it.
     */
    public @NonNull String color = "#FFD23F";
    public @NonNull List<BasePermissions.PermissionItem> permissions = new ArrayList<>();
    /**
     * The four allow* flags are computed rather than stored: they are set by the constructors or
     * by initializeFileTransientFields.
     */
    @JSON.FileTransient public boolean allowCollectionDeletion;
    @JSON.FileTransient public boolean allowCollectionAssetsUpdate;
    @JSON.FileTransient public boolean allowCollectionMetadataUpdate;
    @JSON.FileTransient public boolean allowCollectionPermissionsUpdate;
    @JSON.FileTransient public @NonNull List<SupportedEnterpriseAssetType> supportedAssetTypes = new ArrayList<>();

    public EnterpriseAssetCollection(UIEnterpriseAssetCollection.CreationInfo creationInfo) {
        // A fresh random key is made here, then every allow flag is set to true, including the
        // assets-update flag just passed.
        this(creationInfo, CollectionKey.newCustomCollectionKey(), true);
        initializeFileTransientFields();
    }

    public EnterpriseAssetCollection(UIEnterpriseAssetCollection.CreationInfo creationInfo,
                                     @NonNull CollectionKey key, boolean allowCollectionAssetsUpdate) {
        this.key = key;
        this.displayName = creationInfo.displayName;
        this.color = creationInfo.color;
        this.description = creationInfo.description;
        this.permissions = creationInfo.permissions;
        this.allowCollectionAssetsUpdate = allowCollectionAssetsUpdate;
        initializeSupportedAssetTypes();
    }

    public final void initializeFileTransientFields() {
        this.allowCollectionDeletion = true;
        this.allowCollectionAssetsUpdate = true;
        this.allowCollectionMetadataUpdate = true;
        this.allowCollectionPermissionsUpdate = true;
        initializeSupportedAssetTypes();
    }

    /**
     * This must be called again whenever key changes, since supportedAssetTypes is derived from
     * it.
     */
    public final void initializeSupportedAssetTypes() {
        this.supportedAssetTypes = getSupportedAssetTypes(this.key);
    }

    public static List<SupportedEnterpriseAssetType> getSupportedAssetTypes(@NonNull CollectionKey key) {
        List<SupportedEnterpriseAssetType> supportedAssetTypes = new ArrayList<>();
        // A shared code samples collection gets only CODE_SAMPLE; every other key gets six types,
        // with CODE_SAMPLE last.
        if (!key.isSharedCodeSamplesCollection()) {
            supportedAssetTypes.add(SupportedEnterpriseAssetType.PROJECT);
            supportedAssetTypes.add(SupportedEnterpriseAssetType.PROMPT);
            supportedAssetTypes.add(SupportedEnterpriseAssetType.PROMPT_TEMPLATE);
            supportedAssetTypes.add(SupportedEnterpriseAssetType.EMAIL_TEMPLATE);
            supportedAssetTypes.add(SupportedEnterpriseAssetType.STARTER_CODE_TEMPLATE);
        }
        supportedAssetTypes.add(SupportedEnterpriseAssetType.CODE_SAMPLE);

        return supportedAssetTypes;
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.ENTERPRISE_ASSET_COLLECTION;
    }

    @Override
    public String getProjectKey() {
        // Collections are not tied to any project, so this returns null and setProjectKey ignores
        // its argument.
        return null;
    }

    @Override
    public void setProjectKey(String projectKey) {
        // no-op
    }

    @Override
    public @NonNull String getId() {
        // The id comes from the key, for example "MY_ASSETS.u1". setId ignores its argument, so
        // the id changes only through key.
        return key.toString();
    }

    @Override
    public void setId(@NonNull String id) {
        // no-op
    }

    @Override
    public @NonNull String getDisplayName() {
        return displayName;
    }

    public UIEnterpriseAssetCollection.MetadataInfo getMetadata() {
        // description and tags come from the inherited taggable object rather than from fields
        // declared here.
        return new UIEnterpriseAssetCollection.MetadataInfo(this.displayName, this.color, this.description, this.tags);
    }
}
