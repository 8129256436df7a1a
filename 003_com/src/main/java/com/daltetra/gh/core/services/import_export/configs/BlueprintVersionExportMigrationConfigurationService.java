/*
 * Supplies the JSON migration steps for exported blueprint version documents, each keyed by a Long
 * version number and delegating to the MigrationV class of the same number. Every step mutates the
 * given JsonObject in place and returns that same instance. The 12200 step rewrites top-level
 * signoff data, while each later step works on the nested "blueprintVersion" object and leaves the
 * document unchanged when that object is absent. Most steps are static, but the 13300 step is
 * bound to this instance: it first builds a per-blueprint info map from blueprintDataService, then
 * hands it to the static overload.
 */
package com.daltetra.gh.core.services.import_export.configs;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionExport;
import com.daltetra.gh.core.models.fields.FieldType;
import com.daltetra.gh.core.models.fields.definitions.types.reference.StoredReferenceFieldDefinition;
import com.daltetra.gh.core.models.fields.definitions.types.reference.backreference.BackreferenceFieldDefinition;
import com.daltetra.gh.core.services.admin.migrations.MigrationV12200;
import com.daltetra.gh.core.services.admin.migrations.MigrationV12400;
import com.daltetra.gh.core.services.admin.migrations.MigrationV13300;
import com.daltetra.gh.core.services.admin.migrations.MigrationV13300.BlueprintInfo;
import com.daltetra.gh.core.services.admin.migrations.MigrationV13400;
import com.daltetra.gh.core.services.admin.migrations.MigrationV14000;
import com.daltetra.gh.core.services.admin.migrations.MigrationV14100;
import com.daltetra.gh.core.services.admin.migrations.MigrationV14300;
import com.daltetra.gh.core.services.admin.migrations.MigrationV15000;
import com.daltetra.gh.core.services.admin.migrations.MigrationV15100;
import com.daltetra.gh.core.services.admin.migrations.utils.MigrationJsonUtils;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.import_export.ExportedEntityMigrationService;
import com.daltetra.gh.core.services.import_export.IExportedEntityMigrationConfigService;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BlueprintVersionExportMigrationConfigurationService implements IExportedEntityMigrationConfigService {
    /**
     * Injected by Spring and read only by getBlueprintInfo, so the 13300 step depends on it being
     * set.
     */
    @Autowired
    IBlueprintsDataService blueprintDataService;

    @Override
    public Class<?> getTargetClass() {
        return BlueprintVersionExport.class;
    }

    @Override
    public Map<Long, ExportedEntityMigrationService.EntityMigration> getMigrationSteps() {
        // The map is rebuilt on every call, and Guava's builder keeps insertion order. build()
        // throws on a duplicate key, so each version number may appear only once.
        return ImmutableMap.<Long, ExportedEntityMigrationService.EntityMigration>builder()
            .put(12200L, BlueprintVersionExportMigrationConfigurationService::migrateBlueprintVersionWithOriginVersionIdAndSignoffConfigurationsToV12200)
            .put(12400L, BlueprintVersionExportMigrationConfigurationService::migrateBlueprintVersionExportToV12400)
            .put(13300L, this::migrateBlueprintVersionExportToV13300)
            .put(13400L, BlueprintVersionExportMigrationConfigurationService::migrateBlueprintVersionExportToV13400)
            .put(14000L, BlueprintVersionExportMigrationConfigurationService::migrateBlueprintVersionExportToV14000)
            .put(14100L, BlueprintVersionExportMigrationConfigurationService::migrateBlueprintVersionExportToV14100)
            .put(14300L, BlueprintVersionExportMigrationConfigurationService::migrateBlueprintVersionExportToV14300)
            .put(15000L, BlueprintVersionExportMigrationConfigurationService::migrateBlueprintVersionExportToV15000)
            .put(15100L, BlueprintVersionExportMigrationConfigurationService::migrateBlueprintVersionExportToV15100)
        .build();
    }

    /**
     * Replaces the signoffConfigurationHolders array with a converted signoffsConfigurations array
     * built by MigrationV12200. A missing holders array becomes an empty JsonArray, so the
     * conversion still runs and the new key is always written.
     */
    protected static JsonObject migrateBlueprintVersionWithOriginVersionIdAndSignoffConfigurationsToV12200(JsonObject blueprintVersionWithOriginVersionIdAndSignoffConfigurations){
        // This is null when either "blueprintVersion" or its "id" is missing, and the null is
        // passed through to the conversion.
        JsonObject blueprintVersionId = MigrationJsonUtils.getObjectSubpath(blueprintVersionWithOriginVersionIdAndSignoffConfigurations, "blueprintVersion", "id")
            .orElse(null);
        JsonArray signoffConfigurationHolders = MigrationJsonUtils.getArraySubpath(blueprintVersionWithOriginVersionIdAndSignoffConfigurations, "signoffConfigurationHolders")
            .orElse(new JsonArray());

        JsonArray signoffConfigurations = MigrationV12200.migrateSignoffConfigurationHoldersToSignoffConfigurations(blueprintVersionId, signoffConfigurationHolders);

        // The old key is removed before the new one is added; Gson's remove does nothing when the
        // key is absent. Note that the new key is spelled "signoffsConfigurations".
        blueprintVersionWithOriginVersionIdAndSignoffConfigurations.remove("signoffConfigurationHolders");
        blueprintVersionWithOriginVersionIdAndSignoffConfigurations.add("signoffsConfigurations", signoffConfigurations);

        return blueprintVersionWithOriginVersionIdAndSignoffConfigurations;
    }

    /**
     * Runs the MigrationV12400 reference-view-component migration on the nested blueprint version,
     * if present.
     */
    protected static JsonObject migrateBlueprintVersionExportToV12400(JsonObject ancestor) {
        MigrationJsonUtils.getObjectSubpath(ancestor, "blueprintVersion")
            .ifPresent(MigrationV12400::migrateReferenceViewComponentsFromBPV);

        return ancestor;
    }

    /**
     * Loads the blueprint info afresh on every call, so each document migrated through this step
     * lists all stored blueprint versions. The IOException from that listing propagates out of the
     * step.
     */
    private JsonObject migrateBlueprintVersionExportToV13300(JsonObject ancestor) throws IOException {
        Map<String, MigrationV13300.BlueprintInfo> bpMapping = getBlueprintInfo();

        return migrateBlueprintVersionExportToV13300(ancestor, bpMapping);
    }

    /**
     * Takes the blueprint mapping as a parameter, so callers can supply a prepared map without
     * going through the data service.
     */
    protected static JsonObject migrateBlueprintVersionExportToV13300(
        JsonObject ancestor, Map<String, BlueprintInfo> bpMapping
    ) {
        MigrationJsonUtils.getObjectSubpath(ancestor, "blueprintVersion")
            .ifPresent(bpv -> MigrationV13300.migrateBpvViews(bpv, bpMapping));

        return ancestor;
    }

    /**
     * Retrieves for each blueprint and referenceFieldName, the known list of blueprints that can be referenced by the field.
     *
     * @return A map associating for each blueprint the name of the reference field and the list of blueprint IDs it can reference.
     */
    protected Map<String, BlueprintInfo> getBlueprintInfo() throws IOException {
        // Keyed by blueprint id, with every version of the same blueprint merged into one entry.
        // For example, suppose blueprint A has one version with workflow steps and a STORE
        // reference field "owner" allowing {B}, and another version where "owner" allows {C}. Then
        // A's entry has displayWorkflow true and "owner" mapped to {B, C}.
        Map<String, BlueprintInfo> blueprintInfoMap = new HashMap<>();

        blueprintDataService.listBlueprintVersions().forEach(ebpv -> {
            blueprintInfoMap.putIfAbsent(ebpv.blueprint.id, new BlueprintInfo()); // use putIfAbsent to augment existing data if it exists
            BlueprintInfo bpInfo = blueprintInfoMap.get(ebpv.blueprint.id);

            // The flag is only ever set to true and never reset, so one version with a non-empty
            // stepDefinitions list is enough. isNotEmpty is false for both null and empty lists.
            if (CollectionUtils.isNotEmpty(ebpv.blueprintVersion.workflowDefinition.stepDefinitions)){
                bpInfo.displayWorkflow = true;
            }

            // Collects view id to label pairs from the UI definition of every version of the
            // blueprint.
            ebpv.blueprintVersion.uiDefinition.views.forEach((id, view) -> bpInfo.viewLabels.put(id, view.label));

            // Only REFERENCE fields contribute. The sourceType decides which subclass the
            // definition is cast to, and sourceType values other than STORE and COMPUTE add
            // nothing.
            ebpv.blueprintVersion.fieldDefinitions.entrySet().stream()
                .filter(entry -> entry.getValue().fieldType.equals(FieldType.REFERENCE))
                .forEach(entry -> {
                    switch (entry.getValue().sourceType) {
                        case STORE -> {
                            StoredReferenceFieldDefinition storeFieldDef = (StoredReferenceFieldDefinition) entry.getValue();
                            // Keyed by field name; the set removes blueprint ids repeated across
                            // versions.
                            bpInfo.referencedBlueprints.putIfAbsent(entry.getKey(), new HashSet<>());
                            bpInfo.referencedBlueprints.get(entry.getKey()).addAll(storeFieldDef.allowedBlueprints);
                        }
                        case COMPUTE -> {
                            // A COMPUTE reference field is cast to a backreference definition,
                            // which must hold for the cast to succeed.
                            BackreferenceFieldDefinition computeFieldDef = (BackreferenceFieldDefinition) entry.getValue();
                            bpInfo.referencedBlueprints.putIfAbsent(entry.getKey(), new HashSet<>());
                            // A backreference contributes the blueprintId of each field it
                            // references, not an allowed list.
                            List<String> referencedBlueprints = computeFieldDef.references.stream().map(fieldRef -> fieldRef.blueprintId).collect(Collectors.toList());
                            bpInfo.referencedBlueprints.get(entry.getKey()).addAll(referencedBlueprints);
                        }
                    }
                });
        });

        return blueprintInfoMap;
    }

    /**
     * Delegates the nested blueprint version to MigrationV13400; a document with no
     * "blueprintVersion" object passes through unchanged.
     */
    protected static JsonObject migrateBlueprintVersionExportToV13400(JsonObject ancestor) {
        MigrationJsonUtils.getObjectSubpath(ancestor, "blueprintVersion")
            .ifPresent(MigrationV13400::migrateGovernModelVersionBPVsReferenceToParentToAllowGovernProject);

        return ancestor;
    }

    /**
     * Delegates the nested blueprint version to MigrationV14000, which is keyed after the 13400
     * step in the map.
     */
    protected static JsonObject migrateBlueprintVersionExportToV14000(JsonObject ancestor) {
        MigrationJsonUtils.getObjectSubpath(ancestor, "blueprintVersion")
            .ifPresent(MigrationV14000::migrateGovernModelVersionBPVsReferenceToParentToRemoveGovernProject);

        return ancestor;
    }

    /**
     * Runs MigrationV14100's blueprint version migration on the nested object, if present.
     */
    protected static JsonObject migrateBlueprintVersionExportToV14100(JsonObject ancestor) {
        MigrationJsonUtils.getObjectSubpath(ancestor, "blueprintVersion")
            .ifPresent(MigrationV14100::migrateBlueprintVersion);

        return ancestor;
    }

    /**
     * Runs MigrationV14300's blueprint version migration on the nested object, if present.
     */
    protected static JsonObject migrateBlueprintVersionExportToV14300(JsonObject ancestor) {
        MigrationJsonUtils.getObjectSubpath(ancestor, "blueprintVersion")
            .ifPresent(MigrationV14300::migrateBlueprintVersion);
        return ancestor;
    }

    /**
     * Runs MigrationV15000's blueprint version migration on the nested object, if present.
     */
    protected static JsonObject migrateBlueprintVersionExportToV15000(JsonObject ancestor) {
        MigrationJsonUtils.getObjectSubpath(ancestor, "blueprintVersion")
            .ifPresent(MigrationV15000::migrateBlueprintVersion);
        return ancestor;
    }

    /**
     * Runs MigrationV15100's blueprint version migration on the nested object, which is the
     * highest version key configured here.
     */
    protected static JsonObject migrateBlueprintVersionExportToV15100(JsonObject ancestor) {
        MigrationJsonUtils.getObjectSubpath(ancestor, "blueprintVersion")
            .ifPresent(MigrationV15100::migrateBlueprintVersion);
        return ancestor;
    }
}
