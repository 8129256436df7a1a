/*
 * Registers the JSON migrations applied on import, for whole blueprint exports and for single
 * blueprint version exports, each as a pair of target class and a map from version to migration
 * step. The blueprint-level steps walk the blueprintVersionsWithOriginVersionId array and call the
 * matching version-level step on each element, so both export shapes share one per-version
 * rewrite. Every step edits the given object in place and returns that same object. A missing
 * array is treated as empty, which leaves the object unchanged.
 */
package com.daltetra.gh.core.services.import_export.configs;

import com.daltetra.gh.core.models.blueprints.BlueprintExport;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport;
import com.daltetra.gh.core.services.admin.migrations.MigrationV12200;
import com.daltetra.gh.core.services.admin.migrations.MigrationV12400;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationJsonUtils;
import com.daltetra.gh.core.services.import_export.ExportedEntityMigrationService;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public class BlueprintWithVersionsImportConfiguration
{
    /**
     * Duplicate keys make the builder fail on build; the service applies only the keys above the
     * object's version, in ascending order.
     */
    public static final Pair<Class<?>, Map<Long, ExportedEntityMigrationService.EntityMigration>> BP_WITH_VERSIONS =
            Pair.of(BlueprintExport.class, ImmutableMap.<Long, ExportedEntityMigrationService.EntityMigration>builder()
                    .put(12200L, BlueprintWithVersionsImportConfiguration::migrateBlueprintWithVersionsToV12200)
                    .put(12400L, BlueprintWithVersionsImportConfiguration::migrateBlueprintExportToV12400)
                    .build());

    public static final Pair<Class<?>, Map<Long, ExportedEntityMigrationService.EntityMigration>> BP_VERSION_AND_SIGNOFFS =
            Pair.of(BlueprintVersionExport.class, ImmutableMap.<Long, ExportedEntityMigrationService.EntityMigration>builder()
                    .put(12200L, BlueprintWithVersionsImportConfiguration::migrateBlueprintVersionWithOriginVersionIdAndSignoffConfigurationsToV12200)
                    .put(12400L, BlueprintWithVersionsImportConfiguration::migrateBlueprintVersionExportToV12400)
                    .build());

    private static JsonObject migrateBlueprintWithVersionsToV12200(JsonObject ancestor) {
        JsonArray blueprintVersionsWithOriginVersionId =
                MigrationJsonUtils.getArraySubpath(ancestor, "blueprintVersionsWithOriginVersionId").orElse(new JsonArray());

        for (JsonElement el : blueprintVersionsWithOriginVersionId) {
            // getAsJsonObject throws if an array element is not a JSON object.
            JsonObject blueprintVersionWithOriginVersionIdAndSignoffConfigurations = el.getAsJsonObject();
            migrateBlueprintVersionWithOriginVersionIdAndSignoffConfigurationsToV12200(
                    blueprintVersionWithOriginVersionIdAndSignoffConfigurations);
        }

        return ancestor;
    }

    private static JsonObject migrateBlueprintVersionWithOriginVersionIdAndSignoffConfigurationsToV12200(
            JsonObject blueprintVersionWithOriginVersionIdAndSignoffConfigurations) {
        // Null when the version has no blueprintVersion.id object; the value is passed on as is.
        JsonObject blueprintVersionId = MigrationJsonUtils.getObjectSubpath(
                blueprintVersionWithOriginVersionIdAndSignoffConfigurations,
                "blueprintVersion",
                "id").orElse(null);
        JsonArray signoffConfigurationHolders =
                MigrationJsonUtils.getArraySubpath(blueprintVersionWithOriginVersionIdAndSignoffConfigurations,
                        "signoffConfigurationHolders").orElse(new JsonArray());
        JsonArray signoffConfigurations = MigrationV12200.migrateSignoffConfigurationHoldersToSignoffConfigurations(
                blueprintVersionId, signoffConfigurationHolders);

        // Swaps the old signoffConfigurationHolders property for signoffsConfigurations, which
        // holds the converted array; an absent holder list yields the conversion of an empty
        // array.
        blueprintVersionWithOriginVersionIdAndSignoffConfigurations.remove("signoffConfigurationHolders");
        blueprintVersionWithOriginVersionIdAndSignoffConfigurations.add("signoffsConfigurations", signoffConfigurations);
        return blueprintVersionWithOriginVersionIdAndSignoffConfigurations;
    }

    private static JsonObject migrateBlueprintExportToV12400(JsonObject ancestor) {
        // Same traversal as the 12200 step, but each element gets the 12400 rewrite.
        JsonArray blueprintVersionsWithOriginVersionId =
                MigrationJsonUtils.getArraySubpath(ancestor, "blueprintVersionsWithOriginVersionId")
                        .orElse(new JsonArray());
        for (JsonElement el : blueprintVersionsWithOriginVersionId) {
            JsonObject blueprintVersionWithOriginVersionIdAndSignoffConfigurations = el.getAsJsonObject();
            migrateBlueprintVersionExportToV12400(blueprintVersionWithOriginVersionIdAndSignoffConfigurations);
        }

        return ancestor;
    }

    private static JsonObject migrateBlueprintVersionExportToV12400(JsonObject ancestor) {
        // Only the nested blueprintVersion object is touched, and only when it is present;
        // ifPresent discards any result, so the rewrite counts only through changes made to that
        // object.
        MigrationJsonUtils.getObjectSubpath(ancestor, "blueprintVersion")
                .ifPresent(MigrationV12400::migrateReferenceViewComponentsFromBPV);
        return ancestor;
    }
}
