/*
 * Static helpers that turn workspace model objects into the list tool's output items and decide
 * which dataset references count as unsupported. Mapping normalizes values: a blank type becomes
 * "UNKNOWN", blank text fields become null, tags are copied into a new list, a null pin flag
 * becomes false and non-positive timestamps become null. Metadata whose fields all end up null is
 * dropped entirely.
 */
package com.daltetra.dip.server.cobuild.tools.workspaces;

import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.workspaces.Workspace;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

final class CobuildWorkspaceToolMappers {

  private CobuildWorkspaceToolMappers() {}

  static CobuildListWorkspaceContentTool.WorkspaceObjectItem toWorkspaceObjectItem(Workspace.WorkspaceObject workspaceObject) {
    var item = new CobuildListWorkspaceContentTool.WorkspaceObjectItem();
    item.id = workspaceObject.id;
    // The type is never null in the output; a null or blank value becomes "UNKNOWN".
    item.type = StringUtils.defaultIfBlank(workspaceObject.getType(), "UNKNOWN");
    item.defaultName = workspaceObject.defaultName;
    // trimToNull turns "  " into null so that NON_NULL serialization omits the field; other text
    // is trimmed.
    item.customName = StringUtils.trimToNull(workspaceObject.customName);
    item.subType = StringUtils.trimToNull(workspaceObject.subType);
    item.shortDesc = StringUtils.trimToNull(workspaceObject.shortDesc);
    item.description = StringUtils.trimToNull(workspaceObject.description);
    // A copy is made so the item does not share the source list; a null source yields an immutable
    // empty list.
    item.workspaceTags = workspaceObject.workspaceTags == null ? List.of() : new ArrayList<>(workspaceObject.workspaceTags);
    item.isPinned = Boolean.TRUE.equals(workspaceObject.isPinned);

    // Priority is reference, then appId, then htmlLink; only the first present source is copied.
    if (workspaceObject.reference != null) {
      item.projectKey = workspaceObject.reference.projectKey;
      item.objectId = workspaceObject.reference.id;
    } else if (workspaceObject.appId != null) {
      item.appId = workspaceObject.appId;
    } else if (workspaceObject.htmlLink != null) {
      item.url = workspaceObject.htmlLink.url;
    }

    item.metadata = toWorkspaceObjectMetadata(workspaceObject.metadata);
    return item;
  }

  /**
   * True only for a dataset reference with a non-blank subType that is not SQL or Hive. A blank
   * subType, or any non-dataset object, counts as supported.
   */
  static boolean isUnsupportedSqlDataset(Workspace.WorkspaceObject workspaceObject) {
    return workspaceObject.reference != null
        && workspaceObject.reference.type == ITaggingService.TaggableType.DATASET
        && StringUtils.isNotBlank(workspaceObject.subType)
        && !isSqlDataset(workspaceObject.subType);
  }

  /**
   * Any RuntimeException from the inspector counts as not SQL, which makes that dataset
   * unsupported.
   */
  private static boolean isSqlDataset(String datasetType) {
    try {
      return DatasetInspector.isSQLOrHive(datasetType);
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * For example, an empty displayName with workspaceName "Finance" gives "Finance", and if both
   * are blank the workspace key is used.
   */
  static String getWorkspaceDisplayName(Workspace workspace) {
    return StringUtils.defaultIfBlank(StringUtils.defaultIfBlank(workspace.displayName, workspace.workspaceName),
        workspace.workspaceKey);
  }

  private static CobuildListWorkspaceContentTool.WorkspaceObjectItemMetadata toWorkspaceObjectMetadata(Workspace.WorkspaceObjectMetadata metadata) {
    if (metadata == null) {
      return null;
    }
    var item = new CobuildListWorkspaceContentTool.WorkspaceObjectItemMetadata();
    item.addedOn = toNullableTimestamp(metadata.addedOn);
    item.lastModifiedOn = toNullableTimestamp(metadata.lastModifiedOn);
    item.referencedObjectCreatedOn = toNullableTimestamp(metadata.referencedObjectCreatedOn);
    item.referencedObjectLastModifiedOn = toNullableTimestamp(metadata.referencedObjectLastModifiedOn);
    item.totalColumns = metadata.totalColumns;
    item.lastBuild = toNullableTimestamp(metadata.lastBuild);
    // When every field is null, null is returned so that no empty metadata object is emitted.
    if (item.addedOn == null
        && item.lastModifiedOn == null
        && item.referencedObjectCreatedOn == null
        && item.referencedObjectLastModifiedOn == null
        && item.totalColumns == null
        && item.lastBuild == null) {
      return null;
    }
    return item;
  }

  /**
   * For example, 0 or -5 maps to null, while 1700 stays 1700.
   */
  private static Long toNullableTimestamp(long value) {
    return value > 0 ? value : null;
  }
}
