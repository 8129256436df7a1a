/*
 * Defines the view-model shapes, each marked @UIModel, that carry enterprise asset collection data
 * to the UI. CreationInfo and MetadataInfo are plain holders that callers fill in. ListItem and
 * CollectionInfo are immutable snapshots built from an EnterpriseAssetCollection plus values the
 * caller has already computed, such as per-type asset counts and permission flags. Both snapshot
 * constructors take the id, metadata and last-modified time from the collection in the same way,
 * so a change to one should be mirrored in the other.
 */
package com.daltetra.dip.enterpriseassetlibrary;

import com.daltetra.dip.security.BasePermissions;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

@UIModel
public interface UIEnterpriseAssetCollection {

  /**
   * Input shape for creating a collection. permissions starts as an empty mutable list, so code
   * that never assigns it sees no entries rather than null, while the string fields default to
   * null.
   */
  @UIModel
  class CreationInfo {
    public String displayName;
    public String color;
    public String description;
    public List<BasePermissions.PermissionItem> permissions = new ArrayList<>();
  }

  @UIModel
  class MetadataInfo {

    public String displayName;
    public String color;
    public String description;
    public List<String> tags;

    /**
     * Stores the tags list reference as given, so later changes to the caller's list show through
     * this object.
     */
    public MetadataInfo(String displayName, String color, String description, List<String> tags) {
      this.displayName = displayName;
      this.color = color;
      this.description = description;
      this.tags = tags;
    }

  }

  /**
   * Summary row for a collection list. projectsAllowed and every count are supplied by the caller
   * and not derived here, so they are only as current as the caller's computation.
   */
  @UIModel
  class ListItem {
    public final String id;
    public final MetadataInfo metadata;
    public final long lastModifiedOn;
    public final List<SupportedEnterpriseAssetType> supportedAssetTypes;
    public final boolean projectsAllowed;
    public final int projectsCount;
    public final int promptsCount;
    public final int promptTemplatesCount;
    public final int emailTemplatesCount;
    public final int codeSamplesCount;
    public final int starterCodeTemplatesCount;

    public ListItem(EnterpriseAssetCollection enterpriseAssetCollection, boolean projectsAllowed, int projectsCount,
                    int promptsCount, int promptTemplatesCount, int emailTemplatesCount, int codeSamplesCount,
                    int starterCodeTemplatesCount) {
      this.id = enterpriseAssetCollection.key.collectionId;
      this.metadata = enterpriseAssetCollection.getMetadata();
      // -1 marks a collection with no versionTag, so consumers must treat a negative value as
      // unknown rather than as a timestamp.
      this.lastModifiedOn = enterpriseAssetCollection.versionTag == null ? -1 : enterpriseAssetCollection.versionTag.getLastModifiedOn();
      // Copies the supported asset types into a new list so the item does not share the
      // collection's list; a null source list would throw NullPointerException here.
      this.supportedAssetTypes = new ArrayList<>(enterpriseAssetCollection.supportedAssetTypes);
      this.projectsAllowed = projectsAllowed;
      this.projectsCount = projectsCount;
      this.promptsCount = promptsCount;
      this.promptTemplatesCount = promptTemplatesCount;
      this.emailTemplatesCount = emailTemplatesCount;
      this.codeSamplesCount = codeSamplesCount;
      this.starterCodeTemplatesCount = starterCodeTemplatesCount;
    }
  }

  /**
   * Detail view of one collection. It adds the permission list, the current user's permission and
   * the four allow flags to the ListItem fields, and all of these flags are decided by the caller.
   */
  @UIModel
  class CollectionInfo {
    public final String id;
    public final MetadataInfo metadata;
    public final long lastModifiedOn;
    public final List<BasePermissions.PermissionItem> permissions;
    public final BasePermissions.PermissionItem currentUserPermission;
    public final boolean allowCollectionDeletion;
    public final boolean allowCollectionAssetsUpdate;
    public final boolean allowCollectionMetadataUpdate;
    public final boolean allowCollectionPermissionsUpdate;
    public final List<SupportedEnterpriseAssetType> supportedAssetTypes;
    public final boolean projectsAllowed;
    public final int projectsCount;
    public final int promptsCount;
    public final int promptTemplatesCount;
    public final int emailTemplatesCount;
    public final int codeSamplesCount;
    public final int starterCodeTemplatesCount;

    public CollectionInfo(EnterpriseAssetCollection enterpriseAssetCollection, List<BasePermissions.PermissionItem> permissions,
                          BasePermissions.PermissionItem currentUserPermission, boolean allowCollectionDeletion, boolean allowCollectionAssetsUpdate,
                          boolean allowCollectionMetadataUpdate, boolean allowCollectionPermissionsUpdate, boolean projectsAllowed, int projectsCount,
                          int promptsCount, int promptTemplatesCount, int emailTemplatesCount, int codeSamplesCount, int starterCodeTemplatesCount) {
      this.id = enterpriseAssetCollection.key.collectionId;
      this.metadata = enterpriseAssetCollection.getMetadata();
      this.lastModifiedOn = enterpriseAssetCollection.versionTag == null ? -1 : enterpriseAssetCollection.versionTag.getLastModifiedOn();
      // Unlike supportedAssetTypes, the permissions list is kept by reference, not copied.
      this.permissions = permissions;
      this.currentUserPermission = currentUserPermission;
      this.allowCollectionDeletion = allowCollectionDeletion;
      this.allowCollectionAssetsUpdate = allowCollectionAssetsUpdate;
      this.allowCollectionMetadataUpdate = allowCollectionMetadataUpdate;
      this.allowCollectionPermissionsUpdate = allowCollectionPermissionsUpdate;
      this.supportedAssetTypes = new ArrayList<>(enterpriseAssetCollection.supportedAssetTypes);
      this.projectsAllowed = projectsAllowed;
      this.projectsCount = projectsCount;
      this.promptsCount = promptsCount;
      this.promptTemplatesCount = promptTemplatesCount;
      this.emailTemplatesCount = emailTemplatesCount;
      this.codeSamplesCount = codeSamplesCount;
      this.starterCodeTemplatesCount = starterCodeTemplatesCount;
    }
  }

}
