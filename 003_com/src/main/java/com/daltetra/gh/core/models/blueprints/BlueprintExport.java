/*
 * Plain data holder grouping one blueprint with its version exports and version migration paths;
 * it has no behavior of its own.
 */
package com.daltetra.gh.core.models.blueprints;

import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINotRequired;

import java.util.ArrayList;
import java.util.List;

@UIModel
public class BlueprintExport {
    public Blueprint blueprint;
    /**
     * Both lists start empty rather than null, so callers can add entries directly, while
     * blueprint stays null until assigned.
     */
    public List<BlueprintVersionExport> blueprintVersionsWithOriginVersionId = new ArrayList<>();
    @UINotRequired
    public List<BlueprintVersionMigrationPath> migrationPaths = new ArrayList<>();
}
