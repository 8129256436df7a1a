/*
 * Groups one bundle's exported entities into five typed lists, each starting as an empty list, so
 * a freshly built container holds no entities until they are added.
 */
package com.daltetra.gh.core.models.import_export;

import com.daltetra.gh.core.models.actions.InstanceAction;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport;
import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

@UIModel
public class MultiExportedEntities {
  /**
   * Each list keeps insertion order, which MergedExportedEntities.append carries over when it
   * pairs every entry with its container's settings.
   */
  public List<InstanceAction> instanceActions = new ArrayList<>();
  public List<Blueprint> blueprints = new ArrayList<>();
  public List<BlueprintVersionExport> blueprintVersions = new ArrayList<>();
  public List<CustomPage> customPages = new ArrayList<>();
  public List<BlueprintVersionMigrationPath> migrationPaths = new ArrayList<>();
}
