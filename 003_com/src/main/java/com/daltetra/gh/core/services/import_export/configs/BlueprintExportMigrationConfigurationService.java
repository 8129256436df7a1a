/*
 * Holds the JSON migration steps for BlueprintExport documents, keyed by version number. Each step
 * reads the export's "blueprintVersionsWithOriginVersionId" array and passes every element to the
 * matching static migration on BlueprintVersionExportMigrationConfigurationService. It then
 * returns the same root object it received. The 13300 step is the only one that uses instance
 * state: it gets a blueprint-info map from the injected service and gives that map to each
 * element. This class chooses no step order, since it only returns the map.
 */
package com.daltetra.gh.core.services.import_export.configs;

import com.daltetra.gh.core.models.blueprints.BlueprintExport;
import com.daltetra.gh.core.services.admin.migrations.MigrationV13300;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationJsonUtils;
import com.daltetra.gh.core.services.import_export.ExportedEntityMigrationService;
import com.daltetra.gh.core.services.import_export.IExportedEntityMigrationConfigService;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BlueprintExportMigrationConfigurationService implements IExportedEntityMigrationConfigService {

    /**
     * Injected service, read only by the 13300 step through getBlueprintInfo.
     */
    @Autowired
    BlueprintVersionExportMigrationConfigurationService blueprintVersionImportConfigurationService;

    @Override
    public Class<?> getTargetClass() {
        // Binds this step map to BlueprintExport, so its steps apply only to exports of that type.
        return BlueprintExport.class;
    }

    @Override
    public Map<Long, ExportedEntityMigrationService.EntityMigration> getMigrationSteps() {
        // Builds a new map on each call, with keys listed in ascending order; Guava's ImmutableMap
        // keeps that insertion order and its build() rejects duplicate keys. The 13300 entry is
        // bound with this:: because it reads the injected field; every other step is static.
        return ImmutableMap.<Long, ExportedEntityMigrationService.EntityMigration>builder()
                .put(12200L, BlueprintExportMigrationConfigurationService::migrateBlueprintWithVersionsToV12200)
                .put(12400L, BlueprintExportMigrationConfigurationService::migrateBlueprintExportToV12400)
                .put(13300L, this::migrateBlueprintExportToV13300)
                .put(13400L, BlueprintExportMigrationConfigurationService::migrateBlueprintExportToV13400)
                .put(14000L, BlueprintExportMigrationConfigurationService::migrateBlueprintExportToV14000)
                .put(14100L, BlueprintExportMigrationConfigurationService::migrateBlueprintExportToV14100)
                .put(14300L, BlueprintExportMigrationConfigurationService::migrateBlueprintExportToV14300)
                .put(15000L, BlueprintExportMigrationConfigurationService::migrateBlueprintExportToV15000)
                .build();
    }

    private static JsonObject migrateBlueprintWithVersionsToV12200(JsonObject ancestor) {
        // An absent array becomes an empty one, so the loop is skipped and the root is returned
        // unchanged.
        JsonArray blueprintVersionsWithOriginVersionId = MigrationJsonUtils.getArraySubpath(ancestor, "blueprintVersionsWithOriginVersionId")
                .orElse(new JsonArray());

        for (JsonElement el: blueprintVersionsWithOriginVersionId) {
            // getAsJsonObject throws IllegalStateException for any element that is not a JSON
            // object, which ends the step partway through the array.
            BlueprintVersionExportMigrationConfigurationService.migrateBlueprintVersionWithOriginVersionIdAndSignoffConfigurationsToV12200(el.getAsJsonObject());
        }

        // Returns the received root object itself, not a new one, so any change to it comes from
        // the per-element calls.
        return ancestor;
    }

    private static JsonObject migrateBlueprintExportToV12400(JsonObject ancestor) {
        JsonArray blueprintVersionsWithOriginVersionId = MigrationJsonUtils.getArraySubpath(ancestor, "blueprintVersionsWithOriginVersionId")
                .orElse(new JsonArray());

        for (JsonElement el: blueprintVersionsWithOriginVersionId) {
            BlueprintVersionExportMigrationConfigurationService.migrateBlueprintVersionExportToV12400(el.getAsJsonObject());
        }

        return ancestor;
    }

    private JsonObject migrateBlueprintExportToV13300(JsonObject ancestor) throws IOException {
        // Fetched once before the loop, so every element shares one mapping. An IOException
        // propagates before any element is visited.
        Map<String, MigrationV13300.BlueprintInfo> bpMapping = blueprintVersionImportConfigurationService.getBlueprintInfo();
        JsonArray blueprintVersionsWithOriginVersionId = MigrationJsonUtils.getArraySubpath(ancestor, "blueprintVersionsWithOriginVersionId")
                .orElse(new JsonArray());

        for (JsonElement el: blueprintVersionsWithOriginVersionId) {
            BlueprintVersionExportMigrationConfigurationService.migrateBlueprintVersionExportToV13300(el.getAsJsonObject(), bpMapping);
        }

        return ancestor;
    }


    /**
     * Same pattern as the steps above: the 13400 migration is applied to each element of the
     * array.
     */
    private static JsonObject migrateBlueprintExportToV13400(JsonObject ancestor) {
        JsonArray blueprintVersionsWithOriginVersionId = MigrationJsonUtils.getArraySubpath(ancestor, "blueprintVersionsWithOriginVersionId")
                .orElse(new JsonArray());

        for (JsonElement el: blueprintVersionsWithOriginVersionId) {
            BlueprintVersionExportMigrationConfigurationService.migrateBlueprintVersionExportToV13400(el.getAsJsonObject());
        }

        return ancestor;
    }

    /**
     * Applies the 14000 element migration to each entry; a missing array again leaves the root
     * untouched.
     */
    private static JsonObject migrateBlueprintExportToV14000(JsonObject ancestor) {
        JsonArray blueprintVersionsWithOriginVersionId = MigrationJsonUtils.getArraySubpath(ancestor, "blueprintVersionsWithOriginVersionId")
                .orElse(new JsonArray());

        for (JsonElement el: blueprintVersionsWithOriginVersionId) {
            BlueprintVersionExportMigrationConfigurationService.migrateBlueprintVersionExportToV14000(el.getAsJsonObject());
        }

        return ancestor;
    }

    /**
     * Applies the 14100 element migration to each array entry in order.
     */
    private static JsonObject migrateBlueprintExportToV14100(JsonObject ancestor) {
        JsonArray blueprintVersionsWithOriginVersionId = MigrationJsonUtils.getArraySubpath(ancestor, "blueprintVersionsWithOriginVersionId")
                .orElse(new JsonArray());

        for (JsonElement el: blueprintVersionsWithOriginVersionId) {
            BlueprintVersionExportMigrationConfigurationService.migrateBlueprintVersionExportToV14100(el.getAsJsonObject());
        }

        return ancestor;
    }

    /**
     * Applies the 14300 element migration to each array entry in order.
     */
    private static JsonObject migrateBlueprintExportToV14300(JsonObject ancestor) {
        JsonArray blueprintVersionsWithOriginVersionId = MigrationJsonUtils.getArraySubpath(ancestor, "blueprintVersionsWithOriginVersionId")
                .orElse(new JsonArray());

        for (JsonElement el: blueprintVersionsWithOriginVersionId) {
            BlueprintVersionExportMigrationConfigurationService.migrateBlueprintVersionExportToV14300(el.getAsJsonObject());
        }

        return ancestor;
    }

    /**
     * Last step in the map. It applies the 15000 element migration to each entry and returns the
     * same root.
     */
    private static JsonObject migrateBlueprintExportToV15000(JsonObject ancestor) {
        JsonArray blueprintVersionsWithOriginVersionId = MigrationJsonUtils.getArraySubpath(ancestor, "blueprintVersionsWithOriginVersionId")
                .orElse(new JsonArray());

        for (JsonElement el: blueprintVersionsWithOriginVersionId) {
            BlueprintVersionExportMigrationConfigurationService.migrateBlueprintVersionExportToV15000(el.getAsJsonObject());
        }

        return ancestor;
    }
}
