package com.daltetra.gh.core.storage.migration_paths;

import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;
import com.daltetra.gh.core.storage.IItemBasedDAO;

/**
 * Blueprint version migration paths keyed by their id; the same type is stored and returned.
 */
public interface IBlueprintVersionMigrationPathDAO extends IItemBasedDAO<String, BlueprintVersionMigrationPath, BlueprintVersionMigrationPath> {
}
