package com.daltetra.gh.core.models.import_export;

import com.daltetra.dip.utils.Pair;
import com.daltetra.gh.core.models.actions.InstanceAction;
import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport;
import com.daltetra.gh.core.models.custom_pages.CustomPage;
import com.daltetra.gh.core.models.migration_paths.BlueprintVersionMigrationPath;

import java.util.ArrayList;
import java.util.List;

/**
 * Pairs each exported entity with the settings of the container it came from. Entities from
 * different containers can therefore be imported under different settings. The lists are final but
 * stay mutable, and every append grows them.
 */
public class MergedExportedEntities {
    public final List<Pair<InstanceAction, MultiImportSettings>> instanceActionsWithSettings = new ArrayList<>();
    public final List<Pair<Blueprint, MultiImportSettings>> blueprintsWithSettings = new ArrayList<>();
    public final List<Pair<BlueprintVersionExport, MultiImportSettings>> blueprintVersionsWithSettings = new ArrayList<>();
    public final List<Pair<CustomPage, MultiImportSettings>> customPagesWithSettings = new ArrayList<>();
    public final List<Pair<BlueprintVersionMigrationPath, MultiImportSettings>> migrationPathsWithSettings = new ArrayList<>();

    /**
     * Creates and returns a {@code MergedExportedEntities} with blueprints, blueprint versions, custom pages and
     * migration paths from all multi-export containers in the input list, assigning to every imported element the
     * settings from its original container.
     * @param exportContainers List of multi-export containers
     * @return Merged container of all aggregated blueprints, blueprint versions, custom pages and migration paths
     */
    public static MergedExportedEntities from(List<MultiExportContainer> exportContainers) {
        MergedExportedEntities mergedEntities = new MergedExportedEntities();
        // Containers are appended in list order, so each merged list follows container order, then
        // entity order within a container. An empty input gives four empty lists.
        exportContainers.forEach(mergedEntities::append);
        return mergedEntities;
    }

    /**
     * Adds all blueprints, blueprint versions, custom pages and migration paths in {@code exportContainer} to own
     * internal containers, assigning to every imported element the settings in the container.
     * @param exportContainer Multi-export container with blueprints, custom pages, etc
     */
    public void append(MultiExportContainer exportContainer) {
        // Resolved once per container and shared by all of its pairs. A container without settings
        // gets the shared DEFAULT instance.
        MultiImportSettings importSettings = exportContainer.getSettingsOrDefault();
        // Duplicates are kept. An entity present in two containers yields two pairs, each with its
        // own container's settings.
        instanceActionsWithSettings.addAll(
                exportContainer.entities.instanceActions.stream().map(ac -> new Pair<>(ac, importSettings)).toList()
        );
        blueprintsWithSettings.addAll(
                exportContainer.entities.blueprints.stream().map(bp -> new Pair<>(bp, importSettings)).toList()
        );
        blueprintVersionsWithSettings.addAll(
                exportContainer.entities.blueprintVersions.stream().map(bpv -> new Pair<>(bpv, importSettings)).toList()
        );
        customPagesWithSettings.addAll(
                exportContainer.entities.customPages.stream().map(cp -> new Pair<>(cp, importSettings)).toList()
        );
        migrationPathsWithSettings.addAll(
                exportContainer.entities.migrationPaths.stream().map(mp -> new Pair<>(mp, importSettings)).toList()
        );
    }
}
